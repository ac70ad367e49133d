package com.google.android.gms.internal.fido;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The process's registered tasks. */
final class TaskRegistry {
    private static final TaskRegistry INSTANCE = new TaskRegistry();
    final Set<Task2> tasks = ConcurrentHashMap.newKeySet();

    static TaskRegistry getInstance() {
        return INSTANCE;
    }

    final void register(Task2 task) {
        tasks.add(task);
    }
}
