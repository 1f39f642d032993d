/*
 * Turns settings rows and help entries into command strings and maps such a string, or a free
 * query, back to a CommandIndex of what to say and what to open, with the opening deferred when
 * forCar is set. Settings rows are String arrays: index 0 the item name, 1 the path key given to
 * SettingsActivity.resolveLabel, 2 hint words, and an optional 3 passed on for scoring. The class
 * also derives per-syllable mouth-shape categories from pinyin through ICU, computes a normalised
 * RMS envelope from 16-bit WAV data, spreads the shapes over the voiced windows, and launches apps
 * into a card or onto the card display.
 */
package app.voice;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;

import app.action.ActionDispatcher;
import app.action.ConfigParser;
import app.action.MapLaunchHelper;
import app.action.OrientationController;
import app.dalrovo.StringConcatUtil;
import app.engine.Card;
import app.engine.CardEngine;
import app.launcher.AppUtils;
import app.settings.ImagePicker;
import app.settings.MultiCallback;
import app.sysinfo.Group;
import app.sysinfo.ModeItem;
import cn.elrerex.launcher.SettingsActivity;
import cn.elrerex.launcher.YecaiApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * 语音命令用到的检索与应答：设置项和使用帮助编成命令文本，按文本或查询找回对应的动作；
 * 另有拼音口型类别、WAV 振幅包络，以及把应用启动到卡片或卡片屏上。
 */
public abstract class VoiceSearchHelper {
    /**
     * 编出全部命令文本：每个设置项一条（路径解析不了的跳过），再加上当前可用的帮助条目，
     * 每条后面附上提示词。
     */
    public static ArrayList collectEntries(ArrayList items, ConfigParser helpModes,
                                           boolean supportsGyro, boolean supportsGps,
                                           MultiCallback supports) {
        // Keyed by the command text without hints, so duplicate texts keep only the first row, and
        // insertion order puts settings before help.
        LinkedHashMap entries = new LinkedHashMap();
        for (String[] row : (ArrayList<String[]>) items) {
            String label = SettingsActivity.resolveLabel(row[1]);
            // Rows whose path does not resolve are dropped; resolveAction and resolveQuery apply
            // the same test, so they only return commands that can appear here.
            if (label == null) continue;
            String text = settingLabel(label, row);
            if (!entries.containsKey(text)) entries.put(text, appendHints(text, row[2]));
        }
        if (helpModes != null) {
            for (Group group : (List<Group>) helpModes.value) {
                for (ModeItem mode : group.entries) {
                    String prefix = "帮助：" + mode.prefix;
                    // Help modes are filtered by gyro and GPS support, and are skipped when their
                    // text already exists as a key.
                    if (mode.accepts(supportsGyro, supportsGps) && !entries.containsKey(prefix)) {
                        entries.put(prefix, appendHints(prefix, mode.suffix));
                    }
                }
            }
        }
        // The values carry the hint suffixes; normalizeKey strips them again when a command comes
        // back.
        return new ArrayList(entries.values());
    }

    /** 查询归一化：去掉「｜」及其后的提示词，再去掉所有空白，和 {@link #collectEntries} 编出来的命令对得上。 */
    public static String normalizeKey(String s) {
        // Null is treated as empty, so the result is "".
        if (s == null) s = "";
        // The full-width bar is the separator added by appendHints; e.g. "设置：显示 → 字体 · 字号｜大小"
        // becomes "设置：显示→字体·字号".
        int c = s.indexOf('｜');
        if (c >= 0) s = s.substring(0, c);
        return s.replaceAll("\\s+", "");
    }

    /** 设置项的命令文本：「设置：」加路径，路径末级与条目名不同时再带上条目名。 */
    public static String settingLabel(String label, String[] entry) {
        // Example: label "显示 → 字体" with entry[0] "字体" gives "设置：显示 → 字体"; with entry[0] "字号" it
        // gives "设置：显示 → 字体 · 字号".
        String hint = labelEquals(label, entry[0]) ? "" : " · " + entry[0];
        return "设置：" + label + hint;
    }

