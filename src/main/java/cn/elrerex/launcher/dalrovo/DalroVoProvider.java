package cn.elrerex.launcher.dalrovo;

import android.net.Uri;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

import cn.elrerex.launcher.system.ApkProvider;

/**
 * Serves the finished boot-animation package (files/dalrovo/&lt;job&gt;.zip) to the DalroVo installer
 * under the authority &lt;package&gt;.dalrovo.
 */
public final class DalroVoProvider extends ApkProvider {
    /** File names this provider hands out: one job id and ".zip", nothing with a path in it. */
    public static final Pattern NAME_PATTERN = Pattern.compile("[A-Za-z0-9_-]+\\.zip");

    @Override public File fileFor(Uri uri) {
        List<String> seg = uri.getPathSegments();
        if (seg.size() != 1 || !NAME_PATTERN.matcher(seg.get(0)).matches()) return null;
        return new File(new File(getContext().getFilesDir(), "dalrovo"), seg.get(0));
    }

    @Override public String typeOf(Uri uri) {
        return "application/zip";
    }
}
