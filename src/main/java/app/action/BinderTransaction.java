/*
 * Sends one binder call to a media control service, then pushes back the owner's playback poll.
 * run builds a request parcel from the interface token and, when present, a strong binder payload,
 * and transacts with the given code. It then reads any remote exception from the reply. Failures
 * are only logged through the owner. When run returns normally, both parcels are recycled and the
 * owner's mediaTask is re-posted on workHandler to run 400 ms later, so playback state is re-read
 * after each control call.
 */
package app.action;

import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;

public final class BinderTransaction implements Runnable {
    public final MediaCenterClient owner;
    public final String interfaceToken;
    public final IBinder payload;
    public final IBinder binder;
    public final int code;

    public BinderTransaction(MediaCenterClient owner, String interfaceToken, IBinder payload, IBinder binder, int code) {
        this.owner = owner;
        this.interfaceToken = interfaceToken;
        this.payload = payload;
        this.binder = binder;
        this.code = code;
    }

    @Override
    public final void run() {
        String token = interfaceToken;
        IBinder target = binder;
        int transactionCode = code;
        MediaCenterClient client = owner;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(token);
            IBinder extra = payload;
            if (extra != null) {
                data.writeStrongBinder(extra);
            }
            // Flag 0 makes this a two-way call, so the reply is filled before transact returns and
            // readException can surface a remote failure into the catch.
            target.transact(transactionCode, data, reply, 0);
            reply.readException();
        } catch (Throwable error) {
            try {
                client.log("按控制出错 " + error.getClass().getSimpleName());
            } catch (Throwable logError) {
                data.recycle();
                reply.recycle();
                throw logError;
            }
        }
        data.recycle();
        reply.recycle();
        Handler handler = client.workHandler;
        MediaTask task = client.mediaTask;
        // Removing before posting keeps a single pending poll: quick repeated calls keep moving it
        // back instead of queuing several.
        handler.removeCallbacks(task);
        client.workHandler.postDelayed(task, 400);
    }
}
