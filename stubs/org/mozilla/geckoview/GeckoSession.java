package org.mozilla.geckoview;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for GeckoView's GeckoSession (GeckoView is not served here). It renders nothing, crashes
 * never and shows no prompts, but like the engine it passes every load through the
 * NavigationDelegate and shows the page only when allowed.
 * For whoever acts as the page: getUri() is the page shown now; loadUri(uri) is the page navigating.
 */
public class GeckoSession {
    private final GeckoSessionSettings settings = new GeckoSessionSettings();
    private final List<String> history = new ArrayList<>();
    private NavigationDelegate navigationDelegate;

    public GeckoSessionSettings getSettings() {
        return settings;
    }

    public void setPromptDelegate(final PromptDelegate delegate) {
    }

    public void setContentDelegate(final ContentDelegate delegate) {
    }

    public void setNavigationDelegate(final NavigationDelegate delegate) {
        navigationDelegate = delegate;
    }

    public void open(final GeckoRuntime runtime) {
    }

    public void close() {
    }

    public void load(final Loader loader) {
        loadUri(loader.uri);
    }

    public void loadUri(final String uri) {
        GeckoResult<AllowOrDeny> result = navigationDelegate == null ? null
                : navigationDelegate.onLoadRequest(this, new NavigationDelegate.LoadRequest(uri, NavigationDelegate.TARGET_WINDOW_CURRENT));
        if (result == null) {
            history.add(uri);
        } else {
            result.accept(answer -> {
                if (answer != AllowOrDeny.DENY) {
                    history.add(uri);
                }
            }, error -> { });
        }
    }

    public void goBack() {
        if (history.size() > 1) {
            history.remove(history.size() - 1);
        }
    }

    /** The URI of the page shown now, null before the first load. */
    public String getUri() {
        return history.isEmpty() ? null : history.get(history.size() - 1);
    }

    public static class Loader {
        private String uri;

        public Loader uri(final String uri) {
            this.uri = uri;
            return this;
        }

        public Loader uri(final Uri uri) {
            return uri(uri.toString());
        }
    }

    public interface PromptDelegate {
    }

    public interface ContentDelegate {
        default void onCrash(final GeckoSession session) {
        }

        default void onKill(final GeckoSession session) {
        }
    }

    public interface NavigationDelegate {
        int TARGET_WINDOW_CURRENT = 1;
        int TARGET_WINDOW_NEW = 2;

        /** A null result allows the load. */
        default GeckoResult<AllowOrDeny> onLoadRequest(final GeckoSession session, final LoadRequest request) {
            return null;
        }

        default GeckoResult<String> onLoadError(final GeckoSession session, final String uri, final WebRequestError error) {
            return null;
        }

        class LoadRequest {
            public final String uri;
            public final int target;

            LoadRequest(final String uri, final int target) {
                this.uri = uri;
                this.target = target;
            }
        }
    }
}
