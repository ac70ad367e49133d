/*
 * Stand-in for the Android system's part in running the app under Robolectric: it starts the launcher activity that
 * the manifest declares, brings up each activity that the app starts (as the activity manager would), finishes
 * those that finish, and lets the main looper and the app's own threads run in real time until the app settles.
 * It creates none of the app's classes itself; it only plays the host.
 */
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> running = new ArrayList<>();

    /** Installs the content providers that the manifest declares, as the system does when the process starts. */
    public Host() {
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
            for (ProviderInfo provider : info.providers) {
                ContentProviderClient installed = app.getContentResolver().acquireContentProviderClient(provider.authority.split(";")[0]);
                if (installed == null) {
                    Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
                } else {
                    installed.close();
                }
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the activity that the manifest declares as MAIN/LAUNCHER, as a tap on the app's icon does. */
    public Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("The manifest declares no launcher activity");
        }
        main.setClassName(app, found.get(0).activityInfo.name);
        return start(main);
    }

    /** Brings up the activity that an intent names: a new instance, or the running one gets the intent. */
    public Activity start(Intent intent) {
        String name = intent.getComponent().getClassName();
        for (ActivityController<? extends Activity> c : running) {
            if (c.get().getClass().getName().equals(name) && !c.get().isFinishing()) {
                c.newIntent(intent);
                moveToFront(c);
                return c.get();
            }
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("No activity " + name, e);
        }
        Activity front = front();
        if (front != null) {
            pause(controllerOf(front));
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).setup();
        if (front != null && !front.isFinishing()) {
            controllerOf(front).stop();
        }
        running.add(c);
        return c.get();
    }

    /**
     * Runs the main looper, the app's threads and the clock in real time, starting the activities that the app
     * starts and closing those that finish, until done answers true or the time is up. Returns what done answered.
     */
    public boolean settle(long timeoutMillis, BooleanSupplier done) {
        long end = System.currentTimeMillis() + timeoutMillis;
        long last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - last)));
            last = now;
            step();
            if (done.getAsBoolean()) {
                return true;
            }
            if (now > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** The home button: the activity in front leaves the screen, paused and stopped; launch() brings the app back. */
    public void home() {
        pause(controllerOf(front())).stop();
    }

    /** The activity in front, or null. */
    public Activity front() {
        return running.isEmpty() ? null : running.get(running.size() - 1).get();
    }

    /** The device's storage outlives the process: keeps the app's data folder in a folder of the host's. */
    public static void keepStorage(File holding) throws IOException {
        if (holding.exists()) {
            try (Stream<Path> old = Files.walk(holding.toPath())) {
                old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        copy(RuntimeEnvironment.getApplication().getDataDir().toPath(), holding.toPath());
    }

    /** Puts the data folder kept by keepStorage back, before the app starts again. */
    public static void restoreStorage(File holding) throws IOException {
        copy(holding.toPath(), RuntimeEnvironment.getApplication().getDataDir().toPath());
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private void step() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                next.setComponent(next.resolveActivity(app.getPackageManager()));
            }
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                start(next);
            }
        }
        for (ActivityController<? extends Activity> c : new ArrayList<>(running)) {
            if (c.get().isFinishing()) {
                boolean wasFront = c.get() == front();
                pause(c).stop().destroy();
                running.remove(c);
                if (wasFront && front() != null) {
                    controllerOf(front()).restart().resume();
                }
            }
        }
    }

    private void moveToFront(ActivityController<? extends Activity> c) {
        if (c.get() != front()) {
            pause(controllerOf(front())).stop();
            running.remove(c);
            running.add(c);
            c.restart().resume();
        }
    }

    /** Pauses an activity unless it is paused already: the system pauses each activity once. */
    private ActivityController<? extends Activity> pause(ActivityController<? extends Activity> c) {
        return c.get().isResumed() ? c.pause() : c;
    }

    private ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> c : running) {
            if (c.get() == activity) {
                return c;
            }
        }
        throw new IllegalStateException("Not running: " + activity);
    }
}
