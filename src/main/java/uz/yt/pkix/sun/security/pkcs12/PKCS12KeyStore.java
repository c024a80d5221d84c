package uz.yt.pkix.sun.security.pkcs12;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.ASN1String;
import org.spongycastle.asn1.pkcs.Attribute;
import org.spongycastle.asn1.pkcs.AuthenticatedSafe;
import org.spongycastle.asn1.pkcs.ContentInfo;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.pkcs.Pfx;
import org.spongycastle.asn1.pkcs.SafeBag;

import uz.yt.pkix.sun.misc.IOUtils;
import uz.yt.pkix.sun.security.pkcs.ParsingException;

/**
 * Reads the aliases of a PKCS#12 (PFX) file without its password. Only the plain data content
 * infos of the authenticated safe are read; encrypted ones are skipped and the MAC is not checked.
 */
public class PKCS12KeyStore {

    /**
     * Aliases in the order they were found; a name met twice, e.g. on a key bag and its cert bag,
     * is kept once.
     */
    private final Set<String> aliases = new LinkedHashSet<>();

    public PKCS12KeyStore() {
    }

    /**
     * The password is not used. Malformed input throws ParsingException.
     */
    public void engineLoad(InputStream stream, char[] password) throws IOException {
        aliases.clear();
        try {
            Pfx pfx = Pfx.getInstance(ASN1Primitive.fromByteArray(IOUtils.readFully(stream, -1, true)));
            ContentInfo authSafe = pfx.getAuthSafe();
            if (!PKCSObjectIdentifiers.data.equals(authSafe.getContentType())) {
                throw new ParsingException("Public key protected PKCS12 not supported");
            }
            AuthenticatedSafe safe = AuthenticatedSafe.getInstance(octets(authSafe));
            for (ContentInfo contentInfo : safe.getContentInfo()) {
                if (!PKCSObjectIdentifiers.data.equals(contentInfo.getContentType())) {
                    continue;
                }
                for (ASN1Encodable bag : ASN1Sequence.getInstance(octets(contentInfo))) {
                    addAlias(SafeBag.getInstance(bag));
                }
            }
        } catch (IllegalArgumentException | IllegalStateException | ClassCastException e) {
            throw new ParsingException(e.getMessage());
        }
    }

    public Enumeration<String> engineAliases() {
        return Collections.enumeration(aliases);
    }

    private static ASN1Primitive octets(ContentInfo contentInfo) throws IOException {
        return ASN1Primitive.fromByteArray(ASN1OctetString.getInstance(contentInfo.getContent()).getOctets());
    }

    /**
     * Key bags, shrouded key bags and cert bags give their friendlyName; bags without one are
     * skipped.
     */
    private void addAlias(SafeBag bag) {
        ASN1ObjectIdentifier id = bag.getBagId();
        if (bag.getBagAttributes() == null || !(PKCSObjectIdentifiers.keyBag.equals(id)
                || PKCSObjectIdentifiers.pkcs8ShroudedKeyBag.equals(id) || PKCSObjectIdentifiers.certBag.equals(id))) {
            return;
        }
        for (ASN1Encodable element : bag.getBagAttributes()) {
            Attribute attribute = Attribute.getInstance(element);
            if (PKCSObjectIdentifiers.pkcs_9_at_friendlyName.equals(attribute.getAttrType())) {
                aliases.add(((ASN1String) attribute.getAttrValues().getObjectAt(0)).getString());
            }
        }
    }
}
