/*
 * Finds PKCS#12 key files on the device's storages and opens them. Listing reads each matching
 * file in a storage root and in its DSKEYS folder and lists its aliases without a password. It
 * then turns each alias into a KeyCertificateInfo by splitting it with CommonUtils.splitX500toMap
 * into attribute pairs. Failures go into the caller's errors list rather than being thrown, so one
 * bad file or attribute does not stop the scan. fetchKey later opens a chosen file with the user's
 * password through the configured provider.
 */
package uz.yt.eimzo.plugin.pfx;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;

import uz.yt.eimzo.dto.CertificateAndKey;
import uz.yt.eimzo.plugin.dto.KeyCertificateInfo;
import uz.yt.eimzo.plugin.dto.KeyInfo;
import uz.yt.eimzo.plugin.pfx.filter.PfxFileFilter;
import uz.yt.eimzo.utils.CommonUtils;
import uz.yt.pkix.sun.security.pkcs12.PKCS12KeyStore;

public class PfxPlugin {
    private static final String DSKEY_DIR_NAME = "DSKEYS";
    public static final String KS_TYPE = "PKCS12";

    /**
     * Used both for the KeyStore in fetchKey and for certificate conversion; listing aliases does
     * not use it.
     */
    private Provider provider;

    public PfxPlugin(Provider provider) {
        this.provider = provider;
    }

    /**
     * Appends to res and errors rather than returning a result. An item is still added even if
     * some of its attributes failed.
     */
    public void listAllCertificates(List<KeyCertificateInfo> res, List<Throwable> errors) {
        for (String storage : CommonUtils.findStorages()) {
            for (KeyInfo key : findPfxCertificates(storage, errors)) {
                KeyCertificateInfo keyCertificateInfo = new KeyCertificateInfo(key);
                keyCertificateInfo.setSubjectInfo(new HashMap<String, String>());
                Map<String, String> map = CommonUtils.splitX500toMap(key.getAlias());
                Set<String> keys = map.keySet();
                for (Iterator<String> iterator = keys.iterator(); iterator.hasNext(); ) {
                    String k = iterator.next();
                    String value = map.get(k);

                    try {
                        // SERIALNUMBER, VALIDFROM and VALIDTO are matched case-insensitively and
                        // stored in dedicated fields. Any other attribute goes to subject info
                        // with key and value upper-cased, so cn=test becomes CN -> TEST.
                        if (k.toUpperCase().equals("SERIALNUMBER")) {
                            keyCertificateInfo.setSerialNumber(value);
                        } else if (k.toUpperCase().equals("VALIDFROM")) {
                            keyCertificateInfo.setValidFrom(CommonUtils.convert(value));
                        } else if (k.toUpperCase().equals("VALIDTO")) {
                            keyCertificateInfo.setValidTo(CommonUtils.convert(value));
                        } else {
                            // The two OID keys are renamed before upper-casing, so they are stored
                            // as INN and PINFL.
                            if (k.equals("1.2.860.3.16.1.1"))
                                k = "inn";
                            else if (k.equals("1.2.860.3.16.1.2"))
                                k = "pinfl";
                            keyCertificateInfo.getSubjectInfo().put(k.toUpperCase(), value.toUpperCase());
                        }
                    } catch (Throwable ex) {
                        Log.e("listAllCertificates", ex.getMessage(), ex);
                        errors.add(ex);
                    }

                }

                res.add(keyCertificateInfo);
            }
        }
    }

    private List<KeyInfo> findPfxCertificates(String disk, List<Throwable> errors) {
        // Searches the storage root first, then its DSKEYS subfolder, both into one list.
        LinkedList<KeyInfo> keyInfos = new LinkedList<KeyInfo>();
        File f = new File(disk);
        if (f.exists()) {
            findKey(keyInfos, disk, "", errors);
        }
        f = new File(disk);
        if (f.exists()) {
            findKey(keyInfos, disk, DSKEY_DIR_NAME, errors);
        }

        return keyInfos;
    }

    private void findKey(List<KeyInfo> keyInfos, String disk, String dirName, List<Throwable> errors) {
        File f = new File(disk, dirName);
        File[] children = f.listFiles(new PfxFileFilter());

        // listFiles returns null when the path is not a readable directory, so a storage without
        // DSKEYS is skipped.
        if (children == null) {
            return;
        }

        for (File child : children) {
            try {
                byte[] keyBytes = CommonUtils.loadFromFile(child.getAbsolutePath());

                List<String> aliases = listAliases(keyBytes);

                for (String alias : aliases) {
                    // One KeyInfo per alias, so a file holding several entries appears several
                    // times.
                    keyInfos.add(new KeyInfo(child.getAbsolutePath(), alias));
                }
            } catch (Throwable ex) {
                Log.e("findKey", ex.getMessage(), ex);
                errors.add(ex);
            }
        }
    }

    private List<String> listAliases(byte[] keyBytes) throws KeyStoreException, IOException,
            NoSuchAlgorithmException, CertificateException {
        List<String> aliases = new LinkedList<String>();
        ByteArrayInputStream bais = new ByteArrayInputStream(keyBytes);
        PKCS12KeyStore keyStore = new PKCS12KeyStore();
        // Loaded with a null password only to enumerate aliases; no key is extracted here.
        keyStore.engineLoad(bais, null);
        Enumeration<String> aliasEnum = keyStore.engineAliases();

        while (aliasEnum.hasMoreElements()) {
            aliases.add(aliasEnum.nextElement());
        }

        return aliases;
    }

    /**
     * Returns the key and chain of the last alias that has a private key, or null when no alias
     * has one.
     */
    public CertificateAndKey fetchKey(File f, char[] password) throws CertificateException, IOException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException {
        KeyStore keyStore = KeyStore.getInstance(KS_TYPE, provider);
        try (FileInputStream fis = new FileInputStream(f)) {
            keyStore.load(fis, password);
        }

        Enumeration<String> aliases = keyStore.aliases();
        CertificateAndKey ck = null;

        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();

            PrivateKey privateKey;

            privateKey = (PrivateKey) keyStore.getKey(alias, password);

            if (privateKey == null)
                continue;

            Certificate[] chains = keyStore.getCertificateChain(alias);

            X509Certificate[] x509Chains = new X509Certificate[chains.length];

            int k = 0;
            for (Certificate c : chains) {
                // Each certificate is re-encoded and rebuilt through the configured provider,
                // keeping chain order in x509Chains.
                X509CertificateHolder holder = new X509CertificateHolder(c.getEncoded());

                x509Chains[k] = new JcaX509CertificateConverter().setProvider(provider).getCertificate(holder);
                ++k;
            }

            ck = new CertificateAndKey(privateKey, x509Chains);
        }

        return ck;
    }

}
