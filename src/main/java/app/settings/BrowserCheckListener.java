/*
 * Opens the link entry's APK URL in a browser through ApkUpdater when the dialog button is
 * pressed, using the owner page's activity. If that call returns false, it shows a message on the
 * owner page instead.
 */
package app.settings;

import android.content.DialogInterface;

import app.action.ApkUpdater;
import app.action.LinkEntry;
import app.action.ToolInfo;
import app.action.ToolRegistry;

/**
 * Dialog button listener that opens a link in the browser and reports when no browser exists.
 */
public final class BrowserCheckListener implements DialogInterface.OnClickListener {
  public final int kind;
  public final ToolsSettingsPage owner;
  public final LinkEntry entry; // link to open

  public BrowserCheckListener(ToolsSettingsPage owner, LinkEntry entry, int kind) {
    this.owner = owner; this.entry = entry; this.kind = kind;
  }

  @Override
  public void onClick(android.content.DialogInterface dialog, int w) {
    switch (kind) {
      // The owner is used through its SettingsRowBuilder type for both the activity and the
      // message. Only a false return from openInBrowser triggers the no-browser message.
      case 0: { LinkEntry e = entry; SettingsRowBuilder s = owner; ToolInfo[] tools = ToolRegistry.tools; if (!ApkUpdater.openInBrowser(s.activity, e.apkUrl)) s.showMessage("本机没有浏览器"); return; }
      default: { LinkEntry e = entry; SettingsRowBuilder s = owner; ToolInfo[] tools = ToolRegistry.tools; if (!ApkUpdater.openInBrowser(s.activity, e.apkUrl)) s.showMessage("本机没有浏览器"); return; }
    }
  }
}
