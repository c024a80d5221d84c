/*
 * Generates algorithm 1 key pairs: initialize takes a named parameter-set spec and feeds its p, q
 * and r, with the caller's random, to OzDSTKeyPairGenerator. generateKeyPair then wraps the
 * generator's raw parameters in key objects tagged with that same spec. If initialize was never
 * called, the first generateKeyPair does it with the default set.
 */
package org.spongycastle.jcajce.provider.asymmetric.ozdst.alg1;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.generators.OzDSTKeyPairGenerator;
import org.spongycastle.crypto.params.OzDSTKeyGenerationParameters;
import org.spongycastle.crypto.params.OzDSTParameters;
import org.spongycastle.crypto.params.OzDSTPrivateKeyParameters;
import org.spongycastle.crypto.params.OzDSTPublicKeyParameters;
import org.spongycastle.jcajce.util.yt.DefaultAlgParams;
import org.spongycastle.jce.spec.OzDSTParameterSpec;
import org.spongycastle.jce.spec.OzDSTPublicKeyParameterSetSpec;

/**
 * Key pairs of algorithm 1 made by OzDSTKeyPairGenerator; without initialize the default
 * parameter set is used.
 */
public class KeyPairGeneratorSpi
    extends java.security.KeyPairGenerator
{
    private OzDSTParameterSpec spec;
    private OzDSTKeyPairGenerator engine = new OzDSTKeyPairGenerator();

    public KeyPairGeneratorSpi()
    {
        super(DefaultAlgParams.KEY_ALG_1);
    }

    public void initialize(
        int strength,
        SecureRandom random)
    {
        // Key size alone cannot pick a parameter set, so this form always fails.
        throw new IllegalArgumentException("use a named parameter set");
    }

    public void initialize(
        AlgorithmParameterSpec params,
        SecureRandom random)
        throws InvalidAlgorithmParameterException
    {
        if (!(params instanceof OzDSTParameterSpec))
        {
            throw new InvalidAlgorithmParameterException("parameter object not a OzDSTParameterSpec");
        }

        OzDSTPublicKeyParameterSetSpec set = ((OzDSTParameterSpec)params).getPublicKeyParameters();
        engine.init(new OzDSTKeyGenerationParameters(random, new OzDSTParameters(set.getP(), set.getQ(), set.getR())));
        // Set after engine.init, so spec is non-null only once the engine has been initialised at
        // least once.
        spec = (OzDSTParameterSpec)params;
    }

    public KeyPair generateKeyPair()
    {
        if (spec == null)
        {
            try
            {
                // A default spec that is not an OzDSTParameterSpec would surface here as an
                // IllegalStateException rather than a checked exception.
                initialize(DefaultAlgParams.getDefaultKeyParamSpec(DefaultAlgParams.KEY_ALG_1), new SecureRandom());
            }
            catch (InvalidAlgorithmParameterException e)
            {
                throw new IllegalStateException(e);
            }
        }

        AsymmetricCipherKeyPair pair = engine.generateKeyPair();

        // Both keys are given the spec in force, which is the one set by the last successful
        // initialize.
        return new KeyPair(new YTOzDSTPublicKey((OzDSTPublicKeyParameters)pair.getPublic(), spec),
            new YTOzDSTPrivateKey((OzDSTPrivateKeyParameters)pair.getPrivate(), spec));
    }
}
