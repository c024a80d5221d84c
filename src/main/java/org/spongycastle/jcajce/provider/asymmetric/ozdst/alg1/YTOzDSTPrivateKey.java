/*
 * Holds an OzDST private key as four integers (x, u, g and dh_key) together with its domain
 * parameters, and converts it to and from PKCS#8. Decoding reads the key integers from the
 * PrivateKeyInfo octet string through PrivateKeyUtils and the parameters from the algorithm
 * identifier; getEncoded writes them back the same way. Java serialization stores the four
 * integers by default but writes the parameters by hand, as a parameter-set OID or as explicit p,
 * q and r, so writeObject and readObject must stay in step. PKCS#12 bag attributes live in a
 * separate carrier that is not serialized.
 */
package org.spongycastle.jcajce.provider.asymmetric.ozdst.alg1;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.util.Enumeration;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1Encoding;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.pkcs.PrivateKeyInfo;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.yt.OzDSTPublicKeyAlgParameters;
import org.spongycastle.asn1.yt.YTObjectIdentifiers;
import org.spongycastle.crypto.params.OzDSTPrivateKeyParameters;
import org.spongycastle.jcajce.provider.asymmetric.util.PKCS12BagAttributeCarrierImpl;
import org.spongycastle.jce.interfaces.DHRPrivateKey;
import org.spongycastle.jce.interfaces.OzDSTParams;
import org.spongycastle.jce.interfaces.PKCS12BagAttributeCarrier;
import org.spongycastle.jce.spec.DHRParameterSpec;
import org.spongycastle.jce.spec.OzDSTParameterSpec;
import org.spongycastle.jce.spec.OzDSTPrivateKeySpec;
import org.spongycastle.jce.spec.OzDSTPublicKeyParameterSetSpec;

    public class YTOzDSTPrivateKey
            implements DHRPrivateKey, PKCS12BagAttributeCarrier
    {
        static final long serialVersionUID = 8582661527592305464L;

        /**
         * The private key values; they are the non-transient fields, so default serialization
         * writes them.
         */
        private BigInteger     x;
        private BigInteger     u;
        private BigInteger     g;
        private BigInteger     dh_key;


        /**
         * Domain parameters, transient because writeObject stores them itself as an OID or as p, q
         * and r.
         */
        private transient OzDSTParams ozdstSpec;

        /**
         * Transient and rebuilt in readObject, because a deserialized object does not run this
         * initializer; bag attributes therefore do not survive serialization.
         */
        private transient PKCS12BagAttributeCarrier attrCarrier = new PKCS12BagAttributeCarrierImpl();

        protected YTOzDSTPrivateKey()
        {
        }

        YTOzDSTPrivateKey(
                PrivateKeyInfo             info)
                throws IOException
        {
            // The algorithm parameters must be an ASN.1 sequence for this cast;
            // OzDSTParameterSpec.fromPublicKeyAlg turns them into the spec once the key bytes have
            // been read.
            OzDSTPublicKeyAlgParameters params = new OzDSTPublicKeyAlgParameters((ASN1Sequence)info.getAlgorithmId().getParameters());
            try {
                byte[] bytes = ((ASN1OctetString)info.parsePrivateKey()).getOctets();
                PrivateKeyUtils privateKey = new PrivateKeyUtils();
                // The argument 1 is the same one getEncoded passes to toByteArray, so a key
                // encoded there decodes back to the same four values here.
                privateKey.fromByteArray(bytes, 1);

                x = privateKey.getX();
                u = privateKey.getU();
                g = privateKey.getG();
                dh_key = privateKey.getKEY();

            } catch (IOException e) {
                // An IOException from parsing becomes an IllegalArgumentException, so callers see
                // an unchecked error for a malformed key.
                throw new IllegalArgumentException("invalid info structure in OZDST private key");
            }

            this.ozdstSpec = OzDSTParameterSpec.fromPublicKeyAlg(params);
        }

        YTOzDSTPrivateKey(
                OzDSTPrivateKeyParameters params, OzDSTParameterSpec spec)
        {
            this.x = params.getX();
            this.u = params.getU();
            this.g = params.getG();
            this.dh_key = params.getKEY();
            this.ozdstSpec = spec;

            // The fields are already set when a null spec is rejected, but the exception means the
            // object is never returned.
            if (spec == null)
            {
                throw new IllegalArgumentException("spec is null");
            }
        }

        YTOzDSTPrivateKey(
                YTOzDSTPrivateKey key)
        {
            this.x = key.getX();
            this.u = key.getU();
            this.g = key.getG();
            this.dh_key = key.getKEY();
            // The copy shares the source key's spec object instead of building a new one.
            this.ozdstSpec = key.getParameters();
        }

        public YTOzDSTPrivateKey(
                OzDSTPrivateKeySpec    spec)
        {
            this.x = spec.getX();
            this.u = spec.getU();
            this.g = spec.getG();
            this.dh_key = spec.getKEY();
            // Built from explicit p, q and r rather than from a named parameter set.
            this.ozdstSpec = new OzDSTParameterSpec(new OzDSTPublicKeyParameterSetSpec(spec.getP(), spec.getQ(), spec.getR()));
        }

        public String getAlgorithm()
        {
            return "OZDST-1092-2009-1";
        }

        public String getFormat()
        {
            return "PKCS#8";
        }

        public byte[] getEncoded()
        {
            // PrivateKeyUtils takes the values in the order KEY, X, U, G; toByteArray(1) pairs
            // with fromByteArray(bytes, 1) in the parsing constructor.
            byte[] extBytes = new PrivateKeyUtils(this.getKEY(), this.getX(), this.getU(), this.getG()).toByteArray(1);

            byte[]                  encoding;
            PrivateKeyInfo          info;

            try
            {
                // Only an OzDSTParameterSpec with a parameter-set OID contributes it. Any other
                // OzDSTParams, or explicit p, q and r, is encoded with no algorithm parameters.
                if (ozdstSpec instanceof OzDSTParameterSpec && ozdstSpec.getPublicKeyParamSetOID() != null)
                {
                    OzDSTParameterSpec ozdstP = (OzDSTParameterSpec)ozdstSpec;

                    info = new PrivateKeyInfo(
                            new AlgorithmIdentifier(YTObjectIdentifiers.uzdst_key_1092_2009_alg_1, new OzDSTPublicKeyAlgParameters(new ASN1ObjectIdentifier(ozdstP.getPublicKeyParamSetOID()))),
                            new DEROctetString(extBytes));
                }
                else
                {
                    info = new PrivateKeyInfo(
                            new AlgorithmIdentifier(YTObjectIdentifiers.uzdst_key_1092_2009_alg_1),
                            new DEROctetString(extBytes));
                }

                // DER gives one fixed byte form for a given key.
                encoding = info.getEncoded(ASN1Encoding.DER);
            }
            catch (IOException e)
            {
                // An encoding failure returns null instead of throwing, so callers must check for
                // null.
                return null;
            }

            return encoding;
        }

        public OzDSTParams getParameters()
        {
            return ozdstSpec;
        }

        public BigInteger getX()
        {
            return x;
        }

        public BigInteger getU()
        {
            return u;
        }

        public BigInteger getG()
        {
            return g;
        }

        public BigInteger getKEY()
        {
            return dh_key;
        }

        public boolean equals(Object o)
        {
            if (!(o instanceof YTOzDSTPrivateKey))
            {
                return false;
            }

            YTOzDSTPrivateKey other = (YTOzDSTPrivateKey)o;

            // Keys are equal when all four integers match and the p, q and r domain values match;
            // the parameter-set OID is not compared. getParameters() must be non-null on both
            // keys.
            return this.getX().equals(other.getX())
                    && this.getU().equals(other.getU())
                    && this.getG().equals(other.getG())
                    && this.getKEY().equals(other.getKEY())
                    && this.getParameters().getPublicKeyParameters().equals(other.getParameters().getPublicKeyParameters());
        }

        private boolean compareObj(Object o1, Object o2)
        {
            if (o1 == o2)
            {
                return true;
            }

            if (o1 == null)
            {
                return false;
            }

            return o1.equals(o2);
        }

        public int hashCode()
        {
            // Combines the four key integers and the whole spec with XOR; ozdstSpec must be
            // non-null.
            return this.getKEY().hashCode() ^ this.getG().hashCode() ^ this.getU().hashCode() ^ this.getX().hashCode() ^ ozdstSpec.hashCode();
        }

        public void setBagAttribute(
                ASN1ObjectIdentifier oid,
                ASN1Encodable attribute)
        {
            // Bag attribute calls go to the carrier, which is empty after deserialization.
            attrCarrier.setBagAttribute(oid, attribute);
        }

        public ASN1Encodable getBagAttribute(
                ASN1ObjectIdentifier oid)
        {
            return attrCarrier.getBagAttribute(oid);
        }

        public Enumeration getBagAttributeKeys()
        {
            return attrCarrier.getBagAttributeKeys();
        }

        public String toString() {
            String nl = System.getProperty("line.separator");
            // Shows only the domain parameters in hex plus a label; none of the private values are
            // printed.
            return "OZDST Key Parameters" + nl +
                    "            p: " + this.getParameters().getPublicKeyParameters().getP().toString(16) + nl +
                    "            q: " + this.getParameters().getPublicKeyParameters().getQ().toString(16) + nl +
                    "            r: " + this.getParameters().getPublicKeyParameters().getR().toString(16) + nl +
                    "OZDST Private Key"+nl;
        }

        private void readObject(
                ObjectInputStream in)
                throws IOException, ClassNotFoundException
        {
            // Reads the four key integers first. What follows must match writeObject: a String OID
            // or null, then p, q and r only when that value was null.
            in.defaultReadObject();

            String name = (String)in.readObject();
            if (name != null)
            {
                // A named parameter set is rebuilt from its OID string.
                ozdstSpec = new OzDSTParameterSpec(name);
            }
            else
            {
                ozdstSpec = new OzDSTParameterSpec(new OzDSTPublicKeyParameterSetSpec((BigInteger)in.readObject(), (BigInteger)in.readObject(), (BigInteger)in.readObject()));
            }

            attrCarrier = new PKCS12BagAttributeCarrierImpl();
        }

        private void writeObject(
                ObjectOutputStream out)
                throws IOException
        {
            out.defaultWriteObject();

            // Writes the OID when there is one; otherwise a null marker tells readObject that
            // three BigIntegers follow.
            if (ozdstSpec.getPublicKeyParamSetOID() != null)
            {
                out.writeObject(ozdstSpec.getPublicKeyParamSetOID());
            }
            else
            {
                out.writeObject(null);
                out.writeObject(ozdstSpec.getPublicKeyParameters().getP());
                out.writeObject(ozdstSpec.getPublicKeyParameters().getQ());
                out.writeObject(ozdstSpec.getPublicKeyParameters().getR());
            }
        }

        @Override
        public DHRParameterSpec getDHRParams() {
            // Each call builds a new DHRParameterSpec from the same p, q and r.
            return new DHRParameterSpec(
                    this.getParameters().getPublicKeyParameters().getP(),
                    this.getParameters().getPublicKeyParameters().getQ(),
                    this.getParameters().getPublicKeyParameters().getR()
            );
        }
    }
