package io.toro.integrate.gloop.http;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import io.toro.gloop.object.builder.GloopModelBuilder;
import io.toro.gloop.object.property.GloopModel;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Wrapper representing a cookie object in a gloop type system.
 */
public final class Cookie {

    /**
     * Package-private, unlike the public QUALIFIED_GLOOP_NAME of Auth and Config.
     */
    static final String QUALIFIED_GLOOP_NAME = "io.toro.integrate.http.Cookie";

    //property names
    private static final String KEY_NAME = "name";

    private static final String KEY_VALUE = "value";

    private static final String KEY_EXPIRY = "expiryDate";

    private static final String KEY_PERSISTENT = "persistent";

    private static final String KEY_PATH = "path";

    private static final String KEY_SECURE = "secure";

    private final String name;
    private final String value;
    private final Date expiryDate;
    private final boolean persistent;
    private final String path;
    private final boolean secure;
    private final boolean literal;

    /**
     * persistent and secure are stored as primitive booleans, so the model must supply both.
     * Builder.buildModel always sets them.
     */
    private Cookie(GloopModel model, boolean literal) {
        this.name = Models.getProperty(KEY_NAME, model);
        this.value = Models.getProperty(KEY_VALUE, model);
        this.expiryDate = Models.getProperty(KEY_EXPIRY, model);
        this.persistent = Models.getProperty(KEY_PERSISTENT, model);
        this.path = Models.getProperty(KEY_PATH, model);
        this.secure = Models.getProperty(KEY_SECURE, model);
        this.literal = literal;
    }

    /**
     * Cookies read from a model are always marked literal.
     */
    public static Cookie fromModel(GloopModel cookie) {
        return fromModel(cookie, true);
    }

    private static Cookie fromModel(GloopModel cookie, boolean literal) {
        Preconditions.checkArgument(cookie != null, "null GloopModel");
        return new Cookie(cookie, literal);
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public String getPath() {
        return path;
    }

    public boolean isSecure() {
        return secure;
    }

    public static Builder builder(String name, String value) {
        return new Builder(name, value);
    }

    /**
     * The name doubles as the value, and literal is cleared. For builder("sid"), name and value
     * are both "sid".
     */
    public static Builder builder(String name) {
        Builder builder = builder(name, name);
        builder.literal = false;
        return builder;
    }

    public Builder toBuilder() {
        return new Builder(this);
    }

    /**
     * Gets basic cookie model.
     *
     * @return basic cookie model representation.
     */
    public static GloopModel createModel() {
        return Builder.createModel();
    }

    /**
     * Creates Gloop model for cookie with mandatory fields already filled with passed parameters.
     * @param cookieName name of cookie.
     * @param cookieValue cookie value.
     * @return created Gloop model.
     */
    public static GloopModel createModel(String cookieName, String cookieValue) {
        return builder(cookieName, cookieValue).buildModel();
    }

    /**
     * Create  model expression representing list of cookies if passed list.
     *
     * @param cookies list of cookies passed to format into model expression.
     * @return gloop syntax string.
     */
    public static String asExpression(List<Cookie> cookies) {
        // Each cookie renders as a "cookie { ... }" block. Strings are wrapped in single quotes
        // and inserted as they are. Booleans are unquoted, and a null field prints as null. The
        // expiry date uses Date.toString().
        final String cookieFormat = Joiner.on("\n").join(
                simpleTypeName() + " {",
                "\t" + KEY_NAME + " '%s'",
                "\t" + KEY_VALUE + " '%s'",
                "\t" + KEY_EXPIRY + " '%s'",
                "\t" + KEY_PERSISTENT + " %s",
                "\t" + KEY_PATH + " '%s'",
                "\t" + KEY_SECURE + " %s",
                "}");

        StringBuilder expr = new StringBuilder();
        // Blocks are separated by the platform line separator, while lines inside a block use
        // "\n". An empty list gives an empty string.
        for (Cookie cookie : cookies) {
            expr.append(String.format(cookieFormat,
                    cookie.name,
                    cookie.value,
                    cookie.expiryDate,
                    cookie.persistent,
                    cookie.path,
                    cookie.secure))
                    .append(System.lineSeparator());
        }

        return expr.toString();
    }

    private static String simpleTypeName() {
        return StringUtils.uncapitalize(Cookie.class.getSimpleName());
    }

    /**
     * Builder to help build cookie object step by step instead creation by full object
     * instantiation.
     */
    public static class Builder {

        //properties
        private String name;
        private String value;
        private Date expiryDate;
        private boolean persistent;
        private String path;
        private boolean secure;
        private boolean literal = true;

        private Builder(String name, String value) {
            this.name = name;
            this.value = value;
        }

        /**
         * literal is not copied here. A rebuilt cookie keeps the default true even when the source
         * was built with builder(name).
         */
        private Builder(Cookie cookie) {
            name = cookie.name;
            value = cookie.value;
            expiryDate = cookie.expiryDate;
            persistent = cookie.persistent;
            path = cookie.path;
            secure = cookie.secure;
        }

        /**
         * Set the cookie expiry date.
         *
         * @param expiryDate date cookie will live until.
         * @return this builder instance.
         */
        public Builder expiryDate(Date expiryDate) {
            this.expiryDate = expiryDate;
            return this;
        }

        /**
         * Set cookie persistent.
         *
         * @param persistent whether cookie is persistent.
         * @return this builder instance.
         */
        public Builder persistent(boolean persistent) {
            this.persistent = persistent;
            return this;
        }

        /**
         * Set cookie path.
         *
         * @param path path of the cookie.
         * @return this builder instance.
         */
        public Builder path(String path) {
            this.path = path;
            return this;
        }

        /**
         * Set cookie validity scope.
         *
         * @param secure whether cookie is valid only for HTTPS requests
         * @return this builder instance.
         */
        public Builder secure(boolean secure) {
            this.secure = secure;
            return this;
        }

        /**
         * Create cookie instance based on provided values.
         *
         * @return instance of cookie.
         */
        public Cookie build() {
            // Building through the model keeps the Cookie and its model representation consistent.
            return Cookie.fromModel(buildModel(), literal);
        }

        /**
         * Creates cookie model representation based on provided values.
         *
         * @return cookie model representation.
         */
        public GloopModel buildModel() {
            // Null name, value, expiryDate or path are set as they are. Only the two booleans
            // always hold a value.
            GloopModel cookie = createModel();
            cookie.setProperty(KEY_NAME, name);
            cookie.setProperty(KEY_VALUE, value);
            cookie.setProperty(KEY_EXPIRY, expiryDate);
            cookie.setProperty(KEY_PERSISTENT, persistent);
            cookie.setProperty(KEY_PATH, path);
            cookie.setProperty(KEY_SECURE, secure);

            return cookie;
        }

        /**
         * The model name is "cookie", which is the same name asExpression uses for each block.
         */
        private static GloopModel createModel() {
            return GloopModelBuilder.New(simpleTypeName())
                    .reference(QUALIFIED_GLOOP_NAME)
                    .build();
        }
    }
}
