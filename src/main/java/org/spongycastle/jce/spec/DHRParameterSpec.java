package org.spongycastle.jce.spec;

import java.math.BigInteger;

import javax.crypto.spec.DHParameterSpec;

/**
 * This DHRParameterSpec is to use in cases when parameter R exists in DHParameters
 */
public class DHRParameterSpec extends DHParameterSpec
{
    /**
     * Stored next to p and g from the base class and returned as given, without any check, so it
     * may be null.
     */
    private BigInteger R;

    /**
     * Represents some parameters for DH agreed by parties
     */
    public DHRParameterSpec(BigInteger p, BigInteger g, BigInteger R)
    {
        super(p, g);
        this.R = R;
    }

    /**
     * @return parameter R
     */
    public BigInteger getR()
    {
        return R;
    }
}
