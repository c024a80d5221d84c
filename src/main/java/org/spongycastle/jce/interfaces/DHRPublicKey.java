/*
 * Combines DHRKey with PublicKey and adds a BigInteger POW accessor.
 */
package org.spongycastle.jce.interfaces;

import java.math.BigInteger;
import java.security.PublicKey;

public interface DHRPublicKey extends DHRKey, PublicKey {
    BigInteger getPOW();
}
