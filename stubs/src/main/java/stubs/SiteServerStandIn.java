/*
 * STAND-IN, for tests and local runs only, for three servers that cannot be had here: the site-list
 * server, the sites' upload address and the web service behind the deep link. One HTTP server on
 * 127.0.0.1; the app reaches it through the system property eimzo.server (utils/Constants).
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Provider;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.cms.CMSAttributes;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.jcajce.YTSimpleSignerInfoVerifierBuilder;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.jce.provider.yt.YTProvider;
import org.spongycastle.util.encoders.Hex;
import org.spongycastle.util.io.Streams;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * GET /mobile/account/sites.list and /mobile/account/ID.json: the files of the sites folder, read
 * at each request (the site signatures are whatever the folder holds: only the key of the app's
 * embedded certificate makes valid ones, and nobody here has it).
 * POST /upload (form document_id, pkcs7_b64, serial_number): a SiteMessage {success, message}.
 * POST /dl/verify (JSON pkcs7_auth, action_code 1): a UKeyResponse {success, data: the key}.
 * POST /api/dl/verify (form pkcs7_auth, hash, user_id, action_code 2): a UKeyResponse {success, data}.
 */
public class SiteServerStandIn {

    private static final String SITES = "/mobile/account/";

    /**
     * The JSON of the last answer a check gave, for tests of callers that show nothing of it.
     */
    public static volatile String lastAnswer;

    /**
     * What a check found: whether the signature verified and a line saying so.
     */
    record Found(boolean ok, String text) {
    }

    interface Check {
        Found check(String body) throws Exception;
    }

    /**
     * A verified signer: its certificate, its signer info and the attached content (null if detached).
     */
    record Signer(X509CertificateHolder cert, SignerInformation info, byte[] content) {
    }

    /**
     * Starts serving on 127.0.0.1:port (0 picks a free port) from the sites folder; stop the returned server when done.
     */
    public static HttpServer start(int port, Provider provider, File sites) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(SITES, exchange -> {
            File file = new File(sites, exchange.getRequestURI().getPath().substring(SITES.length()));
            send(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
        });
        server.createContext("/upload", answer("message", body -> {
            Map<String, String> form = form(body);
            String serial = form.get("serial_number");
            Signer signer = verify(provider, Base64.getDecoder().decode(form.get("pkcs7_b64")), new BigInteger(serial, 16));
            return new Found(signer != null, "document " + form.get("document_id") + ": the signature of serial " + serial
                    + (signer == null ? " does not verify" : " (" + signer.cert().getSubject() + ") over hash "
                    + Hex.toHexString(signer.info().getContentDigest()) + " verified"));
        }));
        server.createContext("/dl/verify", answer("data", body -> {
            JsonObject request = JsonParser.parseString(body).getAsJsonObject();
            if (request.get("action_code").getAsInt() != 1)
                return new Found(false, "action_code is not 1");
            Signer signer = verify(provider, Base64.getDecoder().decode(request.get("pkcs7_auth").getAsString()), null);
            if (signer == null)
                return new Found(false, "the signature does not verify");
            // The key stands for the signer: a digest of its certificate's serial and subject.
            String signerId = signer.cert().getSerialNumber().toString(16) + signer.cert().getSubject();
            return new Found(true, Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(signerId.getBytes(StandardCharsets.UTF_8))));
        }));
        server.createContext("/api/dl/verify", answer("data", body -> {
            Map<String, String> form = form(body);
            if (!"2".equals(form.get("action_code")))
                return new Found(false, "action_code is not 2");
            Signer signer = verify(provider, Base64.getDecoder().decode(form.get("pkcs7_auth")), null);
            // The app signs the hash text itself, attached.
            boolean ok = signer != null && Arrays.equals(signer.content(), form.get("hash").getBytes(StandardCharsets.UTF_8));
            return new Found(ok, "user " + form.get("user_id") + ": the signature over hash " + form.get("hash")
                    + (ok ? " of " + signer.cert().getSubject() + " verified" : " does not verify"));
        }));
        server.start();
        return server;
    }

    /**
     * java stubs.SiteServerStandIn PORT SITES_FOLDER
     */
    public static void main(String[] args) throws Exception {
        BouncyCastleProvider provider = new BouncyCastleProvider();
        YTProvider.configure(provider);
        start(Integer.parseInt(args[0]), provider, new File(args[1]).getAbsoluteFile());
        System.out.println("Site server stand-in on http://127.0.0.1:" + args[0] + " serving " + args[1]);
    }

    /**
     * Checks the signer with this serial (the first signer when null) against the certificate the
     * PKCS#7 carries for it; a detached PKCS#7 is checked over its signed attributes, taking their
     * message digest as the document's. Null when the signature does not verify.
     */
    static Signer verify(Provider provider, byte[] pkcs7, BigInteger serial) throws Exception {
        CMSSignedData cms = new CMSSignedData(pkcs7);
        for (SignerInformation signer : cms.getSignerInfos().getSigners()) {
            if (serial != null && !serial.equals(signer.getSID().getSerialNumber()))
                continue;
            if (cms.getSignedContent() == null) {
                byte[] digest = ASN1OctetString.getInstance(signer.getSignedAttributes().get(CMSAttributes.messageDigest)
                        .getAttrValues().getObjectAt(0)).getOctets();
                signer = new CMSSignedData(Collections.singletonMap(signer.getDigestAlgorithmID().getAlgorithm(), digest), pkcs7)
                        .getSignerInfos().get(signer.getSID());
            }
            Collection<X509CertificateHolder> certs = cms.getCertificates().getMatches(signer.getSID());
            if (certs.isEmpty())
                throw new CMSException("the PKCS#7 carries no certificate of its signer");
            X509CertificateHolder cert = certs.iterator().next();
            boolean ok = signer.verify(new YTSimpleSignerInfoVerifierBuilder().setProvider(provider)
                    .build(new JcaX509CertificateConverter().setProvider(provider).getCertificate(cert).getPublicKey()));
            byte[] content = cms.getSignedContent() == null ? null : (byte[]) cms.getSignedContent().getContent();
            return ok ? new Signer(cert, signer, content) : null;
        }
        throw new CMSException("the PKCS#7 has no signer of serial " + (serial == null ? "" : serial.toString(16)));
    }

    static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    /**
     * Answers {"success": ..., key: ...} as JSON; a request that cannot be read or checked answers success false and why.
     */
    static HttpHandler answer(String key, Check check) {
        return exchange -> {
            Found found;
            try {
                found = check.check(new String(Streams.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            } catch (Exception e) {
                found = new Found(false, String.valueOf(e));
            }
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("success", found.ok());
            json.put(key, found.text());
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            lastAnswer = new GsonBuilder().disableHtmlEscaping().create().toJson(json);
            send(exchange, 200, lastAnswer.getBytes(StandardCharsets.UTF_8));
        };
    }

    static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
