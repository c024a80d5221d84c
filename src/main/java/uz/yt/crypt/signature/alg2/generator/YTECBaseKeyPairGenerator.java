package uz.yt.crypt.signature.alg2.generator;

import java.math.BigInteger;
import java.security.SecureRandom;

import uz.yt.crypt.math.ECMath;
import uz.yt.crypt.signature.alg2.dto.YTECKeyGenerationParameters;
import uz.yt.crypt.signature.alg2.dto.YTECKeyPair;
import uz.yt.crypt.signature.alg2.dto.YTECParameters;
import uz.yt.crypt.signature.alg2.dto.YTECPoint;
import uz.yt.crypt.signature.alg2.dto.YTECPrivateKeyParameters;
import uz.yt.crypt.signature.alg2.dto.YTECPublicKeyParameters;

/**
 * Класс представляющий собой генератор пары ключей
 *
 */
public class YTECBaseKeyPairGenerator {

	private YTECKeyGenerationParameters generationParameters;

	/**
	 * устанавливает параметры для генерации пары ключей
	 */
	public void init(YTECKeyGenerationParameters parameters) {
		generationParameters = parameters;
	}

	/**
	 * генерация пары ключей по установленным параметрам
	 *
	 * @return возвращает значение KeyPair объекта
	 */
	public YTECKeyPair generateKeyPair() {
		// Requires init to have been called first; generationParameters is otherwise null.
		YTECParameters params = generationParameters.getParameters();
		BigInteger n = params.getN();
		YTECPoint G = params.getG();

		int bitSize = generationParameters.getBitSize();
		// The private value may not have more bits than the order n, so bitSize must lie in
		// 1..n.bitLength().
		if (bitSize <= 0 || bitSize > n.bitLength()) {
			throw new IllegalArgumentException();
		}

		BigInteger d = BigInteger.ZERO;

		do {
			// Yields a uniformly random value in 0..2^bitSize-1, retried while it is zero or not
			// less than n.
			d = new BigInteger(bitSize, new SecureRandom());
		} while (d.compareTo(BigInteger.ZERO) == 0 || d.compareTo(n) != -1);

		// The public point is d·G; the same d goes into the private key.
		YTECPoint Q = ECMath.multiply(d, G);

		return new YTECKeyPair(new YTECPublicKeyParameters(Q, params),
				new YTECPrivateKeyParameters(d, params));
	}

}
