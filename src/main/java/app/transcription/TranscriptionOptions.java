/*
 * Sends the transcription language through a Parcel as a single string; a null language comes back
 * as null.
 */
package app.transcription;

import android.os.Parcel;
import android.os.Parcelable;

/** How to transcribe: the spoken language (null or empty: let the engine decide). */
public final class TranscriptionOptions implements Parcelable {
    public final String language;

    public TranscriptionOptions(String language) {
        this.language = language;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Whatever is written here has to be read back in the same order in createFromParcel.
        dest.writeString(language);
    }

    public static final Creator<TranscriptionOptions> CREATOR = new Creator<TranscriptionOptions>() {
        @Override
        public TranscriptionOptions createFromParcel(Parcel in) {
            return new TranscriptionOptions(in.readString());
        }

        @Override
        public TranscriptionOptions[] newArray(int size) {
            return new TranscriptionOptions[size];
        }
    };
}
