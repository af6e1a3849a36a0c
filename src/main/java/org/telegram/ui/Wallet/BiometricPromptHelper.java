/*
 * Creates a new, unconfigured platform BiometricPrompt builder for the given context.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;

public abstract class BiometricPromptHelper {
    public static BiometricPrompt.Builder createBuilder(Context context) {
        return new BiometricPrompt.Builder(context);
    }
}
