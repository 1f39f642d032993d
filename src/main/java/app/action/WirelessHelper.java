/*
 * Connects and disconnects Bluetooth devices and reads Wi-Fi state, handing work to a separate
 * helper app when direct calls fail. Bluetooth requests first try hidden BluetoothDevice methods
 * by reflection, then the A2DP and headset profile proxies, and connectBluetooth sends any thrown
 * error on to sendControlCommand. getPermissionLevel gates each delegated command: the helper must
 * be installed, match the expected signing digest and hold location access. cleanSsid normalises
 * platform SSIDs so that quoted and unquoted names compare equal.
 */
package app.action;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.pet.UiTask;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers for Bluetooth and Wi-Fi control; anything the app cannot do itself is handed to
 * the cn.elrerex.nethelper package through an ordered broadcast.
 */
public abstract class WirelessHelper {
    /**
     * Both fields refer to the same Uri instance.
     */
    public static final Uri WIFI_URI = Uri.parse("content://cn.elrerex.nethelper/wifi"), helperUri = WIFI_URI;

    /**
     * Returns true at once only when the reflected call returns Integer 0. A non-zero result, a
     * non-Integer result or a thrown error falls through to the profile proxies.
     */
    public static boolean setDeviceConnected(Context context, BluetoothAdapter adapter, BluetoothDevice device, boolean connect) {
        try {
            String method = connect ? "connect" : "disconnect";
            Method reflected = BluetoothDevice.class.getMethod(method);
            Object result = reflected.invoke(device);
            if (result instanceof Integer && (Integer) result == 0) return true;
            reflected.getName();
            String.valueOf(result);
        } catch (Throwable ignored) {}
        // Fall back to asking the A2DP and headset profile proxies
        boolean accepted = false;
        Context appContext = context.getApplicationContext();
        for (int profile : new int[]{BluetoothProfile.A2DP, BluetoothProfile.HEADSET}) {
            try {
                // The call comes before the || so that both profiles are always requested. True
                // means only that a proxy bind was started, because any connection happens later
                // in the ProfileConnector callback.
                accepted = adapter.getProfileProxy(appContext, new ProfileConnector(connect, device, adapter), profile) || accepted;
            } catch (Throwable e) {
                Log.w("YecaiNet", "getProfileProxy " + profile + ": " + e);
            }
        }
        return accepted;
    }

    public static boolean connectBluetooth(Context context, String mac, boolean connect) {
        try {
            BluetoothManager manager = context.getApplicationContext().getSystemService(BluetoothManager.class);
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            if (adapter == null) {
                return false;
            }
            // When the adapter is off, a disconnect counts as already done. A connect enables the
            // adapter, schedules UiTask code 2 with the MAC after 2.5 s, and reports success
            // without waiting.
            if (!adapter.isEnabled()) {
                if (!connect) {
                    return true;
                }
                adapter.enable();
                Context appContext = context.getApplicationContext();
                new Handler(Looper.getMainLooper()).postDelayed(new UiTask(2, appContext, mac), 2500L);
                return true;
            }
            // An empty MAC has no target to connect, so a connect returns false. A disconnect is
            // applied to every bonded device whose hidden isConnected returns true, and the result
            // is true if any one of them was accepted.
            if (mac.isEmpty()) {
                if (connect) {
                    return false;
                }
                Method isConnected = BluetoothDevice.class.getMethod("isConnected");
                boolean handled = false;
                for (BluetoothDevice device : adapter.getBondedDevices()) {
                    if (Boolean.TRUE.equals(isConnected.invoke(device))) {
                        handled = setDeviceConnected(context, adapter, device, false) || handled;
                    }
                }
                return handled;
            }
            // getRemoteDevice rejects lower-case addresses, so the MAC is upper-cased with
            // Locale.ROOT.
            return setDeviceConnected(context, adapter, adapter.getRemoteDevice(mac.toUpperCase(Locale.ROOT)), connect);
        } catch (Throwable e) {
            Log.w("YecaiNet", "蓝牙 " + (connect ? "连" : "断") + " " + mac + ": " + e);
            // Falls back to the helper only when isNotSystemUid holds and the helper is fully
            // ready.
            if (MapLaunchHelper.isNotSystemUid() && getPermissionLevel(context) == 2) {
                return sendControlCommand(context, connect ? "bt_connect" : "bt_disconnect", mac);
            }
            return false;
        }
    }

