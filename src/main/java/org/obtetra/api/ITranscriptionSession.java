/*
 * Gives client access to one running transcription session, whose only operation is cancellation.
 * Stub.asInterface returns the local object when it is in-process, and otherwise a Proxy that
 * sends a Binder transaction.
 */
package org.obtetra.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITranscriptionSession extends IInterface {
    void cancel() throws RemoteException;

    abstract class Stub extends Binder implements ITranscriptionSession {
        public static ITranscriptionSession asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface("org.obtetra.api.ITranscriptionSession");
            // Same-process callers get the session object itself; others get a Proxy over the
            // binder.
            return (localInterface == null || !(localInterface instanceof ITranscriptionSession)) ? (ITranscriptionSession) new Proxy(binder) : (ITranscriptionSession) localInterface;
        }

        private static class Proxy implements ITranscriptionSession {
            private IBinder remote;

            Proxy(IBinder binder) {
                this.remote = binder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            // One-way call: no reply parcel.
            public void cancel() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("org.obtetra.api.ITranscriptionSession");
                    // Transaction code 1 is cancel; flag 1 is IBinder.FLAG_ONEWAY, so transact
                    // returns without waiting for the service to handle it, and service-side
                    // errors are not reported back.
                    this.remote.transact(1, data, null, 1);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
