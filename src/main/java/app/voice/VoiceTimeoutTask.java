/*
 * Runnable that holds a kind code and a VoiceManager and, when run, reads its service and binding
 * fields to decide whether to wake it or reconnect.
 */
package app.voice;

import android.util.Log;

/**
 * {@link VoiceManager} 的延时任务：kind 0 检查绑定是否超时，1 在既未连上也不在绑定时重新连接，其余直接重新连接。
 */
public final class VoiceTimeoutTask implements Runnable {
    public final int kind;
    public final VoiceManager voice;

    public VoiceTimeoutTask(VoiceManager voice, int kind) {
        this.kind = kind;
        this.voice = voice;
    }

    @Override public final void run() {
        switch (kind) {
            case 0:  // 绑定 1500 毫秒后仍未连上
                // If the service arrived or the bind was dropped in the meantime, nothing happens.
                if (voice.service == null && voice.binding) {
                    Log.w("YecaiVoice", "野菜语音 1500 毫秒没连上（可能被冻住了）");
                    voice.wakeVoice();
                }
                break;
            case 1:
                // Does nothing while connected or while a bind is pending, so no second bind is
                // started.
                if (voice.service == null && !voice.binding) voice.connect(null);
                break;
            default:
                voice.connect(null);
                break;
        }
    }
}
