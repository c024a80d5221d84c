package uz.yt.crypt.signature.alg1.dto;

import java.math.BigInteger;

/**
 * Domain parameters of algorithm 1: the prime p, the prime q dividing p-1, and r, the Montgomery
 * radix that RMath uses for arithmetic mod p.
 */
public class YTParameters {

    private BigInteger p;

    private BigInteger q;

    private BigInteger r;

    public YTParameters(BigInteger p, BigInteger q, BigInteger r) {
        this.p = p;
        this.q = q;
        this.r = r;
    }

    public BigInteger getP() {
        return p;
    }

    public BigInteger getQ() {
        return q;
    }

    public BigInteger getR() {
        return r;
    }

    @Override
    public String toString() {
        return "YTParameters : \n" +
                "\tp = " + p.toString(16) + "\n" +
                "\tq = " + q.toString(16) + "\n" +
                "\tr = " + r.toString(16) + "\n";
    }
}
