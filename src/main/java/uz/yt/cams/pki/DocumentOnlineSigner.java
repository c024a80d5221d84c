/*
 * Extends DocumentSigner so that every signature it produces also carries a time-stamp token. Each
 * public method builds or extends a PKCS#7 through the inherited signing methods and parses the
 * bytes into CMSSignedData. It then hands that to TimeStamper along with the first chain
 * certificate and the token provider, and returns the encoded result.
 */
package uz.yt.cams.pki;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.tsp.TSPException;

import uz.yt.cams.pki.exception.ProviderException;
import uz.yt.cams.pki.provider.TimeStampTokenProvider;

public class DocumentOnlineSigner extends DocumentSigner {
	protected TimeStampTokenProvider timeStampTokenProvider;
	protected TimeStamper timeStamper;

	public DocumentOnlineSigner(Provider provider, X509Certificate[] chain, PrivateKey key, TimeStampTokenProvider timeStampTokenProvider) {
		super(provider, chain, key);
		this.timeStampTokenProvider = timeStampTokenProvider;
		// The TimeStamper uses the same provider as the signer.
		this.timeStamper = new TimeStamper(provider);
	}

	public byte[] getPkcs7WithTimeStamp(byte[] content, boolean attachedSignature)
			throws CertificateEncodingException,
			OperatorCreationException, CMSException, IOException,
			TSPException, NoSuchAlgorithmException, ProviderException {

		// chain is inherited and chain[0] is passed as the signer certificate, so the chain needs
		// at least one entry.
		CMSSignedData cms = new CMSSignedData(getPkcs7(content, attachedSignature));

		return timeStamper.attachTimeStampToken(cms, chain[0], timeStampTokenProvider).getEncoded();
	}

	/**
	 * Append signature to already detached signature with timestamp token
	 *
	 * @throws CertificateEncodingException
	 * @throws CMSException
	 * @throws IOException
	 * @throws TSPException
	 * @throws NoSuchAlgorithmException
	 * @throws ProviderException
	 */
	public byte[] appendPkcs7DetachedWithTimeStamp(byte[] content, byte[] detachedSignature)
			throws CertificateEncodingException, CMSException, IOException, TSPException,
			NoSuchAlgorithmException, ProviderException, OperatorCreationException {

		// The inherited method takes the existing signature first and the content second, the
		// reverse of this method's parameter order.
		CMSSignedData cms = new CMSSignedData(appendPkcs7Detached(detachedSignature, content));

		return timeStamper.attachTimeStampToken(cms, chain[0], timeStampTokenProvider).getEncoded();
	}

	/**
	 * Append signature to already attached signature with timestamp token
	 *
	 * @throws CMSException
	 * @throws CertificateEncodingException
	 * @throws OperatorCreationException
	 * @throws IOException
	 * @throws TSPException
	 * @throws NoSuchAlgorithmException
	 * @throws ProviderException
	 */
	public byte[] appendPkcs7AttachedWithTimeStamp(byte[] pkcs7)
			throws CMSException, CertificateEncodingException,
			OperatorCreationException, IOException, TSPException,
			NoSuchAlgorithmException, ProviderException {
		// Only the existing attached PKCS#7 is needed, since it already carries the content.
		CMSSignedData cms = new CMSSignedData(appendPkcs7Attached(pkcs7));

		return timeStamper.attachTimeStampToken(cms, chain[0], timeStampTokenProvider).getEncoded();
	}

}
