/*
 * Holds, in final fields, the parts of an envelope: a version number, the sender's certificate,
 * the serial number of the recipient's certificate, and three byte arrays named seed, encrypted
 * and checksum. Everything is set once in the constructor. The byte arrays are stored and returned
 * as the same references, so a caller that changes a passed or returned array changes what this
 * holder reports.
 */
package uz.yt.cams.pki.dto;

import java.math.BigInteger;

import org.spongycastle.cert.X509CertificateHolder;

public class EnvelopInfo {

    private final int version;
    private final X509CertificateHolder senderCertificate;
    private final BigInteger recipientSerialNumber; // recipient certificate serial number
    private final byte[] seed;
    private final byte[] encrypted;
    private final byte[] checksum;

    public EnvelopInfo(int version, X509CertificateHolder senderCertificate, BigInteger recipientSerialNumber, byte[] seed, byte[] encrypted, byte[] checksum) {
        this.version = version;
        this.senderCertificate = senderCertificate;
        this.recipientSerialNumber = recipientSerialNumber;
        this.seed = seed;
        this.encrypted = encrypted;
        this.checksum = checksum;
    }

    public int getVersion() {
        return version;
    }

    public X509CertificateHolder getSenderCertificate() {
        return senderCertificate;
    }

    public BigInteger getRecipientSerialNumber() {
        return recipientSerialNumber;
    }

    public byte[] getSeed() {
        return seed;
    }

    public byte[] getEncrypted() {
        return encrypted;
    }

    public byte[] getChecksum() {
        return checksum;
    }
}
