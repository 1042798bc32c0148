/*
 * Supplies HttpClient builders whose request interceptors sign each outgoing request from the Auth
 * stored in the HTTP context and then record it with the tracker, and whose response interceptor
 * records the outcome. The interceptors share state only through the context. sign and
 * trackRequest read attributes the caller set, and trackRequest stores the tracked id that
 * trackResponse needs. Signing runs before tracking because both are added last, in that order.
 */
package io.toro.integrate.gloop.http;

import io.toro.integrate.TrackerMethods;
import io.toro.integrate.tracker.TrackMethod;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;
import org.apache.http.util.EntityUtils;

/**
 * A new client builder for each call, whose requests are signed as the call's {@link Auth} says
 * (OAuth 1 HMAC-SHA1, OAuth 2 bearer, Hawk, AWS signature 4; basic and digest come from the
 * context's credentials) and tracked as its {@link Trackable} says.
 */
public class SigningHttpClientBuilderSupplier implements Supplier<HttpClientBuilder> {

    /**
     * Context attribute under which trackRequest leaves the document id for trackResponse.
     */
    private static final String TRACKED_ID = "trackedId";

    @Override
    public HttpClientBuilder get() {
        // The casts choose between the request and response overloads of addInterceptorLast,
        // either of which a bare method reference or lambda could match.
        return HttpClientBuilder.create().addInterceptorLast((HttpRequestInterceptor) SigningHttpClientBuilderSupplier::sign)
                .addInterceptorLast((HttpRequestInterceptor) SigningHttpClientBuilderSupplier::trackRequest)
                .addInterceptorLast((HttpResponseInterceptor) (response, context) -> trackResponse(response.getStatusLine().getStatusCode(),
                        String.valueOf(response.getStatusLine()), context));
    }

    private static void sign(HttpRequest request, HttpContext context) throws IOException {
        Auth auth = (Auth) context.getAttribute(Auth.KEY_AUTH);
        if (auth == null) {
            return;
        }
        HttpHost host = (HttpHost) context.getAttribute(HttpCoreContext.HTTP_TARGET_HOST);
        String uri = request.getRequestLine().getUri();
        String path = uri.startsWith("http") ? uri.replaceFirst("^https?://[^/]+", "") : uri;
        try {
            // Any type not listed falls to default and leaves the request as it is.
            switch (auth.getType()) {
                case Auth.OAuth2.TYPE:
                    request.setHeader("Authorization", "Bearer " + auth.oauth2().getAccessToken());
                    break;
                case Auth.OAuth.TYPE:
                    request.setHeader("Authorization", oauth1(auth.oauth(), request.getRequestLine().getMethod(), host, path));
                    break;
                case Auth.Hawk.TYPE:
                    request.setHeader("Authorization", hawk(auth.hawk(), request.getRequestLine().getMethod(), host, path));
                    break;
                case Auth.Aws4.TYPE:
                    aws4(auth.aws4(), request, host, path);
                    break;
                default:
            }
        } catch (GeneralSecurityException e) {
            // An interceptor may throw only IOException or HttpException, so a signing failure is
            // wrapped as IOException with its cause kept.
            throw new IOException("Unable to sign the request: " + e.getMessage(), e);
        }
    }

