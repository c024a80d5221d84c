/*
 * Implements DigestCalculator by returning fixed values instead of hashing: getDigest gives the
 * digest passed to the constructor, whatever is written to the output stream. A SignedData
 * generator using it therefore records a precomputed digest for its content.
 */
package uz.yt.eimzo.plugin.pkcs7;

import java.io.OutputStream;

import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.operator.DigestCalculator;

public class DummyDigestCalculator implements DigestCalculator {

    private final AlgorithmIdentifier algorithmIdentifier;

    private final OutputStream outputStream;

    private final byte[] digest;

    public DummyDigestCalculator(AlgorithmIdentifier algorithmIdentifier, OutputStream outputStream, byte[] digest) {
        this.algorithmIdentifier = algorithmIdentifier;
        this.outputStream = outputStream;
        this.digest = digest;
    }

    @Override
    public AlgorithmIdentifier getAlgorithmIdentifier() {
        return algorithmIdentifier;
    }

    @Override
    public OutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    public byte[] getDigest() {
        return digest;
    }
}
