/*
 * Wraps a task so that any Throwable it throws is swallowed, and running is reset in finally, so
 * isRunnig turns false even after a failure.
 */
package com.up.ads.core.task;

/**
 * A runnable that knows whether it is running right now, so a caller can skip re-posting it.
 */
public class TaskHandle implements Runnable {
    private final Runnable task;
    private volatile boolean running;

    public TaskHandle(Runnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        running = true;
        try {
            task.run();
        } catch (Throwable ignored) {
        } finally {
            running = false;
        }
    }

    public boolean isRunnig() {
        return running;
    }
}
