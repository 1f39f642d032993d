/*
 * A status bar strip for the home screen. It is a FrameLayout with a left group (clock, date,
 * optional lunar text, weather), a centred IslandView, and a right group (two text slots, signal
 * bars, Wi-Fi icon, battery icon and percentage). The constructor builds every child once and
 * fixes the enabled features in final flags; afterwards only visibility, text and drawing fields
 * change. onAttachedToWindow registers the receiver, network and telephony callbacks, periodic
 * refresh, location and weather listeners that feed the show/set/update methods, and
 * onDetachedFromWindow undoes them. applyTheme pushes one foreground and one opposite shadow
 * colour into all text and self-drawn icons, and onMeasure caps the centre view so it stays clear
 * of both side groups.
 */
package launcher.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.YecaiApp;

import app.action.GnssHub;
import app.action.LyricController;
import app.action.MapLaunchHelper;
import app.action.MediaSessionHub;
import app.action.RateLimitedLog;
import app.action.WeatherRepo;
import app.action.WeatherResponse;
import app.launcher.ApiCompatHelper;
import app.launcher.EventReceiver;
import app.launcher.ScheduledTask;
import app.pet.SpeedListener;
import app.pet.ViewActionTask;
import app.widget.LunarCalendar;
import app.ui.UiStyle;

public final class StatusBarView extends FrameLayout {

    /**
     * 左侧组：时间·日期 + 天气。由根 FrameLayout 左对齐。
     */
    public final LinearLayout leftGroup;
    /**
     * 右侧状态组：两段文字 · 信号与 WiFi · 电池。由根 FrameLayout 右对齐。
     */
    public final LinearLayout rightGroup;
    /**
     * simText and wifiText start GONE. simText also carries the Boolean compact flag as its view
     * tag, set at the end of the constructor.
     */
    public final TextView timeView, simText, wifiText, batteryText;
    public final ImageView weatherIcon;
    public final LinearLayout weatherGroup;
    public final TextView weatherText;
    public final SignalBarsView signalView;
    public final WifiView wifiView;
    public final LinearLayout batteryGroup;
    public final BatteryView batteryView;
    public final IslandView centerView;
    /**
     * 时间旁是否显示农历。
     */
    public final boolean showLunar;
    /**
     * Both names refer to the same main-looper Handler. It posts periodicRefresh and, on API 31+,
     * backs the executor given to the telephony callback.
     */
    public final Handler h = new Handler(Looper.getMainLooper()), handler = h;
    /**
     * Registered in onAttachedToWindow for time tick, time and date change, battery change and,
     * when Wi-Fi is on, RSSI change. It is unregistered in onDetachedFromWindow.
     */
    public final EventReceiver tick = new EventReceiver(this, 4);
    /**
     * Default-network callback, registered and unregistered with ConnectivityManager alongside
     * tick. Failures are only logged.
     */
    public final NetworkStateCallback netCb = new NetworkStateCallback(this);
    /**
     * 是否注册移动信号监听。
     */
    public final boolean telephonyEnabled;
    public final ScheduledTask periodicRefresh = new ScheduledTask(this, 8);
    public final SpeedListener speedListener = new SpeedListener(this, 2);
    public final ViewActionTask weatherListener = new ViewActionTask(this, 1);
    public final WeatherRepo weatherModel;

    public final boolean wifiEnabled;
    public final boolean batteryEnabled;
    public final boolean refreshEnabled;
    public final boolean weatherEnabled;
    public final boolean showClock;
    /**
     * Holds whichever telephony listener was registered: a TelephonyCallback subclass on API 31+,
     * or a PhoneStateListener below. It is typed Object because it holds either type, and it is
     * null when none is registered.
     */
    public Object telephonyCallback;
    public TelephonyManager telephony;
    /**
     * Last state given to setWifi. applyTheme replays it, so the icon's alpha and description
     * survive a theme change.
     */
    public boolean wifiConnected;
    /**
     * true = 文字与图标用浅色（配深色阴影），false 反之。
     */
    public boolean lightText = true;
    /**
     * Read by setWifi, which clamps it to 0~3 before handing it to the icon.
     */
    public int wifiLevel = 3; // 0~3 档
    /**
     * Both timestamps are reset to -1 on each attach, just before periodicRefresh is posted.
     */
    public long lastCheck = -1L;
    public long lastRefresh = -1L;
    public long lastTime;
    public long lastSpeedUpdate;
    // 左右两组测得的最大宽度，用于限制中央视图的宽度。
    public int maxLeftWidth, maxRightWidth;
    /**
     * Lunar text cached for the day in lastDate. It is null before the first calculation or when
     * the calculation threw.
     */
    public String lunarText;
    /**
     * The yyyy-MM-dd key of the day that lunarText belongs to.
     */
    public String lastDate;

