package io.toro.integrate.gloop.http;

import com.google.common.base.Preconditions;

import io.toro.gloop.object.builder.GloopModelBuilder;
import io.toro.gloop.object.property.GloopModel;

import java.security.Principal;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.impl.auth.DigestScheme;

/**
 * Holds the authentication type and its details for all authentication types
 * supported by {@link Request}.
 */
public final class Auth {

    public static final String QUALIFIED_GLOOP_NAME = "io.toro.integrate.http.Auth";

    public static final String KEY_AUTH = "auth";

    // Property key holding the discriminator value.
    private static final String KEY_TYPE = "authType";

    /**
     * Auth Type type.
     */
    private final String type;

    private final GloopModel details;

    /**
     * The type is required. The details are read from the property whose key is the type value:
     * authType "basic" reads the "basic" property. When that property is absent, an empty model
     * named "none" is used.
     */
    private Auth(GloopModel model) {
        this.type = Models.getRequiredProperty(KEY_TYPE, model);
        this.details = Models.getProperty(type, model, GloopModelBuilder.New("none").build());
    }

    public String getType() {
        return type;
    }

    /**
     * Gets authentication details for 'no' HTTP authentication.
     *
     * @return auth values.
     */
    public None none() {
        // Accessors do not compare against getType(). The caller must choose the accessor that
        // matches the type, because any other reads the wrong required keys.
        return None.fromModel(details);
    }

    /**
     * Gets authentication details for 'BASIC' HTTP authentication.
     *
     * @return auth values.
     */
    public Basic basic() {
        return Basic.fromModel(details);
    }

    /**
     * Gets authentication details for 'DIGEST' HTTP authentication.
     *
     * @return auth values.
     */
    public Digest digest() {
        return Digest.fromModel(details);
    }

    /**
     * Gets authentication details for 'OAUTH' HTTP authentication.
     *
     * @return auth values.
     */
    public OAuth oauth() {
        return OAuth.fromModel(details);
    }

    /**
     * Gets authentication details for 'OAuth2' HTTP authentication.
     *
     * @return auth values.
     */
    public OAuth2 oauth2() {
        return OAuth2.fromModel(details);
    }

    /**
     * Gets authentication details for 'Hawk' HTTP authentication.
     *
     * @return auth values.
     */
    public Hawk hawk() {
        return Hawk.fromModel(details);
    }

    /**
     * Gets authentication details for 'Aws4' HTTP authentication.
     *
     * @return auth values.
     */
    public Aws4 aws4() {
        return Aws4.fromModel(details);
    }

    /**
     * {@code key.type} refers to the property in the model that represents the auth type.
     *
     * @return auth type name.
     */
    public static String[] keyToAuthType() {
        // Path of keys from an enclosing model to the discriminator: {"auth", "authType"}.
        return new String[]{KEY_AUTH, KEY_TYPE};
    }

    /**
     * Creates an Auth instance.
     *
     * @param model expected model for the Auth object.
     * @return auth instance.
     */
    public static Auth fromModel(GloopModel model) {
        // A null model fails here with IllegalArgumentException, before the constructor reads the
        // required type.
        Preconditions.checkArgument(model != null, "null model");
        return new Auth(model);
    }

    /**
     * Creates without any details.
     *
     * @return model without required details.
     */
    public static GloopModel createModel() {
        // The model name becomes "auth", which matches KEY_AUTH.
        String name = StringUtils.uncapitalize(Auth.class.getSimpleName());
        return GloopModelBuilder.New(name).reference(QUALIFIED_GLOOP_NAME).build();
    }

    /**
     * Class to hold details for 'NO' type HTTP authentication. Auth type 'none' allows execution without any authentication.
     */
    public static final class None implements Principal {

        /**
         * Discriminator value to determine auth type.
         */
        public static final String TYPE = "none";

        /**
         * Private constructor.
         */
        private None() {
            // no settings required
        }

        /**
         * The model is ignored and never checked, so any model, including null, gives a None.
         */
        public static None fromModel(GloopModel model) {
            return new None();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getName() {
            // This name is fixed because no-auth carries no identity.
            return "anonymous";
        }
    }

    /**
     * Class to hold details for 'BASIC' type HTTP authentication.
     */
    public static final class Basic implements Principal {

        /**
         * Discriminator value to determine auth type.
         */
        public static final String TYPE = "basic";

