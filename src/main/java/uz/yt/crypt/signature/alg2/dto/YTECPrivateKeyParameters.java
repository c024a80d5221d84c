/*
 * A private curve key: the scalar d plus the curve parameters, marked as private by passing true
 * to the base class.
 */
package uz.yt.crypt.signature.alg2.dto;

import java.math.BigInteger;

/**
 * Класс для представления закрытого ключа
 */
public class YTECPrivateKeyParameters extends YTECKeyParameters {

	private BigInteger d;

	public YTECPrivateKeyParameters(BigInteger d, YTECParameters parameter) {
		super(true, parameter);
		this.d = d;
	}

	public BigInteger getD() {
		return d;
	}

}
