/*
 * Adapts an Android Handler to Executor, so task continuations run on that handler's looper
 * thread; post always queues the task and never runs it inline.
 */
package com.veldenia.smma.session.executors;

import android.os.Handler;

import java.util.concurrent.Executor;

/** Runs each task on the handler's thread. */
public class HandlerExecutor implements Executor {

    private final Handler handler;

    public HandlerExecutor(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void execute(Runnable task) {
        handler.post(task);
    }
}
