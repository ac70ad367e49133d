/*
 * Stand-in host launcher: starts the stand-in sync server with a content folder on its loopback port, then boots the
 * app under Robolectric (SDK 35, native graphics) from the launcher activity of its manifest, lets it settle, and
 * prints what a user would see (the activity in front, the page the main screen shows, toasts, dialogs,
 * notifications), then writes a PNG of the screen. A second start follows, as a second tap on the app's icon.
 * Usage (see README): AppLauncher [content folder, default src/main/assets/app] [png path, default target/screen.png]
 */
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.junit.runners.MethodSorters;
import org.mozilla.geckoview.GeckoView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.server.SyncServer;

public class AppLauncher {
    private static final long SETTLE_MILLIS = 60000;

    public static void main(String[] args) throws Exception {
        File content = new File(args.length > 0 ? args[0] : "src/main/assets/app");
        System.setProperty("launcher.png", new File(args.length > 1 ? args[1] : "target/screen.png").getAbsolutePath());
        SyncServer server = new SyncServer(content, SyncServer.DEFAULT_PORT);
        server.start();
        System.out.println("Stand-in server: http://127.0.0.1:" + SyncServer.DEFAULT_PORT + "/ serving " + content.getAbsolutePath());
        Result result;
        try {
            result = JUnitCore.runClasses(Run.class);
        } finally {
            server.stop();
        }
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The boot itself, inside Robolectric's sandbox: a first start after install, then a second start. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @FixMethodOrder(MethodSorters.NAME_ASCENDING)
    public static class Run {
        private static final File STORAGE = new File(System.getProperty("launcher.png")).getParentFile();

        @Test
        public void start1() throws Exception {
            Host host = boot("first start");
            writePng(host.front(), new File(System.getProperty("launcher.png")));
            // Robolectric gives each test a fresh app data folder. A device keeps the app's data
            // across restarts, so the first start's folder is copied out here and put back at the
            // top of start2.
            Host.keepStorage(new File(STORAGE, "launcher-storage"));
        }

        @Test
        public void start2() throws Exception {
            Host.restoreStorage(new File(STORAGE, "launcher-storage"));
            boot("second start");
        }

        private static Host boot(String title) {
            System.out.println("== " + title);
            Host host = new Host();
            host.launch();
            String[] shown = {""};
            BooleanSupplier watch = () -> {
                String screen = textsOf(host.front());
                if (!screen.equals(shown[0])) {
                    System.out.println("Shows: " + screen);
                    shown[0] = screen;
                }
                return false;
            };
            host.settle(SETTLE_MILLIS, () -> watch.getAsBoolean() || pageOf(host.front()) != null);
            host.settle(3000, watch);
            report(host.front());
            return host;
        }
    }

    /** The page that the main screen's GeckoView shows, or null. */
    public static String pageOf(Activity activity) {
        GeckoView view = activity == null ? null : find(activity.getWindow().getDecorView(), GeckoView.class);
        return view == null || view.getSession() == null ? null : view.getSession().getUri();
    }

    /** The activity in front and the texts it shows. */
    static String textsOf(Activity activity) {
        if (activity == null) {
            return "nothing";
        }
        StringBuilder texts = new StringBuilder(activity.getClass().getSimpleName());
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    static void report(Activity front) {
        System.out.println("In front: " + (front == null ? "nothing" : front.getClass().getName()));
        System.out.println("Page: " + pageOf(front));
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            System.out.println("Toast: " + textOf(toast));
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = find(dialog.getWindow().getDecorView(), TextView.class);
            System.out.println("Dialog" + (dialog.isShowing() ? "" : " (closed)") + ": " + (message == null ? "" : message.getText()));
        }
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    private static CharSequence textOf(Toast toast) {
        TextView view = toast.getView() == null ? null : find(toast.getView(), TextView.class);
        return view != null ? view.getText() : ReflectionHelpers.<String>getField(shadowOf(toast), "text");
    }

    static void writePng(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file.getAbsolutePath());
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