    /**
     * 把汉字文本转成拼音后逐个音节给出口型类别；算不了或结果为空时返回 null。
     *
     * <p>通过反射调用 ICU 的 Transliterator；系统里没有或调用失败时记下失败，之后直接返回 null。
     */
    public static synchronized int[] chineseSyllableCounts(String text) {
        // Once the flag is set, every later call returns null without trying again; synchronized
        // guards the lazy instance and the flag.
        if (text == null || text.isEmpty() || transliteratorFailed) return null;
        try {
            if (transliterator == null) {
                // Looked up by reflection so a missing class or method surfaces as a Throwable
                // caught below.
                Class cls = Class.forName("android.icu.text.Transliterator");
                transliterator = cls.getMethod("getInstance", String.class)
                        .invoke(null, "Han-Latin; Latin-ASCII");
            }
            int[] counts = countSyllables((String) transliterator.getClass()
                    .getMethod("transliterate", String.class).invoke(transliterator, text));
            // An empty result is reported as null, so callers only need to handle null.
            return counts.length != 0 ? counts : null;
        } catch (Throwable t) {
            transliteratorFailed = true;  // 这台没有 → 之后不再费事
            return null;
        }
    }

    /**
     * 把拼音按音节切开，给每个音节一个口型类别：1 扁口，2 开口，3 圆唇；数字每位记 1。
     * 不是纯小写字母的片段跳过。
     */
    public static int[] countSyllables(String pinyin) {
        ArrayList out = new ArrayList();
        // Splits on runs of non-alphanumerics, so "ni hao 123" yields "ni", "hao", "123"; each
        // piece counts as exactly one syllable, however many it really contains.
        for (String word : pinyin.split("[^A-Za-z0-9]+")) {
            if (word.isEmpty()) continue;
            // Each digit adds one flat-mouth entry: "123" adds 1, 1, 1.
            if (word.matches("[0-9]+")) {
                for (int k = 0; k < word.length(); k++) out.add(1);
                continue;
            }
            // Pieces with uppercase letters or mixed letters and digits, such as "a1", are skipped
            // entirely.
            if (!word.matches("[a-z]+")) continue;
            String lower = word.toLowerCase(Locale.ROOT);
            String initial = "";
            for (String candidate : syllableInitials) {
                // The length check keeps a non-empty final: "zhang" gives initial "zh" and final
                // "ang" (2), "guo" gives "g" and "uo" (3), and "n" alone gets no initial, so its
                // final is "n" (1).
                if (lower.startsWith(candidate) && lower.length() > candidate.length()) {
                    initial = candidate;
                    break;
                }
            }
            String vowel = lower.substring(initial.length());
            int syllables;
            // "tian" has final "ian" and "yan" has initial "y" plus "an"; both count as 1 even
            // though they contain a.
            if (vowel.equals("ian") || (initial.equals("y") && vowel.equals("an"))) {
                syllables = 1;                // ian、yan 按扁口算
            } else if (vowel.indexOf('a') >= 0) {
                syllables = 2;                // 韵母带 a：开口
            } else {
                switch (vowel) {
                    case "o": case "u": case "v": case "iu": case "ou":
                    case "uo": case "ong": case "iong":
                        syllables = 3;        // o、u 类韵母：圆唇
                        break;
                    default:
                        syllables = 1;
                }
            }
            out.add(syllables);
        }
        int[] result = new int[out.size()];
        for (int i = 0; i < result.length; i++) result[i] = (Integer) out.get(i);
        return result;
    }

    /** 23 个声母（含 y、w）；zh ch sh 排在前面，先于 z c s 匹配。 */
    public static final String[] syllableInitials = new String[] {
            "zh", "ch", "sh", "b", "p", "m", "f", "d", "t", "n",
            "l", "g", "k", "h", "j", "q", "x", "r", "z", "c", "s", "y", "w" };

