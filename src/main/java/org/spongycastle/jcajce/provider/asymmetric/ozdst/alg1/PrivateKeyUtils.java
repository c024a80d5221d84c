/*
 * Holds the four integers of an algorithm 1 private key and converts them to and from bytes. The
 * nested KeyBody does this work for both this class and PublicKeyUtils: it writes a DER sequence
 * of INTEGERs in argument order and reads one back with an exact element count. Only format 1 is
 * accepted, and it is checked before anything is encoded or parsed.
 */
package org.spongycastle.jcajce.provider.asymmetric.ozdst.alg1;

import java.io.IOException;
import java.math.BigInteger;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1Encoding;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DERSequence;

/**
 * Body of an encoded algorithm 1 private key. Format 1 is SEQUENCE { key, x, u, g } of INTEGERs.
 */
public class PrivateKeyUtils
{
    private BigInteger key, x, u, g;

    public PrivateKeyUtils()
    {
    }

    public PrivateKeyUtils(BigInteger key, BigInteger x, BigInteger u, BigInteger g)
    {
        this.key = key;
        this.x = x;
        this.u = u;
        this.g = g;
    }

    public byte[] toByteArray(int format)
    {
        try
        {
            // The order key, x, u, g is the wire order and must match the indices used in
            // fromByteArray.
            return KeyBody.encode(format, key, x, u, g);
        }
        catch (IOException e)
        {
            // An unknown format or an encoding failure is rethrown unchecked, so callers see no
            // IOException from this method.
            throw new IllegalStateException(e);
        }
    }

    public void fromByteArray(byte[] bytes, int format)
        throws IOException
    {
        BigInteger[] values = KeyBody.decode(bytes, format, 4);
        key = values[0];
        x = values[1];
        u = values[2];
        g = values[3];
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
        return key;
    }

    /**
     * Format 1 shared by the private and public key bodies.
     */
    static class KeyBody
    {
        static byte[] encode(int format, BigInteger... values)
            throws IOException
        {
            checkFormat(format);
            ASN1EncodableVector v = new ASN1EncodableVector();
            for (BigInteger value : values)
            {
                v.add(new ASN1Integer(value));
            }
            // Example: values 1, 2, 3, 4 encode as 30 0C 02 01 01 02 01 02 02 01 03 02 01 04, a
            // 12-byte sequence of four one-byte INTEGERs.
            return new DERSequence(v).getEncoded(ASN1Encoding.DER);
        }

        static BigInteger[] decode(byte[] bytes, int format, int count)
            throws IOException
        {
            checkFormat(format);
            try
            {
                ASN1Sequence seq = ASN1Sequence.getInstance(bytes);
                // A sequence with more or fewer elements fails here instead of silently dropping
                // or missing values, for example a three-value public body read as a private key.
                if (seq.size() != count)
                {
                    throw new IOException("wrong number of key values");
                }
                BigInteger[] values = new BigInteger[count];
                for (int i = 0; i != count; i++)
                {
                    values[i] = ASN1Integer.getInstance(seq.getObjectAt(i)).getValue();
                }
                return values;
            }
            catch (IllegalArgumentException e)
            {
                // Parse failures and non-INTEGER elements arrive as IllegalArgumentException and
                // are turned into the IOException that callers expect.
                throw new IOException("malformed key body: " + e.getMessage());
            }
        }

        private static void checkFormat(int format)
            throws IOException
        {
            if (format != 1)
            {
                throw new IOException("unknown key format " + format);
            }
        }
    }
}
