/*
 * An affine point that carries its own curve coefficients and prime, so ECMath can rebuild the
 * curve from any single point without separate domain parameters.
 */
package uz.yt.crypt.signature.alg2.dto;

import java.math.BigInteger;

/**
 * Точка (x, y) кривой y² = x³ + a·x + b над полем простого p
 */
public class YTECPoint {

	private BigInteger x;
	private BigInteger y;
	private BigInteger a;
	private BigInteger b;
	private BigInteger p;

	public YTECPoint(BigInteger x, BigInteger y, BigInteger a, BigInteger b, BigInteger p) {
		this.x = x;
		this.y = y;
		this.a = a;
		this.b = b;
		this.p = p;
	}

	public BigInteger getX() {
		return x;
	}

	public BigInteger getY() {
		return y;
	}

	public BigInteger getA() {
		return a;
	}

	public BigInteger getB() {
		return b;
	}

	public BigInteger getP() {
		return p;
	}

	@Override
	public String toString() {
		// Prints only the coordinates, in hex, and leaves out a, b and p. For example, x = 255 and
		// y = 16 print as (ff, 10).
		return "(" + x.toString(16) + ", " + y.toString(16) + ")";
	}

}
