/*
 * Serves RFC 3161 time-stamp replies on the loopback address. start builds one
 * TimeStampTokenGenerator from the given key and first chain certificate, then serve wraps it in a
 * handler at "/" that reads each request body, passes it to the Answer and writes the result with
 * status 200, or the exception text with status 400. main loads the first key entry of a PKCS#12
 * file, turns its chain into an X509Certificate array and starts serving. OcspStandIn reuses
 * serve, provider, load and chain.
 */
package stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.cmp.PKIStatus;
import org.spongycastle.asn1.cmp.PKIStatusInfo;
import org.spongycastle.asn1.oiw.OIWObjectIdentifiers;
import org.spongycastle.asn1.tsp.TimeStampResp;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.cert.jcajce.JcaCertStore;
import org.spongycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.spongycastle.jcajce.util.yt.DefaultAlgParams;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.jce.provider.yt.YTProvider;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.spongycastle.tsp.TimeStampRequest;
import org.spongycastle.tsp.TimeStampTokenGenerator;
import org.spongycastle.util.io.Streams;

import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the real TSA, for tests and local runs only: an RFC 3161 server on 127.0.0.1 that
 * answers every POSTed TimeStampRequest with a token from spongycastle's TimeStampTokenGenerator,
 * over the imprint and nonce the request carries, signed with the key and certificate it is given
 * (the certificate needs a critical extended key usage of timeStamping only); the token names
 * the TSA by the certificate's subject.
 */
public class TsaStandIn {

    /**
     * Starts serving on 127.0.0.1:port (0 picks a free port); stop the returned server when done.
     */
    public static HttpServer start(int port, Provider provider, PrivateKey key, X509Certificate[] chain) throws Exception {
        TimeStampTokenGenerator generator = new TimeStampTokenGenerator(
                new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(provider).build())
                        .build(new JcaContentSignerBuilder(DefaultAlgParams.getDefaultSignatureAlg(key.getAlgorithm()))
                                .setProvider(provider).build(key), chain[0]),
                new JcaDigestCalculatorProviderBuilder().setProvider(provider).build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
                new ASN1ObjectIdentifier("2.5.29.32.0"));
        generator.setTSA(new GeneralName(X500Name.getInstance(chain[0].getSubjectX500Principal().getEncoded())));
        generator.addCertificates(new JcaCertStore(Arrays.asList(chain)));
        return serve(port, "application/timestamp-reply", request -> new TimeStampResp(new PKIStatusInfo(PKIStatus.granted),
                generator.generate(new TimeStampRequest(request), new BigInteger(64, new SecureRandom()), new Date())
                        .toCMSSignedData().toASN1Structure()).getEncoded());
    }

    /**
     * java stubs.TsaStandIn PFX PASSWORD PORT: serves with the first key in the PKCS#12 file.
     */
    public static void main(String[] args) throws Exception {
        Provider provider = provider();
        KeyStore.PrivateKeyEntry entry = load(provider, args[0], args[1].toCharArray());
        start(Integer.parseInt(args[2]), provider, entry.getPrivateKey(), chain(entry));
        System.out.println("TSA stand-in on http://127.0.0.1:" + args[2] + "/");
    }

    interface Answer {
        byte[] answer(byte[] request) throws Exception;
    }

    static HttpServer serve(int port, String contentType, Answer answer) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = answer.answer(Streams.readAll(in));
                exchange.getResponseHeaders().set("Content-Type", contentType);
                exchange.sendResponseHeaders(200, body.length);
            } catch (Exception e) {
                body = String.valueOf(e).getBytes();
                exchange.sendResponseHeaders(400, body.length);
            }
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static Provider provider() {
        BouncyCastleProvider provider = new BouncyCastleProvider();
        YTProvider.configure(provider);
        return provider;
    }

    static KeyStore.PrivateKeyEntry load(Provider provider, String path, char[] password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12", provider);
        try (InputStream in = new FileInputStream(path)) {
            store.load(in, password);
        }
        for (String alias : Collections.list(store.aliases())) {
            if (store.isKeyEntry(alias))
                return (KeyStore.PrivateKeyEntry) store.getEntry(alias, new KeyStore.PasswordProtection(password));
        }
        throw new KeyStoreException("NO KEY IN " + path);
    }

    static X509Certificate[] chain(KeyStore.PrivateKeyEntry entry) {
        return Arrays.copyOf(entry.getCertificateChain(), entry.getCertificateChain().length, X509Certificate[].class);
    }
}