        //properties
        private final String username;
        private final String password;

        /**
         * Private constructor. With model object.
         */
        private Basic(GloopModel model) {
            username = Models.getRequiredProperty("username", model);
            // Username is required. An absent password becomes the empty string, not null.
            password = Models.getProperty("password", model, "");
        }

        public static Basic fromModel(GloopModel model) {
            Preconditions.checkArgument(model != null, "null model");
            return new Basic(model);
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }

        @Override
        public String getName() {
            return username;
        }
    }

    /**
     * Class to hold details for 'DIGEST' type HTTP authentication.
     */
    public static final class Digest implements Principal {

        /**
         * Discriminator value to determine auth type.
         */
        public static final String TYPE = "digest";

        //properties
        private final String realm;
        private final String username;
        private final String password;
        private final String nonce;
        private final Integer nonceCount;
        private final String clientNonce;
        private final String algorithm;
        private final String qop;
        private final String opaque;
        private final String charset;

        /**
         * Private constructor.
         */
        private Digest(GloopModel model) {
            realm = Models.getRequiredProperty("realm", model);
            username = Models.getRequiredProperty("username", model);
            password = Models.getRequiredProperty("password", model);
            nonce = Models.getRequiredProperty("nonce", model);
            // nonceCount and algorithm have no default and may be null. The other Digest fields
            // except clientNonce and charset are required.
            nonceCount = Models.getProperty("nonceCount", model);
            // When no clientNonce is supplied, a new one comes from DigestScheme.createCnonce on
            // every construction, so two Digest objects built from the same model can differ.
            clientNonce = Models.getProperty("clientNonce", model, DigestScheme.createCnonce());
            algorithm = Models.getProperty("algorithm", model);
            qop = Models.getRequiredProperty("qop", model);
            opaque = Models.getRequiredProperty("opaque", model);
            // Charset falls back to UTF-8 when absent.
            charset = Models.getProperty("charset", model, "UTF-8");
        }

        public static Digest fromModel(GloopModel model) {
            Preconditions.checkArgument(model != null, "null model");
            return new Digest(model);
        }

        public String getRealm() {
            return realm;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }

        public String getNonce() {
            return nonce;
        }

        public Integer getNonceCount() {
            return nonceCount;
        }

        public String getClientNonce() {
            return clientNonce;
        }

        public String getAlgorithm() {
            return algorithm;
        }

        public String getQop() {
            return qop;
        }

        public String getOpaque() {
            return opaque;
        }

        public String getCharset() {
            return charset;
        }

        @Override
        public String getName() {
            return username;
        }
    }

    /**
     * Class to hold details for 'OAUTH' type HTTP authentication.
     */
    public static final class OAuth implements Principal {

        /**
         * Discriminator value to determine auth type.
         */
        public static final String TYPE = "oauth1";

        //properties
        private final String consumerKey;
        private final String consumerSecret;

        /**
         * OAuth token.
         */
        private final String token;
        private final String tokenSecret;
        private final String signatureMethod;
        private final String nonce;

        /**
         * Version of OAuth.
         */
        private final String version;

        /**
         * Authorization realm for the "Authorization" header.
         */
        private final String realm;

        /**
         * Optional UNIX timestamp.
         */
        private final Long timestamp;

        /**
         * Private constructor.
         */
        private OAuth(GloopModel model) {
            // All four key and token values are required.
            consumerKey = Models.getRequiredProperty("consumerKey", model);
            consumerSecret = Models.getRequiredProperty("consumerSecret", model);
            token = Models.getRequiredProperty("token", model);
            tokenSecret = Models.getRequiredProperty("tokenSecret", model);
            // Defaults when absent: signature method HMAC-SHA1, version "1.0" and an empty realm.
            // The nonce is newly generated on each construction. timestamp stays null.
            signatureMethod = Models.getProperty("signatureMethod", model, "HMAC-SHA1");
            timestamp = Models.getProperty("timestamp", model);
            nonce = Models.getProperty("nonce", model, DigestScheme.createCnonce());
            version = Models.getProperty("version", model, "1.0");
            realm = Models.getProperty("realm", model, "");
        }

        public static OAuth fromModel(GloopModel model) {
            Preconditions.checkArgument(model != null, "null model");
            return new OAuth(model);
        }