    /**
     * Builds the full child tree. rowH is in dp and chooses sizes. The on/off flags are stored
     * once and decide which registrations onAttachedToWindow makes.
     */
    public StatusBarView(HomeActivity ctx, MediaSessionHub mediaHub,
                         LyricController lyricController, int rowH,
                         boolean telephonyOn, boolean refreshOn,
                         boolean weatherOn, boolean clockOn,
                         boolean wifiOn, boolean batteryOn,
                         boolean lunarOn, WeatherRepo weatherRepo) {
        super(ctx);
        wifiEnabled = wifiOn;
        batteryEnabled = batteryOn;
        telephonyEnabled = telephonyOn;
        refreshEnabled = refreshOn;
        weatherEnabled = weatherOn;
        showClock = clockOn;
        showLunar = lunarOn;
        weatherModel = weatherRepo;
        // Worked sizes: rowH 30 gives info 13sp and small 12sp. rowH 40 gives 15sp and 13sp. rowH
        // 52 or more gives 16sp and 13sp.
        boolean compact = rowH <= 32;
        // 左侧信息字号；紧凑时收小。
        float infoSp = compact ? 13 : (rowH >= 52 ? 16 : 15);
        float smallSp = compact ? 12 : 13;

        // === 左侧组：时间·日期 + 天气 ===
        leftGroup = new LinearLayout(ctx);
        leftGroup.setOrientation(LinearLayout.HORIZONTAL);
        leftGroup.setGravity(Gravity.CENTER_VERTICAL);
        timeView = UiStyle.createTextView(ctx, "", infoSp, UiStyle.inactiveTextColor);
        timeView.setSingleLine(true);
        timeView.setEllipsize(TextUtils.TruncateAt.END);
        leftGroup.addView(timeView, new LinearLayout.LayoutParams(-2, -2));

        // 天气：默认 GONE，有数据时由 updateWeather 显示。
        weatherGroup = new LinearLayout(ctx);
        weatherGroup.setOrientation(LinearLayout.HORIZONTAL);
        weatherGroup.setGravity(Gravity.CENTER_VERTICAL);
        weatherIcon = new ImageView(ctx);
        int wIcon = UiStyle.dpToPx(ctx, compact ? 16 : 18);
        weatherGroup.addView(weatherIcon, new LinearLayout.LayoutParams(wIcon, wIcon));
        weatherText = UiStyle.createTextView(ctx, "", infoSp, UiStyle.inactiveTextColor);
        weatherText.setSingleLine(true);
        weatherText.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams wtParams = new LinearLayout.LayoutParams(-2, -2);
        wtParams.leftMargin = UiStyle.dpToPx(ctx, 4);
        weatherGroup.addView(weatherText, wtParams);
        weatherGroup.setVisibility(GONE);
        LinearLayout.LayoutParams wParams = new LinearLayout.LayoutParams(-2, -2);
        wParams.leftMargin = UiStyle.dpToPx(ctx, 12);
        leftGroup.addView(weatherGroup, wParams);

        // 天气点一下即刷新。
        if (weatherRepo != null) {
            weatherGroup.setOnClickListener(new SettingsClickListener(weatherRepo, 0));
            weatherGroup.setContentDescription("天气，点一下刷新");
        }

        LayoutParams lParams = new LayoutParams(-2, -2, Gravity.START | Gravity.CENTER_VERTICAL);
        lParams.leftMargin = UiStyle.dpToPx(ctx, 6);
        addView(leftGroup, lParams);

        // === 中央灵动岛：最小高度随行高 ===
        centerView = new IslandView(ctx, mediaHub, lyricController);
        // The minimum height in dp is rowH minus 4, but never below 26. For example, rowH 28 gives
        // 26dp and rowH 48 gives 44dp.
        centerView.setMinimumHeight(UiStyle.dpToPx(ctx, Math.max(26, rowH - 4)));
        // CENTER gravity places the island between the two groups. onMeasure narrows it if it
        // would reach them.
        addView(centerView, new LayoutParams(-2, -2, Gravity.CENTER));

        // === 右侧状态组 ===
        rightGroup = new LinearLayout(ctx);
        rightGroup.setOrientation(LinearLayout.HORIZONTAL);
        rightGroup.setGravity(Gravity.CENTER_VERTICAL);
        // One 12dp gap separates each item of the right group from the one before it.
        int gap = UiStyle.dpToPx(ctx, 12);
        simText = UiStyle.createTextView(ctx, "", smallSp, UiStyle.inactiveTextColor);
        simText.setSingleLine(true);
        simText.setEllipsize(TextUtils.TruncateAt.END);
        simText.setVisibility(GONE);
        rightGroup.addView(simText, new LinearLayout.LayoutParams(-2, -2));
        wifiText = UiStyle.createTextView(ctx, "", smallSp, UiStyle.inactiveTextColor);
        wifiText.setSingleLine(true);
        wifiText.setEllipsize(TextUtils.TruncateAt.END);
        wifiText.setVisibility(GONE);
        LinearLayout.LayoutParams nwParams = new LinearLayout.LayoutParams(-2, -2);
        nwParams.leftMargin = gap;
        rightGroup.addView(wifiText, nwParams);
        // 信号在左、WiFi 在右，同一行。
        LinearLayout sigWifi = new LinearLayout(ctx);
        sigWifi.setOrientation(LinearLayout.HORIZONTAL);
        sigWifi.setGravity(Gravity.CENTER_VERTICAL);
        // 移动信号柱：SIM 就绪时由 setSignal 显示。
        signalView = new SignalBarsView(ctx);
        signalView.setVisibility(GONE);
        signalView.setContentDescription("移动信号");
        LinearLayout.LayoutParams sigSpScreen = new LinearLayout.LayoutParams(UiStyle.dpToPx(ctx, 18), UiStyle.dpToPx(ctx, 14));
        sigSpScreen.rightMargin = UiStyle.dpToPx(ctx, 6);
        sigWifi.addView(signalView, sigSpScreen);
        // WiFi：矢量弧线；开关关闭时隐藏
        wifiView = new WifiView(ctx);
        sigWifi.addView(wifiView, new LinearLayout.LayoutParams(UiStyle.dpToPx(ctx, 18), UiStyle.dpToPx(ctx, 18)));
        if (!wifiEnabled) wifiView.setVisibility(GONE);
        LinearLayout.LayoutParams wifiParams = new LinearLayout.LayoutParams(-2, -2);
        wifiParams.leftMargin = gap;
        rightGroup.addView(sigWifi, wifiParams);
        batteryGroup = new LinearLayout(ctx);
        batteryGroup.setOrientation(LinearLayout.HORIZONTAL);
        batteryGroup.setGravity(Gravity.CENTER_VERTICAL);
        // 电池矢量自绘：矩形描边 + 右端凸起终端 + 内部比例填充（充电叠闪电）
        batteryView = new BatteryView(ctx);
        batteryGroup.addView(batteryView, new LinearLayout.LayoutParams(UiStyle.dpToPx(ctx, 22), UiStyle.dpToPx(ctx, 12)));
        batteryText = UiStyle.createTextView(ctx, "", compact ? 13 : 14, UiStyle.inactiveTextColor);
        LinearLayout.LayoutParams btParams = new LinearLayout.LayoutParams(-2, -2);
        btParams.leftMargin = UiStyle.dpToPx(ctx, 4);
        batteryGroup.addView(batteryText, btParams);
        // Hidden until showBattery receives a usable battery intent, such as the sticky broadcast
        // read in onAttachedToWindow.
        batteryGroup.setVisibility(GONE);
        LinearLayout.LayoutParams batParams = new LinearLayout.LayoutParams(-2, -2);
        batParams.leftMargin = gap;
        rightGroup.addView(batteryGroup, batParams);

        LayoutParams rParams = new LayoutParams(-2, -2, Gravity.END | Gravity.CENTER_VERTICAL);
        rParams.rightMargin = UiStyle.dpToPx(ctx, 8);
        addView(rightGroup, rParams);

        simText.setTag(compact); // 缓存 compact
        // Runs before applyTheme so the Wi-Fi icon starts in the disconnected state (alpha 0.7,
        // disconnected description). applyTheme then calls setWifi again with the same false
        // state.
        setWifi(false);
        updateTime();
        applyTheme(); // 按当前 lightText 染所有文字/图标颜色 + 阴影
    }

