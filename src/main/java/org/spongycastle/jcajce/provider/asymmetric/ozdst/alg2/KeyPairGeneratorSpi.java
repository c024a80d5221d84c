/*
 * Generates algorithm 2 key pairs through YTECBaseKeyPairGenerator. initialize resolves a curve
 * name to domain parameters, keeps a spongycastle named-curve spec and rebuilds the same curve in
 * the generator's own types. generateKeyPair then converts the generator's point and scalar back
 * into key objects on the kept spec. Without a prior initialize, the default spec is used.
 */
package org.spongycastle.jcajce.provider.asymmetric.ozdst.alg2;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;

import org.spongycastle.crypto.params.ECDomainParameters;
import org.spongycastle.crypto.params.ECPublicKeyParameters;
import org.spongycastle.asn1.yt.ECOzDSTNamedCurves;
import org.spongycastle.jcajce.util.yt.DefaultAlgParams;
import org.spongycastle.jce.spec.ECNamedCurveParameterSpec;

import uz.yt.crypt.signature.alg2.dto.YTECKeyGenerationParameters;
import uz.yt.crypt.signature.alg2.dto.YTECKeyPair;
import uz.yt.crypt.signature.alg2.dto.YTECParameters;
import uz.yt.crypt.signature.alg2.dto.YTECPoint;
import uz.yt.crypt.signature.alg2.generator.YTECBaseKeyPairGenerator;

/**
 * Key pairs of algorithm 2 made by YTECBaseKeyPairGenerator on a named curve; without initialize
 * the default curve is used.
 */
public class KeyPairGeneratorSpi
    extends java.security.KeyPairGenerator
{
    private ECNamedCurveParameterSpec spec;
    private YTECBaseKeyPairGenerator engine = new YTECBaseKeyPairGenerator();

    public KeyPairGeneratorSpi()
    {
        super(DefaultAlgParams.KEY_ALG_2);
    }

    public void initialize(
        int strength,
        SecureRandom random)
    {
        throw new IllegalArgumentException("use a named curve");
    }

    public void initialize(
        AlgorithmParameterSpec params,
        SecureRandom random)
        throws InvalidAlgorithmParameterException
    {
        // Only an ECGenParameterSpec whose name ECOzDSTNamedCurves knows, OZDST-1092-2009-2-A,
        // gets a curve; any other spec or name leaves null and is rejected.
        ECDomainParameters curve = params instanceof ECGenParameterSpec ? ECOzDSTNamedCurves.getByName(((ECGenParameterSpec)params).getName()) : null;
        if (curve == null)
        {
            throw new InvalidAlgorithmParameterException("parameter object not an ECGenParameterSpec of a known curve");
        }

        spec = new ECNamedCurveParameterSpec(((ECGenParameterSpec)params).getName(), curve.getCurve(), curve.getG(), curve.getN(), curve.getH());
        // The generator needs plain integers: p is the field characteristic, a and b are the
        // coefficients, and the base point G is rebuilt from its affine coordinates on that curve.
        BigInteger p = curve.getCurve().getField().getCharacteristic();
        BigInteger a = curve.getCurve().getA().toBigInteger();
        BigInteger b = curve.getCurve().getB().toBigInteger();
        YTECPoint g = new YTECPoint(curve.getG().getAffineXCoord().toBigInteger(), curve.getG().getAffineYCoord().toBigInteger(), a, b, p);
        // The key generation strength is the bit length of the group order n.
        engine.init(new YTECKeyGenerationParameters(new YTECParameters(p, a, b, g, curve.getN(), curve.getH()), curve.getN().bitLength()));
    }

    public KeyPair generateKeyPair()
    {
        if (spec == null)
        {
            try
            {
                // A default that is not a known curve spec is rethrown as IllegalStateException.
                initialize(DefaultAlgParams.getDefaultKeyParamSpec(DefaultAlgParams.KEY_ALG_2), new SecureRandom());
            }
            catch (InvalidAlgorithmParameterException e)
            {
                throw new IllegalStateException(e);
            }
        }

        YTECKeyPair pair = engine.generateKeyPair();
        YTECPoint q = pair.getPublicKeyParameters().getQ();

        // Q is recreated as a point on the spec's curve, so the public key uses the same curve
        // object as the spec.
        return new KeyPair(
            new YTECOzDSTPublicKey(new ECPublicKeyParameters(spec.getCurve().createPoint(q.getX(), q.getY()), KeyFactorySpi.domain(spec)), spec),
            new YTECOzDSTPrivateKey(pair.getPrivateKeyParameters().getD(), spec));
    }
}
