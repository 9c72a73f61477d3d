/*
 * Task helpers for the Bolts library. onSuccessChain links continuations so that a fault or
 * cancellation skips the rest. whenAll waits for every task, counting completions with an atomic
 * counter, and then judges their outcomes in list order.
 */
package com.veldenia.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

/** Helpers for chaining and joining tasks. */
public class BoltsUtils {

    /**
     * Runs the continuation on whichever thread completed the task, so the counter is decremented
     * with no thread hop.
     */
    private static final Executor IMMEDIATE = new Executor() {
        @Override
        public void execute(Runnable command) {
            command.run();
        }
    };

    public interface ResultAggregator<T, R> {
        R getResult(List<T> results);
    }

    /** Runs each continuation after the previous one succeeded, on the executor. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> Task<T> onSuccessChain(Task<T> start, List<Continuation> continuations, Executor executor) {
        Task<T> task = start;
        for (Continuation continuation : continuations) {
            // onSuccessTask passes a fault or cancellation straight through without running the
            // continuation; an empty list returns start itself.
            task = task.onSuccessTask(continuation, executor);
        }
        return task;
    }

    /**
     * Completes when every task has: faulted with the first fault found, cancelled if any was
     * cancelled, otherwise with the aggregate of their results in list order.
     */
    public static <T, R> Task<R> whenAll(final List<Task<T>> tasks, final ResultAggregator<T, R> aggregator) {
        final TaskCompletionSource<R> result = new TaskCompletionSource<>();
        final AtomicInteger remaining = new AtomicInteger(tasks.size());
        for (Task<T> task : tasks) {
            task.continueWithTask(new Continuation<T, Task<Void>>() {
                @Override
                public Task<Void> then(Task<T> done) {
                    // Only the task that finishes last sees zero, so complete runs once; with
                    // three tasks, it is the third completion that triggers it.
                    if (remaining.decrementAndGet() == 0) {
                        complete(tasks, aggregator, result);
                    }
                    return Task.forResult(null);
                }
            }, IMMEDIATE);
        }
        return result.getTask();
    }

    private static <T, R> void complete(List<Task<T>> tasks, ResultAggregator<T, R> aggregator, TaskCompletionSource<R> result) {
        List<T> results = new ArrayList<>();
        for (Task<T> task : tasks) {
            // Checked in list order, so a fault in the second task wins over a cancellation in the
            // third.
            if (task.isFaulted()) {
                result.setError(task.getError());
                return;
            }
            if (task.isCancelled()) {
                result.setCancelled();
                return;
            }
            results.add(task.getResult());
        }
        try {
            result.setResult(aggregator.getResult(results));
        } catch (RuntimeException e) {
            result.setError(e);
        }
    }
}