    /**
     * 供回调调用：按信号强度刷新信号柱。
     */
    public static void applySignal(StatusBarView view, SignalStrength strength) {
        // Forwards to the private setSignal so callback classes can reach it. A null strength
        // shows zero bars.
        view.setSignal(strength);
    }

    /**
     * 供回调调用：更新 WiFi 连接态。
     */
    public static void applyWifi(StatusBarView view, boolean connected) {
        // Forwards to the private setWifi. The level shown is the stored wifiLevel, not anything
        // passed here.
        view.setWifi(connected);
    }

    /**
     * WiFi 强弱映射成 0~3 档。{@code rssi} 为 {@link Integer#MIN_VALUE}（占位）时先用
     * {@link WifiManager#getConnectionInfo()} 查一次当前 RSSI。
     * 未知按满格；&gt;=-60→3，&gt;=-70→2，&gt;=-80→1，其余 0。
     */
    public static int computeWifiLevel(StatusBarView ctx, int rssi) {
        // Only the MIN_VALUE case queries the system. If that lookup also yields nothing, the
        // value stays MIN_VALUE and falls to the full-bars rule below.
        if (rssi == Integer.MIN_VALUE) {
            try {
                android.net.wifi.WifiManager wm = (android.net.wifi.WifiManager)
                        ctx.getContext().getApplicationContext().getSystemService(
                                android.net.wifi.WifiManager.class);
                android.net.wifi.WifiInfo wi = wm == null ? null : wm.getConnectionInfo();
                int live = wi == null ? Integer.MIN_VALUE : wi.getRssi();
                if (live != Integer.MIN_VALUE) rssi = live;
            } catch (Throwable th) { /* 无权限等，沿用占位 */ }
        }
        // Readings at or below -127 or at or above 0 also count as unknown. Examples: -127 → 3,
        // -58 → 3, -65 → 2, -75 → 1, -85 → 0.
        if (rssi == Integer.MIN_VALUE || rssi <= -127 || rssi >= 0) return 3; // 未知按满格
        if (rssi >= -60) return 3;
        if (rssi >= -70) return 2;
        if (rssi >= -80) return 1;
        return 0;
    }

