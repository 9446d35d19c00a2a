package app.handler;

import android.os.Handler;
import android.os.Looper;

import java.util.Collection;

/**
 * Utilities for executing code on Android's main thread.
 *
 * <p>Most Android UI components
 * (Views, Fragments, Activities, etc.)
 * can only be safely modified from the main thread.
 * Using helpers in this class ensures that operations
 * are either executed immediately (if already on the main thread)
 * or safely posted to the main {@link android.os.Handler}.
 */
public class MainThread {

    /**
     * A {@link Handler} associated with the main (UI) thread’s {@link Looper}.
     *
     * <p>Generally, use {@link #runOnMainThread(Runnable)} or
     * {@link #postOnMainDelayed(Runnable, long)} instead.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Runs the provided {@link Runnable} on the main thread.
     *
     * <p>If the current thread is already the main thread,
     * the action is executed immediately.
     * Otherwise, it is posted to the main thread’s queue.
     *
     * @param action the task to run
     */
    public static void runOnMainThread(Runnable action) {
        // Comparing loopers tells whether the caller is on the main thread. If it is, the action
        // runs before this method returns instead of waiting behind queued messages.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            // Posted actions run in posting order, after work already queued.
            mainHandler.post(action);
        }
    }

    /**
     * Posts a {@link Runnable} on the main thread after a delay.
     *
     * @param action      the task to run
     * @param delayMillis delay in milliseconds before execution
     */
    public static void postOnMainDelayed(Runnable action, long delayMillis) {
        // This always goes through the queue. It never runs inline, even from the main thread with
        // a delay of zero.
        mainHandler.postDelayed(action, delayMillis);
    }

    /**
     * Iterates over each item of a collection and runs a callback for it
     * on the main thread.
     *
     * <p>Each item is processed via {@link Handler#post(Runnable)},
     * so the callback runs sequentially on the main thread.
     *
     * <p>This method does <strong>not</strong> wait for all callbacks to finish.
     *
     * @param items    the collection of items to process
     * @param callback a callback applied to each item on the main thread
     * @param <T>      type of the items in the collection
     */
    public static <T> void forEachOnMain(Collection<T> items, ItemAction<T> callback) {
        // Each item gets its own message, so other queued work may run between two callbacks. An
        // empty collection posts nothing.
        for (T item : items) {
            // The lambda captures this iteration's item, so the collection is not read again when
            // the callback runs.
            mainHandler.post(() -> callback.accept(item));
        }
    }

    /**
     * Interface for use in
     * {@link MainThread#forEachOnMain(Collection, ItemAction)}.
     *
     * @param <T> type of item
     */
    public interface ItemAction<T> {
        /**
         * Callback to run for each item.
         *
         * @param item the item to process
         */
        void accept(T item);

    }

}
