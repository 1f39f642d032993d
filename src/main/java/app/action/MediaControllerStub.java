/*
 * Binder that receives callbacks under the IMediaController descriptor. Codes 1–6 are acknowledged
 * with an empty success reply even when reading fails. Only codes 3 and 5 carry work, which is
 * posted to the client's workHandler, and only when both controllerBinder and workHandler are set.
 * Other codes go to the default Binder handling.
 */
package app.action;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import app.launcher.ActionRunnable3;
import app.launcher.AppUtils;

/** MediaCenter 回调存根：只处理 code 1–6，其中 3 带回 binder、5 带回播放进度，都转到 work 线程处理。 */
public final class MediaControllerStub extends Binder {
    public final MediaCenterClient controller;

    public MediaControllerStub(MediaCenterClient c) {
        controller = c;
        attachInterface(null, "ecarx.xsf.mediacenter.control.IMediaController");
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code >= 1 && code <= 6) {
            boolean ready = true;
            try {
                // A wrong descriptor throws here; the catch logs it and the call still returns
                // true.
                data.enforceInterface("ecarx.xsf.mediacenter.control.IMediaController");
                if (controller.controllerBinder == null || controller.workHandler == null)
                    ready = false;

                if (ready && code == 3) {
                    IBinder binder = data.readStrongBinder();
                    // A null binder is dropped without posting.
                    if (binder != null) {
                        controller.workHandler.post(new ActionRunnable3(
                                22,
                                this,
                                binder));
                    }
                } else if (ready && code == 5) {
                    long pos = data.readLong();
                    controller.workHandler.post(new ProgressUpdate(this, pos));
                }

            } catch (Throwable e) {
                AppUtils.logWarning("回调读不了: ", e, "YecaiEcarx");
            }

            if (reply != null) {
                reply.writeNoException();
            }

            return true;
        }

        try {
            return super.onTransact(code, data, reply, flags);
        } catch (Throwable ignored) {
            // If the default handling throws, the code is reported as unhandled.
            return false;
        }
    }
}
