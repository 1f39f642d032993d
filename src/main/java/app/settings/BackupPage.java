/*
 * Builds the 存档 section's rows and carries out the file and cloud steps its buttons lead to.
 * onItemClick draws local buttons first, then cloud rows that depend on whether the account has a
 * token and on the session's loaded list of cloud recipes. Each button hands a kind number to a
 * listener class. A picked file is read whole, parsed as JSON and passed to showRestoreConfirm,
 * whose confirm button gives the data to DialogClickListener3 kind 1. showMissingApps reports
 * which of a restored recipe's apps this unit lacks.
 */
package app.settings;

import android.net.Uri;

import app.desktop.LayoutConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;

/**
 * 存档: export and import the desktop recipe as a file, factory reset, and the cloud copies of the
 * account (save, share codes, update, delete).
 */
public final class BackupPage extends SettingsRowBuilder {
    /**
     * One search row: label, the section key that getOptions returns, and the keywords that find
     * it.
     */
    public static final String[][] presets = {{"存档", "backup",
            "存档 备份 导出 导入 存档文件 恢复出厂配置 存到云端 云端存档 分享码 输入分享码 更新 删除"}};

    public BackupPage(SettingsHost host) {
        super(host);
    }

    @Override
    public String[] getOptions() {
        return new String[]{"backup"};
    }

    @Override
    public void onItemClick(String key) {
        addSettingRow("本机", null);
        container.addView(viewBuilder.addButton("导出存档文件", new BackupClickListener(this, 1)), viewBuilder.topMarginParams(6));
        container.addView(viewBuilder.addButton("从存档文件导入", new BackupClickListener(this, 2)), viewBuilder.topMarginParams(6));
        container.addView(createTextButton("恢复出厂配置", new BackupClickListener(this, 3)), viewBuilder.topMarginParams(6));
        addSettingRow("云端", null);
        // Without a token the cloud part is only a hint and a login button; none of the cloud rows
        // below are drawn.
        if (!eventBus.hasToken()) {
            viewBuilder.addHint("登录后可以把桌面存到云端，换车机也能用");
            container.addView(viewBuilder.addButton("去登录", new BackupClickListener(this, 0)), viewBuilder.topMarginParams(6));
            return;
        }
        container.addView(viewBuilder.addButton("存到云端", new BackupClickListener(this, 4)), viewBuilder.topMarginParams(6));
        container.addView(viewBuilder.addButton("输入分享码", new BackupClickListener(this, 5)), viewBuilder.topMarginParams(6));
        SessionHelper session = activityState;
        JSONArray recipes = session.historyArray;
        // Any session error is shown before the list or the refresh button, so a failed load still
        // explains itself.
        if (session.errorMessage != null) viewBuilder.addHint(session.errorMessage);
        // A null history means no list is held yet, so only a refresh button (kind 6) is offered.
        if (recipes == null) {
            container.addView(viewBuilder.addButton("刷新", new BackupClickListener(this, 6)), viewBuilder.topMarginParams(6));
            return;
        }
        if (recipes.length() == 0) viewBuilder.addHint("云端还没有存档");
        for (int i = 0; i < recipes.length(); i++) {
            JSONObject r = recipes.optJSONObject(i);
            // Entries that are not JSON objects are skipped rather than drawn.
            if (r == null) continue;
            long id = r.optLong("id");
            String name = r.optString("name");
            addKeyValueRow(name, SettingsUiBuilder.formatTime(r.optLong("updated_at")));
            container.addView(viewBuilder.addButton("用到本机", new ShareDialogClick(this, id, name, 0)), viewBuilder.topMarginParams(6));
            container.addView(viewBuilder.addButton("分享", new ShareDialogClick(this, id, name, 1)), viewBuilder.topMarginParams(6));
            // The "更多…" button uses ShareDialogClick's other constructor, whose arguments come in
            // a different order.
            container.addView(viewBuilder.addButton("更多…", new ShareDialogClick(id, name, this)), viewBuilder.topMarginParams(6));
        }
    }

    /** Cloud saving and sharing are for members; others are told and sent to the account page. */
    public boolean checkMembership() {
        // Callers go ahead only on true; on false the user has already been told and sent to the
        // "acct" page.
        if (eventBus.hasMultiPip()) return true;
        showMessage("云端存档是会员功能");
        openSettingsLink("acct");
        return false;
    }

    /** Writes this unit's recipe into the document the system picker returned for the export. */
    public void exportToFile(Uri uri) {
        try (OutputStream os = activity.getContentResolver().openOutputStream(uri)) {
            os.write(pendingGroup.toJsonString().getBytes(StandardCharsets.UTF_8));
            showMessage("已导出");
        } catch (Exception e) {
            showMessage("导出失败：" + e.getMessage());
        }
    }

    /** Reads a picked backup file and asks before it replaces this unit's recipe. */
    public void importFromFile(Uri uri) {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Copies the stream into memory until read returns 0 or -1, so the whole file is held
            // before parsing.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            String name = uri.getLastPathSegment();
            // Files carry no owner, so null is passed and the dialog drops the "来自" part. A bad
            // encoding or JSON error lands in the catch below.
            showRestoreConfirm(name == null ? "存档文件" : name, null, new JSONObject(out.toString(StandardCharsets.UTF_8.name())));
        } catch (Exception e) {
            showMessage("读不了这个存档：" + e.getMessage());
        }
    }

    public void showRestoreConfirm(String name, String owner, JSONObject data) {
        if (data == null) {
            showMessage("这份存档是空的");
            return;
        }
        // An owner that is null or empty leaves out the origin sentence. Cancel just closes the
        // dialog.
        viewBuilder.createDialog().setTitle("用《" + name + "》？")
                .setMessage((owner == null || owner.isEmpty() ? "" : "来自 " + owner + "。")
                        + "本机的布局、窗口、Dock、外观和自动化任务会换成这份存档里的。")
                .setPositiveButton("用到本机", new DialogClickListener3(1, this, data))
                .setNegativeButton("取消", null).show();
    }

    /** After a restore, lists the apps the recipe names that this unit doesn't have. */
    public void showMissingApps(LayoutConfig config) {
        LinkedHashSet<String> missing = new LinkedHashSet<>();
        // Dock entries that are null, empty or actions are not apps and are skipped. The
        // LinkedHashSet keeps first-seen order and lists an app found in both the dock and the
        // boot apps once.
        for (String app : config.dockApps) if (app != null && !app.isEmpty() && !LayoutConfig.isAction(app) && !targetKey.isInstalled(app)) missing.add(app);
        // Only String values in bootApps are checked. Other value types are ignored.
        for (Object app : config.bootApps.values()) if (app instanceof String && !targetKey.isInstalled((String) app)) missing.add((String) app);
        if (missing.isEmpty()) {
            showMessage("已用到本机");
            return;
        }
        viewBuilder.createDialog().setTitle("已用到本机")
                .setMessage("这些应用本机没装，装上后才会出现：\n" + String.join("\n", missing))
                .setPositiveButton("知道了", null).show();
    }
}
