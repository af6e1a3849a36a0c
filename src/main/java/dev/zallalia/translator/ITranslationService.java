/*
 * Declares a binder interface with a single call, translate, along with its client side:
 * Stub.asInterface turns an IBinder into an ITranslationService, and the nested Proxy packs each
 * call into a Parcel sent as transaction 1. translate returns nothing, so any result has to come
 * back through the TranslationCallback it passes along.
 */
package dev.zallalia.translator;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITranslationService extends IInterface {

    abstract class Stub extends Binder implements ITranslationService {

        private static class Proxy implements ITranslationService {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override public IBinder asBinder() {
                return remote;
            }

            /**
             * Writes the token, the three strings and the callback's binder in that order, and the
             * receiving side must read them back in the same order. Flags 0 makes transact wait
             * for the reply, and readException rethrows any exception the remote side reported.
             */
            @Override public void translate(String text, String sourceLanguage, String targetLanguage, TranslationCallback callback)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("dev.zallalia.translator.ITranslationService");
                    data.writeString(text);
                    data.writeString(sourceLanguage);
                    data.writeString(targetLanguage);
                    data.writeStrongInterface(callback);
                    remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Returns null for a null binder. When queryLocalInterface finds an object registered in
         * this process under the descriptor, that object is returned so calls skip parceling;
         * otherwise calls go through a new Proxy.
         */
        public static ITranslationService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface ret = obj.queryLocalInterface("dev.zallalia.translator.ITranslationService");
            if (ret != null && ret instanceof ITranslationService) {
                return (ITranslationService) ret;
            }
            return new Proxy(obj);
        }
    }

    void translate(String text, String sourceLanguage, String targetLanguage, TranslationCallback callback) throws RemoteException;

}
