/*
 * Adapts two kinds of target to the Executor interface, chosen by the type code given at
 * construction. Type 0 treats the target as a TaskExecutor and forwards each runnable to its
 * main-thread executor. Any other type treats the target as an Android Handler and posts the
 * runnable to its message queue.
 */
package executor;

import android.os.Handler;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import androidx.work.impl.utils.taskexecutor.TaskExecutor;

public final class HandlerExecutor implements Executor {
    public final int type;

    public final Object target;

    public HandlerExecutor(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override // java.util.concurrent.Executor
    public final void execute(Runnable runnable) {
        // Type 0 runs on the task executor's main-thread executor, otherwise the target is the handler itself
        switch (this.type) {
            case 0:
                ((TaskExecutor) this.target).getMainThreadExecutor().execute(runnable);
                break;
            default:
                Objects.requireNonNull(runnable);
                Handler handler = (Handler) this.target;
                // Handler.post returns false when its looper is quitting, so the task is refused
                // with an exception instead of being silently dropped.
                if (!handler.post(runnable)) {
                    throw new RejectedExecutionException(handler + " is shutting down");
                }
                break;
        }
    }
}
