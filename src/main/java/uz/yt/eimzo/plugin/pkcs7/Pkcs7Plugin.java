/*
 * Produces and extends PKCS#7/CMS signed data for a certificate-and-key holder, returning results
 * or errors inside a CreatePkcs7Result instead of throwing. The document-based paths delegate to
 * DocumentSigner, then parse their own output with DocumentVerifier to pull out the raw signature
 * of the signer whose serial matches the leaf certificate. The hash-based path builds the signed
 * attributes itself, signs them through the JCA Signature API, and then assembles the SignedData
 * by hand around that precomputed signature using the dummy digest calculator. A separate pair of
 * methods adds an RFC 3161 timestamp token as an unsigned attribute of one signer.
 */
package uz.yt.eimzo.plugin.pkcs7;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Signature;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.ASN1Set;
import org.spongycastle.asn1.ASN1TaggedObject;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.DERSet;
import org.spongycastle.asn1.DERTaggedObject;
import org.spongycastle.asn1.DERUTCTime;
import org.spongycastle.asn1.DLSequence;
import org.spongycastle.asn1.cms.Attribute;
import org.spongycastle.asn1.cms.AttributeTable;
import org.spongycastle.asn1.cms.Attributes;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.yt.YTObjectIdentifiers;
import org.spongycastle.cert.jcajce.JcaCertStore;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.CMSSignedDataGenerator;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.SignerInformationStore;
import org.spongycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.spongycastle.jcajce.util.yt.DefaultAlgParams;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.tsp.TSPException;
import org.spongycastle.tsp.TimeStampToken;

import uz.yt.cams.pki.DocumentSigner;
import uz.yt.cams.pki.DocumentVerifier;
import uz.yt.cams.pki.dto.Pkcs7SignerInfo;
import uz.yt.cams.pki.exception.SignerNotFoundException;
import uz.yt.eimzo.dto.CertificateAndKey;
import uz.yt.eimzo.dto.ErrorMessage;
import uz.yt.eimzo.plugin.pkcs7.dto.CreatePkcs7Result;

public class Pkcs7Plugin {

    /**
     * JCA provider used for every signer, verifier and Signature instance created here.
     */
    private Provider provider;

    private Context context;

    public Pkcs7Plugin(Context context, Provider provider) {
        this.provider = provider;
    }

    /**
     * Signs the whole document; detached is inverted into the attached flag DocumentSigner
     * expects, so detached=false embeds the document in the output. The fresh structure is
     * verified at once, and any exception thrown while verifying turns into an error result.
     */
    public CreatePkcs7Result createPkcs7(byte[] document, CertificateAndKey ck, boolean detached) {
        boolean isAttached = !detached;
        try {
            // The first chain entry is taken as the signing certificate; its serial identifies the
            // signer below and fills the result.
            X509Certificate cert = ck.getCertificateChain()[0];

            DocumentSigner documentSigner = new DocumentSigner(provider, ck.getCertificateChain(), ck.getPrivateKey());

            byte[] sign = documentSigner.getPkcs7(document, isAttached);

            byte[] signature = null;

            DocumentVerifier documentVerifier = new DocumentVerifier(provider, null);

            List<Pkcs7SignerInfo> signers;
            // A detached structure carries no content, so the verifier needs the original document
            // to recompute the digest.
            if (isAttached) {
                signers = documentVerifier.verifyPkcs7Attached(sign);
            } else {
                signers = documentVerifier.verifyPkcs7Detached(sign, document);
            }

            // Matching is by serial number alone; if several signers share it the last match wins,
            // and if none match, signature stays null in the result.
            for (Pkcs7SignerInfo signerInfo : signers) {
                if (signerInfo.getSignerId().getSerialNumber().equals(cert.getSerialNumber())) {
                    signature = signerInfo.getSignature();
                }
            }

            // The serial is rendered as lowercase hex without leading zeros, e.g. serial 255
            // becomes "ff"; the subject uses the RFC 2253 form returned by getName().
            return new CreatePkcs7Result(sign, cert.getSerialNumber().toString(16), cert.getSubjectX500Principal().getName(), signature);
        } catch (CMSException | CertificateEncodingException | IOException | OperatorCreationException e) {
            // Checked signing failures and, in the later block, any other Throwable such as an
            // index error from an empty chain both end as an ErrorMessage holding the exception's
            // simple class name and message.
            Log.e("create_pkcs7", e.getMessage(), e);

            return new CreatePkcs7Result(new ErrorMessage(e.getClass().getSimpleName(), e.getMessage()));
        } catch (Throwable e) {
            Log.e("create_pkcs7", e.getMessage(), e);

            return new CreatePkcs7Result(new ErrorMessage(e.getClass().getSimpleName(), e.getMessage()));
        }
    }

