package app.action;

import android.content.ServiceConnection;

/** A binding to the car's media centre service (ServiceLink is the one in use). */
public abstract class MediaServiceConnection implements ServiceConnection {
}
