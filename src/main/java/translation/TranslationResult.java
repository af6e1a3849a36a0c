package translation;

import android.os.Parcel;
import android.os.Parcelable;

/** A finished translation as the translator app sends it: the text and the two languages (the source one as detected when none was asked). */
public final class TranslationResult implements Parcelable {
    public final String text;
    public final String sourceLanguage;
    public final String targetLanguage;

    public TranslationResult(String text, String sourceLanguage, String targetLanguage) {
        this.text = text;
        this.sourceLanguage = sourceLanguage;
        this.targetLanguage = targetLanguage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeString(sourceLanguage);
        dest.writeString(targetLanguage);
    }

    public static final Creator<TranslationResult> CREATOR = new Creator<TranslationResult>() {
        @Override
        public TranslationResult createFromParcel(Parcel in) {
            return new TranslationResult(in.readString(), in.readString(), in.readString());
        }

        @Override
        public TranslationResult[] newArray(int size) {
            return new TranslationResult[size];
        }
    };
}
