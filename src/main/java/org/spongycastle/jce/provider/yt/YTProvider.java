/*
 * Registers the OZDST key, signature and digest algorithms, the DH-R key agreement and the YTKS-2
 * keystore with a spongycastle ConfigurableProvider. It then patches spongycastle's operator
 * lookup tables so that the new signatures and digest can be found by name and OID. configure
 * drives the flow: Mappings fills the provider's service entries, and the provider is re-added to
 * Security. Then registerSignature and table write through reflection into private static maps of
 * DefaultSignatureAlgorithmIdentifierFinder and DefaultDigestAlgorithmIdentifierFinder. Because
 * those maps are static, the writes affect every later finder lookup in the JVM.
 */
package org.spongycastle.jce.provider.yt;

import java.lang.reflect.Field;
import java.security.Provider;
import java.security.Security;
import java.util.Map;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.yt.YTObjectIdentifiers;
import org.spongycastle.jcajce.provider.asymmetric.ozdst.alg1.KeyFactorySpi;
import org.spongycastle.jcajce.provider.config.ConfigurableProvider;
import org.spongycastle.jcajce.provider.util.AsymmetricAlgorithmProvider;
import org.spongycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.spongycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;

public class YTProvider {
    /**
     * Applies the Mappings registrations to the given provider, installs it in Security under its
     * name ("SC" for spongycastle's provider, which spongycastle's own code looks up) and adds the
     * OZDST signatures to spongycastle's operator tables. Reflective failures are rethrown as
     * IllegalStateException.
     */
    public static void configure(ConfigurableProvider configurableProvider) {
        try {
            // Class.newInstance needs Mappings' public no-argument constructor, and its checked
            // exceptions are what the catches below handle.
            Mappings.class.newInstance().configure(configurableProvider);
            // Removing by name first makes a provider already installed under that name get
            // replaced. Security.addProvider does nothing when a provider of the same name is
            // present, and it appends the new one at the lowest preference.
            Security.removeProvider(((Provider) configurableProvider).getName());
            Security.addProvider((Provider) configurableProvider);
            // The upper-case AWITH spelling here matches the upper-case aliases that Mappings
            // registers, so names from the finder resolve to a provider service.
            registerSignature("OZDST-1106-2009-2-AWITHOZDST-1092-2009-1", YTObjectIdentifiers.uzdst_signature_1092_2009_alg_1_with_1106_2009_alg_2_param_A);
            registerSignature("OZDST-1106-2009-2-AWITHOZDST-1092-2009-2", YTObjectIdentifiers.uzdst_signature_1092_2009_alg_2_with_1106_2009_alg_2_param_A);
            // This entry lets the digest finder turn the digest name into its OID.
            table(DefaultDigestAlgorithmIdentifierFinder.class, "digestNameToOids").put("OZDST-1106-2009-2-A", YTObjectIdentifiers.uzdst_digest_1106_2009_alg_2_param_A);
        } catch (InstantiationException e) {
            throw new IllegalStateException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The signature's name maps to its OID and the OID to the OZDST-1106-2009-2-A digest.
     */
    private static void registerSignature(String name, ASN1ObjectIdentifier oid) throws ReflectiveOperationException {
        table(DefaultSignatureAlgorithmIdentifierFinder.class, "algorithms").put(name, oid);
        table(DefaultSignatureAlgorithmIdentifierFinder.class, "digestOids").put(oid, YTObjectIdentifiers.uzdst_digest_1106_2009_alg_2_param_A);
        table(DefaultDigestAlgorithmIdentifierFinder.class, "digestOids").put(oid, YTObjectIdentifiers.uzdst_digest_1106_2009_alg_2_param_A);
    }

    /**
     * Reads a static map field of a finder class by its declared name; field.get(null) works only
     * because these fields are static. If the field does not exist, getDeclaredField throws
     * NoSuchFieldException, which configure rethrows as IllegalStateException. The raw Map lets
     * callers put keys and values of any type.
     */
    private static Map table(Class<?> finder, String name) throws ReflectiveOperationException {
        Field field = finder.getDeclaredField(name);
        field.setAccessible(true);
        return (Map) field.get(null);
    }

    /**
     * Groups the provider registrations by service kind. Each entry maps Type.Name to an
     * implementation class name, or Alg.Alias.Type.Alias to an existing name.
     */
    public static class Mappings extends AsymmetricAlgorithmProvider {
        public void configureSignAlg(ConfigurableProvider configurableProvider) {
            // Inherited helpers link the key OID to the OZDST-1092-2009-1 name. The KeyFactorySpi
            // object passed here is separate from the KeyFactory entry below, which the provider
            // builds from a class name.
            registerOid(configurableProvider, YTObjectIdentifiers.uzdst_key_1092_2009_alg_1, "OZDST-1092-2009-1", new KeyFactorySpi());
            registerOidAlgorithmParameters(configurableProvider, YTObjectIdentifiers.uzdst_key_1092_2009_alg_1, "OZDST-1092-2009-1");
            configurableProvider.addAlgorithm("KeyPairGenerator.OZDST-1092-2009-1", "org.spongycastle.jcajce.provider.asymmetric.ozdst.alg1.KeyPairGeneratorSpi");
            configurableProvider.addAlgorithm("KeyFactory.OZDST-1092-2009-1", "org.spongycastle.jcajce.provider.asymmetric.ozdst.alg1.KeyFactorySpi");
            configurableProvider.addAlgorithm("AlgorithmParameters.OZDST-1092-2009-1", "org.spongycastle.jcajce.provider.asymmetric.ozdst.alg1.AlgorithmParametersSpi");
            configurableProvider.addAlgorithm("AlgorithmParameterGenerator.OZDST-1092-2009-1", "org.spongycastle.jcajce.provider.asymmetric.ozdst.alg1.AlgorithmParameterGeneratorSpi");
            // The service itself is spelled with a mixed-case Awith. The two aliases after it let
            // it be found by the upper-case name that configure puts into the signature finder,
            // and by the OID's dotted text, which string concatenation takes from the OID's
            // toString.
            configurableProvider.addAlgorithm("Signature.OZDST-1106-2009-2-AwithOZDST-1092-2009-1", "org.spongycastle.jcajce.provider.asymmetric.ozdst.alg1.SignatureSpi");
            configurableProvider.addAlgorithm("Alg.Alias.Signature.OZDST-1106-2009-2-AWITHOZDST-1092-2009-1", "OZDST-1106-2009-2-AwithOZDST-1092-2009-1");
            configurableProvider.addAlgorithm("Alg.Alias.Signature." + YTObjectIdentifiers.uzdst_signature_1092_2009_alg_1_with_1106_2009_alg_2_param_A, "OZDST-1106-2009-2-AwithOZDST-1092-2009-1");
            // Algorithm 2 repeats the same pattern with the alg2 classes but registers no
            // AlgorithmParameters or AlgorithmParameterGenerator service.
            registerOid(configurableProvider, YTObjectIdentifiers.uzdst_key_1092_2009_alg_2, "OZDST-1092-2009-2", new org.spongycastle.jcajce.provider.asymmetric.ozdst.alg2.KeyFactorySpi());
            registerOidAlgorithmParameters(configurableProvider, YTObjectIdentifiers.uzdst_key_1092_2009_alg_2, "OZDST-1092-2009-2");
            configurableProvider.addAlgorithm("KeyPairGenerator.OZDST-1092-2009-2", "org.spongycastle.jcajce.provider.asymmetric.ozdst.alg2.KeyPairGeneratorSpi");
            configurableProvider.addAlgorithm("KeyFactory.OZDST-1092-2009-2", "org.spongycastle.jcajce.provider.asymmetric.ozdst.alg2.KeyFactorySpi");
            configurableProvider.addAlgorithm("Signature.OZDST-1106-2009-2-AwithOZDST-1092-2009-2", "org.spongycastle.jcajce.provider.asymmetric.ozdst.alg2.SignatureSpi");
            configurableProvider.addAlgorithm("Alg.Alias.Signature.OZDST-1106-2009-2-AWITHOZDST-1092-2009-2", "OZDST-1106-2009-2-AwithOZDST-1092-2009-2");
            configurableProvider.addAlgorithm("Alg.Alias.Signature." + YTObjectIdentifiers.uzdst_signature_1092_2009_alg_2_with_1106_2009_alg_2_param_A, "OZDST-1106-2009-2-AwithOZDST-1092-2009-2");
        }

        public void configureDigestAlg(ConfigurableProvider configurableProvider) {
            // Each digest variant is registered under both its name and its OID string, so a
            // lookup by either reaches the same class; the plain, TEST and A variants map to three
            // different classes.
            configurableProvider.addAlgorithm("MessageDigest.OZDST-1106-2009-2", "org.spongycastle.jcajce.provider.digest.yt.OZDST1106Digest");
            configurableProvider.addAlgorithm("MessageDigest." + YTObjectIdentifiers.uzdst_digest_1106_2009_alg_2, "org.spongycastle.jcajce.provider.digest.yt.OZDST1106Digest");
            configurableProvider.addAlgorithm("MessageDigest.OZDST-1106-2009-2-TEST", "org.spongycastle.jcajce.provider.digest.yt.OZDST1106DigestTest");
            configurableProvider.addAlgorithm("MessageDigest." + YTObjectIdentifiers.uzdst_digest_1106_2009_alg_2_param_test, "org.spongycastle.jcajce.provider.digest.yt.OZDST1106DigestTest");
            configurableProvider.addAlgorithm("MessageDigest.OZDST-1106-2009-2-A", "org.spongycastle.jcajce.provider.digest.yt.OZDST1106DigestA");
            configurableProvider.addAlgorithm("MessageDigest." + YTObjectIdentifiers.uzdst_digest_1106_2009_alg_2_param_A, "org.spongycastle.jcajce.provider.digest.yt.OZDST1106DigestA");
        }

        public void configureKeyAgreement(ConfigurableProvider configurableProvider) {
            // DIFFIEHELLMAN-R is only an alias, so both names create the same DH-R
            // KeyAgreementSpi.
            configurableProvider.addAlgorithm("KeyAgreement.DH-R", "org.spongycastle.jcajce.provider.asymmetric.dhr.KeyAgreementSpi");
            configurableProvider.addAlgorithm("Alg.Alias.KeyAgreement.DIFFIEHELLMAN-R", "DH-R");
        }

        public void configureKeyStore(ConfigurableProvider configurableProvider) {
            // YTKS is an alias for YTKS-2, the type that DefaultAlgParams returns as the default
            // keystore.
            configurableProvider.addAlgorithm("KeyStore.YTKS-2", "org.spongycastle.jcajce.provider.keystore.yt.v2.YTKeyStoreSpi");
            configurableProvider.addAlgorithm("Alg.Alias.KeyStore.YTKS", "YTKS-2");
        }

        @Override
        public void configure(ConfigurableProvider configurableProvider) {
            // All four groups run from the single Mappings.configure call made in
            // YTProvider.configure; each group writes its own distinct keys.
            configureSignAlg(configurableProvider);
            configureDigestAlg(configurableProvider);
            configureKeyAgreement(configurableProvider);
            configureKeyStore(configurableProvider);
        }
    }
}
