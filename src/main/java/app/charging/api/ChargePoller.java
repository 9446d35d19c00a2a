package app.charging.api;

import app.handler.MainThread;

/**
 * Runs poll() on the main handler after a delay; poll() schedules the next run itself.
 */
public abstract class ChargePoller {

    private final Runnable pollTask = this::poll;

    public void start(long delayMillis) {
        scheduleNext(delayMillis);
    }

    public void scheduleNext(long delayMillis) {
        MainThread.postOnMainDelayed(pollTask, delayMillis);
    }

    public abstract void poll();
}
