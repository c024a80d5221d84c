/*
 * Adapts an OzDST signer to the JCA Signature service: message bytes go into an OZDST1106Digest,
 * and signing or verification then runs the signer over that hash. Both init methods reset the
 * digest and set the signer's mode, so update calls must follow an init, and engineSign or
 * engineVerify then uses the hash built up so far. A signature is a fixed 160-byte array holding
 * two unsigned big-endian integers: s in the first 32 bytes and r in the last 128. Algorithm
 * parameters cannot be set or read.
 */
package org.spongycastle.jcajce.provider.asymmetric.ozdst.alg1;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x509.X509ObjectIdentifiers;
import org.spongycastle.crypto.DSA;
import org.spongycastle.crypto.params.AsymmetricKeyParameter;
import org.spongycastle.crypto.params.ParametersWithRandom;
import org.spongycastle.crypto.signers.OzDSTSigner;
import org.spongycastle.jcajce.provider.digest.yt.OZDST1106Digest;
import org.spongycastle.jcajce.provider.util.OzDSTUtil;

    /**
     * OZDST signature helper class.
     */
    public class SignatureSpi
            extends java.security.SignatureSpi
            implements PKCSObjectIdentifiers, X509ObjectIdentifiers
    {
        /**
         * Kept across calls: once the two-argument engineInitSign sets it, later one-argument
         * inits keep using it, wrapped in ParametersWithRandom for the signer.
         */
        private SecureRandom    random;

        /**
         * Collects every byte passed in since the last init or digest; both init methods reset it,
         * and so does digest() in sign and verify.
         */
        private MessageDigest digest;
        private DSA signer;

        public SignatureSpi(
        )
        {
            this.digest = new OZDST1106Digest();
            this.signer = new OzDSTSigner();
        }

        protected void engineInitVerify (
                PublicKey        publicKey)
                throws InvalidKeyException
        {
            // The key must be a YTOzDSTPublicKey, as the cast requires; OzDSTUtil turns it into
            // the low-level parameter the signer takes.
            AsymmetricKeyParameter  param = OzDSTUtil.generatePublicKeyParameter((YTOzDSTPublicKey)publicKey);

            // Drops any bytes left from an earlier operation that was never finished.
            digest.reset();
            signer.init(false, param);
        }

        protected void engineInitSign (
                PrivateKey        privateKey,
                SecureRandom    random)
                throws InvalidKeyException
        {
            // Stored before delegating so that the one-argument init below can pick it up.
            this.random = random;
            engineInitSign(privateKey);
        }

        protected void engineInitSign (
                PrivateKey        privateKey)
                throws InvalidKeyException
        {
            AsymmetricKeyParameter  param = OzDSTUtil.generatePrivateKeyParameter((YTOzDSTPrivateKey)privateKey);

            digest.reset();
            // The key is wrapped only when a random was supplied; otherwise the signer gets the
            // bare key parameter.
            if (random != null)
            {
                signer.init(true, new ParametersWithRandom(param, random));
            }
            else
            {
                signer.init(true, param);
            }
        }

        protected void engineUpdate (
                byte    b)
                throws SignatureException
        {
            digest.update(b);
        }

        protected void engineUpdate (
                byte[]    b,
                int        off,
                int        len)
                throws SignatureException
        {
            digest.update(b, off, len);
        }

        protected byte[] engineSign()
                throws SignatureException
        {
            // digest() also resets the digest, so after signing the object can take the next
            // message without another init.
            byte[]  hash = digest.digest();

            try
            {
                // layout: s right-aligned in bytes 0..32, r right-aligned in bytes 32..160
                byte[] sigBytes = new byte[160];

                // sig[0] is r and sig[1] is s, the same order engineVerify passes them back to
                // verifySignature.
                BigInteger[]  sig = signer.generateSignature(hash);

                byte[] rBytes = sig[0].toByteArray();
                byte[] sBytes = sig[1].toByteArray();

                // toByteArray is signed and adds a leading zero byte when the top bit is set, so
                // that byte is skipped. Example: a 256-bit s with its high bit set comes back as
                // 33 bytes, and 32 are copied from index 1 to offset 0. A 31-byte s goes to offset
                // 1, leaving byte 0 zero. A value too long for its slot makes arraycopy throw,
                // which ends as a SignatureException.
                if (sBytes[0] != 0)
                {
                    System.arraycopy(sBytes, 0, sigBytes, 32 - sBytes.length, sBytes.length);
                }
                else
                {
                    System.arraycopy(sBytes, 1, sigBytes, 32 - (sBytes.length - 1), sBytes.length - 1);
                }

                // Same stripping for r, which is right-aligned against the end of the 160-byte
                // array, so its slot is bytes 32 to 159.
                if (rBytes[0] != 0)
                {
                    System.arraycopy(rBytes, 0, sigBytes, 160 - rBytes.length, rBytes.length);
                }
                else
                {
                    System.arraycopy(rBytes, 1, sigBytes, 160 - (rBytes.length - 1), rBytes.length - 1);
                }

                return sigBytes;

            }
            catch (Exception e)
            {
                // Any failure, from the signer or from copying, is reported as a
                // SignatureException carrying the cause's text.
                throw new SignatureException(e.toString());
            }
        }

        protected boolean engineVerify (
                byte[]  sigBytes)
                throws SignatureException
        {

            byte[]  hash = digest.digest();
            BigInteger[] sig;

            try
            {
                // The slots mirror engineSign, and both values are read as unsigned, so a set top
                // bit never gives a negative number. Input shorter than 160 bytes makes arraycopy
                // throw and is reported as a decoding error; bytes past index 159 are ignored.
                byte[] R = new byte[128];
                byte[] S = new byte[32];
                System.arraycopy(sigBytes, 0, S, 0, 32);
                System.arraycopy(sigBytes, 32, R, 0, 128);
                sig = new BigInteger[]{new BigInteger(1,R), new BigInteger(1, S)};
            }
            catch (Exception e)
            {
                throw new SignatureException("error decoding signature bytes.");
            }

            // Passes r, then s, matching the order in which generateSignature returned them.
            return signer.verifySignature(hash, sig[0], sig[1]);
        }

        protected void engineSetParameter(
                AlgorithmParameterSpec params)
        {
            // All three parameter methods throw UnsupportedOperationException, so no algorithm
            // parameters can be set or read.
            throw new UnsupportedOperationException("engineSetParameter unsupported");
        }

        protected void engineSetParameter(
                String param,
                Object value)
        {
            throw new UnsupportedOperationException("engineSetParameter unsupported");
        }

        protected Object engineGetParameter(
                String param)
        {
            throw new UnsupportedOperationException("engineSetParameter unsupported");
        }
    }
