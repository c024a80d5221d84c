/*
 * Public key: the curve point Q together with the curve parameters, passed to the base class
 * marked as not private.
 */
package uz.yt.crypt.signature.alg2.dto;

/**
 * Класс для представления публичного ключа
 */
public class YTECPublicKeyParameters extends YTECKeyParameters {
	private YTECPoint Q;

	public YTECPublicKeyParameters(YTECPoint Q, YTECParameters parameter) {
		super(false, parameter);
		this.Q = Q;
	}

	public YTECPoint getQ() {
		return Q;
	}

	public void setQ(YTECPoint q) {
		Q = q;
	}

	@Override
	public String toString() {
		return "YTECPublicKeyParameters : \n" + "\tQ=" + Q;
	}

}
