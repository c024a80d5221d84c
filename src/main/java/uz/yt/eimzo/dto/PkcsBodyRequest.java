/*
 * Carries one PKCS#7 string; a field-based serializer such as Gson would use the key pkcs7_auth.
 */
package uz.yt.eimzo.dto;

public class PkcsBodyRequest {
    private String pkcs7_auth;

    public void setPkcs(String pkcs) {
        this.pkcs7_auth = pkcs;
    }

    public String getPkcs7_auth() {
        return pkcs7_auth;
    }
}
