package io.toro.integrate.gloop.http;

import com.google.common.base.Preconditions;

import io.toro.gloop.object.builder.GloopModelBuilder;
import io.toro.gloop.object.property.GloopModel;

import org.apache.commons.lang3.text.WordUtils;

/**
 * Wrapper around configuration options that can be used in HTTP call.
 */
public final class Config {

    public static final String QUALIFIED_GLOOP_NAME = "io.toro.integrate.http.Config";

    //property names
    private static final String KEY_FOLLOW_REDIRECT = "followRedirect";

    private static final String KEY_MAX_REDIRECTS = "maxRedirects";

    private static final String KEY_CONNECT_TIMEOUT = "connectTimeout";

    private static final String KEY_SOCKET_TIMEOUT = "socketTimeout";

    private static final String KEY_FORCE_SET_CONTENT_LENGTH = "forceSetContentLength";

    private final boolean followRedirect;
    private final int maxRedirects;
    /**
     * -1 is the unset default for both timeouts. No range is enforced on either timeout or on
     * maxRedirects.
     */
    private final long connectTimeout;
    private final long socketTimeout;
    private final boolean forceSetContentLength;

    /**
     * Private constructor.
     *
     * @param model model instance representing config object.
     */
    private Config(GloopModel model) {
        // These defaults must match the Builder field initializers, so that empty() and
        // builder().build() give the same values: no redirect following, 50 redirects, -1 for both
        // timeouts, and no forced Content-Length.
        this(
                Models.getProperty(KEY_FOLLOW_REDIRECT, model, false),
                Models.getProperty(KEY_MAX_REDIRECTS, model, 50),
                Models.getProperty(KEY_CONNECT_TIMEOUT, model, -1L),
                Models.getProperty(KEY_SOCKET_TIMEOUT, model, -1L),
                Models.getProperty(KEY_FORCE_SET_CONTENT_LENGTH, model, false));
    }

    /**
     * Private constructor.
     *
     * @param followRedirect       whether to follow redirection
     * @param maxRedirects         number of max redirections to follow
     * @param connectTimeout       time in ms for connect timeout
     * @param socketTimeout        time in ms for socket timeout
     * @param forceSetContentLength forcing setting Content-Length header to request body length
     */
    private Config(boolean followRedirect, int maxRedirects,
                   long connectTimeout, long socketTimeout, boolean forceSetContentLength) {
        super();
        this.followRedirect = followRedirect;
        this.maxRedirects = maxRedirects;
        this.connectTimeout = connectTimeout;
        this.socketTimeout = socketTimeout;
        this.forceSetContentLength = forceSetContentLength;
    }

    /**
     * Creates instance of config based on supplied model.
     *
     * @param model expected config model.
     * @return config instance from model.
     */
    public static Config fromModel(GloopModel model) {
        Preconditions.checkArgument(model != null, "null model");
        return new Config(model);
    }

    public boolean isFollowRedirect() {
        return followRedirect;
    }

    public int getMaxRedirects() {
        return maxRedirects;
    }

    public long getConnectTimeout() {
        return connectTimeout;
    }

    public long getSocketTimeout() {
        return socketTimeout;
    }

    public boolean isForceSetContentLength() {
        return forceSetContentLength;
    }

    /**
     * Copies all five fields, so toBuilder().build() gives a Config with the same values.
     */
    public Builder toBuilder() {
        return builder()
                .followRedirect(followRedirect)
                .maxRedirects(maxRedirects)
                .socketTimeout(socketTimeout)
                .connectTimeout(connectTimeout)
                .forceSetContentLength(forceSetContentLength);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Every property is missing from the bare model, so each field takes its default.
     */
    public static Config empty() {
        return new Config(createModel());
    }

    /**
     * Create basic Config model.
     *
     * @return basic Config model.
     */
    public static GloopModel createModel() {
        String name = WordUtils.uncapitalize(Config.class.getSimpleName());
        return GloopModelBuilder.New(name).reference(QUALIFIED_GLOOP_NAME).build();
    }

    /**
     * Builder to help build config model step by step.
     */
    public static class Builder {
        /**
         * Keep these initializers in step with the defaults in the model constructor.
         */
        private boolean followRedirect = false;
        private int maxRedirects = 50;
        private long connectTimeout = -1L;
        private long socketTimeout = -1L;
        private boolean forceSetContentLength = false;

        public Builder followRedirect(boolean followRedirect) {
            this.followRedirect = followRedirect;
            return this;
        }

        public Builder maxRedirects(int maxRedirects) {
            this.maxRedirects = maxRedirects;
            return this;
        }

        public Builder connectTimeout(long connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder socketTimeout(long socketTimeout) {
            this.socketTimeout = socketTimeout;
            return this;
        }

        public Builder forceSetContentLength(boolean forceSetContentLength) {
            this.forceSetContentLength = forceSetContentLength;
            return this;
        }

        /**
         * Builds HTTP call config object.
         *
         * @return created object.
         */
        public Config build() {
            return new Config(followRedirect,
                    maxRedirects,
                    connectTimeout,
                    socketTimeout,
                    forceSetContentLength);
        }

        /**
         * Builds model representation of HTTP call config.
         *
         * @return created model.
         */
        public GloopModel buildModel() {
            // Every key is written, defaults included, so fromModel(buildModel()) gives back
            // exactly the builder's values.
            GloopModel model = Config.createModel();
            model.setProperty(KEY_FOLLOW_REDIRECT, followRedirect);
            model.setProperty(KEY_MAX_REDIRECTS, maxRedirects);
            model.setProperty(KEY_CONNECT_TIMEOUT, connectTimeout);
            model.setProperty(KEY_SOCKET_TIMEOUT, socketTimeout);
            model.setProperty(KEY_FORCE_SET_CONTENT_LENGTH, forceSetContentLength);
            return model;
        }
    }
}
