/*
 * Turns YTOzDST JCA key objects into the lightweight OzDST key parameter objects. Both methods
 * take P, Q and R from the key's public key parameter set and wrap them in a new OzDSTParameters.
 * That object is then combined with the key's own values: Y, Z and POW for a public key, and X, U,
 * G and KEY for a private key.
 */
package org.spongycastle.jcajce.provider.util;

import java.security.InvalidKeyException;

import org.spongycastle.crypto.params.AsymmetricKeyParameter;
import org.spongycastle.crypto.params.OzDSTParameters;
import org.spongycastle.crypto.params.OzDSTPrivateKeyParameters;
import org.spongycastle.crypto.params.OzDSTPublicKeyParameters;
import org.spongycastle.jcajce.provider.asymmetric.ozdst.alg1.YTOzDSTPrivateKey;
import org.spongycastle.jcajce.provider.asymmetric.ozdst.alg1.YTOzDSTPublicKey;
import org.spongycastle.jce.spec.OzDSTPublicKeyParameterSetSpec;

public class OzDSTUtil {
    public static AsymmetricKeyParameter generatePublicKeyParameter(YTOzDSTPublicKey key) throws InvalidKeyException {
        OzDSTPublicKeyParameterSetSpec publicKeyParameters = key.getParameters().getPublicKeyParameters();
        return new OzDSTPublicKeyParameters(key.getY(), key.getZ(), key.getPOW(), new OzDSTParameters(publicKeyParameters.getP(), publicKeyParameters.getQ(), publicKeyParameters.getR()));
    }

    public static AsymmetricKeyParameter generatePrivateKeyParameter(YTOzDSTPrivateKey key) throws InvalidKeyException {
        OzDSTPublicKeyParameterSetSpec publicKeyParameters = key.getParameters().getPublicKeyParameters();
        // The private key also takes its P, Q and R from the public key parameter set, so both
        // halves of a pair built from the same set carry equal domain values.
        return new OzDSTPrivateKeyParameters(key.getX(), key.getU(), key.getG(), key.getKEY(), new OzDSTParameters(publicKeyParameters.getP(), publicKeyParameters.getQ(), publicKeyParameters.getR()));
    }
}
