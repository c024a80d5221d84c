/*
 * Creates and checks elliptic-curve signatures with the key set by init, which must run first.
 * Both paths reduce the message to e mod n; signing returns (r, s), and verification rebuilds the
 * point k·G from them and Q.
 */
package uz.yt.crypt.signature.alg2.signer;

import java.math.BigInteger;
import java.security.SecureRandom;

import uz.yt.crypt.math.ECMath;
import uz.yt.crypt.signature.alg2.dto.YTECKeyParameters;
import uz.yt.crypt.signature.alg2.dto.YTECPoint;
import uz.yt.crypt.signature.alg2.dto.YTECPrivateKeyParameters;
import uz.yt.crypt.signature.alg2.dto.YTECPublicKeyParameters;

/**
 * Класс для создания и проверки подписи на эллиптических кривых
 *
 */
public class OzDSt1092Signer {

    private YTECKeyParameters key;
    private SecureRandom random;

    /**
     * Инициализация ключом для подписи (закрытый ключ) или проверки (открытый ключ)
     */
    public void init(boolean forSigning, YTECKeyParameters key) {
        random = new SecureRandom();
        this.key = key;
        // Signing needs a private key and verifying needs a public one; a mismatch throws.
        if (forSigning != key.isIsPrivate()) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * функция для создания подписи
     */
    public BigInteger[] generateSignature(byte[] message) {
        return generateSignature(message, null);
    }

    /**
     * создание подписи; при заданном kProvider значение k берётся из него
     */
    public BigInteger[] generateSignature(byte[] message, KProvider kProvider) {
        BigInteger n = key.getParameter().getN();
        YTECPoint g = key.getParameter().getG();
        BigInteger d = ((YTECPrivateKeyParameters) key).getD();

        BigInteger r = BigInteger.ZERO;
        BigInteger s = BigInteger.ZERO;
        // The message is read as an unsigned big-endian number, so bytes 01 00 give 256. An empty
        // or all-zero message gives 0, which is replaced by 1.
        BigInteger e = new BigInteger(1, message).mod(n);
        if (e.equals(BigInteger.ZERO)) {
            e = BigInteger.ONE;
        }
        BigInteger k = BigInteger.ZERO;
        do {
            if (kProvider == null) {
                do {
                    // Draws k from n.bitLength() random bits and keeps it only if 1 ≤ k < n.
                    k = new BigInteger(n.bitLength(), random);
                } while (k.compareTo(BigInteger.ZERO) != 1 || k.compareTo(n) >= 0);
            } else {
                // A supplied k is used as given and is fetched anew on each retry.
                k = kProvider.getK();
            }

            YTECPoint p = ECMath.multiply(k, g);
            r = p.getX().mod(n);
            // r = x(k·G) mod n and s = (r·d + k·e) mod n; if either is zero, the loop starts again
            // with a new k.
            s = ((r.multiply(d)).add(k.multiply(e))).mod(n);

        } while (r.equals(BigInteger.ZERO) || s.equals(BigInteger.ZERO));

        return new BigInteger[]{r, s};
    }

    /**
     * функция проверки подписи
     */
    public boolean verifySignature(byte[] message, BigInteger r, BigInteger s) {
        BigInteger n = key.getParameter().getN();
        YTECPoint g = key.getParameter().getG();
        YTECPoint q = ((YTECPublicKeyParameters) key).getQ();

        if (r.compareTo(BigInteger.ONE) == -1 || r.compareTo(n) >= 0) {
            return false;
        }
        if (s.compareTo(BigInteger.ONE) == -1 || s.compareTo(n) >= 0) {
            return false;
        }

        BigInteger e = new BigInteger(1, message).mod(n);
        if (e.equals(BigInteger.ZERO)) {
            e = BigInteger.ONE;
        }

        // Throws ArithmeticException if e has no inverse mod n.
        BigInteger v = e.modInverse(n);
        BigInteger z1 = s.multiply(v).mod(n);
        // z2 = −r·v mod n, then n is added: for n = 7, r = 3, v = 2 this gives 1, then 8.
        BigInteger z2 = BigInteger.ZERO.subtract(r.multiply(v)).mod(n);
        z2 = n.add(z2);

        YTECPoint p1 = ECMath.multiply(z1, g);
        YTECPoint p2 = ECMath.multiply(z2, q);
        // Since z1 − z2·d ≡ v(s − r·d) ≡ k (mod n), this point is k·G when Q = d·G, and its x mod
        // n is r.
        YTECPoint p0 = ECMath.add(p1, p2);

        BigInteger r1 = p0.getX().mod(n);

        return r1.equals(r);
    }

    /**
     * источник значения k для создания подписи
     */
    public static interface KProvider {

        BigInteger getK();

    }

}
