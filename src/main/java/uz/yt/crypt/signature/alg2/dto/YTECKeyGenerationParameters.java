package uz.yt.crypt.signature.alg2.dto;

/**
 * Параметры кривой и размер закрытого ключа в битах для генерации пары ключей
 */
public class YTECKeyGenerationParameters {

	private YTECParameters parameters;
	private int bitSize;

	public YTECKeyGenerationParameters(YTECParameters parameters, int bitSize) {
		this.parameters = parameters;
		this.bitSize = bitSize;
	}

	public YTECParameters getParameters() {
		return parameters;
	}

	public int getBitSize() {
		return bitSize;
	}

}
