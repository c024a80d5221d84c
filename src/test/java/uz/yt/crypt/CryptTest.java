/*
 * Tests the alg2 elliptic-curve signature on the crypt classes directly, without the JCA provider.
 * A named curve's parameters are copied into the library's own YT types, a key pair is generated,
 * and OzDSt1106 hashes are signed and verified. Verification must fail for a changed hash, an r
 * shifted by n and a zero s. Signing must refuse a public key, and a one-bit key size must give
 * the private value 1.
 */
package uz.yt.crypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;

import org.junit.Test;
import org.spongycastle.asn1.yt.ECOzDSTNamedCurves;
import org.spongycastle.crypto.engines.GOST28147Engine;
import org.spongycastle.crypto.params.ECDomainParameters;

import uz.yt.crypt.digest.alg2.OzDSt1106Digest;
import uz.yt.crypt.signature.alg2.dto.YTECKeyGenerationParameters;
import uz.yt.crypt.signature.alg2.dto.YTECKeyPair;
import uz.yt.crypt.signature.alg2.dto.YTECParameters;
import uz.yt.crypt.signature.alg2.dto.YTECPoint;
import uz.yt.crypt.signature.alg2.generator.YTECBaseKeyPairGenerator;
import uz.yt.crypt.signature.alg2.signer.OzDSt1092Signer;

public class CryptTest {

    /**
     * Digests with OzDSt1106 over the GOST 28147 S-box selected by the name D-A; the buffer is
     * sized from getDigestSize, so it fits whatever length the digest reports.
     */
    static byte[] hash(byte[] data) {
        OzDSt1106Digest digest = new OzDSt1106Digest(GOST28147Engine.getSBox("D-A"));
        digest.update(data, 0, data.length);
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }

    @Test
    public void alg2SignsAndVerifies() {
        ECDomainParameters curve = ECOzDSTNamedCurves.getByName("OZDST-1092-2009-2-A");
        BigInteger p = curve.getCurve().getField().getCharacteristic();
        BigInteger a = curve.getCurve().getA().toBigInteger();
        BigInteger b = curve.getCurve().getB().toBigInteger();
        // The generator is rebuilt from its affine coordinates together with a, b and p, so the
        // YTECPoint carries the curve it lies on.
        YTECPoint g = new YTECPoint(curve.getG().getAffineXCoord().toBigInteger(), curve.getG().getAffineYCoord().toBigInteger(), a, b, p);
        YTECParameters params = new YTECParameters(p, a, b, g, curve.getN(), curve.getH());
        YTECBaseKeyPairGenerator generator = new YTECBaseKeyPairGenerator();
        // 256 is the requested private key size in bits.
        generator.init(new YTECKeyGenerationParameters(params, 256));
        YTECKeyPair pair = generator.generateKeyPair();

        OzDSt1092Signer signer = new OzDSt1092Signer();
        // The verifier is set up once with the public key for both passes, while the signer is
        // re-initialised with the private key on each pass.
        OzDSt1092Signer verifier = new OzDSt1092Signer();
        verifier.init(false, pair.getPublicKeyParameters());
        for (String text : new String[]{"first", "second"}) {
            byte[] digest = hash(text.getBytes());
            signer.init(true, pair.getPrivateKeyParameters());
            BigInteger[] rs = signer.generateSignature(digest);
            assertTrue(verifier.verifySignature(digest, rs[0], rs[1]));
            // Flipping the lowest bit of the first byte gives a different hash; the second XOR
            // restores it so the following checks use the original digest.
            digest[0] ^= 1;
            assertFalse(verifier.verifySignature(digest, rs[0], rs[1]));
            digest[0] ^= 1;
            // r + n equals r modulo n but lies outside 1..n-1, so the test requires rejection
            // rather than reduction; a zero s is likewise outside the range.
            assertFalse(verifier.verifySignature(digest, rs[0].add(curve.getN()), rs[1]));
            assertFalse(verifier.verifySignature(digest, rs[0], BigInteger.ZERO));
        }
        // If init accepts the public key, the AssertionError fails the test; only
        // IllegalArgumentException is caught.
        try {
            signer.init(true, pair.getPublicKeyParameters());
            throw new AssertionError("public key accepted for signing");
        } catch (IllegalArgumentException expected) {
        }
        // with one bit the only private value in 1..n-1 is 1
        generator.init(new YTECKeyGenerationParameters(params, 1));
        // Twenty draws give repeated chances for a value other than 1 to appear.
        for (int i = 0; i < 20; i++) {
            assertEquals(BigInteger.ONE, generator.generateKeyPair().getPrivateKeyParameters().getD());
        }
    }
}
