package app.action;

/** The media-browser helpers live in BgStarter; this name reaches the same static methods. */
public abstract class MediaBrowserHelper extends BgStarter {
}
