package org.mozilla.geckoview;

/** Stand-in for GeckoView's AllowOrDeny (GeckoView is not served here). */
public enum AllowOrDeny {
    ALLOW, DENY
}
