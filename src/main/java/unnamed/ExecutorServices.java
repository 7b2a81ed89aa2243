/*
 * Shuts an executor down and blocks until it terminates, leaving the common ForkJoinPool and
 * already terminated executors untouched.
 */
package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public abstract class ExecutorServices {
    public static void shutdownAndAwait(ExecutorService executorService) {
        // The common pool is shared across the JVM and ignores shutdown, so it is skipped.
        if (executorService == ForkJoinPool.commonPool())
            return;

        boolean finished = executorService.isTerminated();
        if (finished) return;

        executorService.shutdown();
        boolean interrupted = false;
        // Each wait lasts up to a day and the loop repeats until termination, so this can block
        // indefinitely on tasks that never finish.
        while (!finished) {
            try {
                finished = executorService.awaitTermination(1, TimeUnit.DAYS);
            } catch (InterruptedException e) {
                // Only the first interrupt escalates to shutdownNow; waiting then continues, and
                // the interrupt status is restored afterwards so callers can still see it.
                if (!interrupted) {
                    executorService.shutdownNow();
                    interrupted = true;
                }
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
    }
}
