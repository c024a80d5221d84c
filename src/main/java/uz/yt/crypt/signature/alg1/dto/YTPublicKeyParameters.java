/*
 * Public half of a key pair, always marked as not private. YTBaseKeyPairGenerator sets y and z by
 * applying RMath.BigIntRModExp to g with the private x and u, and sets dh_pow by applying the same
 * call to q with dh_key. OzDSt1092Signer.verifySignature reads y and z, while dh_pow is only
 * stored and printed here.
 */
package uz.yt.crypt.signature.alg1.dto;

import java.math.BigInteger;

public class YTPublicKeyParameters extends YTKeyParameters  {

    private BigInteger y;

    private BigInteger z;
    private BigInteger dh_pow;

    public YTPublicKeyParameters(BigInteger y, BigInteger z, BigInteger dh_pow, YTParameters parameters) {
        super(false, parameters);
        this.y = y;
        this.z = z;
        this.dh_pow = dh_pow;
    }

    public BigInteger getY() {
        return y;
    }

    public void setY(BigInteger y) {
        this.y = y;
    }

    public BigInteger getZ() {
        return z;
    }

    public void setZ(BigInteger z) {
        this.z = z;
    }

    public BigInteger getDh_pow() {
        return dh_pow;
    }

    public void setDh_pow(BigInteger dh_pow) {
        this.dh_pow = dh_pow;
    }

    @Override
    public String toString() {
        String indentedParameters = "";

        String[] lines = parameters.toString().split("\n");
        for (String line : lines) {
            indentedParameters += "\t" + line + "\n";
        }

        // Values are printed in hexadecimal, and the parameters block is tab-indented line by
        // line; a null field throws NullPointerException.
        return
                "YTPublicKeyParameters : \n" +
                "\ty = " + y.toString(16) + "\n" +
                "\tz = " + z.toString(16) + "\n" +
                "\tdh_pow = " + dh_pow.toString(16) + "\n" +
                "\tparameters = " + indentedParameters ;
    }
}
