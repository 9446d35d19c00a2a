package io.quisque.enelxsdk.sample;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

/**
 * What a person does on a screen: answer dialogs, wait for what the main thread shows.
 */
final class Ui {

    private Ui() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Lets time pass on the main thread, 100 ms a step, until the condition holds; HTTP answers come
     * from other threads, in real time.
     */
    static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            idleFor(100);
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The latest dialog's message, or null. */
    static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView view = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return view == null ? null : view.getText().toString();
    }

    /** Waits for a dialog with the message, and confirms it. */
    static void expectMessage(String message) {
        waitUntil(() -> message.equals(message()));
        ok();
    }

    static void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Types into the latest prompt and confirms it. */
    static void type(String text) {
        editText(dialog().getWindow().getDecorView()).setText(text);
        ok();
    }

    static void choose(int index) {
        dialog().getListView().performItemClick(null, index, index);
        idle();
    }

    static void click(View view) {
        view.performClick();
        idle();
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
