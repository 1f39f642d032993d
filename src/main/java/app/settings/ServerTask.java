/*
 * A background task with two modes, fixed by which constructor built it. Mode 0 sends feedback:
 * when enabled, it appends per-display window details taken from dumpsys output and grouped
 * DropBox crash records to the caller's text, then POSTs everything with device and account fields
 * to /feedback. Mode 1 reads an image from a content Uri, downsamples it, applies EXIF rotation,
 * scales it to at most 1024 px, compresses it to a JPEG of about 700 KiB, and POSTs it as Base64
 * to /pet/gen, returning the response id. run() casts owner and extra according to mode, so each
 * mode must come with its matching owner and extra types.
 */
package app.settings;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.DropBoxManager;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import app.action.MapLaunchHelper;
import app.engine.VirtualDisplayWindow;
import app.launcher.AppUtils;
import app.launcher.SortComparator;
import app.launcher.UpdateChecker;
import app.net.AccountStore;
import app.net.ApiClient;
import app.net.BackgroundTask;
import app.shell.ResizeCompat;
import app.shell.WindowDumpParser;
import dropbox.report.DropBoxFormatter;
import dropbox.report.LogEntry;
import dropbox.report.ParseState;

public final class ServerTask implements BackgroundTask {
    // 0 = feedback upload, 1 = pet image upload
    public final int mode;
    /**
     * Holds an AboutSettingsPage in mode 0 and a PetSettingsPanel in mode 1; run() casts it by
     * mode, and each constructor pairs the mode with the matching owner type.
     */
    public final SettingsRowBuilder owner;

    /**
     * In mode 0 this is the starting diagnostic text that the window and DropBox sections are
     * appended to and sent as diag; in mode 1 it is the last argument to ApiClient.request, the
     * slot that mode 0 fills with the stored token or null.
     */
    public final String baseText;
    public final String body;
    /**
     * Contact string in mode 0 and image Uri in mode 1; String and Uri both implement Comparable,
     * which lets one field hold either, and run() casts it back per mode.
     */
    public final Comparable extra;

    /**
     * Mode 0: whether to collect the window and DropBox diagnostics at all; mode 1: whether the
     * upload carries consent set to true.
     */
    public final boolean flag;

    public ServerTask(AboutSettingsPage owner, boolean flag, String baseText, String body, String extra) {
        this.mode = 0;
        this.owner = owner;
        this.flag = flag;
        this.baseText = baseText;
        this.body = body;
        this.extra = extra;
    }

    /**
     * Mode 1 constructor; its parameter order differs from the mode 0 constructor, with the Uri
     * before body and the flag last.
     */
    public ServerTask(PetSettingsPanel owner, String baseText, Uri extra, String body, boolean flag) {
        this.mode = 1;
        this.owner = owner;
        this.baseText = baseText;
        this.extra = extra;
        this.body = body;
        this.flag = flag;
    }

