package com.veldenia.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import c.g;
import c.i;

/** Helpers for chaining and joining tasks. */
public class BoltsUtils {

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
    public static <T> i<T> onSuccessChain(i<T> start, List<g> continuations, Executor executor) {
        i<T> task = start;
        for (g continuation : continuations) {
            task = task.b(continuation, executor);
        }
        return task;
    }

    /**
     * Completes when every task has: faulted with the first fault found, cancelled if any was
     * cancelled, otherwise with the aggregate of their results in list order.
     */
    public static <T, R> i<R> whenAll(final List<i<T>> tasks, final ResultAggregator<T, R> aggregator) {
        final i<R>.a_2 result = i.b();
        final AtomicInteger remaining = new AtomicInteger(tasks.size());
        for (i<T> task : tasks) {
            task.a(new g<T, i<Void>>() {
                @Override
                public i<Void> then(i<T> done) {
                    if (remaining.decrementAndGet() == 0) {
                        complete(tasks, aggregator, result);
                    }
                    i<Void>.a_2 finished = i.b();
                    finished.b((Void) null);
                    return finished.a();
                }
            }, IMMEDIATE);
        }
        return result.a();
    }

    private static <T, R> void complete(List<i<T>> tasks, ResultAggregator<T, R> aggregator, i<R>.a_2 result) {
        List<T> results = new ArrayList<>();
        for (i<T> task : tasks) {
            if (task.e()) {
                result.b(task.g());
                return;
            }
            if (task.d()) {
                result.c();
                return;
            }
            results.add(task.f());
        }
        try {
            result.b(aggregator.getResult(results));
        } catch (RuntimeException e) {
            result.b(e);
        }
    }
}
