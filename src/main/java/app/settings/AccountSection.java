/*
 * Builds the account page of the settings screen. Without a token it shows a phone and password
 * form beside a WeChat login QR code. With a token it shows membership status, hints for license
 * reasons, renewal buttons, promo banners, invite rebates and the device list. onItemClick
 * rebuilds these rows into the shared container from the account store and the static caches,
 * which background loads fill and which are keyed by the account display name. The login QR code
 * runs on a QrSession that refreshQr replaces and cancelQr tears down, and showProDialog opens a
 * separate purchase dialog whose prices and payment QR code load in the background.
 */
package app.settings;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elrerex.launcher.SettingsActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import app.action.MapLaunchHelper;
import app.launcher.AppUtils;
import app.launcher.ClickDispatcher2;
import app.launcher.LayoutPresets;
import app.launcher.MultiCallback;
import app.launcher.LyricCache;
import app.launcher.ScheduledTask;
import app.launcher.SwitchClickListener2;
import app.net.AccountStore;
import app.net.AppExecutors;
import app.net.LicenseToken;
import app.net.PaySession;
import app.net.QrLoginCallback;
import app.net.QrSession;
import app.ui.UiStyle;

public final class AccountSection extends SettingsRowBuilder {

  /**
   * Static, so the invite data outlives this section object; inviteCacheKey holds the display name
   * it was loaded for, and onItemClick ignores the cache when that name differs from the current
   * account.
   */
  public static JSONObject inviteCache;
  public static String inviteCacheKey;
  /**
   * Guards loadInvite so only one invite request is started at a time; the refresh button label
   * also reads it.
   */
  public static boolean inviteLoading;
  /**
   * When set and there is no usable cache, onItemClick shows this text and a retry button instead
   * of starting another load; loadInvite clears it before each request.
   */
  public static String inviteError;
  /**
   * Read against SystemClock.elapsedRealtime(); cached invite data older than 15000 ms is still
   * drawn, but it also triggers a background reload.
   */
  public static long inviteFetchedAt;
  /**
   * Same keying scheme as the invite cache; onItemClick reads its optional "coupon" and "notice"
   * objects.
   */
  public static JSONObject promoCache;
  public static String promoCacheKey;
  /**
   * Set to true just before the promo fetch starts, so rebuilding the page during the fetch does
   * not start a second one.
   */
  public static boolean promoLoading;
  public static long promoFetchedAt;

  /**
   * Each row holds a section title, the option key "acct" (the same key getOptions returns) and
   * space-separated search words.
   */
  public static final String[][] searchIndex = {
      {"账号", "acct",
          "登录 会员 续费 兑换码 手机号 画中画 退出 "
              + "修改密码 刷新登录状态 微信扫码 注册 其他登录方式"},
      {"PRO 会员", "acct",
          "PRO 会员权益 会员权益 权益 会员有什么 开通 续费 "
              + "兑换码 台前调度 语音 云端存档 分享码 开机动画"},
      {"我的设备", "acct", "设备 下线 单设备 顶号"},
      {"邀请好友", "acct", "邀请 邀请码 好友 返利 提现 支付宝 绑定邀请码 我邀请的人 提现记录"},
  };

  /** PRO 会员权益列表。 */
  public static final String[][] proFeatures = {
      {"画中画不限个数",
          "地图、音乐、视频同时开在桌面上；到期后只留 1 个。"},
      {"台前调度",
          "一个大窗口加一排缩略图，点哪个换哪个；到期后只保留主屏那个窗口。"},
      {"语音",
          "说一句就能切歌、导航、开应用、问天气，听不懂的交给大模型回答"
              + "（新闻、油价这些也能问），「你好野菜」叫醒（要先在车机工具里装「野菜语音」）；"
              + "到期后不能用。"},
      {"云端存档和分享码",
          "布局和设置存到云端，换车一键恢复，还能生成分享码给别人；到期后旧存档还能用到本机，不能再存新的。"},
      {"开机动画每月免费 3 次",
          "用自己的图片或视频做开机画面；到期后按次付费。"},
      {"萌伴生成每月送 1 次",
          "传自家猫狗的照片画成宠物，或者传自己的照片、原创设定图画成二次元形象，"
              + "会眨眼、会说话；开通会员后每月送 1 次（宠物、动漫、合照共用，新人试用期不送），"
              + "再要 2.99 元一次。"},
  };

  /** 不含开机动画的权益列表。 */
  public static final String[][] featureGroups = {
      proFeatures[0], proFeatures[1], proFeatures[2],
      proFeatures[3],
      proFeatures[5],
  };

