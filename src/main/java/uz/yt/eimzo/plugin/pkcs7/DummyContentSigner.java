package uz.yt.eimzo.plugin.pkcs7;

import java.io.OutputStream;

import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.operator.ContentSigner;

/**
 * The signature is fixed when the object is built. Bytes written to the output stream never change
 * what getSignature returns, so the caller must supply the signature of the real signed attributes.
 */
public class DummyContentSigner implements ContentSigner {

    private final AlgorithmIdentifier algorithmIdentifier;

    private final OutputStream outputStream;

    private final byte[] signature;

    public DummyContentSigner(AlgorithmIdentifier algorithmIdentifier, OutputStream outputStream, byte[] signature) {
        this.algorithmIdentifier = algorithmIdentifier;
        this.outputStream = outputStream;
        this.signature = signature;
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
    public byte[] getSignature() {
        // This returns the same array instance, not a copy.
        return signature;
    }
}
