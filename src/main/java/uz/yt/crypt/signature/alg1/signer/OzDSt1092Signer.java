/*
 * Signs and verifies with keys from YTBaseKeyPairGenerator. init must be called first: it stores
 * the key, creates a fresh SecureRandom, and rejects a private key for verifying or a public key
 * for signing. generateSignature reads the message bytes in reverse order into a number e, derives
 * a nonzero d from a digest of an RMath product of e and k, and then steps d until neither r mod q
 * nor s is zero. verifySignature rebuilds e in the same way and compares it with a product formed
 * from z, y, r and s.
 */
package uz.yt.crypt.signature.alg1.signer;

import java.math.BigInteger;
import java.security.SecureRandom;

import uz.yt.crypt.digest.DigestInterface;
import uz.yt.crypt.math.RMath;
import uz.yt.crypt.signature.alg1.dto.YTKeyParameters;
import uz.yt.crypt.signature.alg1.dto.YTParameters;
import uz.yt.crypt.signature.alg1.dto.YTPrivateKeyParameters;
import uz.yt.crypt.signature.alg1.dto.YTPublicKeyParameters;

public class OzDSt1092Signer {

    private YTKeyParameters key;

    private SecureRandom random;

    public OzDSt1092Signer() {
    }

    public void init(boolean forSigning, YTKeyParameters key) {

        this.random = new SecureRandom();
        this.key = key;

        if (forSigning != key.isIsPrivate()) {
            throw new IllegalArgumentException();
        }
    }

    public BigInteger[] generateSignature(byte[] message, DigestInterface hash) {
        // The bytes are reversed before conversion, so the message is read little-endian: the
        // bytes {0x01, 0x02} give e = 0x0201 = 513.
        byte[] reversed = new byte[message.length];

        for (int i = 0; i != reversed.length; i++) {
            reversed[i] = message[reversed.length - 1 - i];
        }

        YTParameters parameters = key.getParameters();

        BigInteger e = new BigInteger(1, reversed);
        BigInteger r = BigInteger.ZERO;
        BigInteger s = BigInteger.ZERO;
        BigInteger d = BigInteger.ZERO;
        BigInteger k = BigInteger.ZERO;

        BigInteger p = parameters.getP();
        BigInteger q = parameters.getQ();
        BigInteger radix = parameters.getR();

        // These casts need the private key passed to init(true, ...); a public key here throws
        // ClassCastException.
        BigInteger x = ((YTPrivateKeyParameters) key).getX();
        BigInteger u = ((YTPrivateKeyParameters) key).getU();
        BigInteger g = ((YTPrivateKeyParameters) key).getG();

        boolean done = false , accepted;
        // k is x plus a random offset of up to q's bit length, so each call starts from a
        // different k.
        BigInteger kOffset = new BigInteger(q.bitLength(), random);
        k = (x.add(kOffset ));
        while (!done) {

            byte[] ke = RMath.BigIntRMulMod(e, k, radix, p).toByteArray();
            byte[] keDigest = hash.getDigest(ke);

            d = new BigInteger(1 , keDigest);

            // A zero digest value is retried with k increased by 2; any nonzero digest ends the
            // loop at once.
            if (d.compareTo(BigInteger.ZERO) == 0){
                done = false;
                k = k.add(BigInteger.valueOf(2));
            }else{
                done =true;
            }


        }
        done =false;

        while (!done){

            // r is e multiplied, through RMath, by g raised to q - d; if r mod q is zero, d is
            // incremented modulo p and r is recomputed.
            r = RMath.BigIntRModExp(g , q.subtract(d) , radix , p);

            r = RMath.BigIntRMulMod(e, r , radix , p);

            if (r.mod(q).compareTo(BigInteger.ZERO) == 0){
                accepted = false;
                d = (d.add(BigInteger.ONE)).mod(p) ;
            }else {
                accepted = true;
            }


            if (accepted){
                // s = (d - r·x) mod q must also be nonzero, or d is incremented and both r and s
                // are recomputed; an accepted s is then multiplied by the inverse of u mod q,
                // which throws ArithmeticException if u and q share a factor.
                s = d.subtract(r.multiply(x)).mod(q);
                if (s.compareTo(BigInteger.ZERO) == 0){
                    accepted = false;
                    d = (d.add(BigInteger.ONE)).mod(p) ;
                }else {
                    accepted = true;
                }
                if (accepted){
                    done = true;
                    s = s.multiply(u.modInverse(q));
                    s = s.mod(q);
                }
            }

        }

        // Returned in the order {r, s}, the same order verifySignature takes them in.
        return new BigInteger[]{r , s};
    }

    /**
     * dig must be the same bytes that were passed as message to generateSignature, because both
     * methods reverse them to get e and neither applies the hash to them.
     */
    public boolean verifySignature(byte[] dig, BigInteger r, BigInteger s) {

        byte[] reversed = new byte[dig.length];

        for (int i = 0; i != reversed.length; i++) {
            reversed[i] = dig[reversed.length - 1 - i];
        }

        BigInteger e = new BigInteger(1, reversed);
        YTParameters parameters = key.getParameters();

        // Range check before any arithmetic: r must lie in 1..p-1 and s in 1..q-1, or false is
        // returned.
        if (BigInteger.ZERO.compareTo(r) >= 0 || parameters.getP().compareTo(r) <= 0
                || BigInteger.ZERO.compareTo(s) >= 0 || parameters.getQ().compareTo(s) <= 0) {
            return false;
        }

        BigInteger p = parameters.getP();
        BigInteger q = parameters.getQ();
        BigInteger radix = parameters.getR();

        // These casts need the public key passed to init(false, ...).
        BigInteger y = ((YTPublicKeyParameters) key).getY();
        BigInteger z = ((YTPublicKeyParameters) key).getZ();

        // te = z^s · y^(r mod q) · r, computed through the RMath routines; the signature holds
        // only when this equals e.
        BigInteger te = RMath.BigIntRModExp(z, s, radix, p);
        BigInteger ty = RMath.BigIntRModExp(y, r.mod(q), radix, p);
        te = RMath.BigIntRMulMod(te, ty, radix, p);

        te = RMath.BigIntRMulMod(te, r, radix, p);

        return e.equals(te);
    }

}