    public static String getWifiSsid(Context context) {
        try {
            WifiManager wifiManager = context.getApplicationContext().getSystemService(WifiManager.class);
            WifiInfo wifiInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();
            return wifiInfo == null ? "" : cleanSsid(wifiInfo.getSSID());
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * The ssid argument must be unquoted and non-null. A config whose SSID is "\"Home\"" matches
     * "Home", and the first match wins.
     */
    public static WifiConfiguration findConfiguredNetwork(WifiManager wifiManager, String ssid) {
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs == null) {
            return null;
        }
        for (WifiConfiguration config : configs) {
            if (ssid.equals(cleanSsid(config.SSID))) {
                return config;
            }
        }
        return null;
    }

    public static boolean isAndroid10OrLater() {
        // Requires both isNotSystemUid and API level 29 or higher, not just the API level.
        return MapLaunchHelper.isNotSystemUid() && Build.VERSION.SDK_INT >= 29;
    }

    // 0: helper missing or not genuine, 1: installed without full location access, 2: ready
    public static int getPermissionLevel(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo("cn.elrerex.nethelper", 0);
        } catch (PackageManager.NameNotFoundException notFound) {
            return 0;
        }
        String installedSignatureSha256 = ApkUpdater.getInstalledSignature(context, "cn.elrerex.nethelper");
        // String.valueOf turns a null signature into "null", so a missing signature also yields 0.
        if (!"8298e95a07b652e23c200f46ebcfd4693d369b5d3e0ba937ae7e7b657a67651a".equalsIgnoreCase(String.valueOf(installedSignatureSha256))) {
            return 0;
        }
        boolean fine = packageManager.checkPermission("android.permission.ACCESS_FINE_LOCATION", "cn.elrerex.nethelper") == 0;
        // Background location only exists from API 29, so it counts as granted on older releases.
        boolean background = Build.VERSION.SDK_INT < 29 || packageManager.checkPermission("android.permission.ACCESS_BACKGROUND_LOCATION", "cn.elrerex.nethelper") == 0;
        return fine && background ? 2 : 1;
    }

    public static void showToast(Context context, String message) {
        try {
            // Posting to the main looper lets callers on any thread show a message. Any failure is
            // swallowed.
            new Handler(Looper.getMainLooper()).post(new UiTask(3, context, message));
        } catch (Throwable ignored) {}
    }

    public static String cleanSsid(String name) {
        if (name == null) return "";
        // A lone quote character is kept, because stripping needs at least two characters. The
        // platform placeholder "<unknown ssid>" becomes "".
        if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
            name = name.substring(1, name.length() - 1);
        }
        return "<unknown ssid>".equals(name) ? "" : name;
    }

    public static boolean sendControlCommand(Context context, String op, String arg) {
        // The level is checked again on every call, and the toast text differs for a missing
        // helper (0) and for incomplete location access (1).
        int level = getPermissionLevel(context);
        if (level != 2) {
            showToast(context, level == 0 ? "这个要先在「系统与工具 → 车机工具」里装「野菜连接助手」" : "野菜连接助手的定位要开成「始终允许」，打开它看说明");
            return false;
        }
        try {
            Intent intent = new Intent("cn.elrerex.nethelper.action.CONTROL")
                    .setPackage("cn.elrerex.nethelper")
                    .putExtra("op", op)
                    .putExtra("arg", arg);
            // TriggerReceiver(6) is the final result receiver. A return of true means only that
            // the broadcast was sent, not that the helper acted on it.
            context.getApplicationContext().sendOrderedBroadcast(intent, null, new TriggerReceiver(6), null, 0, null, null);
            return true;
        } catch (Throwable e) {
            Log.w("YecaiNet", "叫助手失败: " + e);
            showToast(context, "叫不到野菜连接助手：" + e.getClass().getSimpleName());
            return false;
        }
    }
}
