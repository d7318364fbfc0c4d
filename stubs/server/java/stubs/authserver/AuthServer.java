/*
 * Stand-in for the auth server that the programs and the shared library calls talk to:
 * https://HOST/AuthServer/REST/OATH/OATHServer.aspx and https://HOST/AuthServer/REST/PUSH/PushServer.aspx,
 * JSON over POST, each request routed by its "type". It listens on this machine (host localhost,
 * port 443, or the port in the system property authserver.port), makes its own certificate for
 * localhost at start, and answers from the request and the state it keeps: users and passwords,
 * OATH devices with the secrets it made, push devices and their tokens, push requests and their
 * answers, U2F keys and challenges, OTPs it sent. Runs set the state up and read it through the
 * methods below.
 */
package stubs.authserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class AuthServer {

    public static final String HOST = "localhost";
    public static final String PORT_PROPERTY = "authserver.port";
    public static final String OATH_PATH = "/AuthServer/REST/OATH/OATHServer.aspx";
    public static final String PUSH_PATH = "/AuthServer/REST/PUSH/PushServer.aspx";
    public static final String REST_PATH = "/AuthServer/REST/";
    public static final String RELYING_PARTNER = "AuthServerStandIn";
    public static final String ACCOUNT = "StandInTenant";
    public static final String U2F_VERSION = "U2F_V2";
    public static final String OTP_TYPE_HOTP = "0";
    public static final String OTP_TYPE_TOTP = "1";

    // errorCode values, as the code's U2fServerCode names them
    public static final int USER_LOGIN_FAILED = 9001;
    public static final int OTP_INVALID = 9003;
    public static final int DEVICE_INVALID = 9004;
    public static final int COUNTER_NOT_INCREASED = 9005;
    public static final int DEVICE_NOT_FOUND = 9021;
    public static final int STATUS_ALREADY_SET = 9023;
    public static final int REQUEST_NOT_FOUND = 9026;
    public static final int INVALID_DELIVERY_METHOD = 9044;
    public static final int INVALID_CHALLENGE = 9079;
    public static final int INVALID_SESSION = 9081;
    public static final int NO_SUCH_KEY = 9083;
    public static final int INVALID_SIGN_DATA = 9085;
    public static final int SIGNATURE_INVALID = 9086;
    public static final int UNKNOWN_USER = 9090;
    public static final int NO_ENROLLED_KEYS = 9091;
    public static final int INVALID_VERSION = 9094;
    public static final int NO_USER_PRESENCE = 9097;
    public static final int DELETE_KEY_FAILED = 9098;

    /** An OATH device as provisioned: secretKey is hex, otpType "0" (HOTP) or "1" (TOTP). */
    public record OathDevice(String deviceId, String secretKey, String otpType, int otpLength, long otpWindow,
                             long startingCounter, int nextCounter, String issuer, String serialNumber) { }

    /** A push device; provisionToken and token are null until it is provisioned, and after its deletion. */
    public record PushDevice(String deviceId, String username, String deviceName, String token,
                             String provisionToken) { }

    /** A push request the server issued to a user; otp is null for a tap request. */
    public record PushChallenge(String appReqId, String username, String reason, String otp) { }

    /** A tap_auth_response as received. */
    public record TapAnswer(String appReqId, String token, int errorCode, String errorMessage, String authnChoice) { }

    /** An OTP the server sent: deliveryMethod "0" SMS, "1" email, "push" in a push request. */
    public record SentOtp(String username, String deliveryMethod, String otp) { }

    /** A user's U2F key: keyHandle base64url, publicKey the 65-byte P-256 point. */
    public record U2fKey(String keyHandle, byte[] publicKey, String appId, String name, List<String> transports,
                         long counter) { }

    private record Session(String username, String challenge) { }

    // X.509 SubjectPublicKeyInfo header of a P-256 key, followed by the 65-byte point
    private static final byte[] P256_SPKI_HEADER = HexFormat.of().parseHex(
            "3059301306072a8648ce3d020106082a8648ce3d030107034200");

    private final SecureRandom mRandom = new SecureRandom();
    private final Gson mGson = new Gson();
    private final int mPort;
    private final X509Certificate mCertificate;
    private final HttpsServer mServer;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "AuthServer");
        thread.setDaemon(true);
        return thread;
    });

    private final Map<String, String> mPasswords = new HashMap<>();
    private final Map<String, String> mSessionTokens = new HashMap<>();
    private final Map<String, OathDevice> mOathDevices = new HashMap<>();
    private final Map<String, PushDevice> mPushDevices = new LinkedHashMap<>();
    private final Map<String, PushChallenge> mPushRequests = new LinkedHashMap<>();
    private final List<TapAnswer> mTapAnswers = new ArrayList<>();
    private final List<SentOtp> mSentOtps = new ArrayList<>();
    private final Map<String, List<U2fKey>> mU2fKeys = new HashMap<>();
    private final Map<String, Session> mSessions = new HashMap<>();

    private static AuthServer sRunning;

    /**
     * Starts on the port in the system property authserver.port, 443 when it is not set. One left
     * running by an earlier run of this class loader is stopped first.
     */
    public static synchronized AuthServer start() throws Exception {
        if (sRunning != null) {
            sRunning.stop();
        }
        sRunning = new AuthServer(Integer.getInteger(PORT_PROPERTY, 443));
        return sRunning;
    }

    private AuthServer(int port) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair keyPair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=" + HOST);
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - 86400000L), new Date(now + 365 * 86400000L), name, keyPair.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
                new GeneralName(GeneralName.dNSName, HOST), new GeneralName(GeneralName.iPAddress, "127.0.0.1")}));
        mCertificate = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.getPrivate())));

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        char[] password = new char[0];
        keyStore.setKeyEntry(HOST, keyPair.getPrivate(), password, new Certificate[] {mCertificate});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);

        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(context));
        mServer.createContext("/", this::handle);
        mServer.setExecutor(mExecutor);
        mServer.start();
        mPort = mServer.getAddress().getPort();
    }

    /** Makes HttpsURLConnection (so JsonHttpPost) trust this server's certificate. */
    public void trust() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setCertificateEntry(HOST, mCertificate);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustManagers.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    public void stop() {
        synchronized (AuthServer.class) {
            if (sRunning == this) {
                sRunning = null;
            }
        }
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public int getPort() {
        return mPort;
    }

    public X509Certificate getCertificate() {
        return mCertificate;
    }

    /** https://localhost (with the port when it is not 443) followed by path. */
    public String url(String path) {
        return "https://" + HOST + (mPort == 443 ? "" : ":" + mPort) + path;
    }

    public String oathUrl() {
        return url(OATH_PATH);
    }

    public String pushUrl() {
        return url(PUSH_PATH);
    }

    /** The U2F app id of this server: its origin. */
    public String appId() {
        return url("");
    }

    // ---- state that runs set up

    public synchronized void addUser(String username, String password) {
        mPasswords.put(username, password);
    }

    /** An OATH device that provision_oath_device will hand out, with a new random secret. */
    public synchronized OathDevice addOathDevice(String deviceId, String otpType, int otpLength) {
        boolean totp = OTP_TYPE_TOTP.equals(otpType);
        OathDevice device = new OathDevice(deviceId, HexFormat.of().formatHex(randomBytes(20)), otpType, otpLength,
                totp ? 30 : 0, 0, 0, RELYING_PARTNER, String.format("SN%08d", mRandom.nextInt(100000000)));
        mOathDevices.put(deviceId, device);
        return device;
    }

    /** A device id that provision_push_device accepts, for that user. */
    public synchronized void addPushDevice(String deviceId, String username) {
        mPushDevices.put(deviceId, new PushDevice(deviceId, username, null, null, null));
    }

    public synchronized void addU2fKey(String username, String keyHandle, byte[] publicKey, String appId, String name,
                                       String... transports) {
        mU2fKeys.computeIfAbsent(username, u -> new ArrayList<>())
                .add(new U2fKey(keyHandle, publicKey, appId, name, List.of(transports), 0));
    }

    /** Issues a push request to the user; with withOtp it carries a new OTP that validate_oath_otp accepts. */
    public synchronized PushChallenge newPushRequest(String username, String reason, boolean withOtp) {
        String otp = withOtp ? newOtp(username, "push") : null;
        PushChallenge challenge = new PushChallenge(randomToken(12), username, reason, otp);
        mPushRequests.put(challenge.appReqId(), challenge);
        return challenge;
    }

    // ---- what it recorded

    public synchronized PushDevice pushDevice(String deviceId) {
        return mPushDevices.get(deviceId);
    }

    public synchronized List<TapAnswer> tapAnswers() {
        return new ArrayList<>(mTapAnswers);
    }

    public synchronized List<SentOtp> sentOtps() {
        return new ArrayList<>(mSentOtps);
    }

    public synchronized List<U2fKey> u2fKeys(String username) {
        return new ArrayList<>(mU2fKeys.getOrDefault(username, List.of()));
    }

    // ---- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject reply;
        if (!exchange.getRequestURI().getPath().startsWith(REST_PATH)) {
            status = 404;
            reply = error(404, "Not found");
        } else if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
            reply = error(405, "POST only");
        } else {
            try {
                JsonObject request = JsonParser.parseReader(
                        new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
                reply = answer(request);
                if (reply == null) {
                    status = 400;
                    reply = error(400, "Unknown request type");
                }
            } catch (RuntimeException e) {
                status = 400;
                reply = error(400, "Bad request: " + e.getMessage());
            }
        }
        byte[] body = mGson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JsonObject answer(JsonObject r) {
        String type = str(r, "type");
        if (type == null) {
            return null;
        }
        JsonObject reply = switch (type) {
            case "provision_oath_device" -> provisionOathDevice(str(r, "deviceId"));
            case "provision_push_device" -> provisionPushDevice(str(r, "deviceId"), str(r, "token"),
                    str(r, "deviceName"), str(r, "username"), str(r, "pw"));
            case "add_push_user_device", "delete_push_user_device" -> pushUserDevice(type, str(r, "deviceId"),
                    str(r, "token"), str(r, "provisionToken"));
            case "validate_u2f_user" -> validateUser(str(r, "username"), str(r, "pw"));
            case "tap_auth_response" -> tapAuthResponse(str(r, "appReqId"), str(r, "token"),
                    r.has("errorCode") ? r.get("errorCode").getAsInt() : 0, str(r, "errorMessage"),
                    str(r, "authnChoice"));
            case "pre_enroll", "pre_sign", "pre_sign_pub" -> u2fRequest(type, str(r, "username"));
            case "delete_key" -> deleteKey(str(r, "username"), str(r, "securityKeyType"), str(r, "securityKeyName"));
            case "delete_all_keys" -> deleteAllKeys(str(r, "username"));
            case "send_oath_otp" -> sendOtp(str(r, "username"), str(r, "deliveryMethod"));
            case "validate_oath_otp" -> validateOtp(str(r, "username"), str(r, "otp"));
            case "sign" -> sign(r);
            default -> null;
        };
        if (reply != null && !reply.has("type")) {
            reply.addProperty("type", type);
        }
        return reply;
    }

    // ---- OATH

    private JsonObject provisionOathDevice(String deviceId) {
        OathDevice device = mOathDevices.get(deviceId);
        if (device == null) {
            return error(DEVICE_NOT_FOUND, "Device not found: " + deviceId);
        }
        JsonObject reply = ok();
        reply.addProperty("secretKey", device.secretKey());
        reply.addProperty("otpType", device.otpType());
        reply.addProperty("otpLength", device.otpLength());
        reply.addProperty("otpWindow", device.otpWindow());
        reply.addProperty("startingCounter", device.startingCounter());
        reply.addProperty("nextCounter", device.nextCounter());
        reply.addProperty("issuer", device.issuer());
        reply.addProperty("serialNumber", device.serialNumber());
        reply.addProperty("authServerURL", url(""));
        return reply;
    }

    private JsonObject sendOtp(String username, String deliveryMethod) {
        if (!mPasswords.containsKey(username)) {
            return error(UNKNOWN_USER, "Unknown user");
        }
        if (!"0".equals(deliveryMethod) && !"1".equals(deliveryMethod)) {
            return error(INVALID_DELIVERY_METHOD, "Invalid delivery method");
        }
        newOtp(username, deliveryMethod);
        return ok();
    }

    private String newOtp(String username, String deliveryMethod) {
        String otp = String.format("%06d", mRandom.nextInt(1000000));
        mSentOtps.add(new SentOtp(username, deliveryMethod, otp));
        return otp;
    }

    private JsonObject validateOtp(String username, String otp) {
        if (!mPasswords.containsKey(username)) {
            return error(UNKNOWN_USER, "Unknown user");
        }
        for (SentOtp sent : mSentOtps) {
            if (sent.username().equals(username) && sent.otp().equals(otp)) {
                mSentOtps.remove(sent);
                return ok();
            }
        }
        return error(OTP_INVALID, "Invalid OTP");
    }

    // ---- users and push

    private boolean passwordMatches(String username, String password) {
        return username != null && password != null && password.equals(mPasswords.get(username));
    }

    private JsonObject validateUser(String username, String password) {
        if (!passwordMatches(username, password)) {
            return error(USER_LOGIN_FAILED, "Invalid username or password");
        }
        String sessionToken = randomToken(24);
        mSessionTokens.put(sessionToken, username);
        JsonObject reply = ok();
        reply.addProperty("sessionToken", sessionToken);
        return reply;
    }

    private JsonObject provisionPushDevice(String deviceId, String token, String deviceName, String username,
                                           String password) {
        PushDevice device = mPushDevices.get(deviceId);
        if (device == null) {
            return error(DEVICE_NOT_FOUND, "Device not found: " + deviceId);
        }
        if ((username != null || password != null)
                && (!passwordMatches(username, password) || !username.equals(device.username()))) {
            return error(USER_LOGIN_FAILED, "Invalid username or password");
        }
        String provisionToken = randomToken(24);
        mPushDevices.put(deviceId, new PushDevice(deviceId, device.username(), deviceName, token, provisionToken));
        JsonObject reply = ok();
        reply.addProperty("username", device.username());
        reply.addProperty("relyingPartner", RELYING_PARTNER);
        reply.addProperty("provisionToken", provisionToken);
        reply.addProperty("account", ACCOUNT);
        return reply;
    }

    private JsonObject pushUserDevice(String type, String deviceId, String token, String provisionToken) {
        PushDevice device = mPushDevices.get(deviceId);
        if (device == null) {
            return error(DEVICE_NOT_FOUND, "Device not found: " + deviceId);
        }
        if (device.provisionToken() == null || !device.provisionToken().equals(provisionToken)) {
            return error(DEVICE_INVALID, "Device not provisioned with this token");
        }
        boolean add = "add_push_user_device".equals(type);
        mPushDevices.put(deviceId, new PushDevice(deviceId, device.username(), device.deviceName(),
                add ? token : null, add ? provisionToken : null));
        return ok();
    }

    private JsonObject tapAuthResponse(String appReqId, String token, int errorCode, String errorMessage,
                                       String authnChoice) {
        PushChallenge challenge = mPushRequests.get(appReqId);
        if (challenge == null) {
            return error(REQUEST_NOT_FOUND, "Unknown request: " + appReqId);
        }
        for (TapAnswer answer : mTapAnswers) {
            if (answer.appReqId().equals(appReqId)) {
                return error(STATUS_ALREADY_SET, "Request already answered");
            }
        }
        boolean known = false;
        for (PushDevice device : mPushDevices.values()) {
            known |= device.username().equals(challenge.username()) && device.token() != null
                    && device.token().equals(token);
        }
        if (!known) {
            return error(DEVICE_INVALID, "No push device of the user has this token");
        }
        mTapAnswers.add(new TapAnswer(appReqId, token, errorCode, errorMessage, authnChoice));
        return ok();
    }

    // ---- U2F

    private JsonObject u2fRequest(String type, String username) {
        if (!mPasswords.containsKey(username)) {
            return error(UNKNOWN_USER, "Unknown user");
        }
        List<U2fKey> keys = mU2fKeys.getOrDefault(username, List.of());
        boolean enroll = "pre_enroll".equals(type);
        if (!enroll && keys.isEmpty()) {
            return error(NO_ENROLLED_KEYS, "No enrolled U2F devices");
        }
        String challenge = randomToken(32);
        String sessionId = randomToken(16);
        mSessions.put(sessionId, new Session(username, challenge));

        JsonArray signRequests = new JsonArray();
        for (U2fKey key : keys) {
            JsonObject signRequest = new JsonObject();
            signRequest.addProperty("version", U2F_VERSION);
            signRequest.addProperty("challenge", challenge);
            signRequest.addProperty("keyHandle", key.keyHandle());
            signRequest.addProperty("appId", key.appId());
            signRequest.addProperty("sessionId", sessionId);
            signRequest.addProperty("securityKeyName", key.name());
            signRequest.add("transports", mGson.toJsonTree(key.transports()));
            if ("pre_sign_pub".equals(type)) {
                signRequest.addProperty("publicKey", b64(key.publicKey()));
            }
            signRequests.add(signRequest);
        }
        JsonObject reply = ok();
        reply.addProperty("type", enroll ? "u2f_register_request" : "u2f_sign_request");
        reply.add("SignRequest", signRequests);
        if (enroll) {
            JsonObject registerRequest = new JsonObject();
            registerRequest.addProperty("version", U2F_VERSION);
            registerRequest.addProperty("challenge", challenge);
            registerRequest.addProperty("appId", appId());
            JsonArray registerRequests = new JsonArray();
            registerRequests.add(registerRequest);
            reply.add("RegisterRequest", registerRequests);
        }
        return reply;
    }

    private JsonObject deleteKey(String username, String securityKeyType, String securityKeyName) {
        if (!mPasswords.containsKey(username)) {
            return error(UNKNOWN_USER, "Unknown user");
        }
        boolean byHandle = "0".equals(securityKeyType);
        List<U2fKey> keys = mU2fKeys.getOrDefault(username, new ArrayList<>());
        boolean removed = keys.removeIf(key -> (byHandle ? key.keyHandle() : key.name()).equals(securityKeyName));
        return removed ? ok() : error(DELETE_KEY_FAILED, "Security key not found");
    }

    private JsonObject deleteAllKeys(String username) {
        if (!mPasswords.containsKey(username)) {
            return error(UNKNOWN_USER, "Unknown user");
        }
        mU2fKeys.remove(username);
        return ok();
    }

    private JsonObject sign(JsonObject r) {
        String username = str(r, "username");
        Session session = mSessions.get(str(r, "sessionId"));
        if (session == null || !session.username().equals(username)) {
            return error(INVALID_SESSION, "Invalid session");
        }
        if (!session.challenge().equals(str(r, "challenge"))) {
            return error(INVALID_CHALLENGE, "Invalid challenge");
        }
        if (!U2F_VERSION.equals(str(r, "version"))) {
            return error(INVALID_VERSION, "Invalid version");
        }
        List<U2fKey> keys = mU2fKeys.getOrDefault(username, List.of());
        int index = -1;
        for (int i = 0; i < keys.size(); i++) {
            if (keys.get(i).keyHandle().equals(str(r, "keyHandle"))) {
                index = i;
            }
        }
        if (index < 0) {
            return error(NO_SUCH_KEY, "No such key");
        }
        U2fKey key = keys.get(index);
        try {
            byte[] clientData = Base64.getUrlDecoder().decode(str(r, "clientData"));
            JsonObject clientJson =
                    JsonParser.parseString(new String(clientData, StandardCharsets.UTF_8)).getAsJsonObject();
            byte[] signatureData = Base64.getUrlDecoder().decode(str(r, "signatureData"));
            if (!"navigator.id.getAssertion".equals(str(clientJson, "typ"))
                    || !session.challenge().equals(str(clientJson, "challenge")) || signatureData.length < 6) {
                return error(INVALID_SIGN_DATA, "Invalid sign data");
            }
            if ((signatureData[0] & 0x01) == 0) {
                return error(NO_USER_PRESENCE, "No user presence");
            }
            long counter = ByteBuffer.wrap(signatureData, 1, 4).getInt() & 0xffffffffL;
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] appIdHash = sha256.digest(key.appId().getBytes(StandardCharsets.UTF_8));
            byte[] clientDataHash = sha256.digest(clientData);
            PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(
                    concat(P256_SPKI_HEADER, key.publicKey())));
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(publicKey);
            verifier.update(appIdHash);
            verifier.update(signatureData, 0, 5);
            verifier.update(clientDataHash);
            if (!verifier.verify(Arrays.copyOfRange(signatureData, 5, signatureData.length))) {
                return error(SIGNATURE_INVALID, "Signature invalid");
            }
            if (counter <= key.counter()) {
                return error(COUNTER_NOT_INCREASED, "Counter not increased");
            }
            keys.set(index, new U2fKey(key.keyHandle(), key.publicKey(), key.appId(), key.name(), key.transports(),
                    counter));
        } catch (Exception e) {
            return error(INVALID_SIGN_DATA, "Invalid sign data: " + e.getMessage());
        }
        mSessions.remove(str(r, "sessionId"));
        return ok();
    }

    // ---- helpers

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject ok() {
        return error(0, "Success");
    }

    private static JsonObject error(int errorCode, String errorMessage) {
        JsonObject reply = new JsonObject();
        reply.addProperty("errorCode", errorCode);
        reply.addProperty("errorMessage", errorMessage);
        return reply;
    }

    private byte[] randomBytes(int n) {
        byte[] bytes = new byte[n];
        mRandom.nextBytes(bytes);
        return bytes;
    }

    private String randomToken(int n) {
        return b64(randomBytes(n));
    }

    private static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