    /**
     * 格式化下行速率（字节/秒）：&lt;1000K/s → xxxK/s；否则按 M/s（&lt;10M/s 保留一位小数）。
     */
    public static String formatSpeed(float bps) {
        // Uses 1024-based units. Examples: 512,000 B/s → k 500 → "500K/s". 1,024,000 B/s gives k
        // exactly 1000, so it switches to M/s as 1000/1024 ≈ 0.98 → "1.0M/s". 15,728,640 B/s → m
        // 15 → "15M/s". Locale.US keeps the decimal separator a dot.
        float k = bps / 1024f;
        if (k < 1000f) return Math.round(k) + "K/s";
        float m = k / 1024f;
        return (m < 10f ? String.format(java.util.Locale.US, "%.1f", m) : String.valueOf(Math.round(m))) + "M/s";
    }

    /**
     * SIM 就绪时按信号等级显示 0~4 格，否则隐藏信号柱。
     */
    private void setSignal(SignalStrength strength) {
        // telephony is set only in onAttachedToWindow when telephonyEnabled. Before that, or when
        // the SIM is not in the READY state, the bars are hidden.
        if (telephony != null && telephony.getSimState() == TelephonyManager.SIM_STATE_READY) {
            signalView.setVisibility(VISIBLE);
            // A null strength still shows the bars, at level 0. Levels outside 0~4 are clamped.
            int level = strength == null ? 0 : strength.getLevel();
            signalView.level = Math.max(0, Math.min(4, level));
            signalView.invalidate();
            return;
        }
        signalView.setVisibility(GONE);
    }

