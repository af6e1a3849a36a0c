/*
 * Keeps the voice timecodes settings in the global main settings: enabled flag, speech-to-text and
 * language-model URLs and tokens, model name, minimum duration and prompt. It also moves them in
 * and out as a shareable code. exportCode reads each value through its getter and passes them to
 * encodeSettings, which builds versioned JSON, deflates it and Base64-encodes it behind a marker.
 * importCode reverses that path and hands the JSON to importJson, which also accepts plain JSON
 * and applies everything through one editor at the end. Getters trim stored strings, except the
 * prompt, and fall back to defaults for the model, minimum duration and prompt. saveSettings and
 * encodeSettings normalize the same way before writing.
 */
package app.chat;

import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.MessagesController;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class VoiceTimecodesConfig {
   /**
    * Lists the only preference keys that a settings-backup import may write; any other key under
    * mainconfig is skipped.
    */
   private static final Set KEYS;
   public static final VoiceTimecodesConfig INSTANCE;

   static {
      INSTANCE = new VoiceTimecodesConfig();
      KEYS = kotlin.collections.SetsKt.setOf(new String[]{"voice_timecodes_enabled", "voice_timecodes_stt_url", "voice_timecodes_stt_token", "voice_timecodes_llm_url", "voice_timecodes_llm_token", "voice_timecodes_llm_model", "voice_timecodes_min_duration", "voice_timecodes_prompt"});
   }

   private VoiceTimecodesConfig() {
   }

   public static final String exportCode() {
      // Because the getters already trim and fill in defaults, the export matches what the app
      // uses. For example, a stored empty model is exported as gpt-4o-mini.
      return encodeSettings(isEnabled(), getSttUrl(), getSttToken(), getLlmUrl(), getLlmToken(), getLlmModel(), getMinDuration(), getPrompt());
   }

   /** Encodes the settings as "FVT1:" followed by deflated JSON in unpadded URL-safe Base64. */
   public static final String encodeSettings(boolean enabled, String sttUrl, String sttToken, String llmUrl, String llmToken, String llmModel, int minDuration, String prompt) {
      try {
         Intrinsics.checkNotNullParameter(sttUrl, "sttUrl");
         Intrinsics.checkNotNullParameter(sttToken, "sttToken");
         Intrinsics.checkNotNullParameter(llmUrl, "llmUrl");
         Intrinsics.checkNotNullParameter(llmToken, "llmToken");
         Intrinsics.checkNotNullParameter(llmModel, "llmModel");
         Intrinsics.checkNotNullParameter(prompt, "prompt");
         JSONObject json = new JSONObject();
         // Version marker written into the JSON; importJson does not read it.
         json.put("v", 1);
         json.put("enabled", enabled);
         // Strings are trimmed here the same way as in saveSettings, so an exported code and a
         // saved setting hold identical values.
         json.put("stt_url", StringsKt.trim(sttUrl).toString());
         json.put("stt_token", StringsKt.trim(sttToken).toString());
         json.put("llm_url", StringsKt.trim(llmUrl).toString());
         json.put("llm_token", StringsKt.trim(llmToken).toString());
         json.put("llm_model", StringsKt.trim(llmModel).toString());
         // A zero or negative duration is exported as 10, the same default that getMinDuration
         // applies on read.
         json.put("min_duration", minDuration <= 0 ? 10 : minDuration);
         String promptValue;
         // When StringsKt.isBlank holds for the prompt, the default prompt text is exported instead.
         if (StringsKt.isBlank(prompt)) {
            promptValue = "Below is a transcript of a voice message with timestamps.\nDivide it into meaningful topics. For each topic, provide the start timestamp and a concise title.\nResponse format — only the list of timecodes, no extra text:\n00:00 — Topic name\n05:30 — Another topic\n...\n\nTranscript:\n{transcript}";
         } else {
            promptValue = prompt;
         }

         json.put("prompt", promptValue);
         VoiceTimecodesConfig config = INSTANCE;
         String jsonText = json.toString();
         Intrinsics.checkNotNullExpressionValue(jsonText, "toString(...)");
         // The JSON is encoded as UTF-8 so the prompt's non-ASCII dashes survive the round trip,
         // and importCode decodes with the same charset.
         byte[] bytes = jsonText.getBytes(Charsets.UTF_8);
         Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
         byte[] compressed = config.deflate(bytes);
         StringBuilder builder = new StringBuilder();
         builder.append("FVT1:");
         // Flag 11 is URL_SAFE (8) | NO_WRAP (2) | NO_PADDING (1). The result is a single line
         // that uses - and _ in place of + and / and has no trailing =, which is exactly the
         // character set importCode keeps.
         builder.append(Base64.encodeToString(compressed, 11));
         return builder.toString();
      } catch (Throwable thrown) {
         // Any exception from building the JSON or from deflating is rethrown unchanged without
         // being declared, so callers see its original type.
         throw sneakyThrow(thrown);
      }
   }

   /** Imports either an "FVT1:" code or plain JSON settings. */
   public static final boolean importCode(String text) {
      Intrinsics.checkNotNullParameter(text, "text");
      String trimmed = StringsKt.trim(text).toString();
      // Empty or whitespace-only input is rejected before any parsing is attempted.
      if (trimmed.length() == 0) {
         return false;
      }

      // The marker search ignores case and looks anywhere in the text, so a code pasted inside
      // other words, or written as fvt1:, is still found. Only the text after the first marker is
      // used.
      int index = StringsKt.indexOf(trimmed, "FVT1:", 0, true);
      if (index >= 0) {
         try {
            // 5 is the length of "FVT1:".
            String encoded = trimmed.substring(index + 5);
            Intrinsics.checkNotNullExpressionValue(encoded, "substring(...)");
            // keep only URL-safe Base64 characters, dropping whitespace and other noise
            StringBuilder builder = new StringBuilder();
            int length = encoded.length();

            // For example, "ab=\n-c d" becomes "ab-cd": padding, line breaks and spaces added by
            // chat apps are all removed.
            for(int i = 0; i < length; ++i) {
               char current = encoded.charAt(i);
               if ((current >= 'A' && current <= 'Z') || (current >= 'a' && current <= 'z') || (current >= '0' && current <= '9') || current == '-' || current == '_') {
                  builder.append(current);
               }
            }

            String filtered = builder.toString();
            VoiceTimecodesConfig config = INSTANCE;
            // Decodes with the same flags used for encoding; since padding was filtered out above,
            // NO_PADDING must match.
            byte[] decoded = Base64.decode(filtered, 11);
            Intrinsics.checkNotNullExpressionValue(decoded, "decode(...)");
            // A bad code can fail in decode, in inflate or in importJson. The first two are caught
            // below, and importJson returns false on its own errors, so every failure ends as
            // false.
            return importJson(new String(config.inflate(decoded), Charsets.UTF_8));
         } catch (Exception e) {
            FileLog.e("VoiceTimecodesConfig code import error: " + e);
            return false;
         }
      }

      // Without the marker, the whole trimmed text is parsed as JSON in either supported layout.
      return importJson(trimmed);
   }

   /**
    * Applies settings from either a full settings backup ("prefs" / "mainconfig", only the voice
    * timecodes keys are taken) or the flat format written by {@link #encodeSettings}.
    */
   public static final boolean importJson(String jsonString) {
      Intrinsics.checkNotNullParameter(jsonString, "jsonString");

      try {
         JSONObject json = new JSONObject(jsonString);
         // Changes are only staged on this editor and are applied once at the end when changed is
         // true. A parse error or an import with nothing usable therefore writes nothing, not even
         // part of the data.
         SharedPreferences.Editor editor = getPrefs().edit();
         JSONObject prefs = json.optJSONObject("prefs");
         JSONObject mainConfig;
         if (prefs != null) {
            // A prefs object without mainconfig falls through to the flat format below.
            mainConfig = prefs.optJSONObject("mainconfig");
         } else {
            mainConfig = null;
         }

         // In backup mode this becomes true only once a known key with its expected type (s, i or
         // b) has been staged. Otherwise nothing is applied.
         boolean changed = true;
         if (mainConfig != null) {
            Iterator<String> keys = mainConfig.keys();
            changed = false;

            while(keys.hasNext()) {
               String key = keys.next();
               if (!KEYS.contains(key)) {
                  continue;
               }

               // Each backup entry must be an object holding a type letter under t and the value
               // under v. Entries that are not objects are skipped.
               JSONObject entry = mainConfig.optJSONObject(key);
               if (entry == null) {
                  continue;
               }

               // With org.json, a missing t yields an empty string, which matches no type below,
               // so the entry is skipped.
               String type = entry.optString("t");
               if (type == null) {
                  continue;
               }

               // Each key is accepted only with the type its getter reads. For example,
               // {"t":"i","v":30} under voice_timecodes_min_duration is stored as 30, while the
               // same entry under voice_timecodes_stt_url is skipped.
               boolean boolKey = key.equals("voice_timecodes_enabled");
               boolean intKey = key.equals("voice_timecodes_min_duration");
               if (type.equals("s") && !boolKey && !intKey) {
                  editor.putString(key, entry.optString("v"));
               } else if (type.equals("i") && intKey) {
                  editor.putInt(key, entry.optInt("v"));
               } else if (type.equals("b") && boolKey) {
                  editor.putBoolean(key, entry.optBoolean("v"));
               } else {
                  continue;
               }

               // Reached only after one of the three puts above; every mismatch continues before
               // this line.
               changed = true;
            }
         } else {
            // Flat format: each field that is present is written, and a missing field leaves the
            // stored value unchanged.
            boolean anySet = false;
            if (json.has("enabled")) {
               // Unlike saveSettings, values here are stored untrimmed; the getters trim them on
               // read.
               editor.putBoolean("voice_timecodes_enabled", json.optBoolean("enabled"));
               anySet = true;
            }

            if (json.has("stt_url")) {
               editor.putString("voice_timecodes_stt_url", json.optString("stt_url"));
               anySet = true;
            }

            if (json.has("stt_token")) {
               editor.putString("voice_timecodes_stt_token", json.optString("stt_token"));
               anySet = true;
            }

            if (json.has("llm_url")) {
               editor.putString("voice_timecodes_llm_url", json.optString("llm_url"));
               anySet = true;
            }

            if (json.has("llm_token")) {
               editor.putString("voice_timecodes_llm_token", json.optString("llm_token"));
               anySet = true;
            }

            if (json.has("llm_model")) {
               editor.putString("voice_timecodes_llm_model", json.optString("llm_model"));
               anySet = true;
            }

            if (json.has("min_duration")) {
               // There is no clamp here, so 0 or a negative number is stored as is and
               // getMinDuration turns it into 10 on read. A non-numeric value gives 10.
               editor.putInt("voice_timecodes_min_duration", json.optInt("min_duration", 10));
               anySet = true;
            }

            // A present prompt keeps changed at its initial true, so a JSON object holding only a
            // prompt still counts as an import. Without a prompt the result depends on anySet, so
            // an empty object returns false.
            if (json.has("prompt")) {
               editor.putString("voice_timecodes_prompt", json.optString("prompt"));
            } else {
               changed = anySet;
            }
         }

         if (changed) {
            editor.apply();
         }

         return changed;
      } catch (Exception e) {
         FileLog.e(e);
         return false;
      }
   }

   private final byte[] deflate(byte[] input) {
      // Level 9 is the strongest compression. Both Deflater and Inflater use the default zlib
      // wrapping, so the output here matches what inflate expects.
      Deflater deflater = new Deflater(9);
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];

      try {
         deflater.setInput(input);
         // finish() must come before the loop; without it, finished() never becomes true and the
         // loop would not end.
         deflater.finish();

         while(!deflater.finished()) {
            int count = deflater.deflate(buffer);
            output.write(buffer, 0, count);
         }
      } finally {
         // end() releases the native zlib memory even if writing to the stream throws.
         deflater.end();
      }

      byte[] result = output.toByteArray();
      Intrinsics.checkNotNullExpressionValue(result, "toByteArray(...)");
      return result;
   }

   private final byte[] inflate(byte[] input) throws DataFormatException {
      Inflater inflater = new Inflater();
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];

      try {
         inflater.setInput(input);

         while(!inflater.finished()) {
            int count = inflater.inflate(buffer);
            // Zero bytes before the end of the stream means the input ran out or a dictionary is
            // needed. Without this check the loop would spin forever on a cut-off code.
            if (count == 0) {
               throw new IllegalArgumentException("Truncated settings code");
            }

            output.write(buffer, 0, count);
            // Caps the inflated JSON at 262144 bytes, so a short code cannot expand without limit.
            // The check runs after each chunk, so up to 4096 bytes past the cap may be read before
            // the throw.
            if (output.size() > 262144) {
               throw new IllegalArgumentException("Settings code is too large");
            }
         }
      } finally {
         inflater.end();
      }

      byte[] result = output.toByteArray();
      Intrinsics.checkNotNullExpressionValue(result, "toByteArray(...)");
      return result;
   }

   public static final boolean isConfigured() {
      boolean configured;
      // Tokens are optional; only the enabled flag and both URLs, after trimming, must be set.
      if (isEnabled() && getSttUrl().length() > 0 && getLlmUrl().length() > 0) {
         configured = true;
      } else {
         configured = false;
      }

      return configured;
   }

   public static final boolean isEnabled() {
      return getPrefs().getBoolean("voice_timecodes_enabled", false);
   }

   public static final String getLlmModel() {
      // The default applies when the key is absent. A null or whitespace-only stored model also
      // ends as gpt-4o-mini through the empty check below.
      String stored = getPrefs().getString("voice_timecodes_llm_model", "gpt-4o-mini");
      String model;
      if (stored == null || (model = StringsKt.trim((CharSequence)stored).toString()) == null) {
         model = "";
      }

      if (model.length() == 0) {
         return "gpt-4o-mini";
      }

      return model;
   }

   public static final String getLlmToken() {
      String stored = getPrefs().getString("voice_timecodes_llm_token", "");
      // Surrounding whitespace is removed on every read, so values stored untrimmed by importJson
      // are still used cleanly.
      String value = stored != null ? StringsKt.trim((CharSequence)stored).toString() : null;
      if (value == null) {
         value = "";
      }

      return value;
   }

   public static final String getLlmUrl() {
      String stored = getPrefs().getString("voice_timecodes_llm_url", "");
      String value = stored != null ? StringsKt.trim((CharSequence)stored).toString() : null;
      if (value == null) {
         value = "";
      }

      return value;
   }

   /**
    * The size depends on the account's UserConfig state, unlike the other settings here, which are
    * global.
    */
   public static final int getMaxChunk(int account) {
      int size;
      if (UserConfig.getInstance(account).isPremium()) {
         size = 4096;
      } else {
         size = 1024;
      }

      return size;
   }

   public static final int getMinDuration() {
      int minDuration = getPrefs().getInt("voice_timecodes_min_duration", 10);
      // Zero or negative values, which importJson can store, read back as 10.
      if (minDuration <= 0) {
         minDuration = 10;
      }

      return minDuration;
   }

   public static final SharedPreferences getPrefs() {
      SharedPreferences preferences = MessagesController.getGlobalMainSettings();
      Intrinsics.checkNotNullExpressionValue(preferences, "getGlobalMainSettings(...)");
      return preferences;
   }

   public static final String getPrompt() {
      String stored = getPrefs().getString("voice_timecodes_prompt", "Below is a transcript of a voice message with timestamps.\nDivide it into meaningful topics. For each topic, provide the start timestamp and a concise title.\nResponse format — only the list of timecodes, no extra text:\n00:00 — Topic name\n05:30 — Another topic\n...\n\nTranscript:\n{transcript}");
      // The prompt is returned untrimmed. A null value, or one for which StringsKt.isBlank holds, gives the
      // default text.
      if (stored != null && !StringsKt.isBlank((CharSequence)stored)) {
         return stored;
      } else {
         return "Below is a transcript of a voice message with timestamps.\nDivide it into meaningful topics. For each topic, provide the start timestamp and a concise title.\nResponse format — only the list of timecodes, no extra text:\n00:00 — Topic name\n05:30 — Another topic\n...\n\nTranscript:\n{transcript}";
      }
   }

   public static final String getSttToken() {
      String stored = getPrefs().getString("voice_timecodes_stt_token", "");
      String value = stored != null ? StringsKt.trim((CharSequence)stored).toString() : null;
      if (value == null) {
         value = "";
      }

      return value;
   }

   public static final String getSttUrl() {
      String stored = getPrefs().getString("voice_timecodes_stt_url", "");
      String value = stored != null ? StringsKt.trim((CharSequence)stored).toString() : null;
      if (value == null) {
         value = "";
      }

      return value;
   }

   public static final void saveSettings(boolean enabled, String sttUrl, String sttToken, String llmUrl, String llmToken, String llmModel, int minDuration, String prompt) {
      Intrinsics.checkNotNullParameter(sttUrl, "sttUrl");
      Intrinsics.checkNotNullParameter(sttToken, "sttToken");
      Intrinsics.checkNotNullParameter(llmUrl, "llmUrl");
      Intrinsics.checkNotNullParameter(llmToken, "llmToken");
      Intrinsics.checkNotNullParameter(llmModel, "llmModel");
      Intrinsics.checkNotNullParameter(prompt, "prompt");
      // Writes all eight keys in one apply, with the same normalization as encodeSettings: strings
      // trimmed, duration 10 when not positive, and the default prompt when blank. Saving and then
      // exporting therefore gives the same values.
      SharedPreferences.Editor editor = getPrefs().edit().putBoolean("voice_timecodes_enabled", enabled).putString("voice_timecodes_stt_url", StringsKt.trim(sttUrl).toString()).putString("voice_timecodes_stt_token", StringsKt.trim(sttToken).toString()).putString("voice_timecodes_llm_url", StringsKt.trim(llmUrl).toString()).putString("voice_timecodes_llm_token", StringsKt.trim(llmToken).toString()).putString("voice_timecodes_llm_model", StringsKt.trim(llmModel).toString()).putInt("voice_timecodes_min_duration", minDuration <= 0 ? 10 : minDuration);
      String promptValue;
      if (StringsKt.isBlank((CharSequence)prompt)) {
         promptValue = "Below is a transcript of a voice message with timestamps.\nDivide it into meaningful topics. For each topic, provide the start timestamp and a concise title.\nResponse format — only the list of timecodes, no extra text:\n00:00 — Topic name\n05:30 — Another topic\n...\n\nTranscript:\n{transcript}";
      } else {
         promptValue = prompt;
      }

      editor.putString("voice_timecodes_prompt", promptValue).apply();
   }

   /** Rethrows any throwable without declaring it. */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is erased at runtime, so the original throwable is thrown unchanged. The
      // RuntimeException return type only lets callers write throw sneakyThrow(...) so the
      // compiler sees the path end.
      throw (T) thrown;
   }
}
