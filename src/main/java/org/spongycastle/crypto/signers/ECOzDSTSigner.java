/*
 * Adapts the alg2 OzDSt1092Signer to the DSA interface for elliptic-curve keys. init converts the
 * library's EC key parameters into YTECParameters plus either YTECPrivateKeyParameters or
 * YTECPublicKeyParameters, then initialises the wrapped signer. generateSignature and
 * verifySignature reverse the digest's byte order before delegating. init must be called before
 * either operation, with a private key for signing and a public key for verifying.
 */
package org.spongycastle.crypto.signers;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.spongycastle.crypto.CipherParameters;
import org.spongycastle.crypto.DSA;
import org.spongycastle.crypto.params.ECKeyParameters;
import org.spongycastle.crypto.params.ECPrivateKeyParameters;
import org.spongycastle.crypto.params.ECPublicKeyParameters;
import org.spongycastle.crypto.params.ParametersWithRandom;
import org.spongycastle.math.ec.ECCurve;

import uz.yt.crypt.signature.alg2.dto.YTECParameters;
import uz.yt.crypt.signature.alg2.dto.YTECPoint;
import uz.yt.crypt.signature.alg2.dto.YTECPrivateKeyParameters;
import uz.yt.crypt.signature.alg2.dto.YTECPublicKeyParameters;
import uz.yt.crypt.signature.alg2.signer.OzDSt1092Signer;

public class ECOzDSTSigner implements DSA  {

    /**
     * Holds the key given to init; random is set only in signing mode.
     */
    ECKeyParameters   key;
    SecureRandom      random;
    OzDSt1092Signer signer;

    public ECOzDSTSigner() {
        // One signer per instance, re-initialised by each init call.
        signer = new OzDSt1092Signer();
    }

    public void init(boolean forSigning, CipherParameters param)
    {
        if (forSigning)
        {
            if (param instanceof ParametersWithRandom)
            {
                ParametersWithRandom rParam = (ParametersWithRandom)param;

                this.random = rParam.getRandom();
                // Signing requires ECPrivateKeyParameters; a public key here throws
                // ClassCastException.
                this.key = (ECPrivateKeyParameters)rParam.getParameters();
            }
            else
            {
                // When the caller supplies no random source, a new SecureRandom is created.
                this.random = new SecureRandom();
                this.key = (ECPrivateKeyParameters)param;
            }

            // Every curve lookup casts to ECCurve.Fp, so only prime-field curves are accepted; any
            // other curve type throws ClassCastException. The YT parameters are built from the
            // field prime, coefficients a and b, the base point G in affine form (which also
            // carries the curve data), the order n and the cofactor h.
            ECPrivateKeyParameters ecParams = (ECPrivateKeyParameters)key;

            // EcParameters
            YTECParameters ecParameters = new YTECParameters(
                ((ECCurve.Fp)ecParams.getParameters().getCurve()).getQ(),
                ((ECCurve.Fp)ecParams.getParameters().getCurve()).getA().toBigInteger(),
                ((ECCurve.Fp)ecParams.getParameters().getCurve()).getB().toBigInteger(),
                new YTECPoint(
                    ecParams.getParameters().getG().getAffineXCoord().toBigInteger(),
                    ecParams.getParameters().getG().getAffineYCoord().toBigInteger(),
                    ((ECCurve.Fp)ecParams.getParameters().getCurve()).getA().toBigInteger(),
                    ((ECCurve.Fp)ecParams.getParameters().getCurve()).getB().toBigInteger(),
                    ((ECCurve.Fp)ecParams.getParameters().getCurve()).getQ()
                ),
                ecParams.getParameters().getN(),
                ecParams.getParameters().getH()
            );

            // Only the private scalar d and the converted curve data reach the wrapped signer.
            YTECPrivateKeyParameters ytecPrivateKeyParameters = new YTECPrivateKeyParameters(ecParams.getD(), ecParameters);

            signer.init(forSigning, ytecPrivateKeyParameters);
        }
        else
        {
            ECPublicKeyParameters ecParams;

            // Verification needs ECPublicKeyParameters directly. ParametersWithRandom is not
            // unwrapped on this path, so passing one throws ClassCastException.
            this.key = ecParams = (ECPublicKeyParameters)param;
            // Uses the same curve conversion as the signing branch. A change to one branch must be
            // mirrored in the other, so that both sides build identical YT parameters.
            YTECParameters ecParameters = new YTECParameters(
                    ((ECCurve.Fp)ecParams.getParameters().getCurve()).getQ(),
                    ((ECCurve.Fp)ecParams.getParameters().getCurve()).getA().toBigInteger(),
                    ((ECCurve.Fp)ecParams.getParameters().getCurve()).getB().toBigInteger(),
                    new YTECPoint(
                            ecParams.getParameters().getG().getAffineXCoord().toBigInteger(),
                            ecParams.getParameters().getG().getAffineYCoord().toBigInteger(),
                            ((ECCurve.Fp)ecParams.getParameters().getCurve()).getA().toBigInteger(),
                            ((ECCurve.Fp)ecParams.getParameters().getCurve()).getB().toBigInteger(),
                            ((ECCurve.Fp)ecParams.getParameters().getCurve()).getQ()
                    ),
                    ecParams.getParameters().getN(),
                    ecParams.getParameters().getH()
            );

            // The public point Q is taken in affine x and y and carries the curve's a, b and field
            // prime, like the base point.
            YTECPublicKeyParameters ytecPublicKeyParameters = new YTECPublicKeyParameters(
                    new YTECPoint(
                        ecParams.getQ().getAffineXCoord().toBigInteger(),
                        ecParams.getQ().getAffineYCoord().toBigInteger(),
                        ((ECCurve.Fp)ecParams.getParameters().getCurve()).getA().toBigInteger(),
                        ((ECCurve.Fp)ecParams.getParameters().getCurve()).getB().toBigInteger(),
                        ((ECCurve.Fp)ecParams.getParameters().getCurve()).getQ()
                    ),
                    ecParameters
            );

            signer.init(forSigning, ytecPublicKeyParameters);

        }

    }

    public BigInteger[] generateSignature(byte[] digest)
    {
        int    digestLength = digest.length;
        // The bytes are reversed into a new array, so the caller's digest stays unchanged; for a
        // digest {1,2,3} the signer receives {3,2,1}.
        byte[] reversedDigest = new byte[digestLength];

        // the signer expects the digest in reversed byte order
        for (int i = 0; i != digestLength; i++)
        {
            reversedDigest[i] = digest[digestLength - 1 - i];
        }

        return signer.generateSignature(reversedDigest);
    }

    public boolean verifySignature(byte[] digest, BigInteger r, BigInteger s)
    {
        int    digestLength =digest.length;

        // The digest is reversed exactly as in generateSignature, so a signature verifies only
        // against the same digest bytes it was made from. An empty digest yields an empty array.
        byte[] reversedDigest = new byte[digestLength];

        // the signer expects the digest in reversed byte order
        for (int i = 0; i != digestLength; i++)
        {
            reversedDigest[i] = digest[digestLength - 1 - i];
        }

        return signer.verifySignature(reversedDigest, r, s);

    }

}
