package org.spongycastle.asn1.yt;

import org.spongycastle.asn1.ASN1ObjectIdentifier;

/**
 * Object identifiers of the OzDSt algorithms. Only the alg2 key, its parameter set and the alg2
 * signature are fixed by issued certificates; the others are chosen under the same arc.
 */
public interface YTObjectIdentifiers
{
    ASN1ObjectIdentifier uzdst = new ASN1ObjectIdentifier("1.2.860.3.15.1.1");

    ASN1ObjectIdentifier uzdst_key_1092_2009_alg_1 = uzdst.branch("1.1");
    ASN1ObjectIdentifier uzdst_key_1092_2009_alg_1_param_A = uzdst_key_1092_2009_alg_1.branch("1");
    ASN1ObjectIdentifier uzdst_signature_1092_2009_alg_1_with_1106_2009_alg_2_param_A = uzdst.branch("1.2.2.2");

    ASN1ObjectIdentifier uzdst_key_1092_2009_alg_2 = uzdst.branch("2.1");
    ASN1ObjectIdentifier uzdst_key_1092_2009_alg_2_param_A = uzdst_key_1092_2009_alg_2.branch("1");
    ASN1ObjectIdentifier uzdst_signature_1092_2009_alg_2_with_1106_2009_alg_2_param_A = uzdst.branch("2.2.2.2");

    ASN1ObjectIdentifier uzdst_digest_1106_2009_alg_2 = uzdst.branch("3.2");
    ASN1ObjectIdentifier uzdst_digest_1106_2009_alg_2_param_A = uzdst_digest_1106_2009_alg_2.branch("1");
    ASN1ObjectIdentifier uzdst_digest_1106_2009_alg_2_param_test = uzdst_digest_1106_2009_alg_2.branch("0");

    ASN1ObjectIdentifier YT_YTKS2_ENCRYPTED_PRIVATE_KEY = uzdst.branch("4.2");
}
