/*
 * Connection for one service id. A connect is posted to the client's workHandler. A disconnect is
 * logged, and clears the client's binders only when the client's state still equals this link's
 * id.
 */
package app.action;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.launcher.ActionTask2;

/** 与某个 MediaCenter 服务的连接：连上后交给 work 线程处理；断了就清掉状态等它回来。 */
public final class ServiceLink extends MediaServiceConnection {
    public final MediaCenterClient owner;
    public final int svc;

    public ServiceLink(MediaCenterClient owner, int id) {
        this.owner = owner; svc = id;
    }

    @Override public final void onServiceConnected(ComponentName name, IBinder binder) {
        owner.workHandler.post(new ActionTask2(this, svc, binder, 8));
    }

    @Override public final void onServiceDisconnected(ComponentName name) {
        owner.log(MediaCenterClient.serviceLabel(svc).concat("：服务断了，等它回来"));
        // The id check keeps a stale link from wiping state that now belongs to another service.
        if (owner.state == svc) {
            owner.state = 0;
            owner.widgetBinder = owner.controllerBinder = owner.mediaCenterBinder = null;
        }
    }

}
