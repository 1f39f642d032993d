package voice.ipc;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of the voice engine app ("cn.elrerex.voice.IVoice"); {@link VoiceProxy} is its
 * client-side proxy. Transaction codes: 1 getStatus, 2 startRecognition, 3 voice data, 4 cancel,
 * 5 stop, 6 startSession.
 */
public interface VoiceService extends IInterface {
    /**
     * The binder interface token; both sides must use exactly this string.
     */
    String DESCRIPTOR = "cn.elrerex.voice.IVoice";

    int getStatus() throws RemoteException;
    /**
     * Returns an int that cancelSession and stopSession take as a session id.
     */
    int startSession(String appId, VoiceCallbackStub callback) throws RemoteException;
    int startRecognition(String appId, boolean continuous, VoiceCallbackStub callback) throws RemoteException;
    void setRate(int rate) throws RemoteException;
    void setLevel(int level) throws RemoteException;
    void cancelSession(int sessionId) throws RemoteException;
    void stopSession(int sessionId) throws RemoteException;
    void shutdown() throws RemoteException;
}
