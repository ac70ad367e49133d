package org.mozilla.geckoview;

import org.json.JSONObject;
import org.mozilla.gecko.util.ThreadUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for GeckoView's WebExtension (GeckoView is not served here). The extension's background
 * script connects to the native app as soon as the app sets a MessageDelegate for it; the Port
 * then carries messages both ways.
 * For whoever acts as the page (a test, a launcher): Port.connected is the port connected last;
 * port.sendFromPage(message) hands a page message (e.g. a {"command": ...} JSONObject) to the app's
 * PortDelegate on the main thread; port.posted holds what the app posted to the page, oldest first.
 */
public class WebExtension {
    WebExtension() {
    }

    public void setMessageDelegate(final MessageDelegate delegate, final String nativeApp) {
        Port port = new Port();
        Port.connected = port;
        delegate.onConnect(port);
    }

    public interface MessageDelegate {
        default void onConnect(final Port port) {
        }
    }

    public interface PortDelegate {
        void onPortMessage(Object message, Port port);

        void onDisconnect(Port port);
    }

    public static class Port {
        public static volatile Port connected;
        public final BlockingQueue<JSONObject> posted = new LinkedBlockingQueue<>();
        private PortDelegate delegate;

        Port() {
        }

        public void postMessage(final JSONObject message) {
            posted.add(message);
        }

        public void setDelegate(final PortDelegate delegate) {
            this.delegate = delegate;
        }

        public void sendFromPage(final Object message) {
            ThreadUtils.runOnUiThread(() -> delegate.onPortMessage(message, this));
        }
    }
}
