/*
 * Turns system and vendor broadcasts into named trigger events and answers whether an event's
 * state currently holds. dispatchBroadcast maps each action to an event, filters it through
 * enabledEvents and hands it to ActionDispatcher.runTriggeredTasks. Power, headset,
 * Bluetooth-device and USB removals are instead scheduled three seconds later through fireDelayed.
 * Shared static state carries debouncing across broadcasts: the unlock time, the last ACC state
 * and its time, the last headset state, and a ledger of connected Bluetooth addresses.
 * checkCondition and the query helpers read live system state, falling back to that recorded state
 * where a query gives nothing.
 */
package app.action;

import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Locale;

import app.launcher.AppUtils;

// 状态触发：屏幕亮/灭、解锁、关机、电源接通/断开、蓝牙、USB、耳机、网络、ACC、高德导航

public abstract class TriggerHub {

	/**
	 * Must be set before any event fires, because fireEvent passes it to ActionDispatcher and the
	 * screen-on path gets KeyguardManager from it.
	 */
	public static Context appContext;
	public static final Handler handler = new Handler(Looper.getMainLooper());

	// 上次的 ACC 状态（1 上电、0 下电），用于去抖
	public static int lastAccState = -1;

	// 当前启用的事件：不在其中的事件不触发
	public static HashSet enabledEvents = new HashSet();

	// 蓝牙设备的增量账数：ACL_CONNECTED 往里加、ACL_DISCONNECTED 往外减
	public static final HashSet connectedBtAddresses = new HashSet();

	public static boolean active;
	public static boolean listening;
	public static TriggerReceiver eventCallback;
	public static long lastUnlockTime;
	public static long timestamp;

	// 上次 ACC 状态变化的时刻：5 秒内的同态广播当重复忽略
	public static long lastEventTime;

	// 耳机上次的状态：sticky 广播给出的初值只记下、不触发
	public static int headsetState = -1;

	// 联网监听器
	public static NetworkWatcher wifiCallback, cellCallback;

	// WIFI 连着（蜂窝网络的在 active）
	public static boolean enabled;

	// 刚挂上联网监听后的一小段时间（uptime）内不报联网变化
	public static long lastChangeTime;


