/*
 * Private half of a key pair, as YTBaseKeyPairGenerator fills it: x and u are random 251-bit
 * exponents, g is a base derived from p, q, r and a random value, and dh_key is a random number of
 * up to 512 bits. OzDSt1092Signer.generateSignature reads x, u and g, while dh_key is only stored
 * and printed here. The constructor always marks the key as private.
 */
package uz.yt.crypt.signature.alg1.dto;

import java.math.BigInteger;

public class YTPrivateKeyParameters extends YTKeyParameters  {

    private BigInteger x;

    private BigInteger u;

    private BigInteger g;

    private BigInteger dh_key;

    public YTPrivateKeyParameters(BigInteger x, BigInteger u, BigInteger g, BigInteger dh_key, YTParameters parameters) {
        super(true, parameters);
        this.x = x;
        this.u = u;
        this.g = g;
        this.dh_key = dh_key;
    }

    public BigInteger getX() {
        return x;
    }

    public void setX(BigInteger x) {
        this.x = x;
    }

    public BigInteger getU() {
        return u;
    }

    public void setU(BigInteger u) {
        this.u = u;
    }

    public BigInteger getG() {
        return g;
    }

    public void setG(BigInteger g) {
        this.g = g;
    }

    public BigInteger getDh_key() {
        return dh_key;
    }

    public void setDh_key(BigInteger dh_key) {
        this.dh_key = dh_key;
    }

    @Override
    public String toString() {
        String indentedParameters = "";


        String[] lines = parameters.toString().split("\n");
        for (String line : lines) {
            indentedParameters += "\t" + line + "\n";
        }

        // Every value is printed in hexadecimal, and each line of the parameters' own toString is
        // prefixed with a tab so that it nests under this header; a null field throws
        // NullPointerException.
        return
                "YTPrivateKeyParameters : \n" +
                "\tx = " + x.toString(16) + "\n" +
                "\tu = " + u.toString(16) + "\n" +
                "\tg = " + g.toString(16) + "\n" +
                "\tdh_key = " + dh_key.toString(16) + "\n"+
                "\tparameters = " + indentedParameters ;
    }
}
