package uz.yt.crypt.signature.alg2.dto;

import java.math.BigInteger;

/**
 * Параметры эллиптической кривой: простое поля p, коэффициенты a и b, базовая точка G, её порядок n
 * и кофактор h
 */
public class YTECParameters {

	private BigInteger p;
	private BigInteger a;
	private BigInteger b;
	private YTECPoint G;
	private BigInteger n;
	private BigInteger h;

	public YTECParameters(BigInteger p, BigInteger a, BigInteger b, YTECPoint G, BigInteger n, BigInteger h) {
		this.p = p;
		this.a = a;
		this.b = b;
		this.G = G;
		this.n = n;
		this.h = h;
	}

	public YTECPoint getG() {
		return G;
	}

	public BigInteger getN() {
		return n;
	}

}
