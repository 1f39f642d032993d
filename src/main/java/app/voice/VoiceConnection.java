/*
 * Receives the Android binding callbacks for the voice service and writes the outcome into the
 * shared fields of a VoiceManager. On connect, it cancels the pending retry timers, stores the
 * service, reads its status and runs the queued callbacks. On disconnect or a dead binding, it
 * marks the state unknown (-1) and runs the manager's fallback task.
 */
package app.voice;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;

import voice.ipc.VoiceProxy;
import voice.ipc.VoiceService;

/**
 * 绑定野菜语音服务的连接回调，把连上、断开、绑定作废告诉 {@link VoiceManager}。
 */
public final class VoiceConnection implements ServiceConnection {
    public final VoiceManager manager;

    public VoiceConnection(VoiceManager manager) {
        this.manager = manager;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Both timers are cancelled because the bind they were guarding has succeeded.
        this.manager.handler.removeCallbacks(this.manager.rebindTask);
        this.manager.handler.removeCallbacks(this.manager.wakeCheckTask);
        this.manager.binding = false;
        VoiceService voiceService;
        if (service == null) {
            voiceService = null;
        } else {
            // 同一进程里直接用本地对象，否则包一层跨进程代理
            IInterface local = service.queryLocalInterface("cn.elrerex.voice.IVoice");
            if (local instanceof VoiceService) {
                voiceService = (VoiceService) local;
            } else {
                VoiceProxy proxy = new VoiceProxy();
                proxy.remote = service;
                voiceService = proxy;
            }
        }
        this.manager.service = voiceService;
        try {
            // Any exception while reading the status leaves connectionState at -1 (unknown).
            this.manager.connectionState = ((VoiceProxy) this.manager.service).getStatus();
        } catch (Exception e) {
            this.manager.connectionState = -1;
        }
        // The queue is copied and cleared before the tasks run. Tasks that touch pendingTasks
        // while running therefore cannot disturb this loop.
        ArrayList<Runnable> pendingTasks = new ArrayList<>(this.manager.pendingTasks);
        this.manager.pendingTasks.clear();
        for (Runnable task : pendingTasks) {
            task.run();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.w("YecaiVoice", "野菜语音断了");
        this.manager.service = null;
        VoiceManager voiceManager = this.manager;
        this.manager.connectionState = -1;
        // binding stays true while disconnected, so connect will not start a second bind. The
        // Android binding can reconnect on its own, and rebindTask runs after 1500 ms.
        voiceManager.binding = true;
        SystemClock.elapsedRealtime();
        // 过一会儿再交给 rebindTask 处理
        voiceManager.handler.removeCallbacks(voiceManager.rebindTask);
        voiceManager.handler.postDelayed(voiceManager.rebindTask, 1500L);
        this.manager.fallbackTask.run();
    }

    @Override
    public void onBindingDied(ComponentName name) {
        Log.w("YecaiVoice", "野菜语音的绑定作废了");
        this.manager.connectionState = -1;
        VoiceManager voiceManager = this.manager;
        // A dead binding will not reconnect by itself, so it is released through unbind. unbind
        // also clears binding and service.
        voiceManager.unbind();
        this.manager.fallbackTask.run();
    }
}
