/*
 * Used as the listener for a Bluetooth profile proxy. When the proxy arrives, it looks up the
 * proxy's public connect or disconnect method taking a BluetoothDevice by reflection and calls it
 * with the stored device. Failures, such as a proxy class without that method, are only logged
 * with the profile number.
 */
package app.action;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Objects;

/** 反射调用蓝牙 profile 代理的 connect / disconnect，做完就关掉代理。 */
public final class ProfileConnector implements BluetoothProfile.ServiceListener {
    public final boolean connect;
    public final BluetoothDevice device;
    public final BluetoothAdapter adapter;

    public ProfileConnector(boolean connect, BluetoothDevice device, BluetoothAdapter adapter) {
        this.connect = connect; this.device = device; this.adapter = adapter;
    }

    @Override public void onServiceConnected(int profile, BluetoothProfile proxy) {
        try {
            Method m = proxy.getClass().getMethod(connect ? "connect" : "disconnect", BluetoothDevice.class);
            Object r = m.invoke(proxy, device);
            m.getName();
            device.getAddress();
            Objects.toString(r);
        } catch (Throwable t) {
            Log.w("YecaiNet", "profile " + profile + ": " + t);
        } finally {
            // 必须 close，无论成败
            try { adapter.closeProfileProxy(profile, proxy); } catch (Throwable ignore) {}
        }
    }
    /**
     * There is nothing to release here, because onServiceConnected already closes the proxy.
     */
    @Override public void onServiceDisconnected(int profile) {}
}
