/*
 * Parses and opens the envelope format that DocumentEncrypter writes. getEnvelopInfo reads a
 * big-endian header (magic, version and five lengths), then five blocks in the same order, and
 * wraps the sender certificate and hex serial into an EnvelopInfo. openEnvelop runs a key
 * agreement between the local private key and the sender certificate's key, then hashes seed then
 * shared secret into the symmetric key. It decrypts with the inherited gostDecryptPKCS7Padding and
 * checks the plaintext digest against the stored checksum. Each public method turns any failure
 * into its own exception type.
 */
package uz.yt.cams.pki;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;

import javax.crypto.KeyAgreement;

import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.jcajce.util.yt.DefaultAlgParams;
import org.spongycastle.util.Arrays;

import uz.yt.cams.pki.dto.EnvelopInfo;
import uz.yt.cams.pki.exception.DecryptionException;
import uz.yt.cams.pki.exception.EnvelopFormatException;

public class DocumentDecrypter extends MessageDecrypter {
	/**
	 * Both constants must equal the values DocumentEncrypter writes, or every envelope is
	 * rejected.
	 */
	private static final int ENVELOP_MAGIC = 0xDEADC0DE;
	private static final int ENVELOP_VERSION = 0x00000002;
	// hash digest algorithm
	private static final String DIGEST_ALG = DefaultAlgParams.getDefaultDigestAlg();

	protected Provider provider;
	protected PrivateKey privateKey;

	public DocumentDecrypter(Provider provider, PrivateKey privateKey) {
		super();
		this.provider = provider;
		this.privateKey = privateKey;
	}

	/**
	 * Example layout with a 500-byte certificate: bytes 0–7 hold magic and version, bytes 8–27 the
	 * five lengths, and the certificate occupies bytes 28–527. Serial, seed, ciphertext and
	 * checksum follow it. Bytes after the last block are never read and cause no error.
	 */
	public static EnvelopInfo getEnvelopInfo(byte[] encrypted)
			throws EnvelopFormatException {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(encrypted);
			DataInputStream dis = new DataInputStream(bais);

			// A buffer shorter than the header makes readInt throw EOFException, reported as
			// EnvelopFormatException.
			int magic = dis.readInt();
			int version = dis.readInt();

			// check magic
			if (magic != ENVELOP_MAGIC)
				throw new Exception("Неверный формат зашифрованных данных");

			// check version
			if (version != ENVELOP_VERSION)
				throw new Exception(
						"Неверная версия формата зашифрованных данных");

			// LEN:CountLengths
			int certificateLen = dis.readInt();
			int serialLen = dis.readInt();
			int seedLen = dis.readInt();
			int encLen = dis.readInt();
			int hashLen = dis.readInt();

			// DATA:CountData
			byte[] certificateData = readBlock(dis, certificateLen);
			byte[] serialData = readBlock(dis, serialLen);
			byte[] seedData = readBlock(dis, seedLen);
			byte[] encData = readBlock(dis, encLen);
			byte[] hashData = readBlock(dis, hashLen);

			X509CertificateHolder senderCertificate = new X509CertificateHolder(
					certificateData);
			String serialString = new String(serialData);
			// The serial block is hex text decoded with the platform default charset; non-hex text
			// throws NumberFormatException, which is wrapped.
			BigInteger serialNumber = new BigInteger(serialString, 16);

			return new EnvelopInfo(version, senderCertificate, serialNumber,
					seedData, encData, hashData);

		} catch (Throwable e) {
			throw new EnvelopFormatException(e.getMessage(), e);
		}
	}

	/**
	 * Rejects a negative length or one larger than the bytes still unread, so a corrupt length
	 * fails before any allocation. For a ByteArrayInputStream, available() is exactly the
	 * remaining count.
	 */
	private static byte[] readBlock(DataInputStream dis, int length)
			throws IOException {
		if (length < 0 || length > dis.available())
			throw new IOException("Неверный формат зашифрованных данных");
		byte[] data = new byte[length];
		dis.readFully(data);
		return data;
	}

	/**
	 * The serial number held in envelopParsedInfo is not used here; only the certificate, seed,
	 * ciphertext and checksum are.
	 */
	public byte[] openEnvelop(EnvelopInfo envelopParsedInfo)
			throws DecryptionException {
		try {
			X509CertificateHolder senderCertificateX509 = envelopParsedInfo
					.getSenderCertificate();
			X509Certificate senderCertificate = new JcaX509CertificateConverter().setProvider(provider).getCertificate(senderCertificateX509);
			byte[] seedData = envelopParsedInfo.getSeed();
			byte[] encData = envelopParsedInfo.getEncrypted();

			KeyAgreement keyAgree = null;
			// Only keys with equal algorithm names get a KeyAgreement; otherwise keyAgree stays
			// null, the mismatch error below is thrown and the outer catch wraps it again.
			if (privateKey.getAlgorithm().equals(
					senderCertificate.getPublicKey().getAlgorithm()))
				keyAgree = KeyAgreement.getInstance(DefaultAlgParams
                        .getDefaultKeyExchangeAlg(privateKey.getAlgorithm()), provider);
			if (keyAgree == null)
				throw new DecryptionException("Несоответствующий закрытый или открытый ключ");
			keyAgree.init(privateKey);
			// true marks this as the final phase, so the agreement involves exactly two parties.
			keyAgree.doPhase(senderCertificate.getPublicKey(),
                    true);

			// 2. Generate the Key
			// HASH(seed, sharedKey)
			byte[] sharedSecret = keyAgree.generateSecret();
			MessageDigest secretDigest = MessageDigest.getInstance(
					DIGEST_ALG, provider);
			// Seed first, then secret, matching DocumentEncrypter; any other order derives a
			// different key.
			secretDigest.update(seedData);
			secretDigest.update(sharedSecret);
			byte[] secretKey = secretDigest.digest();

			// 3. Decrypt data
			byte[] plain = gostDecryptPKCS7Padding(encData, secretKey);

			// 4. Control Sum
			secretDigest.reset();
			// The same digest object is reused after reset, so the checksum uses the same
			// algorithm as the key derivation.
			secretDigest.update(plain);
			byte[] hash = secretDigest.digest();
			// Plaintext is returned only when its digest equals the stored checksum; a mismatch is
			// reported as a DecryptionException.
			if(!Arrays.areEqual(envelopParsedInfo.getChecksum(), hash))
				throw new Exception("Данные повреждены");

			return plain;
		}
		catch (Throwable e) {
			throw new DecryptionException(e.getMessage(), e);
		}

	}
}
