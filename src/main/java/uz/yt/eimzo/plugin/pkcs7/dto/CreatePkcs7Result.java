/*
 * Holds the outcome of a PKCS#7 signing call: either an error message alone, or the PKCS#7 bytes
 * with signer serial number, subject name and signature. SignService reads getErrorMessage first
 * and uses the other getters only when it is null.
 */
package uz.yt.eimzo.plugin.pkcs7.dto;

import uz.yt.eimzo.dto.ErrorMessage;

public class CreatePkcs7Result {
    private ErrorMessage errorMessage;
    private byte[] pkcs7;
    private String signerSerialNumber;
    private String subjectName;
    private byte[] signature;

    public CreatePkcs7Result(byte[] pkcs7, String signerSerialNumber, String subjectName, byte[] signature) {
        this.pkcs7 = pkcs7;
        this.signerSerialNumber = signerSerialNumber;
        this.subjectName = subjectName;
        this.signature = signature;
    }
    /**
     * Every data field stays null when a result is built this way.
     */
    public CreatePkcs7Result(ErrorMessage errorMessage) {
        this.errorMessage = errorMessage;
    }

    public byte[] getPkcs7() {
        return pkcs7;
    }

    public ErrorMessage getErrorMessage() {
        return errorMessage;
    }

    public String getSignerSerialNumber() {
        return signerSerialNumber;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public byte[] getSignature() {
        return signature;
    }
}
