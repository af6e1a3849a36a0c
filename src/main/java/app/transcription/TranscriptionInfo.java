/*
 * Carries an engine's name and version across a Parcel; either string may be null.
 */
package app.transcription;

import android.os.Parcel;
import android.os.Parcelable;

/** What a speech-to-text engine says of itself: its name and version. */
public final class TranscriptionInfo implements Parcelable {
    public final String name;
    public final String version;

    public TranscriptionInfo(String name, String version) {
        this.name = name;
        this.version = version;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(version);
    }

    public static final Creator<TranscriptionInfo> CREATOR = new Creator<TranscriptionInfo>() {
        @Override
        public TranscriptionInfo createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so the first readString fills name, in the
            // order writeToParcel wrote them.
            return new TranscriptionInfo(in.readString(), in.readString());
        }

        @Override
        public TranscriptionInfo[] newArray(int size) {
            return new TranscriptionInfo[size];
        }
    };
}
