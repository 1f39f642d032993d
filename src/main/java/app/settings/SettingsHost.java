package app.settings;

/** What a settings page is built for: the settings activity (SettingsRowBuilder casts it back). */
public interface SettingsHost {
}
