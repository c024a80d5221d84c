/*
 * Adapts the alg1 OzDSt1092Signer to the DSA interface for OzDST keys. init copies the domain
 * parameters and key components from OzDSTPrivateKeyParameters or OzDSTPublicKeyParameters into
 * the matching YT types, then initialises the wrapped signer. generateSignature gives the signer a
 * hashing callback built on OzDSt1106Digest, while verifySignature passes its inputs straight
 * through. init must come first, with a private key for signing and a public key for verifying.
 */
package org.spongycastle.crypto.signers;

import java.math.BigInteger;

import org.spongycastle.crypto.CipherParameters;
import org.spongycastle.crypto.DSA;
import org.spongycastle.crypto.engines.GOST28147Engine;
import org.spongycastle.crypto.params.OzDSTKeyParameters;
import org.spongycastle.crypto.params.OzDSTPrivateKeyParameters;
import org.spongycastle.crypto.params.OzDSTPublicKeyParameters;
import org.spongycastle.crypto.params.ParametersWithRandom;

import uz.yt.crypt.digest.DigestInterface;
import uz.yt.crypt.digest.alg2.OzDSt1106Digest;
import uz.yt.crypt.signature.alg1.dto.YTParameters;
import uz.yt.crypt.signature.alg1.dto.YTPrivateKeyParameters;
import uz.yt.crypt.signature.alg1.dto.YTPublicKeyParameters;
import uz.yt.crypt.signature.alg1.signer.OzDSt1092Signer;

public class OzDSTSigner implements DSA {

    /**
     * Holds the key last passed to init; its domain parameters feed the YTParameters built there.
     */
    OzDSTKeyParameters key;
    OzDSt1092Signer signer;

    public OzDSTSigner() {
        signer = new OzDSt1092Signer();
    }

    @Override
    public void init(boolean forSigning, CipherParameters param)
    {
        if (forSigning)
        {
            if (param instanceof ParametersWithRandom)
            {
                ParametersWithRandom rParam = (ParametersWithRandom)param;
                // Only the wrapped private key is kept from ParametersWithRandom; any other key
                // type throws ClassCastException.
                this.key = (OzDSTPrivateKeyParameters)rParam.getParameters();
            }
            else
            {
                this.key = (OzDSTPrivateKeyParameters)param;
            }

            // Private components are copied in the order x, u, g, dh_key, the same order
            // OzDSTKeyPairGenerator read them from YTPrivateKeyParameters.
            OzDSTPrivateKeyParameters ozParameters = (OzDSTPrivateKeyParameters)key;

            YTParameters ytParameters = new YTParameters(
                    this.key.getParameters().getP(),
                    this.key.getParameters().getQ(),
                    this.key.getParameters().getR()
            );

            YTPrivateKeyParameters ytPrivateKeyParameters = new YTPrivateKeyParameters(
                    ozParameters.getX(),
                    ozParameters.getU(),
                    ozParameters.getG(),
                    ozParameters.getKEY(),
                    ytParameters
            );

            signer.init(forSigning, ytPrivateKeyParameters);

        }
        else
        {
            // Verification expects OzDSTPublicKeyParameters directly; ParametersWithRandom is not
            // unwrapped on this path.
            this.key = (OzDSTPublicKeyParameters)param;

            OzDSTPublicKeyParameters ozDSTPublicKeyParameters = (OzDSTPublicKeyParameters)key;

            YTParameters ytParameters = new YTParameters(
                    this.key.getParameters().getP(),
                    this.key.getParameters().getQ(),
                    this.key.getParameters().getR()
            );

            // y, z and dh_pow are passed in the same order in which OzDSTKeyPairGenerator took
            // them from YTPublicKeyParameters.
            YTPublicKeyParameters ytPublicKeyParameters = new YTPublicKeyParameters(
                    ozDSTPublicKeyParameters.getY(),
                    ozDSTPublicKeyParameters.getZ(),
                    ozDSTPublicKeyParameters.getPOW(),
                    ytParameters
            );

            signer.init(forSigning, ytPublicKeyParameters);
        }

    }

    @Override
    public BigInteger[] generateSignature(byte[] digest)
    {
        // The callback goes to the wrapped signer, which decides when to call it and on which
        // bytes. The digest argument itself is passed along unchanged.
        return signer.generateSignature(digest, new DigestInterface() {
            @Override
            public byte[] getDigest(byte[] digest) {
                // A fresh digest object is created on each call, so no hash state carries over
                // between calls. The S-box is chosen by name from GOST28147Engine.
                OzDSt1106Digest ozDSt1106Digest = new OzDSt1106Digest(GOST28147Engine.getSBox("D-A"));
                ozDSt1106Digest.update(digest, 0, digest.length);
                // The parameter is reassigned to an output buffer sized by getDigestSize, which
                // doFinal fills starting at offset 0.
                digest = new byte[ozDSt1106Digest.getDigestSize()];
                ozDSt1106Digest.doFinal(digest, 0);
                return digest;
            }
        });
    }

    @Override
    public boolean verifySignature(byte[] digest, BigInteger r, BigInteger s)
    {
        // Verification passes the digest, r and s straight to the wrapped signer, with no
        // callback.
        return signer.verifySignature(digest, r, s);
    }

}
