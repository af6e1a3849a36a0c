/*
 * Runs a blocking user-authentication step: a worker thread calls authenticate, which posts setup
 * to the UI thread and then waits on a latch until the session records its outcome, where null
 * means success and a string code names the failure. Only one session is pending at a time, and
 * starting a new one cancels the previous one. Depending on the allowPassword flag and the
 * platform version, a session shows the device-credential screen, the system biometric prompt or a
 * fingerprint dialog, and it falls back to the credential screen when biometrics are missing or
 * fail. Activity-result, pause and cancel hooks settle the pending session from outside.
 */
package org.telegram.ui.Wallet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.LaunchActivity;

public abstract class BiometricAuth {
    // Request codes cycle through the range 22336..22399.
    private static int requestCode = 22336;
    /**
     * Session whose prompt is currently active. Authenticate replaces it and clears it in its
     * cleanup task, and the cancel and result hooks below act only on this session.
     */
    private static AuthSession pending;

    /**
     * Evaluated on the UI thread just before the prompt starts; false ends the session with
     * STORAGE_CANCELED.
     */
    interface ValidityCheck {
        boolean get();
    }

    static int getRequestCode() {
        return requestCode;
    }

    static void setRequestCode(int code) {
        requestCode = code;
    }

    /**
     * Blocks the calling thread for at most 90 seconds and returns the session's result: null on
     * success, otherwise a code such as AUTH_CANCELED, AUTH_UNAVAILABLE, STORAGE_CANCELED or
     * AUTH_TIMEOUT. Whatever the outcome, the finally block marks the session finished and posts a
     * cleanup that completes it, dismisses its prompts and clears pending if pending still points
     * at it. The completion in that cleanup does nothing if a result was already recorded.
     */
    static String authenticate(String storageKey, boolean allowPassword, ValidityCheck validityCheck) throws InterruptedException {
        AuthSession session = new AuthSession();
        session.storageKey = storageKey;
        AndroidUtilities.runOnUIThread(() -> {
            // The wait may already have ended before this task runs, for example through an
            // interrupt. In that case no prompt is shown for a caller that has stopped listening.
            if (session.finished) {
                return;
            }
            try {
                if (!validityCheck.get()) {
                    session.complete("STORAGE_CANCELED");
                    return;
                }
                // The earlier session's waiting thread is released with AUTH_CANCELED before this
                // session takes its place.
                if (pending != null && pending != session) {
                    pending.complete("AUTH_CANCELED");
                    AuthSession.dismissPrompts(pending);
                }
                pending = session;
                LaunchActivity activity = LaunchActivity.instance;
                // No live LaunchActivity, or a busy main layout, means there is nowhere to show a
                // prompt.
                if (activity == null || activity.isFinishing() || activity.isDestroyed() || activity.getMainLayout().isBusy()) {
                    session.complete("AUTH_UNAVAILABLE");
                    return;
                }
                session.activity = activity;
                session.start(allowPassword);
            } catch (Exception e) {
                FileLog.e(e);
                session.complete("AUTH_UNAVAILABLE");
            }
        });
        try {
            // Await returns false when the 90 seconds pass without a result, which becomes
            // AUTH_TIMEOUT. An interrupt throws InterruptedException out of the method, but the
            // finally block still runs.
            return session.latch.await(90, TimeUnit.SECONDS) ? session.result : "AUTH_TIMEOUT";
        } finally {
            session.finished = true;
            AndroidUtilities.runOnUIThread(() -> {
                session.complete("AUTH_CANCELED");
                AuthSession.dismissPrompts(session);
                if (pending == session) {
                    pending = null;
                }
            });
        }
    }

    /**
     * Settles the pending session only when it was started for the same storage key, so prompts
     * for other keys are left alone. The work is posted to the UI thread, where pending is
     * replaced.
     */
    static void cancelForStorageKey(String storageKey) {
        AndroidUtilities.runOnUIThread(() -> {
            AuthSession session = pending;
            if (session == null || !storageKey.equals(session.storageKey)) {
                return;
            }
            pending.complete("STORAGE_CANCELED");
            AuthSession.dismissPrompts(pending);
        });
    }