    /**
     * Turns form encoding into percent encoding: URLEncoder makes "a b*~" into "a+b*%7E", and the
     * replacements then give "a%20b%2A~".
     */
    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static byte[] hmac(String algorithm, byte[] key, String data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(key, algorithm));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    private static String oauth1(Auth.OAuth oauth, String method, HttpHost host, String path) throws GeneralSecurityException {
        // The TreeMap keeps the oauth_ parameters sorted by name, the order used by both the
        // signature base and the header.
        Map<String, String> parameters = new TreeMap<>();
        parameters.put("oauth_consumer_key", oauth.getConsumerKey());
        parameters.put("oauth_token", oauth.getToken());
        parameters.put("oauth_signature_method", oauth.getSignatureMethod());
        parameters.put("oauth_timestamp", String.valueOf(oauth.getTimestamp() == null ? System.currentTimeMillis() / 1000 : oauth.getTimestamp()));
        parameters.put("oauth_nonce", oauth.getNonce());
        parameters.put("oauth_version", oauth.getVersion());
        // Query parameters are signed but not sent in the header, so they go into a copy while
        // parameters keeps only the oauth_ ones.
        Map<String, String> signed = new TreeMap<>(parameters);
        String[] pathAndQuery = path.split("\\?", 2);
        if (pathAndQuery.length > 1) {
            for (NameValuePair pair : URLEncodedUtils.parse(pathAndQuery[1], StandardCharsets.UTF_8)) {
                signed.put(pair.getName(), pair.getValue());
            }
        }
        String base = method + "&" + encode(host.toURI() + pathAndQuery[0]) + "&" + encode(signed.entrySet().stream()
                .map(entry -> encode(entry.getKey()) + "=" + encode(entry.getValue())).collect(Collectors.joining("&")));
        // The key is the encoded consumer secret and token secret joined by "&"; the signature is
        // added only after the base string is built, so it is never part of what it signs.
        parameters.put("oauth_signature", Base64.getEncoder().encodeToString(hmac("HmacSHA1",
                (encode(oauth.getConsumerSecret()) + "&" + encode(oauth.getTokenSecret())).getBytes(StandardCharsets.UTF_8), base)));
        // getRealm() must not return null; an empty realm leaves the realm pair out of the header.
        return "OAuth " + (oauth.getRealm().isEmpty() ? "" : "realm=\"" + oauth.getRealm() + "\", ") + parameters.entrySet().stream()
                .map(entry -> entry.getKey() + "=\"" + encode(entry.getValue()) + "\"").collect(Collectors.joining(", "));
    }

    private static String hawk(Auth.Hawk hawk, String method, HttpHost host, String path) throws GeneralSecurityException {
        // When the Hawk settings give none, the timestamp is the current epoch second and the
        // nonce is the first 8 characters of a random UUID.
        long timestamp = hawk.getTimestamp() == null ? System.currentTimeMillis() / 1000 : hawk.getTimestamp();
        String nonce = hawk.getNonce() == null ? UUID.randomUUID().toString().substring(0, 8) : hawk.getNonce();
        String ext = hawk.getExt() == null ? "" : hawk.getExt();
        // One value per line; when the host has no port, 443 is used for https and 80 otherwise,
        // and the app and dlg lines appear only when an app is set.
        String normalized = "hawk.1.header\n" + timestamp + "\n" + nonce + "\n" + method + "\n" + path + "\n" + host.getHostName() + "\n"
                + (host.getPort() < 0 ? ("https".equals(host.getSchemeName()) ? 443 : 80) : host.getPort()) + "\n\n" + ext + "\n"
                + (hawk.getApp() == null ? "" : hawk.getApp() + "\n" + (hawk.getDlg() == null ? "" : hawk.getDlg()) + "\n");
        // Any algorithm name containing "256", such as "sha256", selects HMAC-SHA256; every other
        // name uses HMAC-SHA1.
        String algorithm = hawk.getAlgorithm().toLowerCase().contains("256") ? "HmacSHA256" : "HmacSHA1";
        String mac = Base64.getEncoder().encodeToString(hmac(algorithm, hawk.getAuthKey().getBytes(StandardCharsets.UTF_8), normalized));
        // app enters the header only when set, as in the normalized string, and ext only when it
        // is non-empty.
        return "Hawk id=\"" + hawk.getAuthId() + "\", ts=\"" + timestamp + "\", nonce=\"" + nonce + "\""
                + (ext.isEmpty() ? "" : ", ext=\"" + ext + "\"") + ", mac=\"" + mac + "\""
                + (hawk.getApp() == null ? "" : ", app=\"" + hawk.getApp() + "\"");
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Each byte becomes two lowercase hex digits; a negative byte such as -1 prints as
            // "ff".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void aws4(Auth.Aws4 aws, HttpRequest request, HttpHost host, String path) throws GeneralSecurityException, IOException {
        // The timestamp is formatted in UTC, and its first eight characters are the date that the
        // scope and the key derivation use.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String amzDate = format.format(new Date());
        String date = amzDate.substring(0, 8);
        // The payload hash covers the request entity's bytes, or no bytes when there is no entity.
        byte[] body = request instanceof HttpEntityEnclosingRequest && ((HttpEntityEnclosingRequest) request).getEntity() != null
                ? EntityUtils.toByteArray(((HttpEntityEnclosingRequest) request).getEntity()) : new byte[0];
        String payloadHash = hex(MessageDigest.getInstance("SHA-256").digest(body));
        String[] pathAndQuery = path.split("\\?", 2);
        // Each query pair is percent-encoded, with a missing value taken as empty, and the encoded
        // pairs are sorted as whole strings before they are joined.
        String query = pathAndQuery.length < 2 ? "" : URLEncodedUtils.parse(pathAndQuery[1], StandardCharsets.UTF_8).stream()
                .map(pair -> encode(pair.getName()) + "=" + encode(pair.getValue() == null ? "" : pair.getValue())).sorted()
                .collect(Collectors.joining("&"));
        // The value signed for host is the host name plus its port when one is set.
        String hostHeader = host.toHostString();
        // The canonical request is the method, path and query, then the three signed headers as
        // name:value lines in sorted lowercase order, a blank line, their names, and the payload
        // hash.
        String canonical = request.getRequestLine().getMethod() + "\n" + pathAndQuery[0] + "\n" + query + "\nhost:" + hostHeader
                + "\nx-amz-content-sha256:" + payloadHash + "\nx-amz-date:" + amzDate + "\n\nhost;x-amz-content-sha256;x-amz-date\n" + payloadHash;
        String scope = date + "/" + aws.getRegion() + "/" + aws.getServiceName() + "/aws4_request";
        String toSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + scope + "\n"
                + hex(MessageDigest.getInstance("SHA-256").digest(canonical.getBytes(StandardCharsets.UTF_8)));
        // The key starts as "AWS4" plus the secret key and is chained through HMAC-SHA256 of the
        // date, region, service and "aws4_request", the same parts as the scope.
        byte[] key = ("AWS4" + aws.getSecretKey()).getBytes(StandardCharsets.UTF_8);
        for (String part : new String[] {date, aws.getRegion(), aws.getServiceName(), "aws4_request"}) {
            key = hmac("HmacSHA256", key, part);
        }
        // These headers are set after signing, but they carry exactly the values that went into
        // the canonical request.
        request.setHeader("x-amz-date", amzDate);
        request.setHeader("x-amz-content-sha256", payloadHash);
        request.setHeader("Authorization", "AWS4-HMAC-SHA256 Credential=" + aws.getAccessKey() + "/" + scope
                + ", SignedHeaders=host;x-amz-content-sha256;x-amz-date, Signature=" + hex(hmac("HmacSHA256", key, toSign)));
    }