    /**
     * Adds this key's signature to an existing attached PKCS#7, keeping earlier signers, and
     * returns the combined structure; the joined result is verified as attached, with no separate
     * document.
     */
    public CreatePkcs7Result appendPkcs7(byte[] sign, CertificateAndKey ck) {
        try {
            X509Certificate cert = ck.getCertificateChain()[0];

            DocumentSigner documentSigner = new DocumentSigner(provider, ck.getCertificateChain(), ck.getPrivateKey());

            byte[] joinedSign = documentSigner.appendPkcs7Attached(sign);

            byte[] signature = null;

            DocumentVerifier documentVerifier = new DocumentVerifier(provider, null);

            List<Pkcs7SignerInfo> signers = documentVerifier.verifyPkcs7Attached(joinedSign);

            // Same serial-matching rule as in createPkcs7; if this certificate had already signed,
            // the last matching signer in the verifier's list supplies the signature.
            for (Pkcs7SignerInfo signerInfo : signers) {
                if (signerInfo.getSignerId().getSerialNumber().equals(cert.getSerialNumber())) {
                    signature = signerInfo.getSignature();
                }
            }

            return new CreatePkcs7Result(joinedSign, cert.getSerialNumber().toString(16), cert.getSubjectX500Principal().getName(), signature);
        } catch (CMSException | CertificateEncodingException | IOException | OperatorCreationException e) {
            Log.e("append_pkcs7", e.getMessage(), e);

            return new CreatePkcs7Result(new ErrorMessage(e.getClass().getSimpleName(), e.getMessage()));
        } catch (Throwable e) {
            Log.e("append_pkcs7", e.getMessage(), e);

            return new CreatePkcs7Result(new ErrorMessage(e.getClass().getSimpleName(), e.getMessage()));
        }
    }

    /**
     * Signs a digest computed elsewhere instead of a document: the hash goes into the
     * messageDigest signed attribute and the private key signs the DER encoding of those
     * attributes. The hash is taken as given, with no length check.
     */
    public CreatePkcs7Result createPkcs7(byte[] hash, CertificateAndKey ck) {
        try {
            X509Certificate cert = ck.getCertificateChain()[0];

            // The attributes are built once and the same bytes are both signed and embedded, so
            // the signing time covered by the signature matches the stored one.
            byte[] signedAttributes = getSignedAttributes(hash);

            // The signature algorithm name is derived from the key's algorithm through
            // DefaultAlgParams and instantiated in the configured provider.
            Signature s = Signature.getInstance(DefaultAlgParams.getDefaultSignatureAlg(ck.getPrivateKey().getAlgorithm()), provider);
            s.initSign(ck.getPrivateKey());
            s.update(signedAttributes);

            byte[] signature = s.sign();

            byte[] result = createPkcs7(ck.getCertificateChain(), signedAttributes, signature, hash);

            return new CreatePkcs7Result(result, cert.getSerialNumber().toString(16), cert.getSubjectX500Principal().getName(), signature);
        } catch (CMSException | CertificateEncodingException | IOException | OperatorCreationException e) {
            Log.e("create_pkcs7", e.getMessage(), e);

            return new CreatePkcs7Result(new ErrorMessage(e.getClass().getSimpleName(), e.getMessage()));
        } catch (Throwable e) {
            Log.e("create_pkcs7", e.getMessage(), e);

            return new CreatePkcs7Result(new ErrorMessage(e.getClass().getSimpleName(), e.getMessage()));
        }
    }

