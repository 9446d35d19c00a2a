package app.handler;

/**
 * A wrapper Runnable that runs a task and then reposts itself on the main handler
 * after {@code delayMillis}, repeating until it is removed.
 *
 * <p>This loop must be stopped manually by calling
 * {@link MainThread#mainHandler} {@code .removeCallbacks}
 * with this object as the argument.
 */
public final class PeriodicRunnable implements Runnable {

    public final Runnable task;
    public final long delayMillis;

    @Override
    public void run() {
        // Reposts only after the task returns, so the delay counts from the end of each run, and a
        // thrown exception ends the loop.
        task.run();
        MainThread.mainHandler.postDelayed(this, delayMillis);
    }

    public PeriodicRunnable(Runnable task, long delayMillis) {
        this.task = task;
        this.delayMillis = delayMillis;
    }

}
