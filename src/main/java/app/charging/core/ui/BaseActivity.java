/*
 * Gives the sample screens one private SharedPreferences file, "settings", behind typed get and
 * set helpers, plus dialogs for text, number and single-choice input and message dialogs whose OK
 * can run a follow-up. It also tracks at most one BusyIndicator: showing one dismisses the current
 * one first, and hideProgress, which showError calls too, dismisses it and clears the field.
 * Prompt callbacks run only on OK or on picking an option; cancel runs nothing.
 */
package app.charging.core.ui;

import android.content.SharedPreferences;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.charging.core.StringUtils;

import io.quisque.enelxsdk.sample.R;

/**
 * The sample screens' base: settings kept in SharedPreferences, prompts, alerts, messages and the
 * busy indicator.
 */
public class BaseActivity extends AppCompatActivity {

    public interface UidCallback {
        void accept(String value);
    }

    public interface MaxDistanceCallback {
        void accept(int value);
    }

    public interface OptionCallback {
        void accept(int index);
    }

    /**
     * The indicator on screen, or null; only BusyIndicator.show sets it and only hideProgress
     * clears it.
     */
    private BusyIndicator busyIndicator;

    /**
     * Every screen shares this one file, so keys must not clash between screens.
     */
    private SharedPreferences settings() {
        return getSharedPreferences("settings", MODE_PRIVATE);
    }

    /**
     * The stored value, or the given string resource when nothing (or an empty text) is stored.
     */
    public String getStringSetting(String key, @StringRes int defaultResId) {
        String value = settings().getString(key, null);
        // A stored "" also falls back to the resource; the overload below returns a stored "" as
        // is and uses its default only when the key is absent.
        return StringUtils.isNotEmpty(value) ? value : getString(defaultResId);
    }

    public String getStringSetting(String key, String defaultValue) {
        return settings().getString(key, defaultValue);
    }

    public void setStringSetting(String key, String value) {
        // apply saves in the background, but the next read through settings() already sees the new
        // value.
        settings().edit().putString(key, value).apply();
    }

    public int getIntSetting(String key, int defaultValue) {
        return settings().getInt(key, defaultValue);
    }

    public void setIntSetting(String key, int value) {
        settings().edit().putInt(key, value).apply();
    }

    public void showTextPrompt(@StringRes int titleResId, String value, UidCallback callback) {
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setText(value);
        // The text is trimmed before it is passed on; an empty field gives "", not null.
        showPrompt(titleResId, input, () -> callback.accept(input.getText().toString().trim()));
    }

    /**
     * Text that is no whole number is passed on as -1.
     */
    public void showIntPrompt(@StringRes int titleResId, int value, MaxDistanceCallback callback) {
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        input.setText(String.valueOf(value));
        showPrompt(titleResId, input, () -> {
            int number;
            try {
                // Example: " 25 " gives 25; an empty field or a value beyond int range such as
                // 99999999999 throws and becomes -1.
                number = Integer.parseInt(input.getText().toString().trim());
            } catch (NumberFormatException e) {
                number = -1;
            }
            callback.accept(number);
        });
    }

    private void showPrompt(@StringRes int titleResId, EditText input, Runnable onOk) {
        // The cancel button has no listener, so it closes the dialog without running onOk.
        new AlertDialog.Builder(this)
                .setTitle(titleResId)
                .setView(input)
                .setPositiveButton(R.string.ok, (dialog, which) -> onOk.run())
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Labels are resolved in array order, so the index handed to the callback matches the position
     * in optionResIds.
     */
    public void showOptionsDialog(@StringRes int titleResId, int[] optionResIds, int checkedIndex, OptionCallback callback) {
        String[] options = new String[optionResIds.length];
        for (int i = 0; i < options.length; i++) {
            options[i] = getString(optionResIds[i]);
        }
        new AlertDialog.Builder(this)
                .setTitle(titleResId)
                .setSingleChoiceItems(options, checkedIndex, (dialog, which) -> {
                    // Dismissing on the first tap makes the pick final without an OK button.
                    dialog.dismiss();
                    callback.accept(which);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public void showAlert(@StringRes int messageResId) {
        showAlert(messageResId, null);
    }

    /**
     * The action, when not null, runs once the alert is confirmed.
     */
    public void showAlert(@StringRes int messageResId, Runnable action) {
        showDialog(getString(messageResId), action);
    }

    public void showMessage(String message) {
        showDialog(message, null);
    }

    public void showMessageAndThen(@StringRes int messageResId, Runnable action) {
        showDialog(getString(messageResId), action);
    }

    private void showDialog(String message, Runnable action) {
        // Only an OK button is offered; closing the dialog any other way does not run the action.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    if (action != null) {
                        action.run();
                    }
                })
                .show();
    }

    /**
     * Ends a call or a write that failed: takes down the busy indicator and tells the error.
     */
    public void showError(Object error) {
        hideProgress();
        // error must not be null, since its toString goes into the message.
        showMessage(getString(R.string.alert_error, error.toString()));
    }

    /**
     * Takes down the busy indicator that is showing, if any.
     */
    public void hideProgress() {
        if (busyIndicator != null) {
            busyIndicator.dialog.dismiss();
            // Clearing the field after dismissing makes a second call do nothing.
            busyIndicator = null;
        }
    }

    /**
     * A dialog that shows a spinner and a text while a call or a write runs. Showing one replaces
     * the one showing; hideProgress takes it down.
     */
    public class BusyIndicator {
        private final AlertDialog dialog;

        /**
         * setCancelable(false) keeps back presses and outside taps from closing it, so only
         * hideProgress takes it down.
         */
        public BusyIndicator(@StringRes int messageResId) {
            dialog = new AlertDialog.Builder(BaseActivity.this)
                    .setMessage(messageResId)
                    .setView(new ProgressBar(BaseActivity.this))
                    .setCancelable(false)
                    .create();
        }

        public void show() {
            // Example: with A showing, B.show dismisses A, then B takes the field and appears.
            hideProgress();
            busyIndicator = this;
            dialog.show();
        }
    }
}
