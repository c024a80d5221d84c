/*
 * Exposes a key's public parameter set as an OID string and as a spec.
 */
package org.spongycastle.jce.interfaces;

import org.spongycastle.jce.spec.OzDSTPublicKeyParameterSetSpec;

public interface OzDSTParams {
    String getPublicKeyParamSetOID();

    OzDSTPublicKeyParameterSetSpec getPublicKeyParameters();
}
