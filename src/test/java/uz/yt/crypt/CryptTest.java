package uz.yt.crypt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.junit.Test;
import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.yt.ECOzDSTNamedCurves;
import org.spongycastle.asn1.yt.OzDSTNamedParameters;
import org.spongycastle.asn1.yt.OzDSTParamSetParameters;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.engines.GOST28147Engine;
import org.spongycastle.crypto.generators.OzDSTKeyPairGenerator;
import org.spongycastle.crypto.params.ECDomainParameters;
import org.spongycastle.crypto.params.ECPublicKeyParameters;
import org.spongycastle.crypto.params.OzDSTKeyGenerationParameters;
import org.spongycastle.crypto.params.OzDSTParameters;
import org.spongycastle.crypto.signers.ECOzDSTSigner;
import org.spongycastle.crypto.signers.OzDSTSigner;
import org.spongycastle.util.Arrays;
import org.spongycastle.util.encoders.Hex;

import uz.yt.crypt.digest.alg2.OzDSt1106Digest;
import uz.yt.crypt.signature.alg2.dto.YTECKeyGenerationParameters;
import uz.yt.crypt.signature.alg2.dto.YTECKeyPair;
import uz.yt.crypt.signature.alg2.dto.YTECParameters;
import uz.yt.crypt.signature.alg2.dto.YTECPoint;
import uz.yt.crypt.signature.alg2.generator.YTECBaseKeyPairGenerator;
import uz.yt.crypt.signature.alg2.signer.OzDSt1092Signer;
import uz.yt.eimzo.App;

public class CryptTest {

    static byte[] hash(byte[] data) {
        OzDSt1106Digest digest = new OzDSt1106Digest(GOST28147Engine.getSBox("D-A"));
        digest.update(data, 0, data.length);
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }

    static boolean verifyCertificate(byte[] encoded) throws Exception {
        X509CertificateHolder holder = new X509CertificateHolder(encoded);
        ECDomainParameters curve = ECOzDSTNamedCurves.getByOID(ECOzDSTNamedCurves.getOID("OZDST-1092-2009-2-A"));
        byte[] xy = ASN1OctetString.getInstance(holder.getSubjectPublicKeyInfo().parsePublicKey()).getOctets();
        BigInteger x = new BigInteger(1, Arrays.reverse(Arrays.copyOfRange(xy, 0, 32)));
        BigInteger y = new BigInteger(1, Arrays.reverse(Arrays.copyOfRange(xy, 32, 64)));
        ECOzDSTSigner signer = new ECOzDSTSigner();
        signer.init(false, new ECPublicKeyParameters(curve.getCurve().createPoint(x, y), curve));
        byte[] sig = holder.getSignature();
        return signer.verifySignature(hash(holder.toASN1Structure().getTBSCertificate().getEncoded()),
                new BigInteger(1, Arrays.copyOfRange(sig, 32, 64)), new BigInteger(1, Arrays.copyOfRange(sig, 0, 32)));
    }

    @Test
    public void embeddedCertificateVerifiesAndTamperedFails() throws Exception {
        byte[] encoded = Hex.decode(App.VERIFY_CERTIFICATE);
        assertTrue(verifyCertificate(encoded));
        encoded[200] ^= 1;
        assertFalse(verifyCertificate(encoded));
    }

    @Test
    public void alg2SignsAndVerifies() {
        ECDomainParameters curve = ECOzDSTNamedCurves.getByName("OZDST-1092-2009-2-A");
        BigInteger p = curve.getCurve().getField().getCharacteristic();
        BigInteger a = curve.getCurve().getA().toBigInteger();
        BigInteger b = curve.getCurve().getB().toBigInteger();
        YTECPoint g = new YTECPoint(curve.getG().getAffineXCoord().toBigInteger(), curve.getG().getAffineYCoord().toBigInteger(), a, b, p);
        YTECParameters params = new YTECParameters(p, a, b, g, curve.getN(), curve.getH());
        YTECBaseKeyPairGenerator generator = new YTECBaseKeyPairGenerator();
        generator.init(new YTECKeyGenerationParameters(params, 256));
        YTECKeyPair pair = generator.generateKeyPair();

        OzDSt1092Signer signer = new OzDSt1092Signer();
        OzDSt1092Signer verifier = new OzDSt1092Signer();
        verifier.init(false, pair.getPublicKeyParameters());
        for (String text : new String[]{"first", "second"}) {
            byte[] digest = hash(text.getBytes());
            signer.init(true, pair.getPrivateKeyParameters());
            BigInteger[] rs = signer.generateSignature(digest);
            assertTrue(verifier.verifySignature(digest, rs[0], rs[1]));
            digest[0] ^= 1;
            assertFalse(verifier.verifySignature(digest, rs[0], rs[1]));
            digest[0] ^= 1;
            assertFalse(verifier.verifySignature(digest, rs[0].add(curve.getN()), rs[1]));
            assertFalse(verifier.verifySignature(digest, rs[0], BigInteger.ZERO));
        }
        try {
            signer.init(true, pair.getPublicKeyParameters());
            throw new AssertionError("public key accepted for signing");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void alg1SignsAndVerifies() {
        OzDSTParamSetParameters set = OzDSTNamedParameters.getByOID(OzDSTNamedParameters.getOID("OZDST-1092-2009-1-A"));
        OzDSTKeyPairGenerator generator = new OzDSTKeyPairGenerator();
        generator.init(new OzDSTKeyGenerationParameters(new SecureRandom(), new OzDSTParameters(set.getP(), set.getQ(), set.getR())));
        AsymmetricCipherKeyPair pair = generator.generateKeyPair();
        byte[] digest = hash("message".getBytes());
        OzDSTSigner signer = new OzDSTSigner();
        signer.init(true, pair.getPrivate());
        BigInteger[] rs = signer.generateSignature(digest);
        signer.init(false, pair.getPublic());
        assertTrue(signer.verifySignature(digest, rs[0], rs[1]));
        digest[5] ^= 1;
        assertFalse(signer.verifySignature(digest, rs[0], rs[1]));
    }
}
