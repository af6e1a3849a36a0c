// Stand-in for the translator app (package dev.zallalia.translator, another app on a real device):
// its bound service answers ITranslationService.translate (transaction 1) by translating word by
// word between English and German with a small lexicon (other words are kept), sending each step
// to the callback as onText (1) and the end as onResult (2), marshalled as the app's AIDL does.
package translatorstub;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import translation.TranslationResult;

public final class TranslatorService extends Service {

    public static final String PACKAGE = "dev.zallalia.translator";
    private static final String SERVICE = "dev.zallalia.translator.ITranslationService";
    private static final String CALLBACK = "dev.zallalia.translator.ITranslationCallback";
    private static final String[][] LEXICON = {
            {"hello", "hallo"}, {"world", "welt"}, {"good", "gut"}, {"morning", "morgen"}, {"evening", "abend"},
            {"thank", "danke"}, {"you", "du"}, {"and", "und"}, {"the", "die"}, {"cat", "katze"}, {"dog", "hund"},
            {"house", "haus"}, {"is", "ist"}, {"small", "klein"}, {"big", "gross"}, {"water", "wasser"},
            {"friend", "freund"}, {"today", "heute"}, {"tomorrow", "morgen"}, {"yes", "ja"}, {"no", "nein"},
    };
    private static final Pattern WORD = Pattern.compile("\\p{L}+");

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                if (code != 1) {
                    return super.onTransact(code, data, reply, flags);
                }
                data.enforceInterface(SERVICE);
                String text = data.readString();
                String source = data.readString();
                String target = data.readString();
                IBinder callback = data.readStrongBinder();
                reply.writeNoException();
                translate(text, source, target, callback);
                return true;
            }
        };
    }

    private static void translate(String text, String source, String target, IBinder callback) throws RemoteException {
        String from = source == null || source.isEmpty() || source.equals("auto") ? detect(text) : source;
        Map<String, String> words = table(from, target);
        StringBuilder out = new StringBuilder();
        Matcher m = WORD.matcher(text);
        int last = 0;
        while (m.find()) {
            out.append(text, last, m.start());
            String word = m.group();
            String translated = words.get(word.toLowerCase(Locale.ROOT));
            if (translated == null) {
                translated = word;
            } else if (Character.isUpperCase(word.charAt(0))) {
                translated = Character.toUpperCase(translated.charAt(0)) + translated.substring(1);
            }
            out.append(translated);
            last = m.end();
            Parcel step = Parcel.obtain();
            step.writeInterfaceToken(CALLBACK);
            step.writeString(out.toString());
            callback.transact(1, step, null, IBinder.FLAG_ONEWAY);
            step.recycle();
        }
        out.append(text, last, text.length());
        Parcel done = Parcel.obtain();
        done.writeInterfaceToken(CALLBACK);
        done.writeInt(1);
        new TranslationResult(out.toString(), from, target).writeToParcel(done, 0);
        callback.transact(2, done, null, IBinder.FLAG_ONEWAY);
        done.recycle();
    }

    /** The language more of the text's words belong to ("en" on a tie). */
    private static String detect(String text) {
        Map<String, String> en = table("en", "de"), de = table("de", "en");
        int enHits = 0, deHits = 0;
        Matcher m = WORD.matcher(text);
        while (m.find()) {
            String w = m.group().toLowerCase(Locale.ROOT);
            if (en.containsKey(w)) enHits++;
            if (de.containsKey(w)) deHits++;
        }
        return deHits > enHits ? "de" : "en";
    }

    private static Map<String, String> table(String from, String to) {
        HashMap<String, String> map = new HashMap<>();
        if (from.equals(to)) {
            return map;
        }
        for (String[] pair : LEXICON) {
            if (from.equals("en") && to.equals("de")) map.put(pair[0], pair[1]);
            else if (from.equals("de") && to.equals("en")) map.putIfAbsent(pair[1], pair[0]);
        }
        return map;
    }
}
