/*
 * Plays one spoken music request in one music app by trying the app's sources in order until one
 * starts or none are left, then reports the result through the host controller. The constructor
 * picks the source list from the package name and records a title|artist signature of what the app
 * is playing. tryNextSource calls startSource for each source name; startSource returns a wait in
 * milliseconds, or 0 to skip that source. finish later compares fresh metadata with the recorded
 * signature. The vendor path sends app-specific intents or broadcasts, the session path asks the
 * media session to play from a search, and the browser path connects a MediaBrowser whose items
 * the static helpers match, play or open.
 */
package app.voice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.MediaController;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import cn.elrerex.launcher.YecaiApp;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import app.action.MediaSessionHub;
import app.dalrovo.StringConcatUtil;
import app.launcher.ActionTask2;
import app.launcher.AppUtils;
import app.launcher.BackgroundTask;
import app.launcher.ScheduledTask;
import app.launcher.TaskRunner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tries to get a music app to play a requested song or list, going through its
 * sources ("vendor", "session", "browser") one after another.
 */
public final class MusicSearchLauncher {

    /**
     * The parsed request. Its type string ("song", "playlist", "daily", "recent", "liked" or
     * another) selects the branches in titleOf, matchesSong, findMatchingItem, searchAndPlay and
     * startSource.
     */
    public final MusicIntent request;
    public final String packageName;
    /**
     * The result sink. finish reads from it the target package, the host VoiceController, the
     * MusicIntent (extra) and the app label (callback).
     */
    public final BackgroundTask output;
    public final MediaSessionHub sessionManager;
    public final Context context;
    /**
     * Main-looper handler that runs retryTask and every delayed step this class posts, so those
     * steps run on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Source names in the order they are tried; the list holds either one entry or three.
     */
    public final List sources;
    /**
     * Title|artist signature taken at construction; finish compares against it to tell whether
     * playback changed.
     */
    public final String signature;
    /**
     * Stays -1 until the first tryNextSource call. It is pre-incremented there, so the first
     * source used is index 0.
     */
    public int sourceIndex = -1;
    /**
     * finished stops every later step once finish runs. vendorTried ends the sequence after a
     * vendor start that returned a positive wait. waiting is cleared each time a source starts.
     */
    public boolean finished, waiting, vendorTried;
    /**
     * Set when a source starts: the elapsedRealtime start time and the wait that source asked for.
     */
    public long playStartMs, timeoutMs;
    /**
     * Set only by the browser source. finish clears this field before it posts a task holding the
     * browser.
     */
    public android.media.browse.MediaBrowser browser;

    public final ScheduledTask retryTask = new ScheduledTask(this, 12);

    /**
     * Keeps the application context rather than the caller's, so a long-lived launcher does not
     * hold an activity.
     */
    public MusicSearchLauncher(Context context, MusicIntent request,
                        String packageName, BackgroundTask output) {
        this.context = context.getApplicationContext();
        this.sessionManager = YecaiApp.instance.bridge;
        this.request = request;
        this.packageName = packageName;
        this.output = output;
        List list;
        // Six listed packages get only the vendor source; any other package tries vendor, then
        // session, then browser.
        switch (packageName) {
            case "com.netease.cloudmusic.iot":
            case "com.tencent.qqmusic":
            case "com.luna.music":
            case "com.tencent.qqmusiccar":
            case "com.luna.music.car":
            case "com.kugou.android":
                list = Arrays.asList(new String[]{"vendor"});
                break;
            default:
                list = Arrays.asList(new String[]{"vendor", "session", "browser"});
                break;
        }
        this.sources = list;
        // Refreshes the active sessions before the signature is read, so the signature reflects
        // what is playing now.
        if (sessionManager.sessionsReady) {
            sessionManager.loadActiveSessions();
        }
        this.signature = currentSignature();
    }

    /** Title and artist of what the target app plays right now, joined by "|". */
    public final String currentSignature() {
        // A missing controller or missing metadata gives "null|null", because string concatenation
        // writes null as the word null.
        String[] temp = readTitleAndArtist(this.sessionManager.findControllerByPackage(this.packageName));
        return temp[0] + "|" + temp[1];
    }

