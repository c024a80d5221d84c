/*
 * Adds and multiplies points on a prime-field curve. Each YTECPoint becomes a library ECPoint on a
 * curve rebuilt from the point's own p, a and b, and the operation runs there. The normalized
 * result is then turned back into a YTECPoint, with a, b and p copied from the input point.
 */
package uz.yt.crypt.math;

import java.math.BigInteger;

import org.spongycastle.math.ec.ECCurve;
import org.spongycastle.math.ec.ECPoint;

import uz.yt.crypt.signature.alg2.dto.YTECPoint;

/**
 * Арифметика точек кривой над полем простого p
 */
public class ECMath {

	public static YTECPoint multiply(BigInteger k, YTECPoint point) {
		return toYT(toEC(point, curve(point)).multiply(k), point);
	}

	public static YTECPoint add(YTECPoint a, YTECPoint b) {
		ECCurve curve = curve(a);
		return toYT(toEC(a, curve).add(toEC(b, curve)), a);
	}

	/**
	 * A new curve object is built on every call and nothing is cached, so two points handed in
	 * must carry the same p, a and b.
	 */
	private static ECCurve curve(YTECPoint point) {
		return new ECCurve.Fp(point.getP(), point.getA(), point.getB());
	}

	private static ECPoint toEC(YTECPoint point, ECCurve curve) {
		return curve.createPoint(point.getX(), point.getY());
	}

	private static YTECPoint toYT(ECPoint point, YTECPoint curvePoint) {
		// Normalizing turns the projective result into affine form, which is needed before the
		// affine coordinates can be read.
		point = point.normalize();
		return new YTECPoint(point.getAffineXCoord().toBigInteger(), point.getAffineYCoord().toBigInteger(),
				curvePoint.getA(), curvePoint.getB(), curvePoint.getP());
	}

}
