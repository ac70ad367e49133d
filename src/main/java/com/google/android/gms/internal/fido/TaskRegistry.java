/*
 * Process-wide singleton that keeps registered tasks in a concurrent set, so any thread may
 * register and duplicates collapse into one entry.
 */
package com.google.android.gms.internal.fido;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The process's registered tasks. */
final class TaskRegistry {
    private static final TaskRegistry INSTANCE = new TaskRegistry();
    final Set<Task> tasks = ConcurrentHashMap.newKeySet();

    static TaskRegistry getInstance() {
        return INSTANCE;
    }

    final void register(Task task) {
        tasks.add(task);
    }
}
