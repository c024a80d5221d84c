/*
 * Creates key pairs from the domain parameters and random source given to init, which must be
 * called first, or generateKeyPair throws NullPointerException. It draws random private exponents
 * x and u and derives a base g by raising a random 33-bit h by m through RMath.BigIntRModExp. It
 * then computes the public y, z and dh_pow with the same routine and wraps both halves around the
 * shared parameters object.
 */
package uz.yt.crypt.signature.alg1.generator;

import java.math.BigInteger;
import java.security.SecureRandom;

import uz.yt.crypt.math.RMath;
import uz.yt.crypt.signature.alg1.dto.YTKeyGenerationParameters;
import uz.yt.crypt.signature.alg1.dto.YTKeyPair;
import uz.yt.crypt.signature.alg1.dto.YTParameters;
import uz.yt.crypt.signature.alg1.dto.YTPrivateKeyParameters;
import uz.yt.crypt.signature.alg1.dto.YTPublicKeyParameters;

public class YTBaseKeyPairGenerator {

    private YTKeyGenerationParameters generationParameters;

    public void init(YTKeyGenerationParameters generationParameters) {
        this.generationParameters = generationParameters;
    }

    public YTKeyPair generateKeyPair() {

        YTParameters parameters = generationParameters.getParameters();
        SecureRandom random = generationParameters.getRandom();

        BigInteger q = parameters.getQ();
        BigInteger p = parameters.getP();
        BigInteger r = parameters.getR();
        // Integer quotient of p - 1 by q, with the remainder dropped; for example, p = 23 and q =
        // 11 give m = 2.
        BigInteger m = p.subtract(BigInteger.ONE).divideAndRemainder(q)[0];

        // 250 random bits with bit 250 set, so x and u always have exactly 251 bits.
        BigInteger x  = new BigInteger(250, random).setBit(250);
        BigInteger u = new BigInteger(250, random).setBit(250);
        // h always has exactly 33 bits.
        BigInteger h = new BigInteger(32, random).setBit(32);
        BigInteger g = RMath.BigIntRModExp(h , m , r , p);
        // No bit is forced here, so dh_key can have fewer than 512 bits or even be zero.
        BigInteger dh_key  = new BigInteger(512, random);
        BigInteger y = RMath.BigIntRModExp(g , x , r , p);
        BigInteger z = RMath.BigIntRModExp(g , u , r , p);
        BigInteger dh_pow = RMath.BigIntRModExp(q , dh_key , r , p);

        return new YTKeyPair(
                new YTPublicKeyParameters(y , z , dh_pow , parameters),
                new YTPrivateKeyParameters(x , u , g , dh_key , parameters));
    }
}
