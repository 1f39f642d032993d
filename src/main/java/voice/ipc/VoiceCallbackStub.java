/*
 * Receives VoiceCallback calls over Binder and dispatches them to subclasses. An incoming
 * transaction is checked for the interface token. Its ints and strings are then read in the
 * sender's order and passed to the matching abstract callback, which subclasses implement.
 */
package voice.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class VoiceCallbackStub extends Binder implements VoiceCallback {
		public VoiceCallbackStub() { this.attachInterface(this, "cn.elrerex.voice.IVoiceCallback"); }
		@Override public final IBinder asBinder() { return this; }
		@Override public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// every user transaction code, known or not, must carry this interface's token
			if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
				data.enforceInterface("cn.elrerex.voice.IVoiceCallback");
			}
			// Codes 1 to 4 map to onCodeChanged, onResult, onEvent and onStatusChanged. The order
			// of the cases here carries no meaning.
			switch (code) {
				case INTERFACE_TRANSACTION:	reply.writeString("cn.elrerex.voice.IVoiceCallback"); return true;
				case 3: {
					// Reads must follow the writer's order exactly. Swapping any two reads would
					// silently swap the arguments, because every value is an untagged int.
					int id = data.readInt(), arg1 = data.readInt(), arg2 = data.readInt(), arg3 = data.readInt();
					onEvent(id, arg1, arg2, arg3); return true;
				}
				case 2: {
					// the int comes before the string in the parcel
					int confidence = data.readInt();
					String text = data.readString();
					onResult(text, confidence); return true;
				}
				case 1: {
					int code0 = data.readInt(), code1 = data.readInt();
					onCodeChanged(code0, code1); return true;
				}
				case 4: {
					int status = data.readInt(), phase = data.readInt(), reason = data.readInt();
					onStatusChanged(status, phase, reason); return true;
				}
			}
			// Any other code goes to Binder's default handling, which answers the system codes and
			// returns false for codes it does not know.
			return super.onTransact(code, data, reply, flags);
		}
    }
