package stubs;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.spongycastle.asn1.x509.CRLReason;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaX509CertificateHolder;
import org.spongycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.spongycastle.cert.ocsp.CertificateStatus;
import org.spongycastle.cert.ocsp.OCSPReq;
import org.spongycastle.cert.ocsp.OCSPRespBuilder;
import org.spongycastle.cert.ocsp.Req;
import org.spongycastle.cert.ocsp.RespID;
import org.spongycastle.cert.ocsp.RevokedStatus;
import org.spongycastle.jcajce.util.yt.DefaultAlgParams;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the real OCSP responder, for tests and local runs only: a server on 127.0.0.1 that
 * answers every POSTed OCSPReq with a BasicOCSPResp signed with the key and certificate chain it is
 * given. Each asked serial is REVOKED (key compromise) at its date when the revoked map holds it,
 * GOOD otherwise.
 */
public class OcspStandIn {

    /**
     * Starts serving on 127.0.0.1:port (0 picks a free port); stop the returned server when done.
     * The revoked map is read on every request.
     */
    public static HttpServer start(int port, Provider provider, PrivateKey key, X509Certificate[] chain,
                                   Map<BigInteger, Date> revoked) throws Exception {
        ContentSigner signer = new JcaContentSignerBuilder(DefaultAlgParams.getDefaultSignatureAlg(key.getAlgorithm()))
                .setProvider(provider).build(key);
        X509CertificateHolder[] certificates = new X509CertificateHolder[chain.length];
        for (int i = 0; i < chain.length; i++) {
            certificates[i] = new JcaX509CertificateHolder(chain[i]);
        }
        return TsaStandIn.serve(port, "application/ocsp-response", request -> {
            BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(certificates[0].getSubject()));
            for (Req req : new OCSPReq(request).getRequestList()) {
                Date revokedAt = revoked.get(req.getCertID().getSerialNumber());
                builder.addResponse(req.getCertID(), revokedAt == null ? CertificateStatus.GOOD
                        : new RevokedStatus(revokedAt, CRLReason.keyCompromise));
            }
            return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, builder.build(signer, certificates, new Date())).getEncoded();
        });
    }

    /**
     * java stubs.OcspStandIn PFX PASSWORD PORT [HEXSERIAL=2024-01-31T00:00:00Z ...]: serves with
     * the first key in the PKCS#12 file; the listed serials are revoked at the given instants.
     */
    public static void main(String[] args) throws Exception {
        Provider provider = TsaStandIn.provider();
        KeyStore.PrivateKeyEntry entry = TsaStandIn.load(provider, args[0], args[1].toCharArray());
        Map<BigInteger, Date> revoked = new HashMap<>();
        for (int i = 3; i < args.length; i++) {
            String[] serialAndDate = args[i].split("=");
            revoked.put(new BigInteger(serialAndDate[0], 16), Date.from(Instant.parse(serialAndDate[1])));
        }
        start(Integer.parseInt(args[2]), provider, entry.getPrivateKey(), TsaStandIn.chain(entry), revoked);
        System.out.println("OCSP stand-in on http://127.0.0.1:" + args[2] + "/ocsp");
    }
}