    @Override
    public final Object run() throws IOException, JSONException {
        String base = this.baseText;
        boolean enabled = this.flag;
        Comparable value = this.extra;
        SettingsRowBuilder target = this.owner;
        String content = this.body;
        switch (this.mode) {
            case 0: {
                AboutSettingsPage page = (AboutSettingsPage) target;
                // Stays empty unless DropBox collection produces text; it is appended to base
                // whenever enabled, so an empty value adds nothing.
                String dropBoxReport = "";
                if (enabled) {
                    StringBuilder builder = new StringBuilder();
                    builder.append(base);
                    ArrayList<Integer> displayIds = new ArrayList<>();
                    // Walks a list copy of VirtualDisplayWindow.instances and keeps only non-null
                    // windows with a display id of zero or more; the ids gathered here drive every
                    // per-display section below.
                    for (VirtualDisplayWindow window : new ArrayList<VirtualDisplayWindow>((java.util.Set<VirtualDisplayWindow>) VirtualDisplayWindow.instances)) {
                        if (window != null) {
                            int displayId = window.displayId;
                            if (displayId >= 0) {
                                displayIds.add(Integer.valueOf(displayId));
                            }
                        }
                    }
                    String windowSection;
                    // With no qualifying display the window section is empty, so not even its
                    // heading is added.
                    if (displayIds.isEmpty()) {
                        windowSection = "";
                    } else {
                        int size = displayIds.size();
                        int[] ids = new int[size];
                        for (int i = 0; i < size; i++) {
                            ids[i] = displayIds.get(i);
                        }
                        Context appContext = ResizeCompat.appContext;
                        String report;
                        // The dumpsys reads run only when MapLaunchHelper reports ready; otherwise
                        // a fixed one-line notice becomes the report, and it still gets the
                        // section heading.
                        if (MapLaunchHelper.isShizukuReady()) {
                            Pattern linePattern = WindowDumpParser.detailLinePattern;
                            if (size == 0) {
                                report = "";
                            } else {
                                StringBuilder out = new StringBuilder();
                                // Each dump is fetched once and reused for every display; a null
                                // result means that command could not be read, and the excerpt
                                // loop below reports it that way.
                                String displays = WindowDumpParser.runCommand("/system/bin/dumpsys", "window", "displays");
                                String activities = WindowDumpParser.runCommand("/system/bin/dumpsys", "activity", "activities");
                                // The per-display summary needs the activities dump; a missing
                                // displays dump only leaves displayLines empty, which drops the
                                // bounds part.
                                if (activities != null) {
                                    out.append("[\u6982\u8981]\n");
                                    for (int i = 0; i < size; i++) {
                                        int displayId = ids[i];
                                        // The lines belonging to this display are rejoined with
                                        // newlines, so each pattern below can search the display's
                                        // whole block at once.
                                        String activityLines = String.join("\n", WindowDumpParser.linesForDisplay(activities, displayId));
                                        String displayLines = displays == null ? "" : String.join("\n", WindowDumpParser.linesForDisplay(displays, displayId));
                                        StringBuilder line = new StringBuilder("  \u5c4f ");
                                        line.append(displayId);
                                        line.append("\uff1a\u5e94\u7528\u8981\u7684\u65b9\u5411 ");
                                        Matcher requested = WindowDumpParser.requestedOrientationPattern.matcher(activityLines);
                                        String requestedOrientation;
                                        // Only the first match counts, and the SCREEN_ORIENTATION_
                                        // prefix is removed, so SCREEN_ORIENTATION_LANDSCAPE is
                                        // shown as LANDSCAPE; when nothing matches, an em dash is
                                        // shown instead.
                                        if (requested.find()) {
                                            requestedOrientation = requested.group(1).replace("SCREEN_ORIENTATION_", "");
                                        } else {
                                            requestedOrientation = "\u2014";
                                        }
                                        line.append(requestedOrientation);
                                        Matcher overridden = WindowDumpParser.overrideOrientationPattern.matcher(activityLines);
                                        if (overridden.find()) {
                                            String actualOrientation = overridden.group(1).replace("SCREEN_ORIENTATION_", "");
                                            // The overridden orientation is added only when it
                                            // differs from the requested one after the same prefix
                                            // removal, so PORTRAIT requested and PORTRAIT
                                            // overridden adds nothing.
                                            if (!actualOrientation.equals(requestedOrientation)) {
                                                line.append("\uff08\u7cfb\u7edf\u6539\u6210 ");
                                                line.append(actualOrientation);
                                                line.append("\uff09");
                                            }
                                        }
                                        Matcher letterboxed = WindowDumpParser.letterboxedPattern.matcher(activityLines);
                                        // A display counts as letterboxed only when a match exists
                                        // and its first group is exactly the text true; the reason
                                        // is appended only in that case.
                                        boolean isLetterboxed = letterboxed.find() && "true".equals(letterboxed.group(1));
                                        line.append(isLetterboxed ? " \u00b7 \u88ab\u7cfb\u7edf\u4fe1\u7bb1\u5316"
                                                : " \u00b7 \u6ca1\u6709\u4fe1\u7bb1\u5316");
                                        Matcher reason = WindowDumpParser.letterboxReasonPattern.matcher(activityLines);
                                        if (isLetterboxed && reason.find()) {
                                            line.append("\uff08");
                                            line.append(reason.group(1));
                                            line.append("\uff09");
                                        }
                                        // Bounds are searched in the window displays dump, not in
                                        // the activities dump used above.
                                        Matcher bounds = WindowDumpParser.letterboxBoundsPattern.matcher(displayLines);
                                        if (bounds.find()) {
                                            line.append(" \u00b7 \u4fe1\u7bb1\u91cc\u90a3\u5757 ");
                                            line.append(bounds.group(1));
                                        }
                                        out.append(line.append('\n').toString());
                                    }
                                }
                                // Raw excerpts follow the summary, the activities dump first and
                                // then window displays; an unreadable dump gets a one-line note in
                                // place of its excerpt.
                                String[][] sources = {{"activity activities", activities}, {"window displays", displays}};
                                for (int i = 0; i < 2; i++) {
                                    String[] source = sources[i];
                                    if (source[1] == null) {
                                        out.append("\uff08");
                                        out.append(source[0]);
                                        out.append(" \u8bfb\u4e0d\u4e86\uff09\n");
                                    } else {
                                        out.append("[");
                                        out.append(source[0]);
                                        out.append("]\n");
                                        for (int j = 0; j < size; j++) {
                                            int displayId = ids[j];
                                            String dump = source[1];
                                            StringBuilder section = new StringBuilder();
                                            boolean first = true;
                                            int count = 0;
                                            // A display's heading is written just before its first
                                            // line, so a display with no lines in this dump gets
                                            // nothing. Only lines matching detailLinePattern are
                                            // kept; each is trimmed, cut to 220 characters plus an
                                            // ellipsis, and then passed through shortenLine.
                                            for (String raw : WindowDumpParser.linesForDisplay(dump, displayId)) {
                                                if (first) {
                                                    section.append("  \u2500\u2500 \u5c4f ");
                                                    section.append(displayId);
                                                    section.append('\n');
                                                    first = false;
                                                }
                                                // The cap counts kept lines only, so at most 60
                                                // matching lines per display per dump appear,
                                                // however many non-matching lines are skipped.
                                                if (count >= 60) {
                                                    break;
                                                }
                                                if (linePattern.matcher(raw).find()) {
                                                    String trimmed = raw.trim();
                                                    if (trimmed.length() > 220) {
                                                        trimmed = trimmed.substring(0, 220) + "\u2026";
                                                    }
                                                    section.append("  ");
                                                    section.append(WindowDumpParser.shortenLine(trimmed));
                                                    section.append('\n');
                                                    count++;
                                                }
                                            }
                                            out.append(section.toString());
                                        }
                                    }
                                }
                                report = out.toString();
                                // The whole report is cut to its first 9000 characters and a
                                // truncation marker is added, so a 12000-character report keeps
                                // 9000 plus the marker.
                                if (report.length() > 9000) {
                                    report = report.substring(0, 9000) + "\u2026\uff08\u622a\u65ad\uff09\n";
                                }
                            }
                        } else {
                            report = "\uff08Shizuku \u6ca1\u8fde\u4e0a\uff0c\u8bfb\u4e0d\u5230\u7cfb\u7edf\u7a97\u53e3\u8bb0\u5f55\uff09\n";
                        }
                        // The heading is added only in front of a non-empty report.
                        windowSection = report != null && !report.isEmpty()
                                ? "\u7cfb\u7edf\u7a97\u53e3\u8bb0\u5f55\uff08\u753b\u4e2d\u753b\u90a3\u51e0\u5757\u5c4f\uff09\uff1a\n"
                                .concat(report) : "";
                    }
                    // The builder started from the caller's text, so the window section lands
                    // after it.
                    base = builder.append(windowSection).toString();
                }
                Context context = page.activity;
                if (enabled) {
                    StringBuilder builder = new StringBuilder();
                    builder.append(base);
                    // DropBox text may fill only the room left under 61440 characters. A base of
                    // 60000 leaves 1440, while a base of 61300 leaves 140, below the 300 minimum,
                    // so the whole DropBox step is skipped; a base longer than 61440 gives 0.
                    int budget = Math.max(0, 61440 - base.length());
                    String[][] tags = DropBoxFormatter.ERROR_DICT;
                    // 1000 is the system uid
                    if (budget >= 300 && android.os.Process.myUid() == 1000) {
                        // A null service leaves the DropBox report empty.
                        DropBoxManager dropBox = context.getSystemService(DropBoxManager.class);
                        if (dropBox != null) {
                            // look back three days
                            long cutoff = System.currentTimeMillis() - 259200000L;
                            ArrayList<LogEntry> entries = new ArrayList<>();
                            String packageName = context.getPackageName();
                            boolean denied = false;
                            try {
                                // Reads the first nine ERROR_DICT rows, where column 0 is the
                                // DropBox tag and column 1 is the title stored with each entry; at
                                // most 40 entries are read per tag.
                                for (int i = 0; i < 9; i++) {
                                    String[] tag = tags[i];
                                    long since = cutoff;
                                    int read = 0;
                                    while (read < 40) {
                                        DropBoxManager.Entry entry = dropBox.getNextEntry(tag[0], since);
                                        if (entry == null) {
                                            break;
                                        }
                                        // Moving since to this entry's timestamp makes the next
                                        // getNextEntry call return the entry after it; the same
                                        // value is later stored as the entry's time.
                                        since = entry.getTimeMillis();
                                        read++;
                                        String entryText;
                                        try {
                                            // Any failure while formatting an entry is treated
                                            // like a null text: the entry is skipped but still
                                            // closed.
                                            entryText = DropBoxFormatter.readEntry(dropBox, tag[0], entry, packageName);
                                        } catch (Throwable e) {
                                            entryText = null;
                                        }
                                        if (entryText != null) {
                                            try {
                                                String name = tag[0];
                                                int otherApp = 0;
                                                // For app crash tags, otherApp is 0 when the text
                                                // names this package's process and 1 when it names
                                                // another process or the package name is null; every
                                                // other tag keeps 0.
                                                if (name.startsWith("system_app_") || name.startsWith("data_app_")) {
                                                    otherApp = packageName != null
                                                            && entryText.contains("Process: ".concat(packageName)) ? 0 : 1;
                                                }
                                                entries.add(new LogEntry(since, name, tag[1], entryText, otherApp));
                                            } catch (Throwable e) {
                                            }
                                        }
                                        // Each entry that was read is closed here, because
                                        // failures in both formatting and LogEntry creation are
                                        // caught above.
                                        entry.close();
                                    }
                                }
                            } catch (SecurityException e) {
                                // A SecurityException from any read drops everything collected so
                                // far and leaves the DropBox report empty, without even the
                                // no-record line.
                                denied = true;
                            }
                            if (!denied) {
                                if (entries.isEmpty()) {
                                    dropBoxReport = "\n\u6700\u8fd1 3 \u5929\u6ca1\u6709\u7cfb\u7edf\u5361\u6b7b / \u91cd\u542f\u8bb0\u5f55\n";
                                } else {
                                    LinkedHashMap<String, ParseState> groupsByKey = new LinkedHashMap<>();
                                    ArrayList<ParseState> groups = new ArrayList<>();
                                    ArrayList<LogEntry> sorted = new ArrayList<>(entries);
                                    // Entries are ordered with SortComparator(2) before grouping,
                                    // and that order decides which entry of a group becomes its
                                    // source.
                                    sorted.sort(new SortComparator(2));
                                    for (LogEntry entry : sorted) {
                                        String tag = entry.tag;
                                        String entryText = entry.text;
                                        String key;
                                        // Tombstones are grouped by their banner plus all Abort
                                        // message and signal lines joined together, and app crash
                                        // tags by their Process: and Subject: lines. Any other tag
                                        // gets a null key, so each of its entries forms its own
                                        // group.
                                        if ("SYSTEM_TOMBSTONE".equals(tag)) {
                                            Matcher matcher = DropBoxFormatter.bannerPattern.matcher(entryText);
                                            String banner = matcher.find() ? matcher.group(1) : "";
                                            String signal = "";
                                            for (String line : entryText.split("\n")) {
                                                if (line.trim().startsWith("Abort message")
                                                        || line.trim().startsWith("signal ")) {
                                                    signal = signal + line.trim();
                                                }
                                            }
                                            key = tag + "|" + banner + "|" + signal;
                                        } else if (!tag.startsWith("system_app_") && !tag.startsWith("data_app_")) {
                                            key = null;
                                        } else {
                                            String process = "";
                                            String subject = "";
                                            for (String line : entryText.split("\n")) {
                                                String trimmed = line.trim();
                                                if (trimmed.startsWith("Process:")) {
                                                    process = trimmed;
                                                } else if (trimmed.startsWith("Subject:")) {
                                                    subject = trimmed;
                                                }
                                            }
                                            key = tag + "|" + process + "|" + subject;
                                        }
                                        ParseState group;
                                        if (key != null) {
                                            group = groupsByKey.get(key);
                                        } else {
                                            group = null;
                                        }
                                        // The first entry seen for a key founds the group and
                                        // keeps its place in groups; later entries only raise
                                        // count and pull startTime down to the earliest time.
                                        if (group == null) {
                                            ParseState created = new ParseState(entry);
                                            groups.add(created);
                                            if (key != null) {
                                                groupsByKey.put(key, created);
                                            }
                                        } else {
                                            group.count++;
                                            group.startTime = Math.min(group.startTime, entry.time);
                                        }
                                    }
                                    for (ParseState group : groups) {
                                        StringBuilder summary = new StringBuilder();
                                        Locale locale = Locale.CHINA;
                                        DateFormat format = new SimpleDateFormat("MM-dd HH:mm:ss", locale);
                                        LogEntry entry = group.source;
                                        int count = group.count;
                                        String tag = entry.tag;
                                        String title = entry.title;
                                        long time = entry.time;
                                        String header;
                                        // A single entry gets one MM-dd HH:mm:ss stamp. A repeated
                                        // group shows a range from startTime to the source entry's
                                        // time, with the end in HH:mm:ss only, followed by the
                                        // count written by AppUtils.appendIntAndText.
                                        if (count == 1) {
                                            header = "[" + format.format(new Date(time)) + "] " + title + "\uff08" + tag
                                                    + "\uff09\n";
                                        } else {
                                            StringBuilder range = new StringBuilder("[")
                                                    .append(format.format(new Date(group.startTime))).append(" ~ ")
                                                    .append(new SimpleDateFormat("HH:mm:ss", locale)
                                                    .format(new Date(time))).append("] ").append(title)
                                                    .append("\uff08").append(tag).append("\uff09\u5171 ");
                                            header = AppUtils.appendIntAndText(group.count,
                                                    " \u6b21\uff0c\u4e0b\u9762\u662f\u6700\u8fd1\u4e00\u6b21\n",
                                                    range);
                                        }
                                        // lastText_ holds the header plus the source entry's full
                                        // text, and its length is what the budget below is
                                        // charged.
                                        group.lastText_ = summary.append(header).append(group.source.text).toString();
                                    }
                                    ArrayList<ParseState> ranked = new ArrayList<>(groups);
                                    ranked.sort(new SortComparator(3));
                                    ArrayList<ParseState> shown = new ArrayList<>();
                                    // Selection starts with 67 characters already counted and is
                                    // greedy in SortComparator(3) order. A group that does not fit
                                    // is skipped, but later smaller ones may still be taken: with
                                    // a budget of 1000 and groups of 500, 600 and 300 characters,
                                    // the first and third are kept (67 + 500 + 300 = 867).
                                    int used = 67;
                                    for (ParseState group : ranked) {
                                        if (group.lastText_.length() + used > budget) {
                                            continue;
                                        }
                                        shown.add(group);
                                        used += group.lastText_.length();
                                    }
                                    // Kept groups are reordered with SortComparator(4) for output,
                                    // separately from the order used for selection.
                                    shown.sort(new SortComparator(4));
                                    StringBuilder out = new StringBuilder("\n\u6700\u8fd1 3 \u5929\u7684\u7cfb\u7edf\u5361\u6b7b / \u91cd\u542f\u8bb0\u5f55\uff08\u65b0\u7684\u5728\u524d\uff09\uff1a\n");
                                    for (ParseState group : shown) {
                                        out.append(group.lastText_);
                                    }
                                    // Groups left out by the budget are only counted here, not
                                    // listed.
                                    int hidden = groups.size() - shown.size();
                                    if (hidden > 0) {
                                        out.append("\uff08\u8fd8\u6709 ");
                                        out.append(hidden);
                                        out.append(" \u7ec4\u653e\u4e0d\u4e0b\uff09\n");
                                    }
                                    dropBoxReport = out.toString();
                                }
                            }
                        }
                    }
                    // Appended even when empty, in which case base is unchanged.
                    base = builder.append(dropBoxReport).toString();
                }
                // contact is the String from the mode 0 constructor; the token argument is the
                // stored token only when the account has one, and null otherwise.
                JSONObject object = new JSONObject();
                object.put("text", content);
                object.put("contact", (String) value);
                object.put("diag", base);
                AccountStore account = page.eventBus;
                object.put("device_hash", account.getDeviceId());
                object.put("flavor", "qcom");
                object.put("version_name", "2.1.7");
                object.put("version_code", 130);
                object.put("channel", UpdateChecker.channelName(context));
                object.put("device_model", AccountStore.getDeviceModel());
                object.put("android", Build.VERSION.RELEASE + "\uff08API " + Build.VERSION.SDK_INT + "\uff09");
                return ApiClient.request("POST", "/feedback", object, account.hasToken() ? account.readSecret("token") : null);
            }
            default: {
                PetSettingsPanel panel = (PetSettingsPanel) target;
                // The first pass decodes bounds only, which gives the size without allocating
                // pixels; the Uri is opened again for each pass because a decode consumes its
                // stream.
                BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
                boundsOptions.inJustDecodeBounds = true;
                Context context = panel.activity;
                ContentResolver resolver = context.getContentResolver();
                Uri uri = (Uri) value;
                try (InputStream stream = resolver.openInputStream(uri)) {
                    if (stream == null) {
                        throw new IOException("\u6253\u4e0d\u5f00");
                    }
                    BitmapFactory.decodeStream(stream, null, boundsOptions);
                }
                // Zero or negative dimensions mean the content could not be read as an image.
                if (boundsOptions.outWidth <= 0 || boundsOptions.outHeight <= 0) {
                    throw new IOException("\u4e0d\u662f\u56fe\u7247");
                }
                // The sample size doubles while halving again would still leave the longer side at
                // 1024 or more. A 4000 px side gives 2 (4000/2 = 2000 continues, 4000/4 = 1000
                // stops), and a 2047 px side stays at 1.
                int sampleSize = 1;
                while (Math.max(boundsOptions.outWidth, boundsOptions.outHeight) / (sampleSize * 2) >= 1024) {
                    sampleSize *= 2;
                }
                BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                decodeOptions.inSampleSize = sampleSize;
                Bitmap bitmap;
                try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
                    bitmap = BitmapFactory.decodeStream(stream, null, decodeOptions);
                }
                if (bitmap == null) {
                    throw new IOException("\u8bfb\u4e0d\u51fa\u6765");
                }
                // Only EXIF orientations 6, 3 and 8 rotate the image, by 90, 180 and 270 degrees;
                // any other value, a null stream, or any failure while opening or parsing leaves
                // 0.
                int rotation = 0;
                try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
                    if (stream != null) {
                        int orientation = new ExifInterface(stream).getAttributeInt("Orientation", 1);
                        if (orientation == 6) {
                            rotation = 90;
                        } else if (orientation == 3) {
                            rotation = 180;
                        } else if (orientation == 8) {
                            rotation = 270;
                        } else {
                            rotation = 0;
                        }
                    } else {
                        rotation = 0;
                    }
                } catch (Throwable e) {
                    // unreadable EXIF data leaves the image as decoded
                }
                // The scale brings the longer side down to 1024 and never enlarges: 2000 by 1500
                // gives 0.512, which yields 1024 by 768, while 800 by 600 keeps 1.
                float scale = Math.min(1.0F, 1024.0F / Math.max(bitmap.getWidth(), bitmap.getHeight()));
                // A new bitmap is made only when rotating or shrinking, and the scale is applied
                // before the rotation.
                if (rotation != 0 || scale < 1.0F) {
                    Matrix matrix = new Matrix();
                    matrix.postScale(scale, scale);
                    matrix.postRotate(rotation);
                    Bitmap transformed = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                            matrix, true);
                    // createBitmap can return the same instance; that one must not be recycled
                    // because it becomes the result.
                    if (transformed != bitmap) {
                        bitmap.recycle();
                    }
                    bitmap = transformed;
                }
                int quality = 88;
                byte[] bytes;
                try {
                    ByteArrayOutputStream out;
                    // lower the JPEG quality until the image fits in 700 KiB
                    while (true) {
                        out = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                        // The qualities tried are 88, 78, 68, 58 and 48. The loop stops at the
                        // first result of 716800 bytes or less, or after trying 48, so the final
                        // JPEG may still be larger than that.
                        if (out.size() <= 716800 || quality <= 48) {
                            break;
                        }
                        quality -= 10;
                    }
                    bytes = out.toByteArray();
                } finally {
                    // The bitmap is recycled even if compression throws, and it is not used after
                    // this point.
                    bitmap.recycle();
                }
                JSONObject object = new JSONObject();
                try {
                    // NO_WRAP keeps the Base64 text on one line with no line breaks.
                    object.put("image", Base64.encodeToString(bytes, Base64.NO_WRAP));
                    object.put("kind", content);
                    if (enabled) {
                        object.put("consent", true);
                    }
                } catch (JSONException e) {
                }
                // optInt yields 0 when the response has no usable id.
                return ApiClient.request("POST", "/pet/gen", object, base).optInt("id");
            }
        }
    }
}
