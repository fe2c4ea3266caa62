package com.calvinor.android.common.http;

/**
 * A GET request with options for its headers and cache handling.
 */
public final class CacheRequest {

    /**
     * Fields are copied once from the builder, so later changes to the builder do not affect a
     * built request.
     */
    final boolean forceNetwork;
    final String url;
    final boolean sendUserAgent;
    final Integer maxAge;
    final boolean acceptIdentity;
    final boolean forceCache;

    /**
     * No checks are done here; the url check lives in Builder.build().
     */
    public CacheRequest(Builder builder) {
        this.forceNetwork = builder.forceNetwork;
        this.url = builder.url;
        this.sendUserAgent = builder.sendUserAgent;
        this.maxAge = builder.maxAge;
        this.acceptIdentity = builder.acceptIdentity;
        this.forceCache = builder.forceCache;
    }

    public static final class Builder {
        public boolean forceNetwork;
        String url;
        public boolean sendUserAgent;
        public Integer maxAge;
        /**
         * This field has no setter in the builder, so it stays false unless set within the
         * package.
         */
        boolean acceptIdentity;
        public boolean forceCache;

        /** Sets the URL target of this request. */
        public Builder url(String url) {
            // Fails fast on null so the error points at the caller rather than at build time.
            if (url == null) {
                throw new NullPointerException("url == null");
            }
            this.url = url;
            return this;
        }

        /**
         * Returns a new request. Throws if no URL is set.
         */
        public CacheRequest build() {
            if (url == null) {
                throw new IllegalStateException("url == null");
            }
            return new CacheRequest(this);
        }
    }
}
