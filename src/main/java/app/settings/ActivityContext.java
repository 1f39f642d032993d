package app.settings;

/** The settings activity as the pages that take a context see it. */
public interface ActivityContext extends SettingsHost {
}
