// Stand-in for Velocity's API (not served here): only the members CalmoAnnounce calls.
package com.velocitypowered.api.scheduler;

import java.util.concurrent.TimeUnit;

public interface Scheduler {
    TaskBuilder buildTask(Object plugin, Runnable runnable);

    interface TaskBuilder {
        TaskBuilder repeat(long time, TimeUnit unit);

        void schedule();
    }
}