    /**
     * Unlike cancelForStorageKey, this acts directly on the calling thread. It ends the pending
     * session only if that session belongs to the given activity.
     */
    public static void cancelForActivity(Activity activity) {
        AuthSession session = pending;
        if (session == null || session.activity != activity) {
            return;
        }
        session.complete("AUTH_CANCELED");
        AuthSession.dismissPrompts(pending);
    }

    /**
     * Returns true for every code in the reserved 22336..22399 range, even stale ones, so the
     * caller treats them as consumed. Only a launched session on the same activity with the same
     * code is settled: RESULT_OK gives null (success), and any other result gives AUTH_CANCELED.
     */
    public static boolean handleActivityResult(Activity activity, int requestCode, int resultCode) {
        if (requestCode < 22336 || requestCode > 22399) {
            return false;
        }
        AuthSession session = pending;
        if (session != null && session.activity == activity && session.launched && session.requestCode == requestCode) {
            session.complete(resultCode == Activity.RESULT_OK ? null : "AUTH_CANCELED");
        }
        return true;
    }

    /**
     * Below API 30, a session that has not launched the credential screen, such as one showing the
     * fingerprint dialog, is cancelled when its activity pauses. Once the credential screen is
     * launched, the pause is caused by that screen, and the outcome comes back through
     * handleActivityResult instead.
     */
    public static void cancelOnPause(Activity activity) {
        if (pending != null && pending.activity == activity && Build.VERSION.SDK_INT < 30 && !pending.launched) {
            pending.complete("AUTH_CANCELED");
            AuthSession.dismissPrompts(pending);
        }
    }

    /**
     * All state except finished is changed from UI-thread tasks and callbacks. Finished is
     * volatile because the waiting thread sets it.
     */
    private static final class AuthSession {
        final CountDownLatch latch = new CountDownLatch(1);
        volatile boolean finished;
        String storageKey;
        LaunchActivity activity;
        AlertDialog dialog;
        CancellationSignal cancelSignal;
        String result;
        boolean launched;
        int requestCode;

        /**
         * The first result wins. Once the latch reaches zero, later calls, such as the
         * AUTH_CANCELED from authenticate's cleanup, are ignored.
         */
        void complete(String result) {
            if (latch.getCount() == 0) {
                return;
            }
            this.result = result;
            latch.countDown();
        }

        /**
         * AllowPassword skips biometrics entirely. Any exception while setting up a biometric
         * prompt drops through to the credential screen.
         */
        void start(boolean allowPassword) {
            try {
                if (allowPassword) {
                    startDeviceCredentialAuth();
                    return;
                }
                if (Build.VERSION.SDK_INT >= 30) {
                    startBiometricPromptAuth();
                } else {
                    startFingerprintAuth();
                }
            } catch (Exception e) {
                FileLog.e(e);
                startDeviceCredentialAuth();
            }
        }

        /**
         * Runs at most once per session and never after the session has settled.
         */
        private void startDeviceCredentialAuth() {
            if (launched || !isPending()) {
                return;
            }
            // Launched is set before resources are released because cancelling the signal fires
            // the biometric error callbacks. Those callbacks return early once launched is true,
            // so this fallback is not turned into AUTH_CANCELED.
            launched = true;
            releaseResources();
            try {
                KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
                // KeyguardManager returns a null intent when the device has no secure lock set,
                // which leaves nothing to confirm.
                Intent intent = keyguardManager == null ? null : keyguardManager.createConfirmDeviceCredentialIntent(LocaleController.getString(R.string.AuthTitle), null);
                if (intent == null) {
                    complete("AUTH_UNAVAILABLE");
                    return;
                }
                // Takes the current code, then advances the shared counter and wraps it. For
                // example, with the counter at 22399 this session uses 22399, and the counter goes
                // to 22400, which exceeds the range and resets to 22336.
                requestCode = BiometricAuth.getRequestCode();
                BiometricAuth.setRequestCode(BiometricAuth.getRequestCode() + 1);
                if (BiometricAuth.getRequestCode() > 22399) {
                    BiometricAuth.setRequestCode(22336);
                }
                activity.startActivityForResult(intent, requestCode);
            } catch (Exception e) {
                FileLog.e(e);
                complete("AUTH_UNAVAILABLE");
            }
        }

