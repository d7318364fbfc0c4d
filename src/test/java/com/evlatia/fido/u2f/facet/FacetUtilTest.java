/*
 * Checks how facet ids are derived for Android callers, and how web origins and app-id membership
 * are computed. A throwaway self-signed certificate is installed as a package's signature through
 * the shadow package manager and mapped to a uid. The expected facet id is then rebuilt from that
 * certificate independently. The URL and facet-list cases need no Android state and call a plain
 * FacetUtil instance.
 */
package com.evlatia.fido.u2f.facet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Process;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Date;
import java.util.List;

/** Facet ids of calling apps, origins of URLs and the app id check. */
@RunWith(RobolectricTestRunner.class)
public class FacetUtilTest {

    /**
     * Builds a fresh self-signed EC certificate valid from now for 86400000 ms, which is one day.
     * Each call yields different bytes and so a different facet id.
     */
    private static byte[] certificate() throws Exception {
        KeyPair keyPair = KeyPairGenerator.getInstance("EC").generateKeyPair();
        X500Name name = new X500Name("CN=Calling app");
        return new JcaX509v3CertificateBuilder(name, BigInteger.TEN, new Date(),
                new Date(System.currentTimeMillis() + 86400000L), name, keyPair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.getPrivate())).getEncoded();
    }

    @Test
    public void facetIdOfAnInstalledAppIsTheHashOfItsSigningCertificate() throws Exception {
        byte[] certificate = certificate();
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo calling = new PackageInfo();
        calling.packageName = "com.example.caller";
        calling.signatures = new Signature[] {new Signature(certificate)};
        shadowOf(context.getPackageManager()).installPackage(calling);
        // The uid must be mapped to the package, because the facet id is looked up by uid and not
        // by package name.
        shadowOf(context.getPackageManager()).setPackagesForUid(10123, "com.example.caller");

        // SHA-1 gives 20 bytes, which unpadded Base64 turns into 27 characters after the prefix.
        byte[] hash = MessageDigest.getInstance("SHA1").digest(certificate);
        assertEquals("android:apk-key-hash:" + Base64.getEncoder().withoutPadding().encodeToString(hash),
                FacetUtil.getFacetID(context, 10123));
        // A uid with no package gives null instead of throwing.
        assertNull(FacetUtil.getFacetID(context, 10999));
    }

    @Test
    public void ownAppIdIsTheFacetIdOfItsOwnUid() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The app's own package info is given a signature and reinstalled, and its uid is mapped,
        // so both calls below resolve the same signed package.
        PackageInfo own = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        own.signatures = new Signature[] {new Signature(certificate())};
        shadowOf(context.getPackageManager()).installPackage(own);
        shadowOf(context.getPackageManager()).setPackagesForUid(Process.myUid(), context.getPackageName());

        // The app id must equal the facet id computed for this process's own uid.
        assertEquals(FacetUtil.getFacetID(context, Process.myUid()), FacetUtil.getAndroidAppId(context));
    }

    @Test
    public void originOfAUrlIsItsSchemeAndHost() {
        FacetUtil facetUtil = new FacetUtil();
        assertEquals("https://example.com", facetUtil.getOriginFromUrl("https://example.com"));
        // The port is kept, while the path and any trailing slashes are dropped.
        assertEquals("https://example.com:8443", facetUtil.getOriginFromUrl("https://example.com:8443/path/x//"));
        assertEquals("http://example.com", facetUtil.getOriginFromUrl("http://example.com/"));
        // A URL with no host, a scheme other than http or https, and an empty string each give
        // null.
        assertNull(facetUtil.getOriginFromUrl("https:///path"));
        assertNull(facetUtil.getOriginFromUrl("ftp://example.com/"));
        assertNull(facetUtil.getOriginFromUrl(""));
    }

    @Test
    public void appIdIsValidOnlyWhenTheFacetListHoldsIt() {
        FacetUtil facetUtil = new FacetUtil();
        List<String> facets = List.of("https://example.com", "android:apk-key-hash:abc");
        // Only exact membership counts. A null app id or a null list gives false rather than an
        // exception.
        assertTrue(facetUtil.isValidAppIdForFacetList("android:apk-key-hash:abc", facets));
        assertFalse(facetUtil.isValidAppIdForFacetList("https://other.example", facets));
        assertFalse(facetUtil.isValidAppIdForFacetList(null, facets));
        assertFalse(facetUtil.isValidAppIdForFacetList("https://example.com", null));
    }
}
