/*
 * Client-side callback contract for generic events, recognised text with confidence, paired code
 * changes and status updates.
 */
package voice.ipc;

import android.os.IInterface;

public interface VoiceCallback extends IInterface {
		void onEvent(int event, int arg1, int arg2, int arg3);
		void onResult (String text, int confidence);
        void onCodeChanged(int code1, int code2);
        void onStatusChanged(int status, int phase, int reason);
    }