        /**
         * Used below API 30. Missing hardware or no enrolled fingerprints goes straight to the
         * credential screen.
         */
        private void startFingerprintAuth() {
            FingerprintManager manager = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
            if (manager == null || !manager.isHardwareDetected() || !manager.hasEnrolledFingerprints()) {
                startDeviceCredentialAuth();
                return;
            }

            cancelSignal = new CancellationSignal();

            // Cancel and back-press settle the session as AUTH_CANCELED. The other button switches
            // to the credential screen, which dismisses this dialog through releaseResources.
            dialog = new AlertDialog.Builder(activity)
                .setTitle(LocaleController.getString(R.string.AuthTitle))
                .setMessage(LocaleController.getString(R.string.FingerprintHint))
                .setNegativeButton(LocaleController.getString(R.string.Cancel), (di, w) -> complete("AUTH_CANCELED"))
                .setPositiveButton(LocaleController.getString(R.string.UseDeviceCredential), (di, w) -> startDeviceCredentialAuth())
                .setOnCancelListener(di -> complete("AUTH_CANCELED"))
                .show();

            // The callbacks run through a main-looper handler, on the same thread that changes the
            // session's other state.
            manager.authenticate(null, cancelSignal, 0, new FingerprintManager.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    // A fingerprint match arriving after the switch to the credential screen is
                    // ignored, because that screen now decides the result.
                    if (!launched) {
                        complete(null);
                    }
                }

                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    if (!isPending() || launched) {
                        return;
                    }
                    // Only a cancel error ends the session. Any other error code falls back to the
                    // credential screen rather than failing.
                    if (errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                        complete("AUTH_CANCELED");
                    } else {
                        startDeviceCredentialAuth();
                    }
                }

                @Override
                public void onAuthenticationFailed() {
                    // A rejected finger keeps the session open and only changes the dialog text.
                    // The null check skips this after releaseResources has dropped the dialog.
                    if (isPending() && dialog != null) {
                        dialog.setMessage(LocaleController.getString(R.string.FingerprintNotRecognized));
                    }
                }

                @Override
                public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                    if (isPending() && dialog != null) {
                        dialog.setMessage(helpString);
                    }
                }
            }, new Handler(Looper.getMainLooper()));
        }

        private void startBiometricPromptAuth() {
            cancelSignal = new CancellationSignal();

            // Allowing device credential lets the system prompt offer the lock-screen method
            // itself, alongside strong biometrics.
            BiometricPrompt prompt = new BiometricPrompt.Builder(activity)
                .setTitle(LocaleController.getString(R.string.AuthTitle))
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                .build();
            prompt.authenticate(cancelSignal, activity.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    if (!isPending() || launched) {
                        return;
                    }
                    // Both system and user cancellation map to AUTH_CANCELED. Every other error
                    // code moves on to the separate credential screen.
                    if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_CANCELED || errorCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED) {
                        complete("AUTH_CANCELED");
                    } else {
                        startDeviceCredentialAuth();
                    }
                }

                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    complete(null);
                }
            });
        }

        /**
         * True only while the waiting thread is still waiting and no result has been recorded.
         */
        private boolean isPending() {
            return !finished && latch.getCount() != 0;
        }

        /**
         * Each step has its own try so that a failure in one still lets the other run. Nulling the
         * dialog stops later fingerprint callbacks from updating a dismissed dialog.
         */
        private void releaseResources() {
            try {
                if (cancelSignal != null) {
                    cancelSignal.cancel();
                }
            } catch (Exception e) {
                FileLog.e(e);
            }
            try {
                if (dialog != null) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                FileLog.e(e);
            }
            dialog = null;
        }

        static void dismissPrompts(AuthSession session) {
            session.releaseResources();
        }
    }
}
