/*
 * Holds an OzDST public key as three integers (y, z and dh_pow) with its domain parameters, and
 * converts it to and from an X.509 SubjectPublicKeyInfo. The parsing constructor reads the
 * integers from the public key octet string through PublicKeyUtils and the parameters from the
 * algorithm identifier; getEncoded writes them back the same way. Java serialization stores the
 * three integers by default and writes the parameters by hand, as a parameter-set OID or as
 * explicit p, q and r, so writeObject and readObject must keep the same order.
 */
package org.spongycastle.jcajce.provider.asymmetric.ozdst.alg1;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.asn1.yt.OzDSTPublicKeyAlgParameters;
import org.spongycastle.asn1.yt.YTObjectIdentifiers;
import org.spongycastle.crypto.params.OzDSTPublicKeyParameters;
import org.spongycastle.jce.interfaces.DHRPublicKey;
import org.spongycastle.jce.interfaces.OzDSTParams;
import org.spongycastle.jce.spec.DHRParameterSpec;
import org.spongycastle.jce.spec.OzDSTParameterSpec;
import org.spongycastle.jce.spec.OzDSTPublicKeyParameterSetSpec;
import org.spongycastle.jce.spec.OzDSTPublicKeySpec;
import org.spongycastle.pqc.jcajce.provider.util.KeyUtil;

    public class YTOzDSTPublicKey
            implements DHRPublicKey
    {
        static final long serialVersionUID = -6252023343619275990L;

        /**
         * The public key values, written by default serialization; equals and hashCode call
         * methods on them, so they must be non-null.
         */
        private BigInteger      y;
        private BigInteger      z;
        private BigInteger      dh_pow;

        /**
         * Transient, because writeObject stores it as an OID or as p, q and r. The constructors
         * that take a spec store it as given, with no null check.
         */
        private transient OzDSTParams ozdstSpec;

        public YTOzDSTPublicKey(
                OzDSTPublicKeySpec    spec)
        {
            this.y = spec.getY();
            this.z = spec.getZ();
            this.dh_pow = spec.getPOW();

            // Built from explicit p, q and r rather than from a named parameter set.
            this.ozdstSpec = new OzDSTParameterSpec(new OzDSTPublicKeyParameterSetSpec(spec.getP(), spec.getQ(), spec.getR()));
        }

        YTOzDSTPublicKey(
                YTOzDSTPublicKey key)
        {
            this.y = key.getY();
            this.z = key.getZ();
            this.dh_pow = key.getPOW();

            // The copy shares the source key's spec object.
            this.ozdstSpec = key.getParameters();
        }

        YTOzDSTPublicKey(
                OzDSTPublicKeyParameters params, OzDSTParameterSpec ozdstSpec)
        {
            this.y = params.getY();
            this.z = params.getZ();
            this.dh_pow = params.getPOW();
            this.ozdstSpec = ozdstSpec;
        }

        YTOzDSTPublicKey(
                BigInteger            y,
                BigInteger            z,
                BigInteger            pow,
                OzDSTParameterSpec ozdstSpec)
        {
            this.y = y;
            this.z = z;
            this.dh_pow = pow;
            this.ozdstSpec = ozdstSpec;
        }

        public YTOzDSTPublicKey(
                SubjectPublicKeyInfo    info)
        {
            // The algorithm parameters must be an ASN.1 sequence; they become a spec only after
            // the key bytes have been decoded.
            OzDSTPublicKeyAlgParameters params = new OzDSTPublicKeyAlgParameters((ASN1Sequence)info.getAlgorithm().getParameters());
            try {
                // The subject public key must parse to a DEROctetString. Its octets are decoded
                // with argument 1, the same one getEncoded passes to toByteArray.
                byte[] bytes = ((DEROctetString)info.parsePublicKey()).getOctets();
                PublicKeyUtils publicKey = new PublicKeyUtils();
                publicKey.fromByteArray(bytes, 1);

                this.y = publicKey.getY();
                this.z = publicKey.getZ();
                this.dh_pow = publicKey.getPOW();

            } catch (IOException e) {
                // A parse failure surfaces as an IllegalArgumentException.
                throw new IllegalArgumentException("invalid info structure in OZDST public key");
            }

            this.ozdstSpec = OzDSTParameterSpec.fromPublicKeyAlg(params);
        }

        public String getAlgorithm()
        {
            return "OZDST-1092-2009-1";
        }

        public String getFormat()
        {
            return "X.509";
        }

        public byte[] getEncoded()
        {
            // PublicKeyUtils takes the values in the order POW, Y, Z.
            byte[] extBytes = new PublicKeyUtils(this.getPOW(), this.getY(), this.getZ()).toByteArray(1);

            byte[]                  encoding;
            SubjectPublicKeyInfo    info;

            try
            {
                // Only an OzDSTParameterSpec with a parameter-set OID adds it. Any other OzDSTParams,
                // or explicit p, q and r, is encoded without algorithm parameters.
                if (ozdstSpec instanceof OzDSTParameterSpec && ozdstSpec.getPublicKeyParamSetOID() != null)
                {
                    OzDSTParameterSpec ozdstP = (OzDSTParameterSpec)ozdstSpec;

                    info = new SubjectPublicKeyInfo(
                            new AlgorithmIdentifier(YTObjectIdentifiers.uzdst_key_1092_2009_alg_1, new OzDSTPublicKeyAlgParameters(new ASN1ObjectIdentifier(ozdstP.getPublicKeyParamSetOID()))),
                            new DEROctetString(extBytes));
                }
                else
                {
                    info = new SubjectPublicKeyInfo(
                            new AlgorithmIdentifier(YTObjectIdentifiers.uzdst_key_1092_2009_alg_1),
                            new DEROctetString(extBytes));
                }

                // KeyUtil produces the final byte form of the SubjectPublicKeyInfo.
                encoding = KeyUtil.getEncodedSubjectPublicKeyInfo(info);
            }
            catch (IOException e)
            {
                // An IOException returns null instead of throwing, so callers must check for null.
                return null;
            }

            return encoding;
        }

        public OzDSTParams getParameters()
        {
            return ozdstSpec;
        }

        public BigInteger getY()
        {
            return y;
        }

        public BigInteger getZ()
        {
            return z;
        }

        public BigInteger getPOW()
        {
            return dh_pow;
        }

        public String toString()
        {
            String nl = System.getProperty("line.separator");

            // Prints the domain parameters and all three public values in hex.
            return "OZDST Key Parameters" + nl +
                    "            p: " + this.getParameters().getPublicKeyParameters().getP().toString(16) + nl +
                    "            q: " + this.getParameters().getPublicKeyParameters().getQ().toString(16) + nl +
                    "            r: " + this.getParameters().getPublicKeyParameters().getR().toString(16) + nl +
                    "OZDST Public Key"+nl +
                    "            y: " + this.getY().toString(16) + nl +
                    "            z: " + this.getZ().toString(16) + nl +
                    "       dh_pow: " + this.getPOW().toString(16) + nl;
        }

        public boolean equals(Object o)
        {
            if (!(o instanceof YTOzDSTPublicKey))
            {
                return false;
            }

            YTOzDSTPublicKey    pub = (YTOzDSTPublicKey)o;

            // Keys are equal when all three values match and the two specs are equal by their own
            // equals method.
            return this.dh_pow.equals(pub.dh_pow)
                    && this.z.equals(pub.z)
                    && this.y.equals(pub.y)
                    && this.ozdstSpec.equals(pub.ozdstSpec);
        }

        public int hashCode()
        {
            // An XOR of the same four parts that equals compares, so equal keys hash alike as long
            // as the spec's hashCode agrees with its equals.
            return dh_pow.hashCode() ^ z.hashCode() ^ y.hashCode() ^ ozdstSpec.hashCode();
        }

        private void readObject(
                ObjectInputStream in)
                throws IOException, ClassNotFoundException
        {
            in.defaultReadObject();

            // Must mirror writeObject: a String OID or null, then p, q and r only after a null.
            String name = (String)in.readObject();
            if (name != null)
            {
                ozdstSpec = new OzDSTParameterSpec(name);
            }
            else
            {
                ozdstSpec = new OzDSTParameterSpec(new OzDSTPublicKeyParameterSetSpec((BigInteger) in.readObject(), (BigInteger) in.readObject(), (BigInteger) in.readObject()));
            }

        }

        private void writeObject(
                ObjectOutputStream out)
                throws IOException
        {
            out.defaultWriteObject();

            // readObject checks for the null marker written below before it reads three
            // BigIntegers.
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
            // Each call builds a new DHRParameterSpec from p, q and r.
            return new DHRParameterSpec(
                    this.getParameters().getPublicKeyParameters().getP(),
                    this.getParameters().getPublicKeyParameters().getQ(),
                    this.getParameters().getPublicKeyParameters().getR()
            );
        }
    }
