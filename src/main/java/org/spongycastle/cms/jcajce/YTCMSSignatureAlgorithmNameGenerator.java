package org.spongycastle.cms.jcajce;

import org.spongycastle.asn1.yt.YTObjectIdentifiers;
import org.spongycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator;
import org.spongycastle.jcajce.util.yt.DefaultAlgParams;

/**
 * Spongycastle's CMS signature names plus the OZDST ones: a signer info carrying an OZDST
 * signature OID, or a key OID with the OZDST-1106-2009-2-A digest, gets the name the YT provider
 * registers, for example "OZDST-1106-2009-2-AwithOZDST-1092-2009-2".
 */
public class YTCMSSignatureAlgorithmNameGenerator extends DefaultCMSSignatureAlgorithmNameGenerator {

    public YTCMSSignatureAlgorithmNameGenerator() {
        setSigningDigestAlgorithmMapping(YTObjectIdentifiers.uzdst_digest_1106_2009_alg_2_param_A, DefaultAlgParams.DIGEST_ALG_2);
        setSigningDigestAlgorithmMapping(YTObjectIdentifiers.uzdst_signature_1092_2009_alg_1_with_1106_2009_alg_2_param_A, DefaultAlgParams.DIGEST_ALG_2);
        setSigningDigestAlgorithmMapping(YTObjectIdentifiers.uzdst_signature_1092_2009_alg_2_with_1106_2009_alg_2_param_A, DefaultAlgParams.DIGEST_ALG_2);
        setSigningEncryptionAlgorithmMapping(YTObjectIdentifiers.uzdst_signature_1092_2009_alg_1_with_1106_2009_alg_2_param_A, DefaultAlgParams.KEY_ALG_1);
        setSigningEncryptionAlgorithmMapping(YTObjectIdentifiers.uzdst_signature_1092_2009_alg_2_with_1106_2009_alg_2_param_A, DefaultAlgParams.KEY_ALG_2);
        setSigningEncryptionAlgorithmMapping(YTObjectIdentifiers.uzdst_key_1092_2009_alg_1, DefaultAlgParams.KEY_ALG_1);
        setSigningEncryptionAlgorithmMapping(YTObjectIdentifiers.uzdst_key_1092_2009_alg_2, DefaultAlgParams.KEY_ALG_2);
    }
}
