/*
 * Gives client-side access to a transcription service in another process. Stub.asInterface returns
 * the service object itself when it lives in the caller's process, and otherwise a Proxy that
 * turns each call into a Binder transaction: code 1 for getInfo, code 2 for startTranscription.
 * The Proxy writes the interface token and arguments, waits for the reply, rethrows any
 * service-side exception, and then reads the result. startTranscription also passes the callback
 * binder, and the binder it returns becomes an ITranscriptionSession used to cancel.
 */
package org.obtetra.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

import app.transcription.TranscriptionInfo;
import app.transcription.TranscriptionOptions;

public interface ITranscriptionService extends IInterface {
    ITranscriptionSession startTranscription(ParcelFileDescriptor audioFile,
                                             TranscriptionOptions options,
                                             ITranscriptionCallback callback) throws RemoteException;

    TranscriptionInfo getInfo() throws RemoteException;

    abstract class Stub extends Binder implements ITranscriptionService {
        public static ITranscriptionService asInterface(IBinder binder) {
            // A null binder yields null rather than a Proxy wrapping nothing.
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface("org.obtetra.api.ITranscriptionService");
            // queryLocalInterface finds an object only when the service was created in this
            // process; calls on it then skip marshalling entirely.
            return (localInterface == null || !(localInterface instanceof ITranscriptionService)) ? (ITranscriptionService) new Proxy(binder) : (ITranscriptionService) localInterface;
        }

        private static class Proxy implements ITranscriptionService {
            private IBinder remote;

            Proxy(IBinder binder) {
                this.remote = binder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public TranscriptionInfo getInfo() throws RemoteException {
                // Parcels come from a shared pool; the finally block returns both even when
                // transact or unmarshalling throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                TranscriptionInfo transcriptionInfo;
                try {
                    data.writeInterfaceToken("org.obtetra.api.ITranscriptionService");
                    this.remote.transact(1, data, reply, 0);
                    // This must come before reading the result, because it rethrows an exception
                    // the service wrote in place of a result.
                    reply.readException();
                    // The result is null when the service replied with a zero presence flag.
                    transcriptionInfo = (TranscriptionInfo) ParcelHelper.readParcelable(reply, TranscriptionInfo.CREATOR);
                    return transcriptionInfo;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public ITranscriptionSession startTranscription(ParcelFileDescriptor parcelFileDescriptor, TranscriptionOptions transcriptionOptions, ITranscriptionCallback transcriptionCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("org.obtetra.api.ITranscriptionService");
                    // The write order (file descriptor, options, callback) must match the order in
                    // which the service reads them.
                    ParcelHelper.writeParcelable(data, parcelFileDescriptor, 0);
                    ParcelHelper.writeParcelable(data, transcriptionOptions, 0);
                    // The callback is sent as a binder object so the service can invoke its
                    // methods back in this process.
                    data.writeStrongInterface(transcriptionCallback);
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                    // A null binder in the reply gives a null session.
                    return ITranscriptionSession.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    // Nullable parcelables are preceded by a presence flag (1 = present, 0 = null).
    abstract class ParcelHelper {
        static Object readParcelable(Parcel parcel, Parcelable.Creator creator) {
            return readNullableParcelable(parcel, creator);
        }

        static void writeParcelable(Parcel parcel, Parcelable parcelable, int flags) {
            writeNullableParcelable(parcel, parcelable, flags);
        }

        private static Object readNullableParcelable(Parcel parcel, Parcelable.Creator creator) {
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }

        /**
         * The presence flag comes first, then the object's own fields; null writes only the flag.
         */
        private static void writeNullableParcelable(Parcel parcel, Parcelable parcelable, int flags) {
            if (parcelable != null) {
                parcel.writeInt(1);
                parcelable.writeToParcel(parcel, flags);
                return;
            }
            parcel.writeInt(0);
        }
    }
}
