package org.spongycastle.jce.interfaces;

import org.spongycastle.jce.spec.DHRParameterSpec;

/**
 * A key of the DH-R key agreement: p, the base and the Montgomery radix R.
 */
public interface DHRKey {
    DHRParameterSpec getDHRParams();
}