    /**
     * Reads an ACTION_BATTERY_CHANGED intent, from tick or from the sticky intent at attach, and
     * updates the percentage text, icon fill and accessibility description.
     */
    public void showBattery(Intent bi) {
        boolean present = bi.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
        int level = bi.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = bi.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Hides the group when the feature is off, no battery is present, the level extra is
        // missing, or scale is not positive. The scale check also keeps the division below from
        // dividing by zero.
        if (!batteryEnabled || !present || level < 0 || scale <= 0) {
            batteryGroup.setVisibility(View.GONE);
            return;
        }
        // Rounded percentage: level 45 of scale 50 gives 90, and level 1 of scale 3 gives 33.
        int pct = Math.round(100f * level / scale);
        int status = bi.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        int plugged = bi.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        // Counts as charging only while plugged in and reporting CHARGING or FULL. A full battery
        // on a charger still shows the bolt; a plugged-in DISCHARGING or NOT_CHARGING status does
        // not.
        boolean charging = plugged != 0
                && (status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL);
        batteryGroup.setVisibility(View.VISIBLE);
        batteryText.setText(pct + "%");
        // The icon gets the value clamped to 0~100, while the text shows pct as computed.
        batteryView.level = Math.max(0, Math.min(100, pct));
        batteryView.charging = charging;
        batteryView.invalidate();
        batteryGroup.setContentDescription((charging ? "正在充电，" : "电量 ") + pct + "%");
    }

    /**
     * 刷新时间·日期；开农历则在后面拼农历（按天缓存，跨天才重算；计算失败则不显示）。
     */
    public void updateTime() {
        // Locale.CHINA makes EEEE produce the Chinese weekday name. With showClock, the 24-hour
        // HH:mm and a middle dot come first.
        java.util.Date now = new java.util.Date();
        // With the clock off (hidden, or left to the dock) only the date and weekday show.
        String ds = new java.text.SimpleDateFormat(showClock ? "HH:mm · M月d日 EEEE" : "M月d日 EEEE", java.util.Locale.CHINA).format(now);
        if (showLunar) {
            // The cache key uses Locale.US for plain ASCII digits and changes once per calendar
            // day.
            String day = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(now);
            if (!day.equals(lastDate)) {
                // lastDate is updated before the calculation. If toLunarText throws, the null
                // result is kept for the rest of that day instead of being retried on every tick.
                lastDate = day;
                try {
                    lunarText = LunarCalendar.toLunarText(java.time.LocalDate.now());
                } catch (Throwable t) {
                    lunarText = null;
                }
            }
            if (lunarText != null) ds = ds.concat(" · ").concat(lunarText);
        }
        timeView.setText(ds);
    }

    public void setLightText(boolean v) {
        // Returns early when nothing changes, so repeated calls do not restyle every child.
        if (lightText == v) return;
        lightText = v;
        applyTheme();
    }

    /**
     * 按 lightText 把状态栏所有图标/文字染成浅色或深色，并加上相反色的阴影。
     */
    public void applyTheme() {
        // The light values equal the defaults in BatteryView and WifiView, so the icons' initial
        // fields already match the lightText=true theme.
        int fg = lightText ? 0xFFF2F6EE : 0xFF16201A;     // 正文色
        int sh = lightText ? 0x8C000000 : 0x8CFFFFFF;     // 主阴影
        float blur = UiStyle.dpToPx(getContext(), 1.5f), off = UiStyle.dpToPx(getContext(), 1f);
        // 文字全部染色 + 阴影
        for (TextView tv : new TextView[]{timeView, simText, wifiText, batteryText, weatherText}) {
            tv.setTextColor(fg);
            tv.setShadowLayer(blur, 0f, off, sh);
        }
        weatherIcon.setImageTintList(android.content.res.ColorStateList.valueOf(fg));
        // The shadow colour also serves as the dim colour of inactive Wi-Fi arcs, the battery
        // outline shadow and the inactive signal bars.
        wifiView.activeColor = fg; wifiView.dimColor = sh; wifiView.invalidate();
        batteryView.fillColor = fg; batteryView.outlineColor = sh; batteryView.invalidate();
        signalView.activeColor = fg; signalView.inactiveColor = sh; signalView.invalidate();
        // 重新应用 WiFi 状态
        setWifi(wifiConnected);
    }

