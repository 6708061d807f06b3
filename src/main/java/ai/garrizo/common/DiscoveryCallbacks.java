/*
 * Wraps a worker executor so that submitted work is dropped once the closed flag is set. The flag
 * is checked before submitting and again when the task runs.
 */
package ai.garrizo.common;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BooleanSupplier;

public final class DiscoveryCallbacks implements Executor {
    private final Executor worker;
    private final BooleanSupplier closed;

    public DiscoveryCallbacks(Executor worker, BooleanSupplier closed) {
        this.worker = worker;
        this.closed = closed;
    }

    @Override
    public void execute(Runnable work) {
        if (closed.getAsBoolean())
            return;
        try {
            // The inner check covers tasks queued before close() but run after it.
            worker.execute(() -> {
                if (!closed.getAsBoolean())
                    work.run();
            });
        } catch (RejectedExecutionException ignored) {
            // close() shut the owned worker down during the check-then-submit window.
        }
    }
}