    /**
     * Fixed display names for the list types. A playlist with an empty name falls back to the
     * generic word; songs and unknown types use the spoken name.
     */
    public static String titleOf(MusicIntent x) {
        switch (x.type) {
            case "liked":
                return "我喜欢的音乐";
            case "daily":
                return "每日推荐";
            case "recent":
                return "最近播放";
            case "playlist":
                    return x.name.isEmpty() ? "歌单" : x.name;
            default:
                return x.toSpokenName();
        }
    }

    /**
     * Returns {null, null} when there is no controller or no metadata. The artist falls back to
     * the album artist when the artist key is absent.
     */
    public static String[] readTitleAndArtist(MediaController mac) {
        MediaMetadata mediaMetadata = mac == null ? null : mac.getMetadata();
        if (mediaMetadata == null) {
            return new String[]{null, null};
        }
        String title = mediaMetadata.getString(MediaMetadata.METADATA_KEY_TITLE);
        String metadata2 = mediaMetadata.getString(MediaMetadata.METADATA_KEY_ARTIST);
        return new String[]{title, metadata2 == null ? mediaMetadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST) : metadata2};
    }

    /**
     * Decides whether the reported track satisfies the request. A non-playable resource never
     * matches, and non-song requests match only for vendor calls. With a requested name, the
     * normalized title must contain it, or be contained in it while at least two characters long.
     * Example: name "晴天" and title "晴天 (Live)" normalize to "晴天" and "晴天live"; the title contains
     * the name, so the result is true.
     */
    public static boolean matchesSong(MusicIntent x, String t, String a, boolean fromVendor, boolean resourcePlayable) {
        if (!resourcePlayable) {
            return false;
        }
        if(!"song".equals(x.type)) {
            return fromVendor;
        }
        String lowerCase = normalize(t);
        String lowerCase2 = normalize(a);
        String lowerCase3 = normalize(x.name);
        String lowerCase4 = normalize(x.artist);
        if (!lowerCase3.isEmpty()) {
            if (!lowerCase.isEmpty() && (lowerCase.contains(lowerCase3) || (lowerCase3.contains(lowerCase) && lowerCase.length() >= 2))) {
                return true;
            }
            // Reached on a title mismatch. This is true only when the request names no artist, the
            // app reports an artist that contains the requested name, and the call is from vendor.
            return lowerCase4.isEmpty() && !lowerCase2.isEmpty() && lowerCase2.contains(lowerCase3) && fromVendor;
        } else if (!lowerCase4.isEmpty() && !lowerCase2.isEmpty() && (lowerCase2.contains(lowerCase4) || lowerCase4.contains(lowerCase2)) && fromVendor) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Lowercases with the root locale and strips whitespace, dots, dashes, underscores, brackets
     * and quotes of both widths, so "A-B (x)" becomes "abx". Null becomes "".
     */
    public static String normalize(String x) {
        return x == null ? "" : x.toLowerCase(Locale.ROOT).replaceAll("[\\s·・\\-—_()（）\\[\\]【】《》\"'“”‘’]", "");
    }

    /**
     * Advances to the next source and starts it. Sources that return 0 or throw are skipped on the
     * spot, and the sequence finishes as not playing when no source is left.
     */
    public final void tryNextSource() {
        if (finished) {
            return;
        }
        // Cancels any pending retry from the previous source before the next one starts.
        handler.removeCallbacks(retryTask);
        int index = ++sourceIndex;
        // Running past the last source, or a vendor source having already started, ends the
        // attempt as not playing.
        if (index >= sources.size() || vendorTried) {
            finish(false);
            return;
        }
        String str = (String) this.sources.get(sourceIndex);
        long timeout;
        // A source that throws is logged and treated as unusable, the same as a zero wait.
        try {
            timeout = startSource(str);
        } catch (Throwable error) {
            Log.w("DemoSong", "点歌 " + str + " 出错", error);
            timeout = 0;
        }
        // Recurses to the next source. The depth is bounded by the source count, which is at most
        // three.
        if (timeout <= 0) {
            tryNextSource();
            return;
        }
        if ("vendor".equals(str)) {
            vendorTried = true;
        }
        request.toTitle();
        // Records the start time and wait for this source, then posts retryTask after 500 ms.
        playStartMs = SystemClock.elapsedRealtime();
        timeoutMs = timeout;
        waiting = false;
        handler.postDelayed(retryTask, 500L);
    }

    /**
     * Returns the first item, in list order, whose whitespace-stripped title holds a keyword for
     * the request type. Untitled items are skipped, and song or unknown types never match.
     * Example: a "recent" request and the title "最近 播放" give "最近播放", which contains "最近".
     */
    public static MediaBrowser.MediaItem findMatchingItem(MusicSearchLauncher launcher, List<MediaBrowser.MediaItem> l) {
        if (l == null) {
            return null;
        }
        MusicIntent request = launcher.request;
        for(MediaBrowser.MediaItem item:l) {
            CharSequence title = item.getDescription().getTitle();
            String s = title == null ? null : title.toString();
            if(s == null) continue;
            String k = s.replaceAll("\\s+", "");
            switch (request.type) {
                case "daily":
                    if (k.contains("每日") || k.contains("日推") || k.contains("今日推荐")) {
                        return item;
                    }
                    break;
                case "recent":
                    if (k.contains("最近") || k.contains("历史")) {
                        return item;
                    }
                    break;
                case "liked":
                    if (k.contains("喜欢") || k.contains("收藏") || k.contains("红心")) {
                        return item;
                    }
                    break;
                case "playlist":
                    // The name must be non-empty after stripping whitespace, since an empty string
                    // is contained in every title.
                    if (!request.name.replaceAll("\\s+", "").isEmpty() && k.contains(request.name.replaceAll("\\s+", ""))) {
                        return item;
                    }
                    break;
                default:
                    break;
            }
        }
        return null;
    }

    /** Plays the item directly, or opens it in the browser to look at its children. */
    public static void playOrBrowse(MusicSearchLauncher launcher, MediaController controller, MediaBrowser.MediaItem item) {
        Objects.toString(item.getDescription().getTitle());
        // A non-playable item is opened instead: subscribing delivers its children to a
        // PlayFirstCallback that holds the launcher, the controller and the item.
        if (item.isPlayable()) {
            controller.getTransportControls().playFromMediaId(item.getMediaId(), null);
        } else {
            launcher.browser.subscribe(item.getMediaId(), new PlayFirstCallback(launcher, controller, item));
        }
    }

    /** Browses the child at the given index; past the first six, falls back to a search. */
    public static void browseChildAt(MusicSearchLauncher launcher, MediaController controller, ArrayList list, int index) {
        // Does nothing once finished, so a late browser callback starts no new work.
        if (!launcher.finished) {
            // Only the first six children are tried; index 6, or an index past the list end,
            // switches to a session search.
            if (index < list.size() && index < 6) {
                String mediaId = ((MediaBrowser.MediaItem) list.get(index)).getMediaId();
                launcher.browser.subscribe(mediaId, new NestedBrowseCallback(launcher, controller, list, index));
            } else {
                launcher.searchAndPlay(controller.getTransportControls());
            }
        }
    }

    /**
     * Sends a play-from-search through the given controls, using the standard voice-search extras
     * so the app can tell a song, an artist or a list apart.
     */
    public final void searchAndPlay(MediaController.TransportControls controls) {
        Bundle bundle = new Bundle();
        MusicIntent request = this.request;
        String query = request.toSpokenName();
        // Songs pass the artist and title when present. The focus is artist when no name is given,
        // and audio otherwise.
        if ("song".equals(request.type)) {
            if (!request.artist.isEmpty()) {
                bundle.putString("android.intent.extra.artist", request.artist);
            }
            if (!request.name.isEmpty()) {
                bundle.putString("android.intent.extra.title", request.name);
            }
            bundle.putString("android.intent.extra.focus",
                    request.name.isEmpty() ? "vnd.android.cursor.item/artist" : "vnd.android.cursor.item/audio");
        } else {
            // Example: a daily request sends the query "每日推荐" with playlist focus and the same
            // text as the playlist extra.
            query = titleOf(request);
            bundle.putString("android.intent.extra.focus", "vnd.android.cursor.item/playlist");
            bundle.putString("android.intent.extra.playlist", query);
        }
        // The query is also stored in the bundle under "query", alongside the query argument.
        bundle.putString("query", query);
        controls.playFromSearch(query, bundle);
    }

    /** Starts the given source and returns how long to wait for playback, or 0 if it can't be used. */
    public final long startSource(String name) {
        Context ctx = this.context;
        // The wait the browser source returns.
        long timedelay = 9000L;
        MediaController mac;
        switch (name) {
            case "vendor":
                // Captured now, so each delayed ActionTask2 carries the source position it was
                // scheduled under.
                int index = this.sourceIndex;
                Intent udp;
                switch (this.packageName) {
                    // A broadcast-driven package. The request type picks one of four actions, and
                    // any other type skips this source.
                    case "com.kugou.android.auto":
                        switch (this.request.type) {
                            case "recent":
                                udp = new Intent("com.byd.action.AUTOVOICE_PLAY_LATELY");
                                break;
                            case "song":
                                // The keyword is the song name, or the artist when no name is
                                // given. The artist extra is filled only alongside a name.
                                udp = new Intent("com.byd.action.AUTOVOICE_SEARCH_PLUS")
                                        .putExtra("EXTRA_KEYWORDS_SEARCH", this.request.name.isEmpty() ? this.request.artist : this.request.name)
                                        .putExtra("EXTRA_ARTIST_SEARCH", this.request.name.isEmpty() ? "" : this.request.artist);
                                break;
                            case "daily":
                                udp = new Intent("com.byd.action.AUTOVOICE_RECOMMEND");
                                break;
                            case "liked":
                                udp = new Intent("com.byd.action.AUTOVOICE_PLAY_LIKE");
                                break;
                            default:
                                return 0L;
                        }
                        udp.setComponent(new ComponentName("com.kugou.android.auto", "com.kugou.android.auto.channel.byd.BYDBroadcastReceiver"));
                        // An existing media session for the app is taken as a sign it is running.
                        // The code broadcasts now, posts a repeat after 3 s, and falls through to
                        // the shared 10 s wait.
                        if (YecaiApp.instance.bridge.findControllerByPackage("com.kugou.android.auto") != null) {
                            ctx.sendBroadcast(udp);
                            this.handler.postDelayed(new ActionTask2(this, index, new BroadcastTask(ctx, udp, 2), 13), 3000L);
                            break;
                        }
                        // Otherwise it launches the app first, posts the broadcast at 4 s and at 8
                        // s, and waits 14 s so both sends have time to act.
                        Intent pm = ctx.getPackageManager().getLaunchIntentForPackage("com.kugou.android.auto");
                        // Without a launch intent the app cannot be opened, so this source is
                        // skipped.
                        if (pm == null) {
                            return 0L;
                        }
                        VoiceSearchHelper.startActivityOnDisplay(ctx, "com.kugou.android.auto", pm.addFlags(2097152));
                        this.handler.postDelayed(new ActionTask2(this, index, new BroadcastTask(ctx, udp, 0), 13), 4000L);
                        this.handler.postDelayed(new ActionTask2(this, index, new BroadcastTask(ctx, udp, 1), 13), 8000L);
                        return 14000L;
                    case "cn.kuwo.kwmusiccar":
                    case "cn.kuwo.kwmusichd":
                    case "cn.kuwo.player":
                        String act;
                        // Only song and liked requests map to an action here; other types skip the
                        // source.
                        switch (this.request.type) {
                            case "song":
                                act = "SEARCH_MUSIC";
                                break;
                            case "liked":
                                act = "OPEN_FAVORITE_MUSIC";
                                break;
                            default:
                                return 0L;
                        }
                        udp = new Intent("cn.kuwo.kwmusicauto.action." + act);
                        // One package is addressed by package name only. The other two use an
                        // explicit welcome activity whose class path is built from the package
                        // name.
                        if ("cn.kuwo.player".equals(this.packageName)) {
                            udp.setPackage(this.packageName);
                        } else {
                            udp.setComponent(new ComponentName(this.packageName,
                                    "cn.kuwo." + ("cn.kuwo.kwmusiccar".equals(this.packageName) ? "kwmusiccar" : "kwmusichd") + ".ui.WelcomeActivity"));
                        }
                        // Song requests pass name and singer extras, with the album left empty.
                        if ("song".equals(this.request.type))
                            udp.putExtra("kuwo_key", "demo").putExtra("name", this.request.name).putExtra("singer", this.request.artist).putExtra("album", "");
                        VoiceSearchHelper.startActivityOnDisplay(ctx, this.packageName, udp);
                        break;
                    case "com.netease.cloudmusic":
                        // Builds an entity list for a deep-link URI. Songs add name and artist
                        // entities when present, a named playlist adds a playlist entity, and
                        // other types add one keyword entity.
                        JSONArray udpStandardJson = new JSONArray();
                        try {
                            switch (this.request.type) {
                                case "song":
                                    if (!this.request.name.isEmpty()) { udpStandardJson.put(new JSONObject().put("type", "song").put("value", this.request.name)); }
                                    if (!this.request.artist.isEmpty()) { udpStandardJson.put(new JSONObject().put("type", "artist").put("value", this.request.artist)); }
                                    break;
                                case "playlist":
                                    // An unnamed playlist gives nothing to search for, so this
                                    // source is skipped.
                                    if (!this.request.name.isEmpty()) {
                                        udpStandardJson.put(new JSONObject().put("type", "playlist").put("value", this.request.name)); break;
                                    } else {
                                        return 0L;
                                    }
                                default:
                                    // Daily uses a fixed phrase; recent, liked and any other type
                                    // use titleOf. Example: liked sends the keyword "我喜欢的音乐".
                                    udpStandardJson.put(new JSONObject().put("type", "keyword").put("value", "daily".equals(this.request.type) ? "每日歌曲推荐" : titleOf(this.request))); break;
                            }
                            // The whole request goes as a JSON string in the params query
                            // parameter, with q set to the request's title text.
                            String json = new JSONObject().put("q", this.request.toTitle()).put("entities", udpStandardJson).toString();
                            Uri uri = new Uri.Builder().scheme("orpheus-cortana").authority("voice").appendQueryParameter("action", "play").appendQueryParameter("type", "general").appendQueryParameter("params", json).build();
                            udp = new Intent("android.intent.action.VIEW", uri).setPackage("com.netease.cloudmusic");
                            VoiceSearchHelper.startActivityOnDisplay(ctx, "com.netease.cloudmusic", udp);
                            return 12000L;
                        } catch (JSONException e) {
                            return 0L;
                        }
                    default:
                        return 0L;
                }
                // Shared 10 s wait for the vendor paths that break out of the switch: the
                // broadcast to an already running app and the activity intent.
                return 10000L;
            case "browser":
                List<ResolveInfo> services;
                try {
                    // Looks for a MediaBrowserService in the target package; if the query itself
                    // fails, the source is skipped.
                    services = ctx.getPackageManager().queryIntentServices(new Intent("android.media.browse.MediaBrowserService").setPackage(this.packageName), 0);
                } catch (Throwable throwable) {
                    return 0L;
                }
                if (services != null && !services.isEmpty()) {
                    // Uses the first resolved service. Connection results go to
                    // BrowserConnectionCallback, and the browser is kept in the field for the
                    // helpers and for finish.
                    ComponentName componentName = new ComponentName(this.packageName, services.get(0).serviceInfo.name);
                    this.browser = new MediaBrowser(ctx, componentName, new BrowserConnectionCallback(this), null);
                    this.browser.connect();
                    return timedelay;
                }
                return 0L;
            case "session":
                // Needs an existing controller for the package; without one the source is skipped.
                mac = this.sessionManager.findControllerByPackage(this.packageName);
                if (mac == null) {
                    return 0L;
                }
                searchAndPlay(mac.getTransportControls());
                return 9000L;
            default:
                return 0L;
        }
    }

    /**
     * Ends the attempt once and tells the host what happened. When nothing played, it opens the
     * app or its search page as a fallback.
     */
    public final void finish(boolean isPlaying) {
        if(this.finished) return;
        this.finished = true;
        Handler handler = this.handler;
        handler.removeCallbacks(this.retryTask);
        // After a successful play the browser task waits 30 s; on failure it runs at once.
        long playDelayMs = isPlaying ? 30000L : 0L;
        MediaBrowser browser = this.browser;
        // The field is cleared first, so nothing later in this launcher reuses the browser.
        this.browser = null;
        if(browser != null) {
            handler.postDelayed(new TaskRunner(browser, 29), playDelayMs);
        }
        String[] temp = readTitleAndArtist(this.sessionManager.findControllerByPackage(this.packageName));
        // Metadata counts as new when playback started, or when the title|artist signature differs
        // from the one captured at construction. Example: captured "A|B" and now "C|D" report C
        // and D even on failure.
        boolean hasNewMetadata = isPlaying || !currentSignature().equals(this.signature);
        // Null when sourceIndex is out of range, such as -1 before any source ran or one past the
        // last source.
        String sourceName = this.sourceIndex >= 0 && this.sourceIndex < this.sources.size() ? (String) this.sources.get(this.sourceIndex) : null;
        String title = hasNewMetadata ? temp[0] : null;
        String artist = hasNewMetadata ? temp[1] : null;
        String target = (String) this.output.target;
        VoiceController outer = (VoiceController) this.output.host;
        // Detaches this launcher from the host controller.
        outer.musicSearch = null;
        String display = null;
        // A title T with artist A shows as "T · A"; a null or empty artist leaves just T.
        if(title != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(title);
            sb.append(artist != null && !artist.isEmpty() ? " · " + artist : "");
            display = sb.toString();
        }
        MusicIntent request = (MusicIntent) this.output.extra;
        if(isPlaying) {
            // Announces the current track, or the request's own title when no metadata was read.
            outer.speakOrShow("正在放：" + (display == null ? request.toTitle() : display));
        } else {
            String label = (String) this.output.callback;
            // A matching song that was found but did not play is reported as needing sign-in or
            // membership. The match uses the lenient vendor rules.
            if(title != null && "song".equals(request.type) && matchesSong(request, title, artist, true, true)) {
                outer.showNotice("找到了" + title + "，要在" + label + "里登录或开会员才能放");
            } else if("vendor".equals(sourceName)) {
                // When the hub's sessions aren't ready, the request is reported as handed to the
                // app; otherwise it is reported as not found.
                if(!YecaiApp.instance.bridge.sessionsReady) {
                    outer.speakOrShow("已让" + label + "放" + request.toTitle());
                } else {
                    outer.showNotice(AppUtils.newBuilderWith(label, "里没找到").append(request.toTitle()).toString());
                }
            } else {
                // 0: nothing opened, 1: app or search page opened, 2: search already filled in
                int image;
                Context ctx = outer.appContext;
                try {
                    if("com.tencent.qqmusiccar".equals(target)) {
                        // For the first special-cased target, liked maps to action 4, recent to 2
                        // and everything else to 8. Only 8 adds a Base64 search key built from
                        // titleOf and counts as a filled-in search.
                        int action = "liked".equals(request.type) ? 4 : "recent".equals(request.type) ? 2 : 8;
                        Intent intent1 = new Intent("com.tencent.qqmusiccar.action").setComponent(new ComponentName("com.tencent.qqmusiccar", "com.tencent.qqmusiccar.app.activity.DispacherActivityForThird")).putExtra("action", action).putExtra("mb", true);
                        if(action == 8) { intent1.putExtra("search_key", Base64.encodeToString(titleOf(request).getBytes(StandardCharsets.UTF_8), 2)); }
                        VoiceSearchHelper.startActivityOnDisplay(ctx, target, intent1);
                        image = action == 8 ? 2 : 1;
                    } else {
                        // The second target only opens its search page through a deep link.
                        if("com.luna.music.car".equals(target)) {
                            Intent intent1 = new Intent("android.intent.action.VIEW", Uri.parse("byted://deeplink/search/main")).setPackage(target);
                            VoiceSearchHelper.startActivityOnDisplay(ctx, target, intent1);
                            image = 1;
                        } else {
                            image = 0;
                        }
                    }
                } catch(Throwable ignored) {
                    // Any failure to open the special page drops to a plain app launch.
                    Log.w("DemoSong", "兜底：" + target + " 的搜索页打不开，改成打开软件", ignored);
                    image = 0;
                }
                // Falls back to the app's launch intent. If that intent is missing or fails to
                // start, image stays 0.
                if(image == 0) {
                    Intent intent2 = ctx.getPackageManager().getLaunchIntentForPackage(target);
                    if(intent2 != null) {
                        try {
                            VoiceSearchHelper.startActivityOnDisplay(ctx, target, intent2.addFlags(2097152));
                            image = 1;
                        } catch(Throwable ignored) {
                            Log.w("DemoSong", "兜底：" + target + " 打不开", ignored);
                        }
                    }
                }
                // Chooses the message by result: 2 says the search is ready to tap, 1 says the app
                // is open for a manual search, and 0 says the app could not be opened.
                outer.showNotice(image == 2 ? StringConcatUtil.concat(label, "不能直接点歌，搜好了，点一下就放") : image != 0 ? AppUtils.newBuilderWith(label, "不能直接点歌，已打开，搜一下").append(request.toTitle()).toString() : StringConcatUtil.concat(label, "打不开"));
            }
        }
    }
}
