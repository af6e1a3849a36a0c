/*
 * Carries a finished transcription across a Parcel as two strings followed by a long.
 */
package app.transcription;

import android.os.Parcel;
import android.os.Parcelable;

/** A finished transcription: the whole text, its language and the audio's length in milliseconds. */
public final class TranscriptionResult implements Parcelable {
    public final String text;
    public final String language;
    public final long durationMs;

    public TranscriptionResult(String text, String language, long durationMs) {
        this.text = text;
        this.language = language;
        this.durationMs = durationMs;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order text, language, durationMs must match createFromParcel, whose arguments are
        // read left to right.
        dest.writeString(text);
        dest.writeString(language);
        dest.writeLong(durationMs);
    }

    public static final Creator<TranscriptionResult> CREATOR = new Creator<TranscriptionResult>() {
        @Override
        public TranscriptionResult createFromParcel(Parcel in) {
            return new TranscriptionResult(in.readString(), in.readString(), in.readLong());
        }

        @Override
        public TranscriptionResult[] newArray(int size) {
            return new TranscriptionResult[size];
        }
    };
}