	/**
	 * Recognised actions break to the shared tail below, where accState is still -1 except for ACC
	 * broadcasts, so only those reach the debounce. Unknown actions and invalid ACC or navigation
	 * extras return early. isStickyBroadcast is read only for the headset.
	 */
	public static void dispatchBroadcast(Intent intent, boolean isStickyBroadcast) {
		String action = intent.getAction();
		if (action == null) return;
		int accState = -1;
		switch (action) {
			case Intent.ACTION_SCREEN_ON: {
				fireEvent("screen_on", "");
				// 亮屏且没锁着也算一次解锁，3 秒内不重复
				if (!enabledEvents.contains("unlocked")) break;
				KeyguardManager km = appContext.getSystemService(KeyguardManager.class);
				if (km != null && km.isKeyguardLocked()) break;
				long t = SystemClock.elapsedRealtime();
				// Both unlock paths share lastUnlockTime. For example, a synthetic unlock at
				// 10,000 ms followed by USER_PRESENT at 11,200 ms is 1,200 ms apart, under 3,000,
				// so the second is dropped.
				if (t - lastUnlockTime < 3000) break;
				lastUnlockTime = t;
				fireEvent("unlocked", "");
				break;
			}
			case Intent.ACTION_USER_PRESENT: {
				long t = SystemClock.elapsedRealtime();
				if (t - lastUnlockTime < 3000) break;
				lastUnlockTime = t;
				fireEvent("unlocked", "");
				break;
			}
			case Intent.ACTION_SCREEN_OFF:
				fireEvent("screen_off", "");
				break;
			case Intent.ACTION_POWER_CONNECTED:
				fireEvent("power_on", "");
				break;
			case Intent.ACTION_POWER_DISCONNECTED:
				fireDelayed("power_off", "");
				break;
			case "android.intent.action.QUICKBOOT_POWEROFF":
			case Intent.ACTION_SHUTDOWN:
				fireEvent("shutdown", "");
				break;
			case "android.intent.action.HEADSET_PLUG":
				// This local variable shadows the field, hence the qualified
				// TriggerHub.headsetState below; a missing or negative state is ignored without
				// updating the field.
				int headsetState = intent.getIntExtra("state", -1);
				if (headsetState < 0) break;
				int prevHeadsetState = TriggerHub.headsetState;
				TriggerHub.headsetState = headsetState;
				// The new state is stored before this check, so a sticky initial value primes the
				// comparison; a repeat such as 1 after 1 fires nothing.
				if (isStickyBroadcast || headsetState == prevHeadsetState) break;
				if (headsetState == 1) {
					fireEvent("headset_on", "");
				} else {
					fireDelayed("headset_off", "");
				}
				break;
			case BluetoothAdapter.ACTION_STATE_CHANGED:
				int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
				if (bluetoothState == BluetoothAdapter.STATE_ON) {
					fireEvent("bt_on", "");
				} else if (bluetoothState == BluetoothAdapter.STATE_OFF) {
					connectedBtAddresses.clear(); // 蓝牙一关，所有设备都算断开
					fireEvent("bt_off", "");
				}
				break;
			case BluetoothDevice.ACTION_ACL_CONNECTED:
			case BluetoothDevice.ACTION_ACL_DISCONNECTED:
				BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (bluetoothDevice == null || bluetoothDevice.getAddress() == null) break;
				// Addresses are uppercased with Locale.ROOT so ledger lookups match the uppercased
				// queries in isBluetoothConnected and checkCondition.
				String address = bluetoothDevice.getAddress().toUpperCase(Locale.ROOT);
				boolean connected = BluetoothDevice.ACTION_ACL_CONNECTED.equals(action);
				// 记账：连上记、断开销
				if (connected) {
					connectedBtAddresses.add(address);
				} else {
					connectedBtAddresses.remove(address);
				}
				// The ledger is updated at once, but the disconnect event itself is scheduled
				// three seconds later through fireDelayed.
				if (connected) {
					fireEvent("bt_dev_on", address);
				} else {
					fireDelayed("bt_dev_off", address);
				}
				break;
			case UsbManager.ACTION_USB_DEVICE_ATTACHED:
			case UsbManager.ACTION_USB_DEVICE_DETACHED:
				// 设备摘成 VID:PID 字串
				UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				// Each id is zero-padded uppercase hex; for example, vendor 0x1A2B and product 0x3
				// give 1A2B:0003, and a missing device gives an empty string.
				String usbString = usbDevice != null
					? String.format(Locale.ROOT, "%04X:%04X", usbDevice.getVendorId(), usbDevice.getProductId()) : "";
				if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
					fireEvent("usb_on", usbString);
				} else {
					fireDelayed("usb_off", usbString);
				}
				break;
			// ACC 上/下电广播
			case "com.fyt.boot.ACCON":
			case "com.glsx.boot.ACCON":
				accState = 1;
				break;
			case "com.fyt.boot.ACCOFF":
			case "com.glsx.boot.ACCOFF":
				accState = 0;
				break;
			case "com.syu.ms":
				int accExtra = intent.getIntExtra("cmd.acc", -1);
				// Values other than 0 and 1 return before the debounce, leaving the recorded ACC
				// state untouched.
				if (accExtra != 1 && accExtra != 0) return;
				accState = accExtra;
				break;
			// 高德的标准广播：KEY_TYPE 10019 带导航状态
			case "AUTONAVI_STANDARD_BROADCAST_SEND":
				BaseBundle amapExtra = intent.getExtras();
				if (amapExtra == null) return;
				if (DeviceHelper.toInt(amapExtra.get("KEY_TYPE")) != 10019) return;
				String amapEvent = null;
				int amapState = DeviceHelper.toInt(amapExtra.get("EXTRA_STATE"));
				// Only states 1, 8 and 9 map to events; any other state returns without firing.
				if (amapState == 1) {
					amapEvent = "amap_ready";
				} else if (amapState == 8) {
					amapEvent = "amap_nav_start";
				} else if (amapState == 9) {
					amapEvent = "amap_nav_end";
				}
				if (amapEvent == null) return;
				if (!enabledEvents.contains(amapEvent)) break;
				fireEvent(amapEvent, "");
				break;
			default:
				return;
		}
		long t = SystemClock.elapsedRealtime();
		// && binds tighter than ||, so a valid state passes unless it repeats within 5 seconds.
		// For example, on at 1,000 ms fires, on again at 4,000 ms is dropped, and on at 7,000 ms
		// fires again because 6,000 ms have passed. A change to off passes at once.
		if (accState < 0 || accState == lastAccState && t - lastEventTime < 5000) return;
		// The state and time are recorded before the enabledEvents check, so debouncing applies
		// even while the event is disabled.
		lastAccState = accState;
		lastEventTime = t;
		String accEvent = accState == 1 ? "fyt_wake" : "fyt_sleep";
		if (!enabledEvents.contains(accEvent)) return;
		fireEvent(accEvent, "");
	}


    /**
     * 指定蓝牙设备是否连着。deviceId 是设备 MAC；空则看是否有任意设备连着。
     * 查不到已连设备时，退回用广播记下的账。
     */
    public static boolean isBluetoothConnected(Context context, String deviceId) {
            // The live query wins whenever it returns a set, even an empty one when the adapter is
            // off; only its null result on an error falls back to the broadcast ledger. The id is
            // uppercased to match the stored form.
            context = context.getApplicationContext();

            HashSet set = getConnectedBluetoothAddresses(context);
			if (set == null) set = connectedBtAddresses;
			return deviceId == null || deviceId.isEmpty() ? !set.isEmpty() : set.contains(deviceId.toUpperCase(Locale.ROOT));
	}

	public static void fireEvent(String event, String data) {
		if (!enabledEvents.contains(event)) return;
		ActionDispatcher.runTriggeredTasks(appContext, event, data);
	}

	/**
     * 是否有该传输类型、且具备联网能力的网络。
     */
    public static boolean hasNetworkTransport(ConnectivityManager cm, int transport) {
            NetworkCapabilities capabilities;

            try {
                // Returns on the first network that has both the transport and capability 12.
                // Errors are logged through RateLimitedLog and give false, so checkCondition's
                // catch never sees them for the network events.
                for (Network net : cm.getAllNetworks()) {
                    capabilities = cm.getNetworkCapabilities(net);
                    if (capabilities != null && capabilities.hasTransport(transport) && capabilities.hasCapability(12)) {
                        return true;
                    }
                }
            } catch (Throwable t) {
				RateLimitedLog.logError("TriggerHub#2", t);
			}
            return false;
	}

	/** 耳机是否插着；取不到 sticky 广播时用记下的状态 */
    public static boolean isHeadsetPlugged(Context context) {
            // Registering a null receiver only returns the current sticky headset intent. A state
            // extra other than 1 counts as unplugged, and the recorded state is used only when no
            // sticky intent exists.
            Intent intent = context.registerReceiver(null, new IntentFilter("android.intent.action.HEADSET_PLUG"));
            return intent != null ? intent.getIntExtra("state", 0) == 1 : headsetState == 1;
	}

	/**
     * 已配对且正连着的蓝牙设备地址（大写）；用反射调 isConnected，出错返回 null。
     */
    public static HashSet getConnectedBluetoothAddresses(Context context) {
            BluetoothManager bm;
            BluetoothAdapter adapter;
            Method isConnected;

            try {
                bm = context.getSystemService(BluetoothManager.class);
                adapter = bm == null ? null : bm.getAdapter();
                HashSet set = new HashSet();
                // A missing or disabled adapter gives an empty set rather than null, so callers
                // read it as no connected device instead of falling back.
                if (adapter == null || !adapter.isEnabled()) return set;
                // isConnected is looked up by reflection; a failure to find or invoke it reaches
                // the catch and yields null.
                isConnected = BluetoothDevice.class.getMethod("isConnected");
                for (BluetoothDevice device : adapter.getBondedDevices()) {
                    if (Boolean.TRUE.equals(isConnected.invoke(device))) {
                        String address = device.getAddress();
                        if (address != null) set.add(address.toUpperCase(Locale.ROOT));
                    }
                }
                return set;

            } catch (Throwable e) { }

            return null;
	}

	/** 注册联网监听 */
    public static void registerNetCallback(ConnectivityManager cm, int transport, NetworkWatcher listener) {
            try {
                // The request carries just this one transport type; a failed registration is only
                // logged, leaving the listener unregistered.
                cm.registerNetworkCallback(new NetworkRequest.Builder().addTransportType(transport).build(), listener);
            } catch (Throwable t) {
                AppUtils.logWarning("网络监听没挂上: ", t, "YecaiTrigger");
            }
	}

	/** 断开类事件：延迟 3 秒再交出去 */
	public static void fireDelayed(String event, String data) {
		// The enabledEvents check happens here, at event time; the StringTask is then posted on
		// the main handler 3,000 ms later.
		if (!enabledEvents.contains(event)) return;
		handler.postDelayed(new StringTask(1, event, data), 3000L);
	}

	/**
     * 按事件查当前状态是否成立；不认识的事件或查询出错时当作成立。
     */
    public static boolean checkCondition(Context context, String event, String param) {

            context = context.getApplicationContext();
            try {
                switch (event) {
                    case "screen_on":
                        return DeviceHelper.isScreenInteractive(context);
                    case "screen_off":
                        return !DeviceHelper.isScreenInteractive(context);
                    case "power_on":
                        // Both power checks read the sticky battery broadcast; a nonzero plugged
                        // extra means powered, and a missing broadcast counts as unplugged.
                        Intent intent = context.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
                        return intent != null && intent.getIntExtra("plugged", 0) != 0;
                    case "power_off":
                        Intent intent2 = context.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
                        return !(intent2 != null && intent2.getIntExtra("plugged", 0) != 0);
                    case "usb_on":
                        // An empty param makes both usb_on and usb_off hold.
                        return param.isEmpty() || isUsbDeviceConnected(context, param);
                    case "usb_off":
                        return param.isEmpty() || !isUsbDeviceConnected(context, param);
                    case "headset_on":
                        return isHeadsetPlugged(context);
                    case "headset_off":
                        return !isHeadsetPlugged(context);
                    case "bt_on":
                        return LauncherUtils.isBluetoothEnabled(context);
                    case "bt_off":
                        return !LauncherUtils.isBluetoothEnabled(context);
                    case "bt_dev_on":
                    case "bt_dev_off":
                        // Device events consult only the broadcast ledger, not the live query.
                        // With an empty param, bt_dev_on means any device is recorded, while
                        // bt_dev_off always holds.
                        HashSet hashSet = connectedBtAddresses;
                        boolean connected = (param.isEmpty() ? !hashSet.isEmpty() : hashSet.contains(param.toUpperCase(Locale.ROOT)));
                        return event.equals("bt_dev_on") ? connected : param.isEmpty() || !connected;
                    case "wifi_on":
                    case "wifi_off":
                    case "cell_on":
                    case "cell_off":
                        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        // wifi_ events check transport 1 and cell_ events check transport 0; the
                        // _on suffix decides whether presence or absence holds.
                        int innerTransport = event.startsWith("wifi_") ? 1 : 0;
                        boolean innerValue = event.endsWith("_on");
                        boolean transportFlag = hasNetworkTransport(cm, innerTransport);
                        if (innerValue) return transportFlag;
                        return !transportFlag;
                }
            } catch (Throwable t) {
				Log.w("YecaiTrigger", "查状态出错 "
				    + event + ": " + t);
			}

            return true; // 不认识的事件或出错：当作成立
	}

	/** 指定 USB 设备（VID:PID）是否接着 */
    public static boolean isUsbDeviceConnected(Context context, String param) {

		UsbManager manager = context.getSystemService(UsbManager.class);
		if (manager == null) return false;

		// Matching is case-sensitive against the VID:PID format built in dispatchBroadcast, so
		// param must be uppercase hex: 1A2B:0003 matches, but 1a2b:0003 does not.
		for (UsbDevice device : manager.getDeviceList().values()) {
		    String ident = String.format(Locale.ROOT, "%04X:%04X", device.getVendorId(), device.getProductId());
			if (param.equals(ident)) return true;
		}
        return false;
	}

}