    /** 读入 WAV 文件（最多 16 MB）交给 {@link #parseWavAmplitudes}；读不了返回 null。 */
    public static float[] loadWavAmplitudes(File wav) {
        try (InputStream in = new FileInputStream(wav)) {
            // Files over 16 MB are cut to their first 16 777 216 bytes; the min also keeps the int
            // cast in range.
            int size = (int) Math.min(wav.length(), 16777216L);
            byte[] buf = new byte[Math.max(0, size)];
            int read = 0;
            while (read < buf.length) {
                // A single read may return fewer bytes, so the loop repeats until the buffer is
                // full or the stream ends.
                int n = in.read(buf, read, buf.length - read);
                if (n < 0) break;
                read += n;
            }
            // If fewer bytes arrived than the length reported, only the bytes actually read are
            // parsed.
            if (read != buf.length) buf = java.util.Arrays.copyOf(buf, read);
            return parseWavAmplitudes(buf);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * 解析 16 位 PCM 的 WAV（格式码 1 或 0xFFFE），按 20 毫秒一窗算 RMS 包络，
     * 再按峰值的 0.8 倍归一到 0～1，低于 0.12 的记 0。
     *
     * @return 各窗的振幅；整段静音时全为 0；格式不支持或找不到数据时返回 null
     */
    public static float[] parseWavAmplitudes(byte[] wav) {
        // 44 bytes is the size of a minimal header; "RIFF" must be at offset 0 and "WAVE" at 8.
        if (wav.length < 44 || !matchesAscii(wav, 0, "RIFF") || !matchesAscii(wav, 8, "WAVE"))
            return null;
        // Chunks start after the 12-byte RIFF header; each has a 4-byte id and a 4-byte
        // little-endian body size.
        int p = 12;
        int dataStart = -1, dataLen = 0;
        int channels = 0, rate = 0, bits = 0;
        while (p + 8 <= wav.length) {
            int size = readInt32LE(wav, p + 4);
            // Fields are read at fixed offsets from the chunk start: format +8, channels +10,
            // sample rate +12, bits per sample +22, so 16 body bytes must be present.
            if (matchesAscii(wav, p, "fmt ") && p + 24 <= wav.length) {
                int format = readUint16LE(wav, p + 8);
                channels = readUint16LE(wav, p + 10);
                rate = readInt32LE(wav, p + 12);
                bits = readUint16LE(wav, p + 22);
                // Any other format code ends parsing at once, even if a data chunk follows.
                if (format != 1 && format != 0xFFFE) return null;
            } else if (matchesAscii(wav, p, "data")) {
                // The declared size is used only when it is positive and fits the buffer; a zero
                // or oversized size takes everything to the end instead.
                if (size > 0 && p + 8 + size <= wav.length) {
                    dataStart = p + 8;
                    dataLen = size;
                    break;
                }
                dataStart = p + 8;
                dataLen = wav.length - dataStart;
                break;
            }
            // A negative size, meaning 2^31 or more as unsigned, stops the scan instead of moving
            // p backwards.
            if (size < 0) return null;
            // Odd-sized bodies are followed by one pad byte: a size of 17 advances p by 26.
            p += 8 + size + (size & 1);
        }
        // The scan stops at the data chunk, so a fmt chunk placed after it is never read and the
        // result is null.
        if (dataStart < 0 || channels <= 0 || rate <= 0 || bits != 16) return null;
        int frame = channels * 2;
        // Frames per window: 16 000 Hz gives 320, 44 100 Hz gives 882; the max keeps it at least 1
        // for tiny rates.
        int win = Math.max(1, rate * 20 / 1000);  // 20 毫秒一窗
        int frames = dataLen / frame;

        // 每窗只取第一声道的样本算 RMS
        int nWin = (frames + win - 1) / win;
        if (nWin <= 0) return null;
        float[] env = new float[nWin];
        float mx = 0f;
        for (int w = 0; w < nWin; w++) {
            int a = w * win, b = Math.min(frames, a + win);
            long sum = 0;
            for (int i = a; i < b; i++) {
                // The short cast restores the sign of the 16-bit little-endian sample.
                int s = (short) readUint16LE(wav, dataStart + i * frame);
                sum += (long) s * s;
            }
            float rms = b > a ? (float) Math.sqrt((double) sum / (b - a)) : 0f;
            env[w] = rms;
            if (rms > mx) mx = rms;
        }
        // A peak below 1 means silence; a zero array of the same length is returned.
        if (mx < 1f) return new float[nWin];          // 整段静音
        for (int w = 0; w < nWin; w++) {
            // Dividing by 0.8 times the peak clamps windows at 80% of the peak or more to 1; e.g.
            // peak 10000: a window of 4000 gives 0.5, one of 800 gives 0.1, which is under 0.12
            // and becomes 0.
            float v = env[w] / (0.8f * mx);
            env[w] = v < 0.12f ? 0f : Math.min(1f, v);
        }
        return env;
    }

    /**
     * Compares the four bytes at off with the first four chars of s, so s must have at least four
     * chars; returns false when fewer than four bytes remain.
     */
    public static boolean matchesAscii(byte[] b, int off, String s) {
        if (off + 4 > b.length) return false;
        for (int i = 0; i < 4; i++) if (b[off + i] != s.charAt(i)) return false;
        return true;
    }

    /**
     * Unsigned little-endian value from 0 to 65535; there is no bounds check, so off + 1 must be
     * inside the array.
     */
    public static int readUint16LE(byte[] b, int off) {
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8);
    }

    /**
     * Signed little-endian value; unsigned sizes of 2^31 or more come out negative.
     */
    public static int readInt32LE(byte[] b, int off) {
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8)
                | ((b[off + 2] & 0xff) << 16) | ((b[off + 3] & 0xff) << 24);
    }

