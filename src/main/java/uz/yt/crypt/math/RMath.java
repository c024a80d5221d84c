package uz.yt.crypt.math;

import java.math.BigInteger;

/**
 * Arithmetic mod an odd p; the results are ordinary residues mod p. r is the Montgomery radix of
 * the parameter set (2^1024 for OZDST-1092-2009-1-A); BigInteger's own modular arithmetic gives
 * the same results without it.
 */
public class RMath {

    /**
     * a·b mod p.
     */
    public static BigInteger BigIntRMulMod(BigInteger a, BigInteger b, BigInteger r, BigInteger p) {
        return a.multiply(b).mod(p);
    }

    /**
     * base^exp mod p; a negative exp raises the inverse of base.
     */
    public static BigInteger BigIntRModExp(BigInteger base, BigInteger exp, BigInteger r, BigInteger p) {
        return base.modPow(exp, p);
    }
}