    /**
     * Assembles a SignedData around a signature that already exists: the generator lays out the
     * structure with the dummy digest calculator and content signer, then its SignerInfo is
     * rebuilt with the exact signed attributes and signature computed by the caller.
     */
    private byte[] createPkcs7(X509Certificate[] certs, byte[] signedAttributes, byte[] signature, byte[] hash) throws IOException, CertificateEncodingException, OperatorCreationException, CMSException {
        // Re-parses the DER SET produced by getSignedAttributes so its elements can be re-tagged
        // below.
        ASN1Set signedAttr = (ASN1Set) DERSet.fromByteArray(signedAttributes);
        // These content bytes only drive the generator: generate is called with encapsulate false
        // so they are not embedded, and the message digest comes from the supplied hash rather
        // than from them.
        CMSProcessableByteArray msg = new CMSProcessableByteArray("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA".getBytes("UTF-8"));

        List certList = new ArrayList();
        JcaCertStore certStore = null;

        // Exactly the first three chain entries go into the certificate set, so the chain must
        // hold at least three certificates; a shorter one throws ArrayIndexOutOfBoundsException,
        // which the caller turns into an error result, and further entries are left out.
        certList.add(certs[0]);
        certList.add(certs[1]);
        certList.add(certs[2]);
        certStore = new JcaCertStore(certList);

        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();

        // The digest and the signature are precomputed; the generator only lays out the structure
        ByteArrayOutputStream digOut = new ByteArrayOutputStream();
        DummyDigestCalculatorProvider digProvider = new DummyDigestCalculatorProvider(digOut, hash);

        // With the dummy provider, whatever digest algorithm the builder requests, the calculator
        // it gets back reports the precomputed hash.
        JcaSignerInfoGeneratorBuilder builder = new JcaSignerInfoGeneratorBuilder(digProvider);

        ByteArrayOutputStream ctSigOut = new ByteArrayOutputStream();

        // The content signer is given the OID named below as its algorithm and the caller's
        // signature bytes.
        DummyContentSigner sig = new DummyContentSigner(
                new AlgorithmIdentifier(YTObjectIdentifiers.uzdst_signature_1092_2009_alg_2_with_1106_2009_alg_2_param_A),
                ctSigOut, signature);
        // certs[0] is recorded as the signer's issuer and serial number.
        gen.addSignerInfoGenerator(builder
                .build(sig, certs[0]));
        gen.addCertificates(certStore);

        // Decodes the generated ContentInfo: index 0 is its content type and index 1 the
        // explicitly tagged SignedData.
        ASN1Sequence contentInfo = (ASN1Sequence) ASN1Sequence.fromByteArray(gen.generate(msg, false).getEncoded());
        ASN1Sequence signedData = (ASN1Sequence) ((ASN1TaggedObject) contentInfo.getObjectAt(1)).getObject();
        // Reading SignerInfos at index 4 assumes SignedData holds version, digestAlgorithms,
        // encapContentInfo, certificates and signerInfos with no CRL field; only the first and
        // sole SignerInfo is used.
        ASN1Sequence signerInfo = (ASN1Sequence) ((ASN1Set) signedData.getObjectAt(4)).getObjectAt(0);

        // The rebuilt SignerInfo keeps the generator's version, signer id and algorithms but swaps
        // in the caller's signed attributes, as an implicit [0] whose contents are the same
        // elements that were signed under the SET tag, and the caller's signature; any unsigned
        // attributes from the generator are not carried over.
        DERSet newSignerInfoSet = new DERSet(
                new ASN1Encodable[]{
                        new DERSequence(
                                new ASN1Encodable[]{
                                        signerInfo.getObjectAt(0), // version
                                        signerInfo.getObjectAt(1), // issuerAndSerialNumber
                                        signerInfo.getObjectAt(2), // digestAlgorithm
                                        new DERTaggedObject(false, 0, new DLSequence(signedAttr.toArray())), // authenticatedAttributes
                                        signerInfo.getObjectAt(4), // digestEncryptionAlgorithm
                                        new DEROctetString(signature) // encryptedDigest
                                }
                        )
                }
        );

        // Re-wraps the SignedData under the ContentInfo's explicit [0] tag, keeping every field
        // before SignerInfos unchanged, including the certificates at index 3.
        ASN1Sequence sequence = new DERSequence(new ASN1Encodable[]{contentInfo.getObjectAt(0),
                new DERTaggedObject(0, new DERSequence(new ASN1Encodable[]{
                        signedData.getObjectAt(0),// version
                        signedData.getObjectAt(1),// digestAlgorithms
                        signedData.getObjectAt(2), // encapContentInfo
                        signedData.getObjectAt(3),
                        newSignerInfoSet
                }))
        });

        return sequence.getEncoded();
    }