        public String getConsumerKey() {
            return consumerKey;
        }

        public String getConsumerSecret() {
            return consumerSecret;
        }

        public String getToken() {
            return token;
        }

        public String getTokenSecret() {
            return tokenSecret;
        }

        public String getSignatureMethod() {
            return signatureMethod;
        }

        public String getNonce() {
            return nonce;
        }

        public String getVersion() {
            return version;
        }

        public String getRealm() {
            return realm;
        }

        public Long getTimestamp() {
            return timestamp;
        }

        /**
         * The consumer key serves as the principal name.
         */
        @Override
        public String getName() {
            return consumerKey;
        }
    }

    /**
     * Holds details for 'OAuth2' HTTP authentication. Only a required access token is kept, and it
     * also serves as the principal name.
     */
    public static final class OAuth2 implements Principal {

        /**
         * Discriminator value to determine auth type.
         */
        public static final String TYPE = "oauth2";

        //properties
        private final String accessToken;

        /**
         * Private Constructor.
         */
        private OAuth2(GloopModel model) {
            accessToken = Models.getRequiredProperty("accessToken", model);
        }

        public static OAuth2 fromModel(GloopModel model) {
            Preconditions.checkArgument(model != null, "null model");
            return new OAuth2(model);
        }

        public String getAccessToken() {
            return accessToken;
        }

        @Override
        public String getName() {
            return accessToken;
        }
    }

    /**
     * Class to hold details for 'Hawk' type HTTP authentication.
     */
    public static final class Hawk implements Principal {

        /**
         * Discriminator value to determine auth type.
         */
        public static final String TYPE = "hawk";

        //properties
        private final String authId;
        private final String authKey;
        private final String algorithm;
        private final String user;
        private final String nonce;
        private final String ext;
        private final String app;
        private final String dlg;
        private final Long timestamp;

        /**
         * Private Constructor.
         */
        private Hawk(GloopModel model) {
            // Only authId, authKey and algorithm are required. The remaining Hawk fields,
            // including timestamp, may be null.
            authId = Models.getRequiredProperty("authId", model);
            authKey = Models.getRequiredProperty("authKey", model);
            algorithm = Models.getRequiredProperty("algorithm", model);
            user = Models.getProperty("user", model);
            nonce = Models.getProperty("nonce", model);
            ext = Models.getProperty("ext", model);
            app = Models.getProperty("app", model);
            dlg = Models.getProperty("dlg", model);

            timestamp = Models.getProperty("timestamp", model);
        }

        public static Hawk fromModel(GloopModel model) {
            Preconditions.checkArgument(model != null, "null model");
            return new Hawk(model);
        }

        public String getAuthId() {
            return authId;
        }

        public String getAuthKey() {
            return authKey;
        }

        public String getAlgorithm() {
            return algorithm;
        }

        public String getUser() {
            return user;
        }

        public String getNonce() {
            return nonce;
        }

        public String getExt() {
            return ext;
        }

        public String getApp() {
            return app;
        }

        public String getDlg() {
            return dlg;
        }

        public Long getTimestamp() {
            return timestamp;
        }

        @Override
        public String getName() {
            return authId;
        }
    }

    /**
     * Class to hold details for 'Aws4' type HTTP authentication.
     */
    public static final class Aws4 implements Principal {

        /**
         * Discriminator value to determine auth type.
         */
        public static final String TYPE = "aws4";

        //properties
        private final String accessKey;
        private final String secretKey;
        private final String awsRegion;
        private final String serviceName;

        /**
         * Private Constructor.
         */
        private Aws4(GloopModel model) {
            // All four AWS values are required and none has a default.
            accessKey = Models.getRequiredProperty("accessKey", model);
            secretKey = Models.getRequiredProperty("secretKey", model);
            awsRegion = Models.getRequiredProperty("awsRegion", model);
            serviceName = Models.getRequiredProperty("serviceName", model);
        }

        public static Aws4 fromModel(GloopModel model) {
            Preconditions.checkArgument(model != null, "null model");
            return new Aws4(model);
        }

        public String getAccessKey() {
            return accessKey;
        }

        public String getSecretKey() {
            return secretKey;
        }

        public String getRegion() {
            return awsRegion;
        }

        public String getServiceName() {
            return serviceName;
        }

        @Override
        public String getName() {
            return accessKey;
        }
    }
}
