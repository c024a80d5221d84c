package uz.yt.crypt.math;

import java.math.BigInteger;

/**
 * Arithmetic mod an odd p in Montgomery form. r is the Montgomery radix, a power of two above p
 * (2^1024 for the OZDST-1092-2009-1-A set); the results are ordinary residues mod p.
 */
public class RMath {

    /**
     * Montgomery reduction: a·b·r⁻¹ mod p, where pInv = -p⁻¹ mod r.
     */
    private static BigInteger redc(BigInteger a, BigInteger b, BigInteger pInv, BigInteger r, BigInteger p) {
        BigInteger t = a.multiply(b);
        BigInteger m = t.multiply(pInv).and(r.subtract(BigInteger.ONE));
        BigInteger u = t.add(m.multiply(p)).shiftRight(r.bitLength() - 1);
        return u.compareTo(p) >= 0 ? u.subtract(p) : u;
    }

    /**
     * a·b mod p.
     */
    public static BigInteger BigIntRMulMod(BigInteger a, BigInteger b, BigInteger r, BigInteger p) {
        // a·r is a in Montgomery form, so one reduction leaves the plain product.
        return redc(a.multiply(r).mod(p), b.mod(p), p.negate().modInverse(r), r, p);
    }

    /**
     * base^exp mod p; a negative exp raises the inverse of base.
     */
    public static BigInteger BigIntRModExp(BigInteger base, BigInteger exp, BigInteger r, BigInteger p) {
        if (exp.signum() < 0) {
            base = base.modInverse(p);
            exp = exp.negate();
        }
        BigInteger pInv = p.negate().modInverse(r);
        BigInteger b = base.multiply(r).mod(p);
        BigInteger acc = r.mod(p);
        for (int i = exp.bitLength() - 1; i >= 0; i--) {
            acc = redc(acc, acc, pInv, r, p);
            if (exp.testBit(i)) {
                acc = redc(acc, b, pInv, r, p);
            }
        }
        return redc(acc, BigInteger.ONE, pInv, r, p);
    }
}
