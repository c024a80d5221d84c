/*
 * Holds static tables that map a key algorithm name to its default parameter set name, parameter
 * spec, signature algorithm and key agreement algorithm, filled once by the static initializer.
 * Each keyed getter is a plain map lookup and returns null for a name absent from that map. The
 * older underscore names (OLD_...) sit beside the hyphenated ones in some tables. The no-argument
 * getters return the current defaults: the 1106-2009-2-A digest, key algorithm 2 and the YTKS-2
 * keystore.
 */
package org.spongycastle.jcajce.util.yt;

import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.HashMap;
import java.util.Map;

import org.spongycastle.jce.spec.OzDSTParameterSpec;

public class DefaultAlgParams {
    public static final String DH_R = "DH-R";
    public static final String DIGEST_ALG_2 = "OZDST-1106-2009-2-A";
    public static final String ECDH = "ECDH";
    public static final String KEYSTORE_YTKS_2 = "YTKS-2";
    public static final String KEY_ALG_1 = "OZDST-1092-2009-1";
    public static final String KEY_ALG_2 = "OZDST-1092-2009-2";
    public static final String KEY_PARAM_1_A = "OZDST-1092-2009-1-A";
    public static final String KEY_PARAM_2_A = "OZDST-1092-2009-2-A";
    public static final String OLD_DH_R = "DH_R";
    public static final String OLD_DIGEST_ALG_2 = "OZDST_1106_2009";
    public static final String OLD_KEYSTORE_YTKS_2 = "YTKS_2";
    public static final String OLD_KEY_ALG_1 = "OZDST_1092_2009_1";
    public static final String OLD_KEY_PARAM_1_A = "OZDST_1092_2009_1_YT_A";
    /**
     * All four maps are keyed by key algorithm name, and lookups are exact and case-sensitive, so
     * an underscore name only matches the OLD_ constants.
     */
    public static final Map<String, String> DEFAULT_KEY_PARAMS = new HashMap<>();
    public static final Map<String, AlgorithmParameterSpec> DEFAULT_KEY_SPEC = new HashMap<>();
    public static final Map<String, String> DEFAULT_SIGNATURE_ALGS = new HashMap<>();
    public static final Map<String, String> DEFAULT_KEY_EXCHANGE_ALGS = new HashMap<>();

    static {
        DEFAULT_KEY_PARAMS.put(KEY_ALG_1, KEY_PARAM_1_A);
        DEFAULT_KEY_PARAMS.put(KEY_ALG_2, KEY_PARAM_2_A);
        DEFAULT_KEY_PARAMS.put(OLD_KEY_ALG_1, OLD_KEY_PARAM_1_A);
        // Algorithm 1 gets an OzDSTParameterSpec, while algorithm 2 gets a standard
        // ECGenParameterSpec naming its curve. OLD_KEY_ALG_1 has no spec entry, so
        // getDefaultKeyParamSpec returns null for it.
        DEFAULT_KEY_SPEC.put(KEY_ALG_1, new OzDSTParameterSpec(KEY_PARAM_1_A));
        DEFAULT_KEY_SPEC.put(KEY_ALG_2, new ECGenParameterSpec(KEY_PARAM_2_A));
        // The concatenation yields names such as OZDST-1106-2009-2-AwithOZDST-1092-2009-1, the
        // same text YTProvider registers as a Signature service.
        DEFAULT_SIGNATURE_ALGS.put(KEY_ALG_1, DIGEST_ALG_2 + "with" + KEY_ALG_1);
        DEFAULT_SIGNATURE_ALGS.put(KEY_ALG_2, DIGEST_ALG_2 + "with" + KEY_ALG_2);
        // The old algorithm name is used as its own signature algorithm name, with no digest
        // prefix.
        DEFAULT_SIGNATURE_ALGS.put(OLD_KEY_ALG_1, OLD_KEY_ALG_1);
        DEFAULT_KEY_EXCHANGE_ALGS.put(KEY_ALG_1, DH_R);
        DEFAULT_KEY_EXCHANGE_ALGS.put(KEY_ALG_2, ECDH);
        DEFAULT_KEY_EXCHANGE_ALGS.put(OLD_KEY_ALG_1, OLD_DH_R);
    }

    public static String getDefaultKeyParam(String keyAlg) {
        return DEFAULT_KEY_PARAMS.get(keyAlg);
    }

    public static AlgorithmParameterSpec getDefaultKeyParamSpec(String keyAlg) {
        return DEFAULT_KEY_SPEC.get(keyAlg);
    }

    public static String getDefaultSignatureAlg(String keyAlg) {
        return DEFAULT_SIGNATURE_ALGS.get(keyAlg);
    }

    public static String getDefaultKeyExchangeAlg(String keyAlg) {
        return DEFAULT_KEY_EXCHANGE_ALGS.get(keyAlg);
    }

    public static String getDefaultDigestAlg() {
        return DIGEST_ALG_2;
    }

    public static String getDefaultKeyAlg() {
        return KEY_ALG_2;
    }

    public static String getDefaultKeystoreType() {
        return KEYSTORE_YTKS_2;
    }
}
