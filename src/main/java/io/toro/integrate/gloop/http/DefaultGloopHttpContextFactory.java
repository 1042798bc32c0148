/*
 * Builds a fresh HttpClientContext on every call, so credentials and cached schemes never carry
 * over from one request to the next.
 */
package io.toro.integrate.gloop.http;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.protocol.HttpContext;

/**
 * The context of a call: basic and digest credentials for the target (basic sent at once), and the
 * {@link Auth} and {@link Trackable} that the client's interceptors read.
 */
public class DefaultGloopHttpContextFactory implements GloopHttpContextFactory {

    public static final String TRACKABLE = "trackable";

    @Override
    public HttpContext create(Auth auth, HttpHost target) {
        // Without a Trackable, the one from Trackable.nullModel is stored.
        return create(auth, target, Trackable.nullModel());
    }

    @Override
    public HttpContext create(Auth auth, HttpHost target, Trackable trackable) {
        HttpClientContext context = HttpClientContext.create();
        context.setAttribute(Auth.KEY_AUTH, auth);
        context.setAttribute(TRACKABLE, trackable);
        // Only basic and digest auth get credentials and a cached scheme; other types, or no auth,
        // leave just the two attributes for the interceptors.
        if (auth != null && (Auth.Basic.TYPE.equals(auth.getType()) || Auth.Digest.TYPE.equals(auth.getType()))) {
            boolean basic = Auth.Basic.TYPE.equals(auth.getType());
            CredentialsProvider credentials = new BasicCredentialsProvider();
            // Credentials are scoped to the target alone, as AuthScope(target) matches that host
            // and port.
            credentials.setCredentials(new AuthScope(target), new UsernamePasswordCredentials(
                    basic ? auth.basic().getUsername() : auth.digest().getUsername(),
                    basic ? auth.basic().getPassword() : auth.digest().getPassword()));
            context.setCredentialsProvider(credentials);
            AuthCache cache = new BasicAuthCache();
            if (basic) {
                // A BasicScheme in the auth cache makes HttpClient send the Authorization header
                // on the first request, without waiting for a 401 challenge.
                cache.put(target, new BasicScheme());
            } else {
                DigestScheme digest = new DigestScheme();
                // The digest scheme is filled in with the saved challenge values so the first
                // request can answer without a new challenge.
                digest.overrideParamter("realm", auth.digest().getRealm());
                digest.overrideParamter("nonce", auth.digest().getNonce());
                digest.overrideParamter("qop", auth.digest().getQop());
                digest.overrideParamter("opaque", auth.digest().getOpaque());
                // The algorithm is set only when given; otherwise the scheme's own default
                // applies.
                if (auth.digest().getAlgorithm() != null) {
                    digest.overrideParamter("algorithm", auth.digest().getAlgorithm());
                }
                cache.put(target, digest);
            }
            context.setAuthCache(cache);
        }
        return context;
    }
}
