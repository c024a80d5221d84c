/*
 * Combines DHRKey with PrivateKey and adds a BigInteger KEY accessor.
 */
package org.spongycastle.jce.interfaces;

import java.math.BigInteger;
import java.security.PrivateKey;

public interface DHRPrivateKey extends DHRKey, PrivateKey {
    BigInteger getKEY();
}
