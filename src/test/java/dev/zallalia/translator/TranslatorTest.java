/*
 * Drives one translation through the translator's AIDL interface, all within one process. The
 * application shadow is told which binder to hand out for the translator intent, so the activity's
 * bindService connects to a locally set-up TranslatorService. After the main looper is idled, the
 * captured binder is wrapped with Stub.asInterface and called. The callback stub records each
 * intermediate text and the final result, and the assertions compare both.
 */
package dev.zallalia.translator;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.telegram.ui.LaunchActivity;

import java.util.ArrayList;
import java.util.List;

import translation.TranslationResult;
import translatorstub.TranslatorService;

@RunWith(RobolectricTestRunner.class)
public class TranslatorTest {

    /** J69: the client binds the translator app, sends translate through the AIDL proxy and hears the steps and the result. */
    @Test
    public void translatesThroughTheTranslatorApp() throws Exception {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // The same intent object is registered with the shadow and passed to bindService, so the
        // lookup finds the registered binder.
        Intent intent = new Intent("dev.zallalia.translator.ITranslationService").setPackage(TranslatorService.PACKAGE);
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(TranslatorService.PACKAGE, TranslatorService.class.getName()),
                Robolectric.setupService(TranslatorService.class).onBind(intent));
        IBinder[] bound = new IBinder[1];
        activity.bindService(intent, new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder service) { bound[0] = service; }
            @Override public void onServiceDisconnected(ComponentName name) { }
        }, Context.BIND_AUTO_CREATE);
        // The connection callback is delivered through the main looper, so bound[0] stays null
        // until the looper is idled.
        ShadowLooper.idleMainLooper();

        List<String> steps = new ArrayList<>();
        TranslationResult[] result = new TranslationResult[1];
        ITranslationService service = ITranslationService.Stub.asInterface(bound[0]);
        // The assertions read steps and result right after this call with no wait, so the test
        // depends on the service calling back before translate returns.
        service.translate("Hello, small cat!", "auto", "de", new TranslationCallback.Stub() {
            @Override public void onText(String text) { steps.add(text); }
            @Override public void onResult(TranslationResult r) { result[0] = r; }
        });
        // The intermediate texts grow one word at a time, and none of them carries the final "!"
        // that the result has.
        assertEquals(List.of("Hallo", "Hallo, klein", "Hallo, klein katze"), steps);
        assertEquals("Hallo, klein katze!", result[0].text);
        // The request asked for "auto", but the result reports "en" as the source language.
        assertEquals("en", result[0].sourceLanguage);
        assertEquals("de", result[0].targetLanguage);
    }
}
