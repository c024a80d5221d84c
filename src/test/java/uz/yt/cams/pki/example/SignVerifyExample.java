/*
 * Runs one round trip through the signing library with a self-signed certificate. It configures a
 * BouncyCastle provider with YTProvider, generates a key pair, and issues a certificate whose
 * issuer and subject are the same name. It then signs a short UTF-8 text into an attached PKCS#7,
 * verifies it with that certificate as the only root, and prints the verifier's result as pretty
 * JSON.
 */
package uz.yt.cams.pki.example;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.jcajce.util.yt.DefaultAlgParams;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.jce.provider.yt.YTProvider;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import com.google.gson.GsonBuilder;

import uz.yt.cams.pki.DocumentSigner;
import uz.yt.cams.pki.DocumentVerifier;
import uz.yt.cams.pki.converter.ModelViewConverter;
import uz.yt.cams.pki.dto.Pkcs7Info;
import uz.yt.cams.pki.provider.DefaultRootCertificateProvider;

/**
 * The library as a caller uses it: set up the provider, make a key and a self-signed certificate,
 * sign a document, verify the signature and print the converter's view.
 */
public class SignVerifyExample {

    public static void main(String[] args) throws Exception {
        BouncyCastleProvider provider = new BouncyCastleProvider();
        // Configure runs before anything else, and this same provider instance is passed to every
        // later call rather than looked up by name.
        YTProvider.configure(provider);

        // The first argument, if given, names the key algorithm; otherwise the library default is
        // used. The signature algorithm below is derived from whichever was chosen, so key and
        // signature algorithm match.
        String keyAlg = args.length > 0 ? args[0] : DefaultAlgParams.getDefaultKeyAlg();
        KeyPair keys = KeyPairGenerator.getInstance(keyAlg, provider).generateKeyPair();
        X500Name name = new X500Name("CN=Example signer");
        // The certificate is signed with the key's own private half. Its serial is the current
        // time in milliseconds, and 86400000 ms makes it valid for one day from now.
        X509Certificate certificate = new JcaX509CertificateConverter().setProvider(provider).getCertificate(
                new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(System.currentTimeMillis()), new Date(),
                        new Date(System.currentTimeMillis() + 86400000L), name, keys.getPublic())
                        .build(new JcaContentSignerBuilder(DefaultAlgParams.getDefaultSignatureAlg(keyAlg)).setProvider(provider).build(keys.getPrivate())));

        // true: the document goes inside the PKCS#7 (attached)
        byte[] pkcs7 = new DocumentSigner(provider, new X509Certificate[]{certificate}, keys.getPrivate())
                .getPkcs7("Hello, signed world".getBytes(StandardCharsets.UTF_8), true);
        // The signer's certificate is the only trusted root, so the chain ends at a known root.
        // verifyPkcs7Attached reads the document from inside the PKCS#7, matching the true passed
        // to getPkcs7.
        Pkcs7Info info = new DocumentVerifier(provider, new DefaultRootCertificateProvider(new X509Certificate[]{certificate}))
                .verifyPkcs7Attached(pkcs7);

        // With HTML escaping off, characters such as = and < in names print literally.
        System.out.println(new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()
                .toJson(new ModelViewConverter(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss")).get(info)));
    }
}
