package org.mozilla.geckoview;

/** Stand-in for GeckoView's WebRequestError (GeckoView is not served here): why a page failed to load. */
public class WebRequestError extends Exception {
    public final int code;
    public final int category;

    public WebRequestError(final int code, final int category) {
        this.code = code;
        this.category = category;
    }
}
