package uz.yt.cams.pki;

import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.DERSet;
import org.spongycastle.asn1.cms.Attribute;
import org.spongycastle.asn1.cms.AttributeTable;
import org.spongycastle.asn1.cms.Attributes;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.SignerInformationStore;
import org.spongycastle.tsp.TSPException;
import org.spongycastle.tsp.TimeStampRequest;
import org.spongycastle.tsp.TimeStampToken;

import uz.yt.cams.pki.client.TsaClient;
import uz.yt.cams.pki.exception.ProviderException;
import uz.yt.cams.pki.exception.SignerNotFoundException;
import uz.yt.cams.pki.provider.TimeStampTokenProvider;

/**
 * Constructs RFC3161 TimeStampRequest and attaches TimeStampToken to CMS SignedData.
 */
public class TimeStamper {

    private final Provider provider;

    /**
     * Constructs {@link TimeStamper} instance with specified security provider.
     * @param provider security provider that will used in {@link TimeStamper}.
     */
    public TimeStamper(Provider provider) {
        this.provider = provider;
    }

    private SignerInformation attachTimeStampToken(SignerInformation signerInformation, TimeStampTokenProvider timeStampTokenProvider) throws NoSuchAlgorithmException, ProviderException, TSPException, IOException  {

        AttributeTable unsignedAttrs = signerInformation.getUnsignedAttributes();

        ASN1EncodableVector v = new ASN1EncodableVector();

        if (unsignedAttrs != null) {
            v = unsignedAttrs.toASN1EncodableVector();
        }

        TimeStampToken token = timeStampTokenProvider.get(signerInformation.getSignature());

        v.add(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(ASN1Primitive.fromByteArray(token.getEncoded()))));

        unsignedAttrs = new AttributeTable(new Attributes(v));

        SignerInformation replaced = SignerInformation.replaceUnsignedAttributes(signerInformation, unsignedAttrs);
        return replaced == null ? signerInformation : replaced;
    }

    /**
     * Add UnsignedAttribute to CMSSignedData.SignerInfo structure.
     * @param cms CMSSignedData.
     * @param cert signer certificate.
     * @param timeStampTokenProvider will used to retrieve {@link TimeStampToken}
     * @return CMSSignedData with added UnsignedAttribute to CMSSignedData.SignerInfo structure.
     * @throws IOException will throw.
     * @throws TSPException will throw.
     * @throws NoSuchAlgorithmException will throw.
     * @throws ProviderException will throw.
     * @throws CertificateEncodingException will throw.
     */
    public CMSSignedData attachTimeStampToken(CMSSignedData cms, X509Certificate cert, TimeStampTokenProvider timeStampTokenProvider) throws IOException, TSPException, NoSuchAlgorithmException, ProviderException, CertificateEncodingException {
        X509CertificateHolder holder = new X509CertificateHolder(cert.getEncoded());

        SignerInformationStore signerStore = cms.getSignerInfos();

        List signerInformationList = new ArrayList();

        for (SignerInformation signerInformation : signerStore.getSigners()) {
            if (signerInformation.getSID().getIssuer().equals(holder.getIssuer()) && signerInformation.getSID().getSerialNumber().equals(cert.getSerialNumber())) {
                signerInformationList.add(attachTimeStampToken(signerInformation, timeStampTokenProvider));
            } else {
                signerInformationList.add(signerInformation);
            }
        }
        return CMSSignedData.replaceSigners(cms, new SignerInformationStore(signerInformationList));
    }

    /**
     * Creates RFC3161 TimeStampRequest.
     * @param data CMSSignedData
     * @param signerCertSerialNumber serial number of signers certificate.
     * @return RFC3161 TimeStampRequest
     * @throws NoSuchAlgorithmException will throw.
     * @throws SignerNotFoundException will throw.
     * @throws CMSException will throw.
     * @throws IOException will throw.
     */
    public byte[] getTimeStampRequest(byte[] data, BigInteger signerCertSerialNumber) throws NoSuchAlgorithmException, SignerNotFoundException, CMSException, IOException  {
        CMSSignedData cms = new CMSSignedData(data);
        for (SignerInformation signerInformation : cms.getSignerInfos().getSigners()) {
            if (signerInformation.getSID().getSerialNumber().equals(signerCertSerialNumber)) {
                TimeStampRequest timeStampRequest = TsaClient.generateTimeStampRequestWithOzDST1106(this.provider, signerInformation.getSignature());
                return timeStampRequest.getEncoded();
            }
        }
        throw new SignerNotFoundException();
    }

    private SignerInformation attachTimeStampToken(SignerInformation signerInformation, TimeStampToken token) throws NoSuchAlgorithmException, ProviderException, TSPException, IOException  {

        AttributeTable unsignedAttributes = signerInformation.getUnsignedAttributes();

        ASN1EncodableVector v = new ASN1EncodableVector();

        if (unsignedAttributes != null) {
            v = unsignedAttributes.toASN1EncodableVector();
        }

        v.add(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(ASN1Primitive.fromByteArray(token.getEncoded()))));

        unsignedAttributes = new AttributeTable(new Attributes(v));

        SignerInformation replaced = SignerInformation.replaceUnsignedAttributes(signerInformation, unsignedAttributes);
        return replaced == null ? signerInformation : replaced;
    }

    private CMSSignedData attachTimeStampToken(CMSSignedData sd, BigInteger serialNumber, TimeStampToken token) throws IOException, TSPException, NoSuchAlgorithmException, ProviderException, CertificateEncodingException, SignerNotFoundException {

        SignerInformationStore signerStore = sd.getSignerInfos();

        List signerInformationList = new ArrayList();

        // only the first signer with the matching serial number gets the token
        boolean contain = false;

        for (SignerInformation signerInformation : signerStore.getSigners()) {
            if (signerInformation.getSID().getSerialNumber().equals(serialNumber) && !contain) {
                signerInformationList.add(attachTimeStampToken(signerInformation, token));
                contain = true;
            } else {
                signerInformationList.add(signerInformation);
            }
        }
        if (!contain)
            throw new SignerNotFoundException();
        return CMSSignedData.replaceSigners(sd, new SignerInformationStore(signerInformationList));
    }

    /**
     * Attaches TimeStampToken to CMS SignedData as UnsignedAttribute.
     * @param data CMS SignedData in wich TimeStampToken will be added.
     * @param certSerialNumber serial number of certificate that used for data signing.
     * @param tspResponse encoded TimeStampToken that added in CMS SignedData as tiem of signing.
     * @return CMS SignedData with added TimeStampToken
     * @throws CMSException will throw.
     * @throws SignerNotFoundException will throw.
     * @throws TSPException will throw.
     * @throws IOException will throw.
     * @throws NoSuchAlgorithmException will throw.
     * @throws ProviderException will throw.
     * @throws CertificateEncodingException will throw.
     */
    public byte[] attachTimeStampToken(byte[] data, BigInteger certSerialNumber, byte[] tspResponse)  throws CMSException, SignerNotFoundException, TSPException, IOException, NoSuchAlgorithmException, ProviderException, CertificateEncodingException  {
        TimeStampToken timeStampToken;

        timeStampToken = new TimeStampToken(new CMSSignedData(tspResponse));

        CMSSignedData cms = new CMSSignedData(data);

        cms = attachTimeStampToken(cms, certSerialNumber, timeStampToken);

        return cms.getEncoded();
    }

}
