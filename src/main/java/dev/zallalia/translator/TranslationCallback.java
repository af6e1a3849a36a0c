/*
 * Defines a callback that a remote caller drives over binder. Stub registers itself under the
 * ITranslationCallback descriptor, checks the token on user transactions, and dispatches code 1 to
 * onText and code 2 to onResult.
 */
package dev.zallalia.translator;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import translation.TranslationResult;

public interface TranslationCallback extends IInterface {

    abstract class Stub extends Binder implements TranslationCallback {
        public Stub() {
            // attachInterface lets queryLocalInterface return this object within the same process.
            // The descriptor must match the token that senders write.
            this.attachInterface(this, "dev.zallalia.translator.ITranslationCallback");
        }

        @Override public IBinder asBinder() {
            return this;
        }

        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // User transaction codes carry the interface token
            if (code >= 1 && code <= 16777215) {
                // enforceInterface throws SecurityException on a mismatched token, so a sender
                // writes this descriptor before any payload.
                data.enforceInterface("dev.zallalia.translator.ITranslationCallback");
            }
            // Interface query: answer with the descriptor
            if (code == 1598968902) {
                reply.writeString("dev.zallalia.translator.ITranslationCallback");
                return true;
            }
            switch (code) {
            case 1:
                String text = data.readString();
                this.onText(text);
                return true;
            case 2:
                TranslationResult result = (TranslationResult) ParcelUtils.readParcelable(data, TranslationResult.CREATOR);
                this.onResult(result);
                return true;
            }
            // Codes other than 1, 2 and the query go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }

    void onText(String text);

    void onResult(TranslationResult result);

    abstract class ParcelUtils {
        static Object readParcelable(Parcel parcel, Parcelable.Creator creator) {
            return readParcelableInternal(parcel, creator);
        }

        private static Object readParcelableInternal(Parcel parcel, Parcelable.Creator creator) {
            // A leading int of 0 marks a null object and yields null. Any other value means the
            // creator reads the object next, so a sender writes, say, 1 and then the object's
            // fields.
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }
    }
}
