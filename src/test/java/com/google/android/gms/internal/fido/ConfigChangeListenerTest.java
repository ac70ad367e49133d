/*
 * Checks how ConfigChangeWatcher decides whether to register a config listener. Each watcher gets
 * an executor that runs tasks inline and a callback supplier that yields either a counting
 * callback or null. The tests then fire ConfigRegistry notifications and check the names the
 * listener collected and the callback count. They cover de-duplication by key, the case with no
 * callback and no requirement, and waiting until a locked user unlocks.
 */
package com.google.android.gms.internal.fido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.UserManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigChangeListenerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts callback runs within one test; JUnit makes a fresh test instance per test method, so
     * the count starts at zero each time.
     */
    private final AtomicInteger callbacks = new AtomicInteger();
    private final List<String> seen = new ArrayList<>();

    private ConfigChangeWatcher watcher(boolean withCallback) {
        ConfigChangeCallback callback = callbacks::incrementAndGet;
        // Using Runnable::run as the executor makes registration and dispatch happen on the
        // calling thread, so the assertions need no waiting.
        return new ConfigChangeWatcher(app, () -> (Executor) Runnable::run, () -> withCallback ? callback : null, ConfigRegistry::getInstance);
    }

    @Test
    public void listenerRegistersOncePerKeyAndCallbackFiresOncePerEvent() {
        ConfigChangeWatcher watcher = watcher(true);
        ListenableCompletableFuture first = watcher.register(new ListenerKey(0), false, seen::add);
        // Registering again with an equal key hands back the same future instead of adding a
        // second listener, so "cfg" is collected once, not twice.
        ListenableCompletableFuture again = watcher.register(new ListenerKey(0), false, seen::add);
        watcher.register(new ListenerKey(1), false, name -> true);
        assertSame(first, again);
        assertTrue(first.isDone());
        ConfigRegistry.getInstance().notifyChanged("cfg");
        assertEquals(List.of("cfg"), seen);
        // Two keys are registered, yet one notification counts one callback, so the callback
        // follows the event and not each listener.
        assertEquals(1, callbacks.get());
    }

    @Test
    public void withoutCallbackAndNotRequiredNothingRegisters() {
        // With no callback and required set to false, register completes at once without
        // subscribing, so the later notification reaches no listener.
        assertTrue(watcher(false).register(new ListenerKey(0), false, seen::add).isDone());
        ConfigRegistry.getInstance().notifyChanged("cfg");
        assertEquals(List.of(), seen);
    }

    @Test
    public void lockedUserRegistersAfterUnlock() {
        // The UserManager shadow reports the user as locked, so a registration that requires
        // registering has to wait for the unlock.
        shadowOf(app.getSystemService(UserManager.class)).setUserUnlocked(false);
        ListenableCompletableFuture result = watcher(false).register(new ListenerKey(0), true, seen::add);
        assertFalse(result.isDone());
        app.sendBroadcast(new Intent(Intent.ACTION_USER_UNLOCKED));
        // The unlock broadcast is delivered on the main looper, which must be idled before the
        // future can complete.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(result.isDone());
        ConfigRegistry.getInstance().notifyChanged("cfg");
        assertEquals(List.of("cfg"), seen);
    }
}