    /**
     * 把口型序列按比例铺到有声的窗口（振幅大于 0）上，无声窗口记 0。
     * 没有口型、没有振幅或全程无声时返回 null。
     */
    public static int[] selectVoicedSamples(int[] samples, float[] ducking) {
        if (samples == null || samples.length == 0 || ducking == null) return null;
        int voiced = 0;
        for (float d : ducking) if (d > 0f) voiced++;
        if (voiced == 0) return null;
        int[] out = new int[ducking.length];
        int k = 0;
        for (int i = 0; i < ducking.length; i++) {
            if (ducking[i] <= 0f) continue;
            // The k-th voiced window takes samples[k × length / voiced]: 3 shapes over 6 voiced
            // windows gives indices 0, 0, 1, 1, 2, 2, while 4 shapes over 2 windows gives 0 and 2;
            // the min keeps the index in range.
            out[i] = samples[Math.min((int) ((long) k * samples.length / voiced), samples.length - 1)];
            k++;
        }
        return out;
    }

    /**
     * Created on first use and reused by later calls.
     */
    public static Object transliterator;
    public static boolean transliteratorFailed;
    public static final OrientationController[] voices = new OrientationController[] {
            new OrientationController(101001, "智瑜", "情感女声"), new OrientationController(101026, "智希", "通用女声"),
            new OrientationController(101027, "智梅", "通用女声"), new OrientationController(101055, "智付", "通用女声"),
            new OrientationController(101011, "智燕", "新闻女声"), new OrientationController(101016, "智甜", "女童声"),
            new OrientationController(101004, "智云", "通用男声"), new OrientationController(101030, "智柯", "通用男声"),
            new OrientationController(101054, "智友", "通用男声"), new OrientationController(101013, "智辉", "新闻男声"),
            new OrientationController(101015, "智萌", "男童声"), new OrientationController(101019, "智彤", "粤语女声") };

    public static OrientationController findVoiceById(int id) {
        // Linear scan by displayId; null when no entry matches.
        for (OrientationController v : voices) if (v.displayId == id) return v;
        return null;
    }

    /**
     * 把 {@link #collectEntries} 编出的一条命令文本对回帮助条目或设置项，并生成应答；找不到返回 null。
     */
    public static CommandIndex resolveAction(String text, ArrayList items,
                                             ConfigParser helpModes, boolean supportsGyro, boolean supportsGps, MultiCallback supports,
                                             boolean forCar) {
        // Both sides go through normalizeKey, so spacing and any hint suffix do not affect the
        // match.
        String key = normalizeKey(text);
        // A help-prefixed key searches only help modes; if none matches, settings are not tried
        // and the result is null.
        if (key.startsWith("帮助：") && helpModes != null) {
            for (Group group : (List<Group>) helpModes.value) {
                for (ModeItem mode : group.entries) {
                    if (!mode.accepts(supportsGyro, supportsGps)) continue;
                    if (normalizeKey("帮助：" + mode.prefix).equals(key)) return buildHelpResult(mode, forCar);
                }
            }
        } else {
            for (String[] row : (ArrayList<String[]>) items) {
                String label = SettingsActivity.resolveLabel(row[1]);
                // Rebuilds each row's text exactly as collectEntries did, so the first row with an
                // equal key wins.
                if (label != null && normalizeKey(settingLabel(label, row)).equals(key))
                    return buildSettingResult(row, label, forCar);
            }
        }
        return null;
    }

    /** 帮助条目的应答：取说明的第一句；行车中先口播，停车后再打开帮助，否则直接打开。 */
    public static CommandIndex buildHelpResult(ModeItem mode, boolean forCar) {
        String text = mode.text;
        // Keeps the text before the first '。' when it is not at index 0; e.g. "A。B。" becomes "A".
        int comma = text.indexOf('。');
        if (comma > 0) text = text.substring(0, comma);
        if (text.endsWith("。")) text = text.substring(0, text.length() - 1);
        String tail = mode.prefix;
        // When forCar is set, the first utterance only speaks and the second holds the
        // help-opening action; otherwise one utterance both opens and speaks.
        if (forCar) {
            return new CommandIndex(new Utterance("@say", "", StringConcatUtil.concat(text, "。停车后说「打开」，给你看详细的"), false),
                    new Utterance("@help", mode.path(), "打开使用帮助", false), AppUtils.concat("使用帮助 · ", tail));
        }
        return new CommandIndex(new Utterance("@help", mode.path(),
                StringConcatUtil.concat(text, "。详细的已经打开了"), false), null, AppUtils.concat("使用帮助 · ", tail));
    }

