/*
 * Adapts a YTBaseKeyPairGenerator to the AsymmetricCipherKeyPairGenerator interface. init copies
 * p, q and r into YTParameters and hands them, with the caller's random source, to the wrapped
 * generator. generateKeyPair then converts each resulting YTKeyPair into OzDST public and private
 * key parameters. init must run before generateKeyPair, because generateKeyPair reads the stored
 * parameters and needs the wrapped generator to be initialised.
 */
package org.spongycastle.crypto.generators;

import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.AsymmetricCipherKeyPairGenerator;
import org.spongycastle.crypto.KeyGenerationParameters;
import org.spongycastle.crypto.params.OzDSTKeyGenerationParameters;
import org.spongycastle.crypto.params.OzDSTParameters;
import org.spongycastle.crypto.params.OzDSTPrivateKeyParameters;
import org.spongycastle.crypto.params.OzDSTPublicKeyParameters;

import uz.yt.crypt.signature.alg1.dto.YTKeyGenerationParameters;
import uz.yt.crypt.signature.alg1.dto.YTKeyPair;
import uz.yt.crypt.signature.alg1.dto.YTParameters;
import uz.yt.crypt.signature.alg1.dto.YTPrivateKeyParameters;
import uz.yt.crypt.signature.alg1.dto.YTPublicKeyParameters;
import uz.yt.crypt.signature.alg1.generator.YTBaseKeyPairGenerator;

public class OzDSTKeyPairGenerator
    implements AsymmetricCipherKeyPairGenerator
{

    /**
     * One wrapped generator per instance; init sets its state, and every later generateKeyPair
     * call reuses it.
     */
    private final YTBaseKeyPairGenerator generator = new YTBaseKeyPairGenerator();
    private OzDSTKeyGenerationParameters param;

    @Override
    public void init(KeyGenerationParameters parameters)
    {
        // The cast throws ClassCastException for any other KeyGenerationParameters subtype. The
        // field is kept so that generateKeyPair can attach the same domain parameters to both
        // keys.
        this.param = (OzDSTKeyGenerationParameters)parameters;
        YTParameters ytParameters = new YTParameters(
                this.param.getParameters().getP(),
                this.param.getParameters().getQ(),
                this.param.getParameters().getR()
        );
        YTKeyGenerationParameters genParams = new YTKeyGenerationParameters(parameters.getRandom(), ytParameters);

        generator.init(genParams);
    }

    @Override
    public AsymmetricCipherKeyPair generateKeyPair()
    {
        // Both keys get this same OzDSTParameters instance, so their getParameters results equal
        // the parameters passed to init.
        OzDSTParameters dstParams = this.param.getParameters();


        YTKeyPair keyPair = generator.generateKeyPair();

        YTPrivateKeyParameters privateParams = keyPair.getPrivateKeyParameters();
        YTPublicKeyParameters publicParamas = keyPair.getPublicKeyParameters();

        // Values are copied by position: y, z and dh_pow for the public key, and x, u, g and
        // dh_key for the private key. All are BigInteger, so swapping the order would still
        // compile and would silently mix the values.
        return new AsymmetricCipherKeyPair(
                new OzDSTPublicKeyParameters(
                        publicParamas.getY(),
                        publicParamas.getZ(),
                        publicParamas.getDh_pow(),
                        dstParams
                ),
                new OzDSTPrivateKeyParameters(
                        privateParams.getX(),
                        privateParams.getU(),
                        privateParams.getG(),
                        privateParams.getDh_key(),
                        dstParams
                )
        );
    }
}
