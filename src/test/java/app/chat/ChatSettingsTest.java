/*
 * Robolectric tests of several chat-tool settings classes and helpers, each starting the app
 * through TestApp and reading or writing the global main preferences directly. They cover the
 * voice timecode settings' export code and JSON backup import, and validation and link templating
 * for web publishing. They also cover account ordering with the account switch button, plus
 * per-dialog repeat, the file-size suffix and message text. One test signs in a second account and
 * clears it in finally, so later tests see a single account.
 */
package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBarMenu;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.ItemOptions;
import org.telegram.ui.LaunchActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/** The chat tools' settings and small helpers. */
@RunWith(RobolectricTestRunner.class)
public class ChatSettingsTest {

    /** J44: a settings code carries every setting over; a backup only its own keys; junk nothing. */
    @Test
    public void voiceTimecodesExportAndImportBackEqual() throws Exception {
        TestApp.start();
        // Surrounding spaces in the STT URL, the empty model and the zero minimum duration are all
        // expected to read back normalized after the round trip.
        VoiceTimecodesConfig.saveSettings(true, " https://stt.example/v1 ", "t1", "https://llm.example", "t2", "", 0, "Topics of {transcript}");
        String code = VoiceTimecodesConfig.exportCode();
        assertTrue(code.startsWith("FVT1:"));
        // Every setting is overwritten, so the import has to bring each one back.
        VoiceTimecodesConfig.saveSettings(false, "", "", "", "", "other", 30, "");
        assertFalse(VoiceTimecodesConfig.isConfigured());

        // The code sits after a label, split by a newline and an indent, so import is expected to
        // find it and ignore the whitespace inside.
        assertTrue(VoiceTimecodesConfig.importCode("settings:\n" + code.substring(0, 20) + "\n " + code.substring(20)));
        assertTrue(VoiceTimecodesConfig.isConfigured());
        // Re-exporting yields the identical code, so the round trip lost nothing.
        assertEquals(code, VoiceTimecodesConfig.exportCode());
        assertEquals("https://stt.example/v1", VoiceTimecodesConfig.getSttUrl());
        // Saved as empty and 0, the model and the minimum duration read back as gpt-4o-mini and
        // 10.
        assertEquals("gpt-4o-mini", VoiceTimecodesConfig.getLlmModel());
        assertEquals(10, VoiceTimecodesConfig.getMinDuration());
        assertEquals("Topics of {transcript}", VoiceTimecodesConfig.getPrompt());

        // Each entry tags its value's type in t. The int minimum duration is applied, while
        // quickAttach lies outside this class's keys, so quick attach stays on. The entry with tag
        // x leaves the model unchanged.
        assertTrue(VoiceTimecodesConfig.importJson("{\"prefs\":{\"mainconfig\":{\"voice_timecodes_min_duration\":{\"t\":\"i\",\"v\":45},"
                + "\"quickAttach\":{\"t\":\"b\",\"v\":false},\"voice_timecodes_llm_model\":{\"t\":\"x\",\"v\":\"m\"}}}}"));
        assertEquals(45, VoiceTimecodesConfig.getMinDuration());
        assertEquals("gpt-4o-mini", VoiceTimecodesConfig.getLlmModel());
        assertTrue(QuickAttachPrefs.isQuickAttachEnabled());
        // A value of another type than its setting's is not stored, so the setting still reads.
        assertFalse(VoiceTimecodesConfig.importJson("{\"prefs\":{\"mainconfig\":{\"voice_timecodes_enabled\":{\"t\":\"s\",\"v\":\"false\"}}}}"));
        assertTrue(VoiceTimecodesConfig.isEnabled());
        // A code with the right prefix but an undecodable body is rejected.
        assertFalse(VoiceTimecodesConfig.importCode("FVT1:not-a-code"));
        // A backup holding none of this class's keys imports nothing and returns false.
        assertFalse(VoiceTimecodesConfig.importJson("{\"prefs\":{\"mainconfig\":{\"other\":{\"t\":\"s\",\"v\":\"x\"}}}}"));
        // The signed-in account of the stand-in is premium; one that isn't gets the small chunk.
        assertEquals(4096, VoiceTimecodesConfig.getMaxChunk(0));
        // Slot 5 has no signed-in user.
        assertEquals(1024, VoiceTimecodesConfig.getMaxChunk(5));
    }