    /** 设置项的应答：行车中先口播位置，停车后再打开；否则直接打开该设置。 */
    public static CommandIndex buildSettingResult(String[] row, String label, boolean forCar) {
        // The name is dropped when it equals the path's last segment, so it is not said twice.
        String hint = labelEquals(label, row[0]) ? "" : row[0];
        // Example: label "显示 → 字体" with name "字号" gives where "显示里的字体的「字号」" and title "显示 → 字体 ·
        // 字号".
        String where = label.replace(" → ", "里的") + (hint.isEmpty() ? "" : AppUtils.concat("的「", hint, "」"));
        String title = label + (hint.isEmpty() ? "" : " · " + hint);
        Utterance todo = new Utterance("@settings", row[1] + '\u001f' + row[0],
                AppUtils.concat("在", where, "，已经帮你打开了"), false);
        if (forCar) {
            return new CommandIndex(new Utterance("@say", "",
                    AppUtils.concat("在", where, "。停车后说「打开」，我帮你打开"), false), todo, title);
        }
        return new CommandIndex(todo, null, title);
    }

    /**
     * 按查询找动作：空的 @find 打开设置；@howto 先在帮助条目里找；
     * 其余在设置目录里按匹配分挑分数最低的一项，落在多个设置页时改为设置搜索。
     */
    public static CommandIndex resolveQuery(Utterance query,
                                            ArrayList items,
                                            ConfigParser helpModes,
                                            boolean supportsGyro,
                                            boolean supportsGps,
                                            MultiCallback supports,
                                            boolean forCar) {
        String type = query.type;
        String term = query.detail;

        // An @find with an empty term opens the settings root; term is used as non-null here.
        if ("@find".equals(type) && term.isEmpty()) {
            Utterance todo = new Utterance("@settings", "", "打开设置", false);
            if (!forCar) return new CommandIndex(todo, null, "打开设置");
            return new CommandIndex(new Utterance("@say", "", "车还在开，停车后说「打开」，我帮你打开设置", false),
                    todo, "打开设置");
        }

        // A matchScore of -1 means no match and lower is better; the first pass scores the rule
        // and suffix, and only a miss retries with the description, adding 10 so description-only
        // matches rank lower.
        if ("@howto".equals(type) && helpModes != null) {
            ModeItem best = null;
            int bestScope = Integer.MAX_VALUE;
            for (Group group : (List<Group>) helpModes.value) {
                for (ModeItem mode : group.entries) {
                    if (!mode.accepts(supportsGyro, supportsGps)) continue;
                    String rule = mode.prefix;
                    String tail = mode.suffix;
                    int score = ImagePicker.matchScore(term, rule, tail, null);
                    if (score == -1) {
                        score = ImagePicker.matchScore(term, rule, tail, mode.text);
                        if (score != -1) score += 10;
                    }
                    // A strict comparison keeps the earliest mode on ties; with no help match, the
                    // search falls through to the settings rows.
                    if (score != -1 && score < bestScope) {
                        bestScope = score;
                        best = mode;
                    }
                }
            }
            if (best != null) return buildHelpResult(best, forCar);
        }

        ArrayList best = new ArrayList();
        int bestScope = Integer.MAX_VALUE;
        for (String[] row : (ArrayList<String[]>) items) {
            // row[3] is optional and passed only when present.
            int score = ImagePicker.matchScore(term, row[0], row[2], row.length > 3 ? row[3] : null);
            if (score != -1 && SettingsActivity.resolveLabel(row[1]) != null) {
                // A lower score restarts the list, so best ends up holding every row tied at the
                // lowest score, in item order.
                if (score < bestScope) {
                    best.clear();
                    bestScope = score;
                }
                if (score == bestScope) best.add(row);
            }
        }
        if (best.isEmpty()) return null;

        // 同分的条目落在不同的设置页：交给设置搜索列出来挑
        String[] first = (String[]) best.get(0);
        boolean pado = false;
        // True when any tied row has a path other than the first row's.
        for (String[] row : (ArrayList<String[]>) best) pado |= !row[1].equals(first[1]);
        if (pado) {
            Utterance todo = new Utterance("@settingsearch", term, "找到好几处，在设置里列好了，挑一个", false);
            String title = AppUtils.concat("设置里搜「", term, "」");
            if (!forCar) return new CommandIndex(todo, null, title);
            return new CommandIndex(new Utterance("@say", "", "车还在开，停车后说「打开」，我帮你打开设置", false),
                    todo, title);
        }

        // From here every tied row shares first[1], so one label serves them all.
        String label = SettingsActivity.resolveLabel(first[1]);
        // An exact name match wins first, ignoring case and whitespace.
        String key = (term == null ? "" : term.toLowerCase(Locale.ROOT)).replaceAll("\\s+", "");
        String[] pick = null;
        for (String[] row : (ArrayList<String[]>) best) {
            String name = row[0] == null ? "" : row[0];
            if (name.toLowerCase(Locale.ROOT).replaceAll("\\s+", "").equals(key)) {
                pick = row;
                break;
            }
        }
        if (pick == null) {
            for (String[] row : (ArrayList<String[]>) best) {
                // Otherwise the first row whose name differs from the page's last segment is
                // preferred, falling back to the first tied row.
                if (!labelEquals(label, row[0])) {
                    pick = row;
                    break;
                }
            }
            if (pick == null) pick = (String[]) best.get(0);
        }

        return buildSettingResult(pick, label, forCar);
    }

