/*
 * Resolves stored font names to Typeface objects and builds the font dropdown options, caching
 * both. loadTypeface and loadWeightedTypeface fill two static maps: one keyed by name, one keyed
 * by name and weight. evictTypeface clears a name from both maps. Font options come from two
 * sources. CJK families in the system fonts.xml are parsed once and cached. Imported files in
 * files/fonts are re-listed on every call. findSerifCjkFile scans /system/fonts once and serves
 * both the "serif" Typeface and the 宋体 option, sharing the class lock with the system option
 * cache.
 */
package app.ui;

import app.action.FontEntry;
import app.action.PackageMatcher;
import app.launcher.SortComparator;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.util.Xml;

import cn.elrerex.launcher.SettingsActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class FontManager {
    /** Name → Typeface cache, since building a Typeface reads the whole font file. */
    public static final java.util.HashMap<String, Typeface> typefaceCache = new java.util.HashMap<>();

    /** Resolve a stored font name to a Typeface ("" = default sans; "serif" = 宋体
     *  from the system CJK serif file when available, else the serif family
     *  lookup; "file:名" = imported file in files/fonts/;
     *  anything else = a named family like "DroidSansFallback"). Safe on missing
     *  files. Cached per name (see typefaceCache). */
    public static Typeface loadTypeface(Context context, String name) {
        // A null or empty name returns the default without touching the cache, so nothing is ever
        // stored under "".
        if (name == null || name.isEmpty()) return Typeface.DEFAULT;
        Typeface cached = typefaceCache.get(name);
        if (cached != null) return cached;
        Typeface result = null;
        // substring(5) strips exactly the "file:" prefix, so "file:a.ttf" opens files/fonts/a.ttf.
        if (name.startsWith("file:")) {
            File font = new File(getFontsDir(context), name.substring(5));
            try { if (font.isFile()) result = Typeface.createFromFile(font); }
            catch (Throwable e) { Log.w("YecaiFont", "读不了字体 " + font + ": " + e); }
        } else if ("serif".equals(name) && findSerifCjkFile() != null) {
            // The scan runs only once, so this second call returns the same file the condition
            // just checked.
            File font = findSerifCjkFile();
            try {
                // For a .ttc collection, face index 2 is built. Any other file uses index 0.
                result = new Typeface.Builder(font)
                        .setTtcIndex(font.getName().toLowerCase(Locale.ROOT).endsWith(".ttc") ? 2 : 0).build();
            } catch (Throwable e) { Log.w("YecaiFont", "读不了宋体 " + font + ": " + e); }
            // If the builder throws, the plain family lookup for "serif" is used instead.
            if (result == null) result = Typeface.create(name, Typeface.NORMAL);
        } else result = Typeface.create(name, Typeface.NORMAL);
        // Failures are cached as the default too. A name whose file is missing keeps resolving to
        // the default until evictTypeface removes it.
        if (result == null) result = Typeface.DEFAULT;
        typefaceCache.put(name, result);
        return result;
    }

    /** Heuristic: does this family/file name look like a CJK (Chinese) font? */
    public static boolean isCjkFontName(String name) {
        // Matching is by plain substring. For example, "NotoSansCJK-Regular.ttc" matches on "cjk",
        // and any name containing "hy" or "zh" also counts.
        name = name.toLowerCase(Locale.ROOT);
        return name.contains("cjk") || name.contains("-sc") || name.contains("hans")
            || name.contains("hy") || name.contains("fz")
            || name.contains("hei") || name.contains("song") || name.contains("kai")
            || name.contains("yuan") || name.contains("zh");
    }

    /** Folder of imported font files. */
    public static File getFontsDir(Context context) {
        return new File(context.getFilesDir(), "fonts");
    }

    /** Map a raw family name to a Chinese-friendly label for the dropdown. */
    public static String toDisplayName(String family) {
        String lower = family.toLowerCase(Locale.ROOT);
        // Checks run in order, so a family containing both "yuan" and "hei" gets the 圆体 label.
        if (lower.equals("hyzhengyuan")) return "汉仪正圆";
        if (lower.contains("yuan")) return "圆体（" + family + "）";
        if (lower.contains("kai")) return "楷体（" + family + "）";
        if (lower.contains("song")) return "宋体（" + family + "）";
        if (lower.contains("hei")) return "黑体（" + family + "）";
        return family;
    }

    /** Imported fonts in files/fonts/ as dropdown options: known catalog fonts first
     *  (hidden ones only if requested), then the unknown ones. */
    public static ArrayList listFontOptions(SettingsActivity activity, boolean includeHidden) {
        ArrayList options = new ArrayList<FontOption>();
        ArrayList unmatched = new ArrayList<FontOption>();
        ArrayList<File> files = new ArrayList<>();
        // listFiles returns null when the folder does not exist, which yields an empty list.
        File[] allFiles = getFontsDir(activity).listFiles();
        if (allFiles != null) for (File fontFile : allFiles) {
            if (fontFile.isFile() && !fontFile.getName().startsWith(".")) files.add(fontFile);
        }
        // Files are sorted before bucketing, so order within each bucket follows this comparator.
        files.sort(new SortComparator(18));
        for (File fontFile : files) {
            FontEntry entry = FontDownloader.fontInfoFromFileName(fontFile.getName());
            // Catalog entries flagged hidden are dropped unless includeHidden is set. Unknown
            // files are never hidden.
            if (entry != null && entry.hidden && !includeHidden) continue;
            ArrayList bucket = entry != null ? options : unmatched;
            String fileName = fontFile.getName();
            FontEntry labelEntry = FontDownloader.fontInfoFromFileName(fileName);
            String label;
            if (labelEntry != null) {
                label = labelEntry.name;
            } else {
                // Imported file without catalog entry: file name without extension.
                int dot = fileName.lastIndexOf('.');
                // dot > 0 keeps a name with no extension whole. For example, "MyFont.ttf" becomes
                // "MyFont（导入）".
                if (dot > 0) fileName = fileName.substring(0, dot);
                label = fileName + "（导入）";
            }
            // The value keeps the full file name with its extension, which is what loadTypeface's
            // "file:" branch expects.
            bucket.add(new FontOption("file:" + fontFile.getName(), label));
        }
        options.addAll(unmatched);
        return options;
    }

    /** Drop the cached Typeface for a font name and its cached weighted variants. */
    public static void evictTypeface(String name) {
        typefaceCache.remove(name);
        // Weighted keys have the form name@weight. Keys matched by this predicate are removed
        // alongside the plain entry.
        weightedTypefaceCache.keySet().removeIf(new PackageMatcher(name, 2));
    }

    // Name@weight → Typeface cache.
    public static final java.util.HashMap<String, Typeface> weightedTypefaceCache = new java.util.HashMap<>();
    /** Like loadTypeface, at the given weight (clamped to 1..1000); falls back to
     *  bold at 600 and above when the weighted create fails. Cached by name and weight. */
    public static Typeface loadWeightedTypeface(int weight, Context context, String name) {
        // The key uses the raw weight. So 1000 and 1500 are stored separately even though both are
        // clamped to 1000, and a null name gives "@700".
        String key = (name == null ? "" : name) + "@" + weight;
        Typeface cached = weightedTypefaceCache.get(key);
        if (cached != null) return cached;
        Typeface base = loadTypeface(context, name);
        Typeface result;
        // Typeface.create(Typeface, int, boolean) exists only from API 28. On older systems the
        // throw is caught, and weight 600 or more falls back to bold, anything lower to the base
        // face.
        try { result = Typeface.create(base, Math.max(1, Math.min(1000, weight)), false); }
        catch (Throwable e) { result = weight >= 600 ? Typeface.create(base, Typeface.BOLD) : base; }
        weightedTypefaceCache.put(key, result);
        return result;
    }

    /**
     * The system list already includes non-hidden imports. The second pass adds hidden ones, and a
     * value found in neither shows as 默认.
     */
    public static String getFontLabel(SettingsActivity activity, String name) {
        for (FontOption o : (ArrayList<FontOption>) listSystemFontOptions(activity)) if (o.value.equals(name)) return o.label;
        for (FontOption o : (ArrayList<FontOption>) listFontOptions(activity, true)) if (o.value.equals(name)) return o.label;
        return "默认";
    }

    /**
     * Holds only the system part of the options. It is built under the class lock and reused while
     * it stays non-null.
     */
    public static ArrayList cachedFontOptions;

    public static ArrayList listSystemFontOptions(SettingsActivity activity) {
        // The same lock guards findSerifCjkFile, which is called inside. Java monitors are
        // reentrant, so this does not block.
        synchronized (FontManager.class) {
            if (cachedFontOptions == null) {
                ArrayList options = new ArrayList<FontOption>();
                options.add(new FontOption("", "默认（黑体）"));
                LinkedHashMap<String, List<String>> fontsMap = new LinkedHashMap<>();
                boolean hasSerifCjk = false;
                // A parse failure is logged, and whatever families were read before it are still
                // used.
                try { hasSerifCjk = parseFontsXml(new File("/system/etc/fonts.xml"), fontsMap); }
                catch (Throwable e) { Log.w("YecaiFont", "读不了 fonts.xml: " + e); }
                // 宋体 is offered when fonts.xml lists a CJK font as a serif fallback, or when a
                // SerifCJK file exists on disk.
                if (hasSerifCjk || findSerifCjkFile() != null) options.add(new FontOption("serif", "宋体"));
                for (Map.Entry<String, List<String>> entry : fontsMap.entrySet()) {
                    String family = entry.getKey();
                    // Generic families are skipped. A serif CJK face is reachable through the
                    // single "serif" option instead.
                    if (family.startsWith("sans-serif") || family.startsWith("serif")
                            || family.equals("monospace")) continue;
                    // A family is kept if at least one of its files looks CJK.
                    boolean isCjk = false; for (String font : entry.getValue()) if (isCjkFontName(font)) isCjk = true;
                    if (!isCjk) continue;
                    String label = toDisplayName(family);
                    options.add(new FontOption(family, label));
                }
                cachedFontOptions = options;
            }
        }
        // Copying keeps callers from altering the cache. Imported files are appended fresh on
        // every call.
        ArrayList<FontOption> copy = new ArrayList<FontOption>(cachedFontOptions);
        copy.addAll(listFontOptions(activity, false));
        return copy;
    }

    public static boolean parseFontsXml(File xmlFile, LinkedHashMap<String, List<String>> map) throws IOException, XmlPullParserException {
        // A missing file yields no families and false.
        if (!xmlFile.isFile()) return false;
        boolean hasSerifCjk = false;
        try (InputStream stream = new FileInputStream(xmlFile)) {
            XmlPullParser parser = Xml.newPullParser(); parser.setInput(stream, null);
            int event = parser.getEventType(); String currentFamily = null; String currentFallbackFor = null; StringBuilder textBuffer = null;
            while (event != XmlPullParser.END_DOCUMENT) {
                // getName is read only on start and end tags. On other events tag is null.
                String tag = (event == XmlPullParser.START_TAG || event == XmlPullParser.END_TAG) ? parser.getName() : null;
                if (event == XmlPullParser.START_TAG && "family".equals(tag)) {
                    currentFamily = parser.getAttributeValue(null, "name");
                    // Repeated family names add to the first entry, keeping its insertion
                    // position. Fonts inside a family with no name attribute are not recorded.
                    if (currentFamily != null && !map.containsKey(currentFamily)) map.put(currentFamily, new ArrayList<>());
                } else if (event == XmlPullParser.START_TAG && "font".equals(tag)) { currentFallbackFor = parser.getAttributeValue(null, "fallbackFor"); textBuffer = new StringBuilder(); }
                else if (event == XmlPullParser.TEXT && textBuffer != null) textBuffer.append(parser.getText());
                else if (event == XmlPullParser.END_TAG && "font".equals(tag) && textBuffer != null) {
                    // Trimming strips the whitespace around the file name in the element text.
                    String fontFileName = textBuffer.toString().trim();
                    if (currentFamily != null && map.containsKey(currentFamily)) map.get(currentFamily).add(fontFileName);
                    if ("serif".equals(currentFallbackFor) && isCjkFontName(fontFileName)) hasSerifCjk = true;
                    textBuffer = null;
                } else if (event == XmlPullParser.END_TAG && "family".equals(tag)) currentFamily = null;
                event = parser.next();
            }
        }
        return hasSerifCjk;
    }

    /** System serif CJK font file, preferring a Regular one; scanned once. */
    public static File fallbackSerifFile;
    public static boolean serifFileScanned;
    public static File findSerifCjkFile() {
        synchronized (FontManager.class) {
            if (serifFileScanned) return fallbackSerifFile;
            // The flag is set before scanning, so an unreadable folder is also remembered, as
            // null.
            serifFileScanned = true;
            String[] files = new File("/system/fonts").list();
            if (files == null) return null;
            // Sorting makes the choice stable. The first SerifCJK name is taken, and later names
            // containing "Regular" replace it. For example, ["NotoSerifCJK-Bold.ttc",
            // "NotoSerifCJK-Regular.ttc"] ends on Regular.
            java.util.Arrays.sort(files);
            for (String name : files) {
                if (!name.contains("SerifCJK")) continue;
                File f = new File("/system/fonts", name);
                if (fallbackSerifFile == null || name.contains("Regular")) fallbackSerifFile = f;
            }
        }
        return fallbackSerifFile;
    }

}
