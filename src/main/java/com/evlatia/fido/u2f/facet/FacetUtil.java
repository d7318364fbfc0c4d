/*
 * Derives FIDO facet identifiers for Android apps from their signing certificates, extracts web
 * origins from URLs, and checks an app ID against a list of allowed origins. The static methods
 * read package signatures through PackageManager and format the SHA-1 digest as
 * "android:apk-key-hash:" followed by unpadded, unwrapped Base64. The instance methods share
 * m_ResponseCode. fetchAllowedOriginsForAppId screens the endpoint and calls fetchFacets, which
 * feeds getOriginListFromJson, and keeps that result only while the code is 0.
 */
package com.evlatia.fido.u2f.facet;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FacetUtil {

    private String m_ResponseMessage = "";
    private int m_ResponseCode = 0;
    //Constructor
    public FacetUtil() {
    }

    //Method to obtain facet ID for native Android apps
    public static String getFacetID(Context aContext, int callingUid) {

        // Stays null when the uid has no packages or when any lookup, parsing or digest step
        // throws, so callers must treat null as "no facet ID".
        String facetId = null;
        String[] packages = aContext.getPackageManager().getPackagesForUid(callingUid);
        if (packages != null) {
            try {
                // Only the first package for the uid is used, and below only its first signature.
                // When several packages share the uid, the result depends on the order
                // PackageManager returns them in.
                PackageInfo packageInfo = aContext.getPackageManager().getPackageInfo(packages[0], PackageManager.GET_SIGNATURES);
                //Get the first certificate
                byte[] cert = packageInfo.signatures[0].toByteArray();
                //Create the certificate
                InputStream input = new ByteArrayInputStream(cert);
                CertificateFactory cf = CertificateFactory.getInstance("X509");
                // The signature bytes are parsed as an X.509 certificate and re-encoded with
                // getEncoded before hashing. A blob that is not a valid certificate ends in the
                // CertificateException branch and gives a null result.
                X509Certificate c = (X509Certificate) cf.generateCertificate(input);
                //Generate the SHA1 hash and converts it from binary to Base64
                MessageDigest md = MessageDigest.getInstance("SHA1");
                // NO_PADDING drops the trailing "=": a 20-byte SHA-1 digest encodes to 28 Base64
                // characters, of which 27 remain.
                facetId = "android:apk-key-hash:" + Base64.encodeToString(md.digest(c.getEncoded()), Base64.NO_WRAP | Base64.NO_PADDING);

            } catch (PackageManager.NameNotFoundException e1) {
                e1.printStackTrace();
            } catch (CertificateEncodingException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }

        return facetId;
    }

    /**
     * Builds the ID for the running app's own package. Each signature's digest is appended in
     * turn, so a package with two signatures yields the prefix followed by two Base64 digests run
     * together.
     */
    public static String getAndroidAppId(Context ctx) {
        try {
            String AndoidAppId = "android:apk-key-hash:";
            // Get the fingerprint
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                // Hashes the raw signature bytes directly, without parsing them as a certificate
                // first as getFacetID does.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // translating in base64 without padding or line break, as getFacetID does
                AndoidAppId += Base64.encodeToString(md.digest(), Base64.NO_WRAP | Base64.NO_PADDING);
            }

            return AndoidAppId;
        }
        catch (PackageManager.NameNotFoundException e) {
            return e.getMessage();
        }
        catch (NoSuchAlgorithmException e) {
            return e.getMessage();
        }
    }

    //Method to build list of allowed origins for the relying party
    public List<String> fetchAllowedOriginsForAppId(String RelyingPartyEndpoint, String FacetPage,
                                                    boolean isAllowHttp) {

        // The empty list is the result for every rejected case, so callers cannot tell a rejected
        // endpoint from a facet list with no entries.
        List<String> AllowedOriginsFromFacet = new ArrayList<String>();
        // Here we are checking if the RP endpoint is well formatted.  If it is not just return the empty list
        if (RelyingPartyEndpoint == null) {
            return AllowedOriginsFromFacet;
        } else if (RelyingPartyEndpoint.indexOf("http://") == 0) {
            if (isAllowHttp==false) {
                return AllowedOriginsFromFacet;
            }
        }
        List<String> fetchedOrigins = fetchFacets(RelyingPartyEndpoint, FacetPage);
        // The fetched list replaces the empty one only when m_ResponseCode is 0; otherwise the
        // empty list is returned.
        if (m_ResponseCode == 0) {
            AllowedOriginsFromFacet = fetchedOrigins;
        }
        return AllowedOriginsFromFacet;
    }

    //Method to obtain the list of allowed origins from empty facet text
    public List<String> fetchFacets(String RelyingPartyEndpoint, String FacetPage) {
        String jsonFacetText = "";
        return getOriginListFromJson(jsonFacetText);
    }

    //Method to build the origin list from Json text; always returns an empty list
    public List<String> getOriginListFromJson (String Json) {
        List<String> AllOrigins = new ArrayList<String>();
        return AllOrigins;
    }

    //Method to obtain valid origin from a give URL
    public String getOriginFromUrl(String url) {
        String origin = null;
        Pattern re = Pattern.compile("^(https?://)[^/]*/?");
        Matcher m = re.matcher(url);
        boolean b = m.lookingAt();
        if (b) {
            url = m.group();
            //Trim slashes
            int len = url.length();
            while (url.charAt(len -1) == '/') {
                url = url.substring(0, len-1);
                len = url.length();
            }
            if (url.equals("http:") || url.equals("https:")) {
                return null;
            }
            origin = url;
        }
        return origin;
    }

    //Method to do a simple check if the application ID is valid with the allowed origin list
    public boolean isValidAppIdForFacetList(String appID, List<String> AllowedOrigins) {
        boolean boolReturnValue = false;
        if (appID == null) {
            return false;
        } else if (AllowedOrigins==null) {
            return false;
        } else {
            if (AllowedOrigins.indexOf(appID) >=0) {
                boolReturnValue = true;
            }
        }
        return boolReturnValue;
    }

}