    /** 路径的末级（最后一个「 → 」之后）是否就是给定的名称。 */
    public static boolean labelEquals(String label, String name) {
        // " → " is three chars, hence +3; "显示 → 字体" ends in "字体", and a label without an arrow is
        // compared whole.
        int arrow = label.lastIndexOf(" → ");
        if (arrow >= 0) label = label.substring(arrow + 3);
        return label.equals(name);
    }

    /**
     * 启动应用：能放进卡片的先交给卡片；否则以新任务启动，卡片屏上有卡片且该应用可用时启动到那块屏上。
     */
    public static void startActivityOnDisplay(Context ctx, String packageName, Intent intent) {
        YecaiApp app = YecaiApp.instance;
        CardEngine mgr = (app == null || !app.initialized) ? null : app.floatManager;
        // The conditions short-circuit, so launchInCard runs only after the other checks pass, and
        // it returning true ends the launch.
        if (mgr != null && ActionDispatcher.homeRef != null
                && ActionDispatcher.homeRef.activity.getInstalledPackages().contains(packageName)
                && ActionDispatcher.isHomeSlotFree(packageName)
                && mgr.launchInCard(packageName, intent)) {
            return;  // 已由卡片接管
        }
        // Intent's copy constructor lets NEW_TASK be added without changing the caller's intent.
        Intent copy = new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The launch goes to MapLaunchHelper.displayId only when the factory priority is positive
        // and the card is ready; otherwise it uses the default display.
        if (mgr != null && mgr.factory.priority() > 0 && mgr.isCardReady(packageName)) {
            ActivityOptions opts = ActivityOptions.makeBasic();
            opts.setLaunchDisplayId(MapLaunchHelper.displayId);
            try {
                ctx.startActivity(copy, opts.toBundle());
            } catch (RuntimeException e) {
                // 启动失败：状态为 5 的卡片先复位，再把异常抛出去
                Card card = (Card) mgr.cards.get(packageName);
                if (card != null && card.getState() == 5) card.onIdle();
                throw e;
            }
        } else {
            ctx.startActivity(copy);
        }
    }

    /** 在命令文本后附上不重复、文本里没有的提示词，用「｜」隔开，总长不超过 60 个字符。 */
    public static String appendHints(String text, String hints) {
        // Null or blank hints return the text unchanged, with no separator.
        if (hints == null || hints.trim().isEmpty()) return text;
        StringBuilder sb = new StringBuilder(text);
        HashSet seen = new HashSet();
        boolean hasHints = false;
        for (String word : hints.trim().split("\\s+")) {
            // Words already contained in the text, and repeats, are skipped.
            if (word.isEmpty() || text.contains(word) || !seen.add(word)) continue;
            // The first word that would push the length past 60, counting its separator, stops the
            // loop, and shorter words after it are not tried; e.g. text of 55 chars plus "abcd"
            // gives exactly 60.
            if (word.length() + sb.length() + 1 > 60) break;
            if (!hasHints) {
                sb.append('\uff5c');
                hasHints = true;
            } else {
                sb.append(' ');
            }
            sb.append(word);
        }
        return sb.toString();
    }

}
