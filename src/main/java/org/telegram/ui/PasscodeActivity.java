/*
 * Shows a numeric passcode field that either checks the typed code against a stored salted SHA-256
 * hash or, while creating, takes the code twice and stores a new salt and hash in the global main
 * settings. createView builds the title and the field, and the keyboard action calls onDone.
 * onDone decides the mode on every call through isCreating, so a TYPE_CHECK screen opened with no
 * stored hash acts as a create screen. An accepted code hides the keyboard, calls the delegate if
 * one is set and closes the fragment; a rejected code goes through onWrong.
 */
package org.telegram.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BackDrawable;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/**
 * The app passcode: TYPE_CHECK asks for it and tells the delegate when it was right; TYPE_SET
 * (and TYPE_CHECK while no passcode exists) asks for a new one twice and stores its salted hash.
 */
public class PasscodeActivity extends BaseFragment {

    public static final int TYPE_SET = 0;
    public static final int TYPE_CHECK = 1;

    public interface Delegate {
        void didAcceptedPassword(PasscodeActivity fragment);
    }

    private final int type;
    private Delegate delegate;
    private TextView titleView;
    private EditText passcodeField;
    /**
     * Holds the first typing between the two create steps. Null means the next accepted typing is
     * the first one; a mismatch on the second typing sets it back to null.
     */
    private String firstEntry;

    public PasscodeActivity(int type) {
        super();
        this.type = type;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    private static SharedPreferences prefs() {
        return MessagesController.getGlobalMainSettings();
    }

    /**
     * A passcode counts as existing once the hash key is present, whatever its value; the salt key
     * is not checked.
     */
    private static boolean hasPasscode() {
        return prefs().contains("passcodeHash");
    }

    /**
     * Feeds the Base64-decoded salt bytes and then the passcode's UTF-8 bytes into one digest. It
     * returns the digest as Base64 without line breaks, which is the form the hash is stored in
     * and compared in. Exceptions are logged.
     */
    private static String hash(String passcode, String salt) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(Base64.decode(salt, Base64.NO_WRAP));
            digest.update(passcode.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
        } catch (Exception e) {
            FileLog.e(e);
            return "";
        }
    }

    /**
     * Reads the preferences on each call, so the mode is decided again at every done action rather
     * than once at construction.
     */
    private boolean isCreating() {
        return type == TYPE_SET || !hasPasscode();
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonDrawable(new BackDrawable(false));
        actionBar.setTitle(LocaleController.getString(R.string.PasscodeTitle));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                }
            }
        });

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite, getResourceProvider()));

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, getResourceProvider()));
        titleView.setText(LocaleController.getString(isCreating() ? R.string.PasscodeCreate : R.string.PasscodeEnter));
        content.addView(titleView, LayoutHelper.createLinear(-1, -2, 24, 48, 24, 0));

        passcodeField = new EditText(context);
        passcodeField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        passcodeField.setGravity(Gravity.CENTER);
        passcodeField.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, getResourceProvider()));
        // Numeric keypad with the typed digits masked.
        passcodeField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        passcodeField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Returns true for every action id, so any editor action runs onDone and is consumed, not
        // only the done action.
        passcodeField.setOnEditorActionListener((v, actionId, event) -> {
            onDone();
            return true;
        });
        content.addView(passcodeField, LayoutHelper.createLinear(220, -2, Gravity.CENTER_HORIZONTAL, 0, 24, 0, 0));

        fragmentView = content;
        return content;
    }

    private void onDone() {
        String text = passcodeField.getText().toString();
        // Codes shorter than four characters are rejected in both modes before firstEntry or the
        // preferences are touched. For example, "123" clears and shakes without counting as the
        // first typing.
        if (text.length() < 4) {
            onWrong();
            return;
        }
        if (isCreating()) {
            if (firstEntry == null) {
                firstEntry = text;
                passcodeField.setText("");
                titleView.setText(LocaleController.getString(R.string.PasscodeReEnter));
                return;
            }
            // A mismatch restarts creation from the first typing. For example, "1234" then "1243"
            // resets firstEntry and the title.
            if (!firstEntry.equals(text)) {
                firstEntry = null;
                titleView.setText(LocaleController.getString(R.string.PasscodeCreate));
                onWrong();
                return;
            }
            // Makes 16 fresh random bytes each time a code is stored, so the same code gives a
            // different hash each time. The salt and the hash are written in one edit, and apply
            // writes them asynchronously.
            byte[] saltBytes = new byte[16];
            new SecureRandom().nextBytes(saltBytes);
            String salt = Base64.encodeToString(saltBytes, Base64.NO_WRAP);
            prefs().edit().putString("passcodeSalt", salt).putString("passcodeHash", hash(text, salt)).apply();
        } else if (!hash(text, prefs().getString("passcodeSalt", "")).equals(prefs().getString("passcodeHash", null))) {
            onWrong();
            return;
        }
        // Runs only after a successful create or check; the keyboard is hidden before the delegate
        // is called and the fragment closes.
        AndroidUtilities.hideKeyboard(passcodeField);
        if (delegate != null) {
            delegate.didAcceptedPassword(this);
        }
        finishFragment();
    }

    /**
     * Clears the field and shakes it; it changes neither firstEntry nor the title.
     */
    private void onWrong() {
        passcodeField.setText("");
        AndroidUtilities.shakeView(passcodeField, 2);
    }
}
