/*
 * Mutable field holder; when calibrate is set, the worker sends an empty filename and sha256 and a
 * zero size.
 */
package app.dalrovo;

import android.net.Uri;

/** 建任务/上传的参数（DalrovoWorker kind=0 使用）。 */
public final class UploadJobParams {
    public String profileId;
    public String outputId;
    public String effectName;
    public boolean calibrate;
    public String filename;
    public long size;
    public Uri uri;
}
