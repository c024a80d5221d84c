/*
 * Builds an encrypted envelope for one recipient from the sender's certificate and private key.
 * createEnvelop derives a shared secret by key agreement with the recipient certificate's public
 * key and hashes a fresh 32-byte seed with that secret into a symmetric key. It encrypts the data
 * with the inherited gostEncryptPKCS7Padding and keeps a digest of the plaintext as checksum. The
 * output is magic and version, five big-endian lengths, then sender certificate, recipient serial
 * as hex text, seed, ciphertext and checksum, in the order DocumentDecrypter.getEnvelopInfo reads
 * them.
 */
package uz.yt.cams.pki;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.crypto.KeyAgreement;

import org.spongycastle.jcajce.util.yt.DefaultAlgParams;

public class DocumentEncrypter extends MessageEncrypter {
	private static final int ENVELOP_MAGIC = 0xDEADC0DE;
	private static final int ENVELOP_VERSION = 0x00000002;
	// hash digest algorithm
	private static final String DIGEST_ALG = DefaultAlgParams
			.getDefaultDigestAlg();

	protected Provider provider;
	protected X509Certificate certificate;
	protected PrivateKey privateKey;

	public DocumentEncrypter(Provider provider, X509Certificate certificate, PrivateKey privateKey){
		super();
		this.provider = provider;
		this.certificate = certificate;
		this.privateKey = privateKey;
	}

	public byte[] createEnvelop(X509Certificate destinationCertificate,
								byte[] data) throws NoSuchAlgorithmException, InvalidKeyException, CertificateEncodingException, IOException {
		KeyAgreement keyAgree = null;
		// Keys with different algorithm names get no agreement, so the InvalidKeyException below
		// is thrown.
		if (privateKey.getAlgorithm().equals(
				destinationCertificate.getPublicKey().getAlgorithm()))
			keyAgree = KeyAgreement.getInstance(DefaultAlgParams
					.getDefaultKeyExchangeAlg(privateKey.getAlgorithm()),
					provider);
		if (keyAgree == null)
			throw new InvalidKeyException("Несоответствующий закрытый или открытый ключ");
		keyAgree.init(privateKey);
		keyAgree.doPhase(destinationCertificate.getPublicKey(), true);

		// 2. Generate the Key
		// HASH(seed, sharedKey)
		byte[] sharedSecret = keyAgree.generateSecret();
		// A new random seed per call means two envelopes between the same keys still get different
		// symmetric keys, even though the shared secret is the same.
		byte[] seedData = new SecureRandom().generateSeed(32);
		MessageDigest secretDigest = MessageDigest.getInstance(DIGEST_ALG,
				provider);
		secretDigest.update(seedData);
		secretDigest.update(sharedSecret);
		// symmetric key
		byte[] secretKey = secretDigest.digest();

		// 3. Control Sum
		secretDigest.reset();
		// The checksum covers the plaintext, not the ciphertext, and uses the same digest
		// algorithm as the key derivation.
		secretDigest.update(data);
		byte[] hashData = secretDigest.digest();

		// 4. Encrypt data
		byte[] encData = gostEncryptPKCS7Padding(data, secretKey);

		byte[] publicCert = certificate.getEncoded();

		// Hex text in the platform default charset; for example serial 255 is written as the two
		// bytes of "ff".
		byte[] serialNumber = destinationCertificate.getSerialNumber()
				.toString(16).getBytes();

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		// The field order must stay in step with getEnvelopInfo, which reads the lengths and then
		// the blocks in exactly this sequence.
		dos.writeInt(ENVELOP_MAGIC);
		dos.writeInt(ENVELOP_VERSION);

		// LEN:CountLengths
		dos.writeInt(publicCert.length);
		dos.writeInt(serialNumber.length);
		dos.writeInt(seedData.length);
		dos.writeInt(encData.length);
		dos.writeInt(hashData.length);

		// DATA:CountData
		dos.write(publicCert, 0, publicCert.length);
		dos.write(serialNumber, 0, serialNumber.length);
		dos.write(seedData, 0, seedData.length);
		dos.write(encData, 0, encData.length);
		dos.write(hashData, 0, hashData.length);

		dos.flush();

		return baos.toByteArray();
	}

}
