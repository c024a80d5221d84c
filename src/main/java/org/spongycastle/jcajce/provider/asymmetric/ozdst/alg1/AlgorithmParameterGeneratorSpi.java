/*
 * Produces AlgorithmParameters for algorithm 1 that hold a named parameter-set spec, which is the
 * default set unless engineInit supplied another; no values are generated.
 */
package org.spongycastle.jcajce.provider.asymmetric.ozdst.alg1;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import org.spongycastle.jcajce.provider.asymmetric.util.BaseAlgorithmParameterGeneratorSpi;
import org.spongycastle.jcajce.util.yt.DefaultAlgParams;
import org.spongycastle.jce.spec.OzDSTParameterSpec;

/**
 * Hands out a named algorithm 1 parameter set, the default one unless a spec is given.
 */
public class AlgorithmParameterGeneratorSpi
    extends BaseAlgorithmParameterGeneratorSpi
{
    private AlgorithmParameterSpec spec = DefaultAlgParams.getDefaultKeyParamSpec(DefaultAlgParams.KEY_ALG_1);

    /**
     * strength has no effect here; the current spec, default or given earlier, stays in force.
     */
    protected void engineInit(
        int strength,
        SecureRandom random)
    {
    }

    protected void engineInit(
        AlgorithmParameterSpec genParamSpec,
        SecureRandom random)
        throws InvalidAlgorithmParameterException
    {
        if (!(genParamSpec instanceof OzDSTParameterSpec))
        {
            throw new InvalidAlgorithmParameterException("parameter object not a OzDSTParameterSpec");
        }

        // Kept as given and only applied when engineGenerateParameters runs.
        spec = genParamSpec;
    }

    protected AlgorithmParameters engineGenerateParameters()
    {
        try
        {
            AlgorithmParameters params = createParametersInstance(DefaultAlgParams.KEY_ALG_1);
            params.init(spec);
            return params;
        }
        catch (Exception e)
        {
            // Any lookup or init failure, checked or not, leaves as an unchecked exception that
            // carries only the original message.
            throw new RuntimeException(e.getMessage());
        }
    }
}
