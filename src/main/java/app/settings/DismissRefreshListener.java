/*
 * When the voice settings dialog is dismissed, releases the voice controller's player and then
 * redraws the settings page.
 */
package app.settings;

import android.content.DialogInterface;

import app.voice.VoiceController;

public final class DismissRefreshListener implements DialogInterface.OnDismissListener {
  public final VoiceSettingsPage host;
  public final VoiceController owner;

  public DismissRefreshListener(VoiceSettingsPage voiceSettingsPage, VoiceController voiceController) {
    this.host = voiceSettingsPage;
    this.owner = voiceController;
  }

  @Override
  public final void onDismiss(DialogInterface dialogInterface) {
    VoiceSettingsPage voiceSettingsPage = this.host;
    // getClass() throws NullPointerException here if host is null, before any player is released.
    voiceSettingsPage.getClass();
    this.owner.releasePlayer();
    voiceSettingsPage.refreshActivity();
  }
}