    /** Tracks the request as a document of the trackable's type, in its start state. */
    private static void trackRequest(HttpRequest request, HttpContext context) {
        Trackable trackable = (Trackable) context.getAttribute(DefaultGloopHttpContextFactory.TRACKABLE);
        if (trackable == null || trackable.ignore()) {
            return;
        }
        // A trackable without an internal id gets a random UUID, so every tracked request has an
        // id to store.
        String id = trackable.getInternalId() == null ? UUID.randomUUID().toString() : trackable.getInternalId();
        // Stored on the context so trackResponse can add its state to this same document.
        context.setAttribute(TRACKED_ID, id);
        TrackerMethods.addDocument(id, request.getRequestLine().getUri(), trackable.getDocumentTypeId(), trackable.getSenderId(),
                trackable.getReceiverId(), trackable.getStartState() == null ? "Sent" : trackable.getStartState());
    }

    /** Tracks the response as the document's success or error state, when the trackable tracks responses. */
    private static void trackResponse(int status, String statusLine, HttpContext context) {
        Trackable trackable = (Trackable) context.getAttribute(DefaultGloopHttpContextFactory.TRACKABLE);
        String id = (String) context.getAttribute(TRACKED_ID);
        // No id means trackRequest did not track this request, because there was no trackable or
        // it was ignored; a trackable that tracks only requests records nothing here.
        if (trackable == null || id == null || trackable.getTrackMethod() == TrackMethod.REQUEST) {
            return;
        }
        // Statuses below 400 count as success: a 302 records the success state, or "Received" when
        // none is set, while a 404 records the error state as given.
        String state = status < 400 ? (trackable.getSuccessState() == null ? "Received" : trackable.getSuccessState()) : trackable.getErrorState();
        TrackerMethods.addDocumentState(id, state, statusLine);
    }
}
