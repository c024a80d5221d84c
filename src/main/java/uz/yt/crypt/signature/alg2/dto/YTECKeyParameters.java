/*
 * Base of the curve key classes. The flag says whether the key is private, and each subclass
 * constructor fixes it; for example, YTECPrivateKeyParameters passes true.
 */
package uz.yt.crypt.signature.alg2.dto;

/**
 * Общий класс для закрытого и открытого ключей
 */
public class YTECKeyParameters {

	private boolean isPrivate;
	private YTECParameters parameter;

	public YTECKeyParameters(boolean isPrivate, YTECParameters parameter) {
		this.isPrivate = isPrivate;
		this.parameter = parameter;
	}

	public boolean isIsPrivate() {
		return isPrivate;
	}

	public YTECParameters getParameter() {
		return parameter;
	}

}