    /**
     * 按天气仓库缓存的快照显示图标与温度；无数据时隐藏。
     */
    public void updateWeather() {
        // Shows only what the repository already holds in cached; it does not request data itself.
        // Fresh data depends on the refresh started at attach.
        WeatherResponse w = (weatherModel != null) ? weatherModel.cached : null;
        if (w == null) {
            weatherGroup.setVisibility(GONE);
            return;
        }
        // The icon resource comes from the weather code. The text shows only the temperature with
        // a degree sign, while the description adds the weather text.
        weatherIcon.setImageResource(WeatherRepo.iconForCode(w.weatherIcon));
        weatherText.setText(w.temperature + "°");
        weatherGroup.setContentDescription(w.weatherText + " " + w.temperature + " 度，点一下刷新");
        weatherGroup.setVisibility(VISIBLE);
    }

    /**
     * 记录 WiFi 连接态，并刷新图标、透明度与无障碍描述。
     */
    private void setWifi(boolean on) {
        wifiConnected = on;
        // Clamped to 0~3 before it reaches the icon.
        int level = wifiLevel;
        // 这里只更新图标状态、透明度与无障碍描述。
        wifiView.connected = on;
        wifiView.bars = Math.max(0, Math.min(3, level));
        wifiView.invalidate();
        // 未连接时图标半透明
        wifiView.setAlpha(on ? 1f : 0.7f);
        wifiView.setContentDescription(on ? ("Wi-Fi 已连接，信号 " + wifiLevel + " 格") : "Wi-Fi 未连接");
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // TIME_TICK arrives once a minute to receivers registered in code. TIME_CHANGED and
        // DATE_CHANGED cover manual clock changes and day rollover.
        IntentFilter f = new IntentFilter(Intent.ACTION_TIME_TICK);
        f.addAction(Intent.ACTION_TIME_CHANGED);
        f.addAction(Intent.ACTION_DATE_CHANGED);
        f.addAction(Intent.ACTION_BATTERY_CHANGED);
        // RSSI changes are subscribed to only when the Wi-Fi icon is enabled.
        if (wifiEnabled) f.addAction(WifiManager.RSSI_CHANGED_ACTION);
        // 粘性电池广播的初态立即显示。
        Intent sticky = MapLaunchHelper.registerReceiverCompat(getContext(), tick, f, false);
        // ACTION_BATTERY_CHANGED is sticky, so registering returns its last value. The action
        // check ignores any other sticky intent the filter could return.
        if (sticky != null && Intent.ACTION_BATTERY_CHANGED.equals(sticky.getAction()))
            showBattery(sticky);
        // Network callback failures are logged, not rethrown, so attach continues with the
        // remaining registrations.
        try {
            ((ConnectivityManager) getContext().getSystemService(ConnectivityManager.class))
                    .registerDefaultNetworkCallback(netCb);
        } catch (Throwable t) {
            RateLimitedLog.logError("StatusBarView#2", t);
        }
        // Refreshes the clock at once instead of waiting up to a minute for the first tick.
        updateTime();
        // 信号：按系统版本注册回调；失败则隐藏信号柱。
        if (telephonyEnabled) {
            telephony = getContext().getSystemService(TelephonyManager.class);
            if (telephony != null) {
                try {
                    // TelephonyCallback exists from API 31 and is given an executor built from the
                    // main-looper handler h. Older versions use a PhoneStateListener with
                    // LISTEN_SIGNAL_STRENGTHS.
                    if (Build.VERSION.SDK_INT >= 31) {
                        SignalStrengthCallback callback = new SignalStrengthCallback(StatusBarView.this);
                        telephonyCallback = callback;
                        telephony.registerTelephonyCallback(new HandlerExecutor(h), callback);
                    } else {
                        telephonyCallback = new SignalStrengthListener(StatusBarView.this);
                        telephony.listen((PhoneStateListener) telephonyCallback, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                    }
                    // Shows the current strength immediately, without waiting for a callback. Any
                    // failure in this block hides the bars.
                    setSignal(telephony.getSignalStrength());
                } catch (Throwable t) {
                    signalView.setVisibility(GONE);
                }
            }
        }
        if (refreshEnabled) {
            // 重置时间戳后立即开始周期刷新
            lastRefresh = -1L;
            lastCheck = -1L;
            // Removing first keeps a repeated attach from leaving two copies of periodicRefresh
            // queued on h.
            h.removeCallbacks(periodicRefresh);
            h.post(periodicRefresh);
        }
        // speedListener is added to GnssHub only under weatherEnabled and is removed under the
        // same flag on detach.
        if (weatherEnabled)
            GnssHub.getInstance(getContext()).addListener(speedListener, false);
        if (weatherModel != null) {
            weatherModel.addListener(weatherListener);
            // The listener is added before refresh is called, so a result that refresh reports is
            // not missed. updateWeather then shows whatever is already cached.
            weatherModel.refresh(YecaiApp.instance.ruleEngine.getRecipe(), false, false);
            updateWeather();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Undoes each registration made in onAttachedToWindow, under the same flags.
        getContext().unregisterReceiver(tick);
        try {
            ((ConnectivityManager) getContext().getSystemService(ConnectivityManager.class))
                    .unregisterNetworkCallback(netCb);
        } catch (Throwable t) {
            RateLimitedLog.logError("StatusBarView#3", t);
        }
        // Unregisters through the same API-level branch used at attach.
        if (telephony != null && telephonyCallback != null) {
            try {
                if (Build.VERSION.SDK_INT >= 31)
                    telephony.unregisterTelephonyCallback(ApiCompatHelper.asTelephonyCallback(telephonyCallback));
                else
                    telephony.listen((PhoneStateListener) telephonyCallback, PhoneStateListener.LISTEN_NONE);
            } catch (Throwable t) {
                RateLimitedLog.logError("StatusBarView#1", t);
            }
            // Cleared so a repeated detach skips unregistering and a later attach stores a new
            // callback.
            telephonyCallback = null;
        }
        h.removeCallbacks(periodicRefresh);
        if (weatherEnabled)
            GnssHub.getInstance(getContext()).removeListener(speedListener);
        if (weatherModel != null) weatherModel.removeListener(weatherListener);
        // super is called last, after every listener has been removed.
        super.onDetachedFromWindow();
    }

    @Override
    public void onMeasure(int wSpec, int hSpec) {
        // Runs the normal FrameLayout measure first; the code below only adjusts the centre view
        // afterwards.
        super.onMeasure(wSpec, hSpec);
        int parentW = getMeasuredWidth();
        // Skips the cap while the width is still unknown.
        if (parentW <= 0) return;
        LayoutParams lp = (LayoutParams) leftGroup.getLayoutParams();
        FrameLayout.LayoutParams rp = (FrameLayout.LayoutParams) rightGroup.getLayoutParams();
        // These widths only grow. Each is the widest its side has measured since construction,
        // margin included, so the island does not widen again when a side group shrinks.
        maxLeftWidth = Math.max(maxLeftWidth, leftGroup.getMeasuredWidth() + lp.leftMargin);
        maxRightWidth = Math.max(maxRightWidth, rightGroup.getMeasuredWidth() + rp.rightMargin);
        // 留些呼吸空间
        int pad = UiStyle.dpToPx(getContext(), 10);
        // Both sides reserve the larger of the two widths, so the island stays centred. Example at
        // density 3: parentW 1080, maxLeftWidth 300, maxRightWidth 260, pad 30 → available = 1080
        // − (300 + 30) × 2 = 420.
        int available = parentW - (Math.max(maxLeftWidth, maxRightWidth) + pad) * 2;
        // 可用宽度不足 120dp 时不再收窄中央视图
        int minIsland = UiStyle.dpToPx(getContext(), 120);
        // With minIsland 360 at density 3, an island measured at 500 is remeasured to at most 420.
        // If available were 300, the island would keep its own width.
        if (centerView.getMeasuredWidth() > available && available >= minIsland) {
            // The height is pinned to the height just measured, so only the width changes.
            centerView.measure(
                MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(centerView.getMeasuredHeight(), MeasureSpec.EXACTLY)
            );
        }
    }

}
