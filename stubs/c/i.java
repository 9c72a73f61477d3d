package c;

import java.util.concurrent.Executor;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

/**
 * Adapter for a shrunk library name: bolts.Task, handing every call on to bolts-tasks.
 * a and b are Task.BACKGROUND_EXECUTOR and Task.UI_THREAD_EXECUTOR; b() is Task.create();
 * c() to g() are isCompleted, isCancelled, isFaulted, getResult and getError; b(g, Executor) is
 * onSuccessTask and a(g, Executor) continueWithTask.
 */
public class i<T> {

    public static final Executor a = Task.BACKGROUND_EXECUTOR;
    public static final Executor b = Task.UI_THREAD_EXECUTOR;

    private final Task<T> task;

    private i(Task<T> task) {
        this.task = task;
    }

    public static <T> i<T>.a_2 b() {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        return new i<>(source.getTask()).new a_2(source);
    }

    public boolean c() {
        return task.isCompleted();
    }

    public boolean d() {
        return task.isCancelled();
    }

    public boolean e() {
        return task.isFaulted();
    }

    public T f() {
        return task.getResult();
    }

    public Exception g() {
        return task.getError();
    }

    public <R> i<R> b(final g<T, i<R>> continuation, Executor executor) {
        return new i<>(task.onSuccessTask(adapt(continuation), executor));
    }

    public <R> i<R> a(final g<T, i<R>> continuation, Executor executor) {
        return new i<>(task.continueWithTask(adapt(continuation), executor));
    }

    private static <T, R> Continuation<T, Task<R>> adapt(final g<T, i<R>> continuation) {
        return new Continuation<T, Task<R>>() {
            @Override
            public Task<R> then(Task<T> completed) throws Exception {
                return continuation.then(new i<>(completed)).task;
            }
        };
    }

    /** Adapter for Task.TaskCompletionSource: a() getTask, b(T) setResult, b(Exception) setError, c() setCancelled. */
    public class a_2 {
        private final TaskCompletionSource<T> source;

        a_2(TaskCompletionSource<T> source) {
            this.source = source;
        }

        public i<T> a() {
            return i.this;
        }

        public void b(T result) {
            source.setResult(result);
        }

        public void b(Exception error) {
            source.setError(error);
        }

        public void c() {
            source.setCancelled();
        }
    }
}