    /**
     * Builds the three CMS signed attributes, content type data, signing time and the message
     * digest md, and returns their DER SET encoding, which is what the signature covers.
     */
    private byte[] getSignedAttributes(byte[] md) throws IOException {
        // Signing time comes from the device clock at call time, encoded as UTCTime, so two calls
        // on the same hash yield different attributes and signatures.
        Date now = new Date();

        DERSet signedAttributes = new DERSet(
                new ASN1Sequence[]
                        {
                                new DERSequence(
                                        new ASN1Encodable[]
                                                {

                                                        PKCSObjectIdentifiers.pkcs_9_at_contentType,
                                                        new DERSet(PKCSObjectIdentifiers.data)
                                                }
                                ), new DERSequence(
                                new ASN1Encodable[]{
                                        PKCSObjectIdentifiers.pkcs_9_at_signingTime,
                                        new DERSet(new DERUTCTime(now))
                                }
                        ), new DERSequence(
                                new ASN1Encodable[]{
                                        PKCSObjectIdentifiers.pkcs_9_at_messageDigest,
                                        new DERSet(new DEROctetString(md))
                                }
                        )
                }
        );

        // DER encoding of a SET orders its elements by their encodings, so the emitted order can
        // differ from the order written above.
        return signedAttributes.getEncoded();
    }

    /**
     * Parses both inputs as CMS, wraps the token in a TimeStampToken, which rejects data that is
     * not a timestamp token with TSPException, and returns the re-encoded CMS with the token
     * attached to the signer whose serial matches.
     */
    public byte[] attachTimeStampToken(byte[] pkcs7, BigInteger serialNumber, byte[] timeStampToken)
            throws CMSException, SignerNotFoundException, TSPException, IOException, NoSuchAlgorithmException, ProviderException, CertificateEncodingException {

        final TimeStampToken token = new TimeStampToken(new CMSSignedData(timeStampToken));
        final CMSSignedData cms = attachTimeStampToken(new CMSSignedData(pkcs7), serialNumber, token);

        return cms.getEncoded();
    }

    /**
     * Attaches timestamp signature to the existing signer with <code>serialNumber</code> in <code>CMSSignedData</code>.
     *
     * @param cms          CMSSignedData
     * @param serialNumber the serial number of the signer.
     * @param token        The timestamp token.
     * @return An updated CMSSignedData object
     * @throws IOException
     * @throws TSPException
     * @throws NoSuchAlgorithmException
     * @throws ProviderException
     * @throws CertificateEncodingException
     */
    private CMSSignedData attachTimeStampToken(CMSSignedData cms, BigInteger serialNumber, TimeStampToken token)
            throws IOException, TSPException, NoSuchAlgorithmException, ProviderException, CertificateEncodingException {

        final SignerInformationStore signers = cms.getSignerInfos();
        final List<SignerInformation> newSigners = new ArrayList<>();

        boolean done = false;

        // Signers keep their original order; only the first signer with the given serial gets the
        // token, while later ones with that serial and all others are copied unchanged. If none
        // match, the same signers come back without a timestamp.
        for (SignerInformation signer : signers.getSigners()) {
            if (signer.getSID().getSerialNumber().equals(serialNumber) && !done) {
                newSigners.add(attachTimeStampToken(signer, token));
                done = true;
            } else {
                newSigners.add(signer);
            }
        }

        return CMSSignedData.replaceSigners(cms, new SignerInformationStore(newSigners));
    }

    /**
     * Attaches timestamp signature to the existing <code>signer</code>
     *
     * @param signer The existing signer.
     * @param token  The timestamp token.
     * @return An updated SignerInformation object
     * @throws NoSuchAlgorithmException
     * @throws ProviderException
     * @throws TSPException
     * @throws IOException
     */
    private SignerInformation attachTimeStampToken(final SignerInformation signer, final TimeStampToken token)
            throws NoSuchAlgorithmException, ProviderException, TSPException, IOException {

        // A signer with no unsigned attributes yields null here, so the vector then starts empty.
        final AttributeTable unsignedAttributes = signer.getUnsignedAttributes();
        ASN1EncodableVector vector = new ASN1EncodableVector();

        if (unsignedAttributes != null) {
            vector = unsignedAttributes.toASN1EncodableVector();
        }

        final ASN1ObjectIdentifier oid = PKCSObjectIdentifiers.id_aa_signatureTimeStampToken;
        // The token is re-parsed into an ASN.1 primitive and stored as the single value of a
        // signatureTimeStampToken attribute.
        final Attribute attribute = new Attribute(oid, new DERSet(ASN1Primitive.fromByteArray(token.getEncoded())));
        // The attribute is appended to any existing ones, so a signer that already has a timestamp
        // ends up with two attributes of this type.
        vector.add(attribute);

        final AttributeTable newUnsignedAttributes = new AttributeTable(new Attributes(vector));
        final SignerInformation result = SignerInformation.replaceUnsignedAttributes(signer, newUnsignedAttributes);
        // If replaceUnsignedAttributes returns null, the original signer is kept, without the
        // token.
        return result != null ? result : signer;
    }

}
