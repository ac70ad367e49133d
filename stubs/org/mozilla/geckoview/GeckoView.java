package org.mozilla.geckoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** Stand-in for GeckoView's GeckoView (GeckoView is not served here): the view that shows a session; it renders nothing. */
public class GeckoView extends FrameLayout {
    private GeckoSession session;

    public GeckoView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSession(final GeckoSession session) {
        this.session = session;
    }

    public GeckoSession getSession() {
        return session;
    }
}
