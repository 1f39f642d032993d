/*
 * Marshals voice service calls into Binder transactions on the held remote binder. Two-way calls
 * write the interface token and arguments, block in transact, rethrow any remote exception, then
 * read an int result. One-way calls send no reply parcel and return at once. Each method recycles
 * its parcels in finally. The cancel, stop and shutdown helpers reuse the level, rate and status
 * calls.
 */
package voice.ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

 public final class VoiceProxy implements VoiceService {
        /**
         * The caller must assign this before any call, or transact throws NullPointerException.
         * asBinder returns it unchanged.
         */
        public IBinder remote;

        @Override public IBinder asBinder() { return remote; }

        public int getStatus() throws RemoteException {
            Parcel data = Parcel.obtain(), reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("cn.elrerex.voice.IVoice");
                remote.transact(1, data, reply, 0);
                // This must come before readInt. The reply begins with an exception header, and a
                // remote failure is rethrown here instead of being read as the result.
                reply.readException();
                return reply.readInt();
            } finally { reply.recycle(); data.recycle(); }
        }

        public int startSession(String appId, VoiceCallbackStub callback) throws RemoteException {
			Parcel data = Parcel.obtain(), reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("cn.elrerex.voice.IVoice");
				data.writeString(appId);
	            // A fixed int 6 sits between the app id and the callback. The service reads these
	            // three fields in exactly this order.
	            data.writeInt(6);
	            // Writes the stub's binder so the service can call back into this process through
	            // VoiceCallbackStub.onTransact.
	            data.writeStrongInterface(callback);
				remote.transact(6, data, reply, 0);
				reply.readException();
	            return reply.readInt();
            } finally { reply.recycle(); data.recycle(); }
        }
        public int startRecognition(String appId, boolean continuous, VoiceCallbackStub callback) throws RemoteException {
            Parcel data = Parcel.obtain(), reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("cn.elrerex.voice.IVoice");
                data.writeString(appId);
				// The boolean travels as an int: 1 for continuous, 0 otherwise.
				data.writeInt(continuous ? 1 : 0);
                data.writeStrongInterface(callback);
                remote.transact(2, data, reply, 0);
                reply.readException();
                return reply.readInt();
            } finally { reply.recycle(); data.recycle(); }
        }

        public void setRate(int rate) throws RemoteException {
            Parcel data = Parcel.obtain();
            try {
                data.writeInterfaceToken("cn.elrerex.voice.IVoice");
                data.writeInt(rate);
                // With FLAG_ONEWAY and a null reply, transact returns without waiting, and no
                // remote exception or result comes back.
                remote.transact(5, data, null, IBinder.FLAG_ONEWAY);
            } finally { data.recycle(); }
        }

        public void setLevel(int level) throws RemoteException {
            Parcel data = Parcel.obtain();
            try {
                data.writeInterfaceToken("cn.elrerex.voice.IVoice");
				data.writeInt(level);
                remote.transact(4, data, null, IBinder.FLAG_ONEWAY);
            } finally { data.recycle(); }
        }

        // Cancel and stop go as the one-way codes 4 and 5 with the session id.
        public void cancelSession(int sessionId) throws RemoteException { setLevel(sessionId); }

        public void stopSession(int sessionId) throws RemoteException { setRate(sessionId); }

        // Sent every few audio frames while listening: a blocking round trip (the status call).
        public void shutdown() throws RemoteException { getStatus(); }

}
