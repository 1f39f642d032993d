/*
 * Keeps a fixed catalogue of downloadable fonts and installs one by fetching a zip over HTTP and
 * unpacking it. download opens the connection and wraps the body in a ProgressInputStream. install
 * extracts the font and its licence text, checks that the font builds as a Typeface and moves it
 * into the folder from FontManager.getFontsDir. getFontFile and fontInfoFromFileName map between
 * catalogue entries and the installed name, which is dl- plus the id, a dot and the extension. The
 * executor and the main-thread handler are shared statics, and progress updates are posted to the
 * handler.
 */
package app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.action.FontEntry;

public abstract class FontDownloader {
    public static final FontEntry[] FONTS = new FontEntry[]{
            new FontEntry("wenkai", "霞鹜文楷", "清秀的楷体，看歌词很舒服", false, 8_242_800L, "ttf"),
            new FontEntry("smiley", "得意黑", "潮流的斜体黑，适合时钟、标题", false, 1_627_399L, "ttf"),
            new FontEntry("notoserif", "思源宋体", "端正的宋体", false, 9_871_925L, "otf"),
            new FontEntry("kuaile", "站酷快乐体", "圆滚滚的可爱体", false, 1_110_028L, "ttf"),
            new FontEntry("dseg7", "数码管", "像老式仪表的数码管数字，只用于时钟数字", true, 9_046L, "ttf"),
            new FontEntry("orbitron", "科技风", "未来感的数字和字母，只用于时钟数字", true, 22_029L, "ttf")
    };

    /**
     * A single worker thread, so tasks given to it run one at a time.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static final HashMap fontsByName = new HashMap();
    public static final HashMap statesByName = new HashMap();
    // Other callers' names for the same tables: progress by font, listeners by font.
    public static final HashMap progress = fontsByName, inProgress = fontsByName;
    public static final HashMap listeners = statesByName;
    public static final FontEntry[] fonts = FONTS;


    /**
     * This blocks on the network, so it has to run off the main thread.
     */
    public static void download(Context context, FontEntry font) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://update.example/fonts/" + font.id + "-v1.zip").openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(30_000);
        try {
            int responseCode = connection.getResponseCode();
            if (responseCode != 200) throw new IOException("HTTP " + responseCode);
            // A missing or non-positive content length falls back to the catalogue size, so
            // progress can still be computed.
            long contentLength = connection.getContentLengthLong() > 0 ? connection.getContentLengthLong() : font.size;
            try (
                    InputStream in = connection.getInputStream()) {
                install(context, font, new ProgressInputStream(in, font, contentLength));
            }
        } finally {
            connection.disconnect();
        }
    }

    public static File getFontFile(Context context, FontEntry font) {
        return new File(FontManager.getFontsDir(context), "dl-" + font.id + "." + font.extension);
    }

    public static void install(Context context, FontEntry font, ProgressInputStream from) throws IOException {
        File fontsDir = FontManager.getFontsDir(context);
        if (!fontsDir.isDirectory() && !fontsDir.mkdirs()) throw new IOException("存不了字体");

        // Extraction goes to a hidden temp file first, so a broken download never replaces an
        // installed font. The leading dot also keeps fontInfoFromFileName from matching it.
        File fontTmp = new File(fontsDir, ".dl-" + font.id + ".tmp");
        File licenseFile = new File(new File(context.getFilesDir(), "font-licenses"), font.id + "-OFL.txt");

        boolean hasFontFile = false;
        try (ZipInputStream zip = new ZipInputStream(from)) {
            byte[] buffer = new byte[65536];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Only the lower-cased base name is used, so folders inside the zip and letter
                // case do not matter.
                String name = new File(entry.getName()).getName().toLowerCase(Locale.ROOT);
                if (!entry.isDirectory()) {
                    File output = null;

                    if (name.endsWith(".ttf") || name.endsWith(".otf")) {
                        output = fontTmp;
                    } else if (name.equals("ofl.txt")) {
                        output = licenseFile;
                    }

                    // Entries other than a .ttf or .otf font or ofl.txt are skipped, and so is the
                    // licence if its folder cannot be created.
                    if (output == null ||
                            (output == licenseFile &&
                                    !new File(context.getFilesDir(), "font-licenses").isDirectory() &&
                                    !new File(context.getFilesDir(), "font-licenses").mkdirs())) {
                        continue;
                    }

                    try (OutputStream output2 = new FileOutputStream(output)) {
                        // The 41943040-byte (40 MiB) cap is counted per entry, because totalBytes
                        // restarts for each one.
                        long totalBytes = 0;
                        int length;
                        while ((length = zip.read(buffer)) > 0) {
                            if ((totalBytes += length) > 41943040) throw new IOException("字体太大");
                            output2.write(buffer, 0, length);
                        }
                    }
                    // If the zip holds several font files, each overwrites the same temp file, so
                    // the last one wins.
                    if (output == fontTmp) hasFontFile = true;
                }
            }
        }
        if (!hasFontFile) throw new IOException("包里没有字体");
        try {
            // Any failure to build a Typeface, whether thrown or a null result, deletes the temp
            // file and surfaces as an IOException.
            if (new Typeface.Builder(fontTmp).build() == null) throw new IOException("不是能用的字体");
        } catch (IOException e) {
            fontTmp.delete();
            throw e;
        } catch (Throwable ignored) {
            fontTmp.delete();
            throw new IOException("不是能用的字体");
        }

        File destinationFile = getFontFile(context, font);
        // The old file is removed before the rename, and evictTypeface runs only once the new file
        // is in place.
        destinationFile.delete();
        if (fontTmp.renameTo(destinationFile)) {
            FontManager.evictTypeface(font.fontKey());
        } else {
            throw new IOException("存不了字体");
        }
    }

    /**
     * This reverses getFontFile: dl-wenkai.ttf yields the entry with id wenkai, and a name with no
     * dot uses everything after dl-. Names without the prefix, or with an unknown id, return null.
     */
    public static FontEntry fontInfoFromFileName(String fileName) {
        if (fileName == null || !fileName.startsWith("dl-")) return null;
        int dotIndex = fileName.lastIndexOf('.');
        String name = fileName.substring(3, dotIndex <= 0 ? fileName.length() : dotIndex);

        for (final FontEntry val : FONTS) {
            if (val.id.equals(name)) return val;
        }
        return null;
    }
}
