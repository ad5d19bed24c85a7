/* Stand-in for the platform: one single-thread executor per task type; tasks run in the order given, and a failure is logged. */
package kd.bos.svc.thread;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SvcThreadPools {
    private static final Map<SvcTaskType, ExecutorService> POOLS = new ConcurrentHashMap<>();

    public static Future<?> execute(Runnable task, SvcTaskType type) {
        return POOLS.computeIfAbsent(type, t -> Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, t.name());
            thread.setDaemon(true);
            return thread;
        })).submit(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                Logger.getLogger(SvcThreadPools.class.getName()).log(Level.SEVERE, "task failed", e);
                throw e;
            }
        });
    }
}
