package app.widget;

/** 啟動器 host 介面，由 ShortcutPanel.setHost 註冊。 */
public interface LauncherHost {}
