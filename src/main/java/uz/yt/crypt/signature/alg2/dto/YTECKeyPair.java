/*
 * Holds the public and private keys of one pair as a single value. It only stores the two
 * references and never checks that they belong together or use the same curve.
 */
package uz.yt.crypt.signature.alg2.dto;

/**
 * Пара ключей
 */
public class YTECKeyPair {

	private YTECPublicKeyParameters publicKeyParameters;
	private YTECPrivateKeyParameters privateKeyParameters;

	public YTECKeyPair(YTECPublicKeyParameters publicKeyParameters, YTECPrivateKeyParameters privateKeyParameters) {
		this.publicKeyParameters = publicKeyParameters;
		this.privateKeyParameters = privateKeyParameters;
	}

	public YTECPublicKeyParameters getPublicKeyParameters() {
		return publicKeyParameters;
	}

	public YTECPrivateKeyParameters getPrivateKeyParameters() {
		return privateKeyParameters;
	}

}