  /** 语音、云端存档和萌伴三项权益。 */
  public static final String[][] featureHighlights = {
      {"语音",
          "说一句就能切歌、导航、开应用、问天气，听不懂的交给大模型回答"
              + "（新闻、油价这些也能问），「你好野菜」叫醒（要先在车机工具里装「野菜语音」）；"
              + "到期后不能用。"},
      {"云端存档和分享码",
          "布局和设置存到云端，换车一键恢复，还能生成分享码给别人；到期后旧存档还能用到本机，不能再存新的。"},
      proFeatures[5],
  };

  /** 二维码定时刷新任务。 */
  public final ScheduledTask qrRefreshTask = new ScheduledTask(this, 4);

  /**
   * The running QR login session, or null when none runs; onRefresh starts a new one only while
   * this is null.
   */
  public QrSession qrLoader;

  /**
   * The last bitmap and status are kept so that a rebuilt page, which makes a new qrView, can show
   * them again through showQr.
   */
  public Bitmap qrBitmap;
  public String qrStatusText = "正在获取二维码…";
  /**
   * Point at the views of the most recent signed-out build and are replaced each time that form is
   * built.
   */
  public ImageView qrView;
  public TextView qrHint;


  /** 开始等二维码的时间（System.currentTimeMillis）。 */
  public long qrRequestTime;


  public boolean qrRequested;


  /** 二维码是否已经过期。 */
  public boolean qrExpired;

  public boolean pendingRefresh;

  /** A folded part of the page, and whether the user folded it himself. */
  public boolean collapsed, collapsedByUser;

  public AccountSection(SettingsActivity host) { super(host); }

  /**
   * Starts a session only when the QR view is on screen, no session exists and the code is not
   * marked expired, then schedules qrRefreshTask on uiHandler 3000 ms later. An expired code stays
   * on screen dimmed until refreshQr runs again.
   */
  @Override public final void onRefresh() {
    if (qrView != null && qrView.isAttachedToWindow()
        && qrLoader == null && !qrExpired) {
      refreshQr();
      uiHandler.postDelayed(qrRefreshTask, 3000);
    }
  }

  /**
   * Only the "acct" key, which matches the key in every searchIndex row.
   */
  @Override public final String[] getOptions() {
    return new String[]{
        "acct",
    };
  }

  /**
   * cancelQr also clears the pending qrRefreshTask and resets qrRequestTime, so the next visit
   * times its QR wait from zero.
   */
  @Override public final void onHide() {
    // 离开页面时停掉二维码刷新。
    cancelQr();
  }

  /**
   * Resetting qrRequestTime here lets refreshQr record a fresh start time for this visit.
   */
  @Override public final void onShow() {
    cancelQr();
  }

