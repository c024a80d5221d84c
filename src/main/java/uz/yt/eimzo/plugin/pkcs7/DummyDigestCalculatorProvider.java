/*
 * Supplies DummyDigestCalculator instances that share one output stream and one precomputed
 * digest; the requested algorithm identifier is only echoed back. Pkcs7Plugin hands it to the
 * signer builder so the generated SignerInfo carries a hash supplied by its caller.
 */
package uz.yt.eimzo.plugin.pkcs7;

import java.io.OutputStream;

import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.operator.DigestCalculator;
import org.spongycastle.operator.DigestCalculatorProvider;
import org.spongycastle.operator.OperatorCreationException;

public class DummyDigestCalculatorProvider implements DigestCalculatorProvider {

    private final OutputStream outputStream;

    private final byte[] digest;

    public DummyDigestCalculatorProvider(OutputStream outputStream, byte[] digest) {
        this.outputStream = outputStream;
        this.digest = digest;
    }

    @Override
    public DigestCalculator get(AlgorithmIdentifier digestAlgorithmIdentifier) throws OperatorCreationException {
        return new DummyDigestCalculator(digestAlgorithmIdentifier, outputStream, digest);
    }
}