    /** J45: what validate finds wrong per field, and the link put into the template. */
    @Test
    public void webPublishValidatesAndFormats() throws Exception {
        TestApp.start();
        Map<String, String> problems = WebPublishSettings.validate(" ftp://files.example ", "", "");
        // Every problem comes back at once, keyed by field in the order base, token, template. An
        // ftp URL fails the scheme check, and the empty token and template are flagged.
        assertEquals(Arrays.asList("base", "token", "template"), new ArrayList<>(problems.keySet()));
        assertEquals("Base URL must start with http:// or https://", problems.get("base"));
        // A value with no scheme gets the invalid-URL message rather than the scheme message.
        assertEquals("Base URL is not a valid URL", WebPublishSettings.validate("site", "t", "%q").get("base"));
        assertTrue(WebPublishSettings.validate("https://pub.example", "t", "%q").isEmpty());

        MessagesController.getGlobalMainSettings().edit().putString("webpublish_template", "See %q (%q)").apply();
        // Every %q in the template is replaced by the link.
        assertEquals("See u (u)", WebPublishSettings.formatLink("u"));
        MessagesController.getGlobalMainSettings().edit().putString("webpublish_template", "Link:").apply();
        // A template without %q gets the link appended after a space.
        assertEquals("Link: u", WebPublishSettings.formatLink("u"));
        // With only the template saved, publishing still reports itself unconfigured.
        assertFalse(WebPublishSettings.isConfigured());
    }

    /** J46: accounts in the saved order; the avatar button only with a second account, its menu switches. */
    @Test
    public void accountsFollowTheSavedOrder() throws Exception {
        LaunchActivity activity = TestApp.start();
        BaseFragment fragment = LaunchActivity.getLastFragment();
        ActionBarMenu menu = new ActionBarMenu(activity, null);
        // With one signed-in account, no button is made.
        assertNull(AccountAvatarButton.createAccountButton(fragment, menu, 7, account -> { }));

        // A second signed-in account (the stand-in serves account 0 only).
        TLRPC.User other = new TLRPC.User();
        other.id = 1102;
        other.first_name = "Quill";
        // Giving slot 3 a user makes account collection find two accounts.
        UserConfig.getInstance(3).setCurrentUser(other);
        try {
            ArrayList<Integer> accounts = new ArrayList<>();
            AccountsHelper.collectAccounts(accounts, -1);
            assertEquals(2, accounts.size());
            AccountOrdering.saveAccountOrder(Arrays.asList(3, 0));
            // The order is stored as user ids, not slot numbers: slot 3's user 1102 first, then
            // slot 0's user 1001.
            assertEquals("1102,1001", MessagesController.getGlobalMainSettings().getString("fg_accountsOrder", null));
            accounts.clear();
            AccountsHelper.collectAccounts(accounts, -1);
            // Collection now follows the saved order instead of slot order.
            assertEquals(Arrays.asList(3, 0), accounts);

            int[] picked = {-1};
            // The listener receives the picked account as an Object, which is cast back to its
            // slot number.
            ActionBarMenuItem button = AccountAvatarButton.createAccountButton(fragment, menu, 7, account -> picked[0] = (Integer) account);
            assertNotNull(button);
            button.performClick();
            TestApp.settle();
            ((android.view.View) TestApp.findText(activity.getWindow().getDecorView(), "Quill").getParent()).performClick();
            assertEquals(3, picked[0]);

            // shown again while it still fades out, a menu comes back instead of failing
            ItemOptions again = ItemOptions.makeOptions(fragment, button).add(0, "Again", () -> { });
            again.show();
            again.dismiss();
            again.show();
            assertTrue(again.isShown());
        } finally {
            // Clearing the user in finally keeps slot 3 empty for other tests, even when an
            // assertion fails.
            UserConfig.getInstance(3).setCurrentUser(null);
        }
    }

    /** J47: per-dialog repeat over the global default, the size suffix, the text of a message. */
    @Test
    public void smallPrefsAndHelpers() throws Exception {
        TestApp.start();
        MessagesController.getGlobalMainSettings().edit().putBoolean("quickRepeatButton", true).apply();
        // With the global default on, a dialog that has no setting of its own repeats.
        assertTrue(QuickRepeatPrefs.isRepeatEnabled(0, 1101));
        // Toggling stores the opposite of the current value for this dialog and returns it.
        assertFalse(QuickRepeatPrefs.toggleRepeat(0, 1101));
        QuickRepeatPrefs.clearCache();
        // After the in-memory cache is dropped the value is still false, so it was persisted.
        // Another dialog still follows the default.
        assertFalse(QuickRepeatPrefs.isRepeatEnabled(0, 1101));
        assertTrue(QuickRepeatPrefs.isRepeatEnabled(0, 1102));

        assertEquals("", VoiceFileSize.getFileSizeSuffix(2048));
        MessagesController.getGlobalMainSettings().edit().putBoolean("voiceShowFileSize", true).apply();
        // The suffix stays empty until the file-size preference is on; 2048 bytes then shows as
        // 2.0 KB.
        assertEquals(", 2.0 KB", VoiceFileSize.getFileSizeSuffix(2048));

        TLRPC.TL_message message = new TLRPC.TL_message();
        message.message = "caption text";
        message.media = new TLRPC.TL_messageMediaDocument();
        message.media.document = new TLRPC.Document();
        // A document message still yields its text, which is the caption.
        assertEquals("caption text", MessageTextHelper.getMessageText(new MessageObject(0, message)));
        message.media = new TLRPC.TL_messageMediaEmpty();
        message.message = "";
        // Empty media with empty text gives an empty string.
        assertEquals("", MessageTextHelper.getMessageText(new MessageObject(0, message)));
    }
}