  /**
   * The op argument is not read; the whole page is built from the account store, the static caches
   * and activityState, and rows are appended to container in the order shown.
   */
  @Override public final void onItemClick(String op) {
      // With no token, only the sign-in form is built; the early return skips the membership,
      // invite and device blocks, which all need an account.
      if (!eventBus.hasToken()) {
        // Signed out: the phone and password form beside the WeChat QR code.
        addSettingRow("账号", null);
        showHint("微信扫码登录，或填手机号和密码登录。");
        LinearLayout row = viewBuilder.newRow();
        LinearLayout form = AppUtils.createLayout(LinearLayout.VERTICAL, activity);
        EditText phone = viewBuilder.buildInput("手机号", false);
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        EditText password = viewBuilder.buildInput("密码", true);
        TextView error = UiStyle.createTextView(activity, "", 13f, UiStyle.dangerColor);
        error.setVisibility(View.GONE);
        TextView login = UiStyle.createButton(activity, "登录", true, null);
        // The listener gets both inputs, the error label and the button itself, so it can read the
        // form and report a failure on the same screen.
        login.setOnClickListener(new FormClickListener(this, phone, password, error, login, 0));
        form.addView(phone, viewBuilder.topMarginParams(0));
        form.addView(password, viewBuilder.topMarginParams(10));
        form.addView(error, viewBuilder.topMarginParams(6));
        form.addView(login, viewBuilder.topMarginParams(10));
        row.addView(form, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        LinearLayout qrBox = AppUtils.createLayout(LinearLayout.VERTICAL, activity);
        qrBox.setGravity(Gravity.CENTER_HORIZONTAL);
        // A fresh ImageView on every build; storing it in qrView makes later showQr calls update
        // the visible one.
        qrView = new ImageView(activity);
        qrView.setOnClickListener(new MenuClickListener2(this, 5));
        qrHint = UiStyle.createTextView(activity, qrStatusText, 13f, UiStyle.disabledColor);
        int side = UiStyle.dpToPx(activity, 150);
        qrBox.addView(qrView, new LinearLayout.LayoutParams(side, side));
        qrBox.addView(qrHint, viewBuilder.topMarginParams(6));
        // Shows the cached bitmap and status right away, so a rebuild does not blank the QR box
        // while a session is running.
        showQr(qrBitmap, qrStatusText);
        LinearLayout.LayoutParams qp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        qp.leftMargin = UiStyle.dpToPx(activity, 24);
        row.addView(qrBox, qp);
        container.addView(row, viewBuilder.topMarginParams(10));
        // Starts the QR code once the view is on screen (after onShow, which cancels any old session).
        qrView.post(this::onRefresh);
        return;
      }

      addSettingRow("账号", null);
      // The note is appended only when prefs hold no "phone" entry.
      addKeyValueRow("手机号", eventBus.getDisplayName()
          + (eventBus.prefs.getString("phone", null) == null ? "（老账号，还没绑手机号）" : ""));
      boolean member = eventBus.hasMultiPip();
      if (member) {
        boolean lifetime = eventBus.isLifetime();
        LinearLayout r = viewBuilder.newRow();
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.addView(UiStyle.createTextView(activity, "会员", 15f,   UiStyle.disabledColor), viewBuilder.labelParams());
        // The lifetime tag sits on a gold fill, so its text is white in the light theme and the
        // primary color in the dark theme; other members get the active text color on the regular
        // filled background.
        TextView tag = UiStyle.createBoldTextView(activity, lifetime ? "PRO 永久会员" : "PRO 会员", 15f,
            lifetime ? (UiStyle.themeConfig.isDark ? UiStyle.primaryColor : Color.WHITE) : UiStyle.activeTextColor);
        tag.setBackground(lifetime
            ? UiStyle.createRoundedDrawable(activity, UiStyle.themeConfig.isDark ? 0xFFDDC08C : 0xFFA8781F, 22)
            : UiStyle.createFilledDrawable(activity, 22, false));
        int tp = UiStyle.dpToPx(activity, 14), tpv = UiStyle.dpToPx(activity, 5);
        tag.setPadding(tp, tpv, tp, tpv);
        r.addView(tag);
        // A term member sees, for example, "还剩 12 天（… 到期）", built from getDaysLeft and the
        // formatted getMemberUntil time.
        String detail = lifetime ? "不用再续费"
            : "还剩 " + eventBus.getDaysLeft()
                + " 天（" + SettingsUiBuilder.formatTime(eventBus.getMemberUntil()) + " 到期）";
        LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        dp.leftMargin = UiStyle.dpToPx(activity, 10);
        r.addView(UiStyle.createTextView(activity, detail, 15f,  UiStyle.inactiveTextColor), dp);
        container.addView(r, viewBuilder.topMarginParams(10));
      } else {
        LicenseToken t = eventBus.getTicket();
        // A null ticket counts as "ok", so the label falls through to the last two cases: expired
        // when getMemberUntil is above 0, otherwise not opened.
        String rc = t != null ? t.reason : "ok";
        addKeyValueRow("会员", "blocked_build".equals(rc) ? "这个安装包已被停用，会员不生效"
            : "unofficial_build".equals(rc) ? "安装包不是官网那一份，会员不生效"
            : "update_required".equals(rc) ? "版本太低，更新之后会员才生效"
            : "must_change_password".equals(rc) ? "请先改密码，改完会员才生效"
            : eventBus.getMemberUntil() > 0 ? "已到期 · 现在只能开 1 个画中画" : "未开通");
      }
      // Adds an explanation for the same four reasons; "ok" or any other reason adds no hint.
      if (!member) {
        LicenseToken t = eventBus.getTicket();
        String rc = t != null ? t.reason : "ok";
        if ("blocked_build".equals(rc))
          showHint("这一份安装包被停用了（通常是流出去的破解或二次打包版本）。会员本身没问题，"
              + "到 download.example 重新下载覆盖安装即可，桌面配置和账号都不会丢；"
              + "装完回这里点一下「刷新登录状态」。");
        else if ("unofficial_build".equals(rc))
          showHint("这台设备上的野菜桌面不是官网那一份（经电脑、微信、网盘中转会改动安装包）。"
              + "会员本身没问题：用这台车机打开 download.example 重新下载覆盖安装，"
              + "桌面配置和账号都不会丢；装完回这里点「刷新登录状态」。");
        else if ("update_required".equals(rc))
          showHint("这个版本已经太旧。在 设置 → 野菜桌面 → 检查更新 里升级，"
              + "或到 download.example 重新下载。");
        else if ("must_change_password".equals(rc))
          showHint("账号被要求改一次密码，改完会员立刻恢复。");
      }

      // ── 画中画能开几个。
      int cap = eventBus.getDeviceLimit();
      // When the app is not system privileged, the feature is shown as a floating map and is free,
      // whatever the device limit.
      boolean xposed = !MapLaunchHelper.isSystemPrivileged();
      // The checks run in order: an expired login wins, then the free floating-map case, then the
      // cap, where Integer.MAX_VALUE means no limit. For example, cap 1 gives "可以开 1 个".
      addKeyValueRow(xposed ? "悬浮地图" : "画中画", !eventBus.isLoggedIn()
          ? "登录已过期，联网后点“刷新登录状态”"
          : xposed ? "可以用（免费）"
          : cap == Integer.MAX_VALUE ? "不限个数" : "可以开 " + cap + " 个");
      LinearLayout toolbar = viewBuilder.newRow();
      toolbar.addView(UiStyle.createButton(activity, "刷新登录状态", false, new MenuClickListener2(this, 3)));
      toolbar.addView(UiStyle.createButton(activity, "修改密码", false, new MenuClickListener2(this, 4)),
          createSpacingParams());
      // The logout listener also receives the xposed flag, so it can act on the current mode.
      TextView logout = UiStyle.createButton(activity, "退出登录", false, new SwitchClickListener2(this, xposed, 2));
      logout.setTextColor(UiStyle.dangerColor);
      Drawable bg = UiStyle.createStrokedDrawable(activity, UiStyle.accentColor, 12, UiStyle.dangerColor, 1.2f);
      logout.setBackground(UiStyle.createRipple(activity, bg, 12));
      toolbar.addView(logout, createSpacingParams());
      container.addView(wrapInCard(toolbar), viewBuilder.topMarginParams(12));
      // A missing value reads as 0 and skips the hint. The hint shows when under 5 days remain:
      // 2.5 days left gives ms / 86400000 = 2, and a time already past gives a negative ms, which
      // Math.max turns into 0.
      long until = eventBus.prefs.getLong("expiresAt", 0);
      long ms = until - System.currentTimeMillis();
      if (until > 0 && ms < 5 * 86400000L)
        showHint("登录有效期到 " + SettingsUiBuilder.formatTime(until) + "，"
            + Math.max(0, ms / 86400000) + " 天内需要联网一次（联网时自动顺延 10 天）。");

      addSettingRow("PRO 会员", null);
      // Lifetime counts only for current members, so an expired account always gets the buy
      // buttons.
      boolean lifetime = member && eventBus.isLifetime();
      LinearLayout renewBar = viewBuilder.newRow();
      // Lifetime members get no buy or redeem buttons; the benefits button is then first in the
      // row, so it takes plain params with no left spacing.
      if (!lifetime) {
        renewBar.addView(UiStyle.createButton(activity, member ? "续费 PRO" : "开通 PRO", true, new MenuClickListener2(this, 1)));
        renewBar.addView(UiStyle.createButton(activity, "输入兑换码续期", false, new MenuClickListener2(this, 2)),
            createSpacingParams());
      }
      renewBar.addView(UiStyle.createButton(activity, "会员权益", false, new PlanDialogListener(this, member, xposed, 3)),
          lifetime ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
              ViewGroup.LayoutParams.WRAP_CONTENT) : createSpacingParams());
      container.addView(wrapInCard(renewBar), viewBuilder.topMarginParams(8));

      // 非永久会员：拉取优惠券和通知，显示在"开通 PRO"这张卡下面。
      if (!lifetime && eventBus.isTokenReady()) {
        String pvKey = promoCacheKey;
        JSONObject pv = (pvKey != null && pvKey.equals(eventBus.getDisplayName())) ? promoCache : null;
        // Refetches when no fetch is running and the cache is either unusable or older than 15 s;
        // a stale cache is still drawn below in the meantime. The callback receives the current
        // display name.
        if (!promoLoading && (pv == null || SystemClock.elapsedRealtime() - promoFetchedAt > 15000)) {
          promoLoading = true;
          AppExecutors.runOnDownloadThread(new InviteProductsLoader(this, 4),
                  new InviteBindCallback(this, eventBus.getDisplayName(), 2),
                  new LayoutPresets(29));
        }
        if (pv != null) {
          // Compared with wall-clock time, because the coupon expiry is an absolute timestamp.
          String couponTip = couponText(pv.optJSONObject("coupon"),
              System.currentTimeMillis());
          if (couponTip != null) addNoticeBanner(couponTip);
          JSONObject n = pv.optJSONObject("notice");
          // An empty notice text adds no banner.
          if (n != null && !n.optString("text").isEmpty()) addNoticeBanner(n.optString("text"));
        }
      }

      // ── 邀请好友：一次性绑定 + 任何好友开会员你得佣金。
      addSettingRow("邀请好友",
          "好友登录野菜后填你的邀请码，之后他每次开会员、续会员，你得实付金额的 10%，满 20 元能提现到支付宝。");
      String qrKey = inviteCacheKey;
      JSONObject iv = (qrKey != null && qrKey.equals(eventBus.getDisplayName())) ? inviteCache : null;
      // Without usable data, a load starts only if no error is pending; after a failure the retry
      // button is needed, so a rebuild does not fire a new request each time.
      if (iv == null) {
        // loadInvite can set inviteError at once when the token is not ready, and the next line
        // then shows that error in the same pass.
        if (inviteError == null) loadInvite();
        showHint(inviteError != null ? inviteError : "正在读取…");
        if (inviteError != null) {
          container.addView(viewBuilder.addButton("再试一次", new MenuClickListener2(this, 7)),
              viewBuilder.topMarginParams(6));
        }
      }else {
        // A cache older than 15 s is redrawn as it is while a background refresh runs.
        if (!inviteLoading && SystemClock.elapsedRealtime() - inviteFetchedAt > 15000) loadInvite();
        String code = iv.optString("code");
        LinearLayout codeRow = viewBuilder.newRow();
        codeRow.addView(UiStyle.createTextView(activity, "我的邀请码", 15f,   UiStyle.disabledColor),
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView codeView = UiStyle.createBoldTextView(activity, code, 22f,   UiStyle.highlightColor);
        codeView.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        codeRow.addView(codeView);
        container.addView(codeRow, AppUtils.addViewWithParams(viewBuilder, 12,
            codeRow, viewBuilder.addButton("复制", new ClickDispatcher2(3, this, code)), 10));
        // A "bound" object means a code has already been filled in, so its owner and date are
        // shown; otherwise the bind form appears only when the server sends can_bind true.
        JSONObject bd = iv.optJSONObject("bound");
        if (bd != null) addKeyValueRow("我填的邀请码",
            bd.optString("who") + " 的（" + formatDate(bd.optLong("at")) + "）");
        else if (iv.optBoolean("can_bind")) {
          LinearLayout bindRow = viewBuilder.newRow();
          EditText codeInput = viewBuilder.buildInput("好友的邀请码", false);
          codeInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
          bindRow.addView(codeInput, new LinearLayout.LayoutParams(0,
              ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
          container.addView(bindRow, AppUtils.addViewWithParams(viewBuilder, 10,
              bindRow, viewBuilder.addButton("填好了", new ClickDispatcher2(4, this, codeInput)), 8));
          showHint("是好友邀请你来的就填他的码，第一次开会员之前都能填，填了不能改。");
        }
        // Money fields are integer amounts with a _fen suffix and are shown in 元 through
        // formatPrice.
        int available = iv.optInt("available_fen");
        addKeyValueRow("已邀请", iv.optInt("invited") + " 人，其中 "
            + iv.optInt("paid_users") + " 人开了会员");
        // Pending and paid-out parts are appended only when above zero, so a new account shows
        // just the total and the withdrawable amount.
        StringBuilder earn = new StringBuilder("累计 ").append(SettingsUiBuilder.formatPrice(iv.optInt("earned_fen"))).append(" 元 · 可提现 ")
                .append(SettingsUiBuilder.formatPrice(available)).append(" 元");
        if (iv.optInt("pending_fen") > 0)
          earn.append(" · 待打款 ").append(SettingsUiBuilder.formatPrice(iv.optInt("pending_fen"))).append(" 元");
        if (iv.optInt("withdrawn_fen") > 0)
          earn.append(" · 已到账 ").append(SettingsUiBuilder.formatPrice(iv.optInt("withdrawn_fen"))).append(" 元");
        addKeyValueRow("返利", earn.toString());
        boolean canWd = iv.optBoolean("can_withdraw");
        LinearLayout wdRow = viewBuilder.newRow();
        // The button shows the amount only when withdrawing is allowed; otherwise it is disabled
        // and dimmed to 0.45 alpha.
        TextView wdBtn = UiStyle.createButton(activity,
            canWd ? "提现 " + SettingsUiBuilder.formatPrice(available) + " 元到支付宝" : "提现到支付宝",
            canWd, new DialogClickListener4(this, canWd, available, 2));
        if (!canWd) { wdBtn.setEnabled(false); wdBtn.setAlpha(0.45f); }
        wdRow.addView(wdBtn);
        wdRow.addView(UiStyle.createButton(activity, inviteLoading ? "正在刷新…" : "刷新", false, new MenuClickListener2(this, 0)),
            createSpacingParams());
        container.addView(wrapInCard(wdRow), viewBuilder.topMarginParams(8));
        // A pending withdrawal takes priority over the shortfall hint, because a new request
        // cannot start until it is paid.
        if (iv.optInt("pending_fen") > 0)
          showHint("上一笔提现在处理，作者打款后会显示「已到账」，之后才能再申请。");
        else if (!canWd) {
          // The minimum defaults to 2000 when the field is absent. A negative balance counts as 0,
          // so available 1250 with min 2000 shows formatPrice(750) as the remaining amount.
          int min = iv.optInt("min_withdraw_fen", 2000);
          showHint("可提现满 " + SettingsUiBuilder.formatPrice(min) + " 元才能申请，还差 "
              + SettingsUiBuilder.formatPrice(min - Math.max(0, available)) + " 元。");
        }
        JSONArray inv = iv.optJSONArray("invitees");
        if (inv != null && inv.length() > 0) {
          container.addView(UiStyle.createBoldTextView(activity, "我邀请的人", 14f,   UiStyle.disabledColor),
              viewBuilder.topMarginParams(16));
          // Lists at most 30 entries; a null entry is skipped but still uses one of the 30 slots.
          for (int i = 0; i < Math.min(30, inv.length()); i++) {
            JSONObject e = inv.optJSONObject(i);
            if (e == null) continue;
            addKeyValueRow(e.optString("who"), formatDate(e.optLong("bound_at")) + " 填的码 · "
                + (e.optBoolean("member") ? "开了会员，返了 "
                    + SettingsUiBuilder.formatPrice(e.optInt("rebate_fen")) + " 元" : "还没开会员"));
          }
          // The total counts every entry in the array, including any that were not listed.
          if (inv.length() > 30) showHint("只列最近 30 个，一共 " + inv.length() + " 个。");
        }
        JSONArray wds = iv.optJSONArray("withdrawals");
        if (wds != null && wds.length() > 0) {
          container.addView(UiStyle.createBoldTextView(activity, "提现记录", 14f,   UiStyle.disabledColor),
              viewBuilder.topMarginParams(16));
          // Only the first 5 withdrawals are listed, with no hint about the rest.
          for (int i = 0; i < Math.min(5, wds.length()); i++) {
            JSONObject e = wds.optJSONObject(i);
            if (e == null) continue;
            String st = e.optString("status");
            // "paid" and "rejected" (with the server note) have their own labels; any other status
            // reads as waiting for payment.
            String what = "paid".equals(st) ? "已到账"
                : "rejected".equals(st) ? "退回了：" + e.optString("note") : "等作者打款";
            addKeyValueRow(formatDate(e.optLong("at")) + " · " + SettingsUiBuilder.formatPrice(e.optInt("fen")) + " 元", what);
          }
        }
      }

      addSettingRow("我的设备",
          "登录过的设备。让某台下线后，它需要重新登录才能用画中画。");
      // A null array means the device list has not arrived; the loading text appears only once
      // tokenRequested is set, otherwise the hint is empty.
      if (activityState.catalogArray == null) {
        showHint(activityState.tokenRequested ? "正在读取…" : "");
      } else for (int i = 0; i < activityState.catalogArray.length(); i++) {
        JSONObject d = activityState.catalogArray.optJSONObject(i);
        if (d == null) continue;
        ViewGroup r = createCardLayout();
        ViewGroup who = AppUtils.createLayout(1, activity);
        who.addView(UiStyle.createBoldTextView(activity, d.optString("name"), 16f,   UiStyle.inactiveTextColor));
        TextView seen = UiStyle.createTextView(activity, "最近使用 " + SettingsUiBuilder.formatTime(d.optLong("last_seen")), 12f,   UiStyle.disabledColor);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        sp.topMargin = UiStyle.dpToPx(activity, 4); who.addView(seen, sp);
        r.addView(who, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // The current device gets a plain label instead of an offline button, so it cannot sign
        // itself out from here.
        if (d.optBoolean("current")) {
          r.addView(UiStyle.createTextView(activity, "本机", 13f,   UiStyle.highlightColor));
        } else {
          // optLong gives 0 when "id" is missing.
          long id = d.optLong("id");
          r.addView(createTextButton("下线", new OfflineClickListener(this, id)));
        }
        container.addView(r, viewBuilder.topMarginParams(8));
      }

  }

  /**
   * Does nothing while a load runs. Without a ready token it only records an error and returns,
   * leaving inviteLoading false, so the retry button can call it again later.
   */
  public final void loadInvite() {
    if (inviteLoading) return;
    AccountStore eventBus = this.eventBus;
    if (!eventBus.isTokenReady()) { inviteError = "读不到邀请信息：登录已失效，请重新登录"; return; }
    inviteLoading = true;
    inviteError = null;
    // The callback receives the display name at request time, alongside the two loader tasks.
    AppExecutors.runOnDownloadThread(new InviteProductsLoader(this, 0),
            new InviteBindCallback(this, eventBus.getDisplayName(), 0),
            new InviteProductsLoader(this, 1));
  }

  /**
   * A padded text on a rounded selected-fill background, with 1.3x line spacing for multi-line
   * notices.
   */
  public final void addNoticeBanner(String text) {
    TextView tip = UiStyle.createTextView(activity, text, 14f,   UiStyle.inactiveTextColor);
    tip.setLineSpacing(0, 1.3f);
    int ph = UiStyle.dpToPx(activity, 12), pv = UiStyle.dpToPx(activity, 8);
    tip.setPadding(ph, pv, ph, pv);
    tip.setBackground(UiStyle.createRoundedDrawable(activity, UiStyle.selectedFillColor, 12));
    container.addView(tip, viewBuilder.topMarginParams(10));
  }

  /**
   * 开通/续费 PRO 的弹窗：读取价格后再显示选项和支付二维码。
   */
  public final void showProDialog() {
    // The page order matters: title at index 0, the dynamic area at 1, the payment panel inserted
    // at 2 later, then the QR image and the tip.
    LinearLayout page = new LinearLayout(activity);
    page.setOrientation(LinearLayout.VERTICAL);
    page.setGravity(Gravity.CENTER_HORIZONTAL);
    // 价格读到之前先显示占位文字。
    TextView title = UiStyle.createBoldTextView(activity, "正在读取价格…", 18f,   UiStyle.inactiveTextColor);
    page.addView(title, AppUtils.gravityParams(title, Gravity.CENTER, -1, -2));
    LinearLayout dynamic = new LinearLayout(activity); dynamic.setOrientation(LinearLayout.VERTICAL);
    page.addView(dynamic, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    // 好友邀请码放在支付方式选择框的上边。
    LinearLayout couponRow = new LinearLayout(activity);
    couponRow.setOrientation(LinearLayout.VERTICAL);
    // Hidden until the background load below, whose callback receives this row, has run.
    couponRow.setVisibility(View.GONE);
    EditText couponBox = viewBuilder.buildInput("好友邀请码（选填）", false);
    couponBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
    couponRow.addView(couponBox, viewBuilder.topMarginParams(0));
    couponRow.addView(UiStyle.createTextView(activity,
        "是好友邀请你来的就填他的码，第一次开会员之前才能填，填了不能改。",  12f,   UiStyle.hintColor),viewBuilder.topMarginParams(4));
    dynamic.addView(couponRow, viewBuilder.topMarginParams(8));
    AppExecutors.runOnDownloadThread(new InviteProductsLoader(this, 2),
            new MultiCallback(couponRow, 5),
            new LayoutPresets(28));

    ImageView qr = new ImageView(activity);
    qr.setBackground(UiStyle.createStrokedDrawable(activity, UiStyle.strokeColor, 12, UiStyle.trackColor, 1));
    qr.setVisibility(View.GONE);
    int qrSize = viewBuilder.calcDialogHeight(40, 220);
    LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(qrSize, qrSize);
    qrParams.topMargin = UiStyle.dpToPx(activity, 12);
    qrParams.bottomMargin = UiStyle.dpToPx(activity, 14);
    page.addView(qr, qrParams);
    TextView tip = UiStyle.createTextView(activity, "",  14f,   UiStyle.disabledColor);
    page.addView(tip, AppUtils.gravityParams(tip, Gravity.CENTER, -1, -2));
    AccountStore eventBus = this.eventBus;
    // One pay session per dialog; the dismiss listener receives it, so closing the dialog reaches
    // the session.
    final PaySession pay = new PaySession(eventBus);
    final AlertDialog dialog = viewBuilder.createDialog()
        .setTitle("开通野菜 PRO")
        .setView(wrapWithPadding(page))
        .setNegativeButton("取消", null)
        .create();
    dialog.setOnDismissListener(new PaySessionDismissListener(pay, 0));
    // Shown before the payment panel is added and before prices load; those parts fill in while
    // the dialog is already open.
    dialog.show();

    // One-element arrays let listeners created now read values written later: paymentPanel[0] is
    // assigned only after the consumer holding the array is built.
    final String[] orderNo = {""};
    final PaymentChannelPanel[] paymentPanel = {null};
    paymentPanel[0] = new PaymentChannelPanel(activity,
        new OrderResultConsumer(this, qr, title, tip, pay, orderNo, dialog, paymentPanel));
    // Index 2 places the panel after the title and the dynamic area and before the QR image.
    page.addView((LinearLayout) paymentPanel[0].container, 2, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    // The price callback receives every view it may update, including the coupon row and its
    // input; the third task gets the title.
    AppExecutors.runOnDownloadThread(new InviteProductsLoader(this, 3),
            new ProductListCallback(this, title, dynamic, orderNo, paymentPanel, qr, pay, dialog, tip, couponRow, couponBox),
            new SizeTextCallback(title, 0));
  }

  /**
   * Always caches the values first, so a page built later can show them even when no views exist
   * now. An expired code is dimmed to 0.25 alpha.
   */
  public final void showQr(Bitmap b, String status) {
    qrBitmap = b; qrStatusText = status;
    if (qrView != null) {
      qrView.setImageBitmap(b);
      qrView.setAlpha(qrExpired ? 0.25f : 1f);
    }
    if (qrHint != null) qrHint.setText(status);
  }

  /**
   * Replaces any running session with a new one and shows the loading placeholder.
   */
  public final void refreshQr() {
    // 先停掉旧的二维码会话。
    if (qrLoader != null) {
      // Marks the old session cancelled, detaches its listener and clears its handler queue, so
      // late results from it cannot change this page.
      qrLoader.cancelled = true;
      qrLoader.listener = null;
      ((Handler) qrLoader.handler).removeCallbacksAndMessages(null);
    }
    qrExpired = false;
    // Set only while zero, so repeated refreshes keep the first start time of the visit; cancelQr
    // resets it to 0.
    if (qrRequestTime == 0) qrRequestTime = System.currentTimeMillis();
    qrLoader = new QrSession(eventBus);
    showQr(null, "正在获取二维码…");
    // The listener and the cancelled flag are set before the three tasks are queued, so the first
    // result already finds a live listener.
    qrLoader.listener = new LyricCache(this);
    qrLoader.cancelled = false;
    AppExecutors.runOnDownloadThread(new QrLoginCallback(qrLoader, 0),
            new QrLoginCallback(qrLoader, 1),
            new QrLoginCallback(qrLoader, 2));
  }

  /** Redraws the account section when it is the one on screen (after a login). */
  public final void refreshView() {
    activity.refreshAccountPage();
  }

  /**
   * Stops the session the same way as refreshQr, but leaves none running and removes the pending
   * refresh task.
   */
  public final void cancelQr() {
    if (qrLoader != null) {
      qrLoader.cancelled = true;
      qrLoader.listener = null;
      ((Handler) qrLoader.handler).removeCallbacksAndMessages(null);
    }
    qrLoader = null;
    qrRequestTime = 0;
    uiHandler.removeCallbacks(qrRefreshTask);
  }

  /**
   * A value of 0 or below gives a dash. A new formatter is made on each call, because
   * SimpleDateFormat is not thread-safe. The pattern has no year.
   */
  public static String formatDate(long ms) {
    if (ms <= 0) return "—";
    return new SimpleDateFormat("M 月 d 日", Locale.CHINA).format(new Date(ms));
  }

  /** 把优惠券拼成一句提示；过期或没有优惠券返回 null。 */
  public static String couponText(JSONObject coupon, long now) {
    // With no expires_at, the coupon is treated as having no deadline and gets a text without a
    // time limit.
    if (coupon == null) return null;
    String title = coupon.optString("title", "优惠券");
    long expiresAt = coupon.optLong("expires_at", 0);
    if (expiresAt <= 0) return "你有一张" + title + "，开通时自动用上。";
    long left = expiresAt - now;
    if (left <= 0) return null;
    // Whole days are rounded up: 1.2 days left (103,680,000 ms) gives (103680000 + 86399999) /
    // 86400000 = 2. Anything under 24 hours reads as valid today.
    String when = left < 86400000L ? "今天内有效"
        : "还剩 " + ((left + 86399999L) / 86400000L) + " 天";
    return "你有一张" + title + "（" + when + "），开通时自动用上。";
  }

}
