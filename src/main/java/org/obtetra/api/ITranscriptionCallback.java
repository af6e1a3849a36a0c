/*
 * Receives transcription progress from another process over Binder. Stub.onTransact checks the
 * interface token, maps each transaction code to one of the four callback methods and unmarshals
 * its arguments, and implementers subclass Stub to supply those methods. ParcelHelper decodes a
 * result object that may be null.
 */
package org.obtetra.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import app.transcription.TranscriptionResult;

public interface ITranscriptionCallback extends IInterface {
    void onComplete(TranscriptionResult transcriptionResult);

    void onPartialText(String text);

    void onSegment(long startTime, long endTime, String text);

    void onStatus(String status);

    abstract class Stub extends Binder implements ITranscriptionCallback {
        public Stub() {
            // Registering the descriptor lets queryLocalInterface hand this object directly to
            // callers in the same process.
            attachInterface(this, "org.obtetra.api.ITranscriptionCallback");
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user transaction codes, 1 through LAST_CALL_TRANSACTION, carry the interface
            // token, so only those are checked against the descriptor.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface("org.obtetra.api.ITranscriptionCallback");
            }
            // INTERFACE_TRANSACTION
            if (code == 1598968902) {
                reply.writeString("org.obtetra.api.ITranscriptionCallback");
                return true;
            }
            // Code mapping: 1 status, 2 partial text, 3 segment, 4 completion; any other code goes
            // to Binder's default handling.
            if (code != 1) {
                if (code != 2) {
                    if (code != 3) {
                        if (code != 4) {
                            return super.onTransact(code, data, reply, flags);
                        }
                        onComplete((TranscriptionResult) ParcelHelper.readParcelable(data, TranscriptionResult.CREATOR));
                    } else {
                        // Java evaluates arguments left to right, so start time, end time and text
                        // are read in the order the sender wrote them.
                        onSegment(data.readLong(), data.readLong(), data.readString());
                    }
                } else {
                    onPartialText(data.readString());
                }
            } else {
                onStatus(data.readString());
            }
            return true;
        }
    }

    abstract class ParcelHelper {
        static Object readParcelable(Parcel parcel, Parcelable.Creator creator) {
            return readNullableParcelable(parcel, creator);
        }

        private static Object readNullableParcelable(Parcel parcel, Parcelable.Creator creator) {
            // A zero presence int means the sender wrote null and no body follows.
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }
    }
}
