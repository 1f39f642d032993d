/*
 * Checks a picked wallpaper image or video before it is imported. run reads the byte size, the
 * width and height corrected for rotation and, for video, the duration; it rejects unreadable or
 * oversized files and joins any figures over their thresholds into the MediaMeta's name. accept
 * then stops on a capacity message, imports directly when nothing is flagged, or asks for
 * confirmation first.
 */
package app.settings;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import app.net.BackgroundTask;
import app.net.ResultCallback;
import app.ui.MediaMeta;
import app.ui.WallpaperUtils;
import cn.elrerex.launcher.SettingsActivity;

public final class MediaInfoLoader implements BackgroundTask, ResultCallback {
    public final WallpaperPanel owner;
    public final Uri uri;
    public final boolean isVideo;

    public MediaInfoLoader(WallpaperPanel owner, Uri uri, boolean isVideo) {
        this.owner = owner;
        this.uri = uri;
        this.isVideo = isVideo;
    }

    /**
     * Sets the same fields as the other constructor; only the argument order differs.
     */
    public MediaInfoLoader(WallpaperPanel owner, boolean isVideo, Uri uri) {
        this.owner = owner;
        this.isVideo = isVideo;
        this.uri = uri;
    }

    @Override
    public void accept(Object value) {
        WallpaperPanel page = owner;
        MediaMeta info = (MediaMeta) value;
        Uri uri = this.uri;
        boolean isVideo = this.isVideo;
        // 配额 / 大小
        String quotaMsg = WallpaperUtils.checkCapacity(page.activity, info.modifiedAt);
        if (quotaMsg != null) {
            page.viewBuilder.createDialog().setTitle("装不下了").setMessage(quotaMsg)
                    .setPositiveButton("知道了", null).show();
            return;
        }
        int[] screen = page.screenSize();
        // Only images can count as scaled, when computeScale returns more than 1.5 for this
        // screen; videos never do.
        boolean scaled = !isVideo && WallpaperUtils.computeScale(info.width, info.height, screen[0], screen[1]) > 1.5f;
        // With nothing flagged and no scaling, the file is saved without asking.
        if (info.name == null && !scaled) {
            page.saveImport(uri, isVideo, info);
            return;
        }
        StringBuilder msg = new StringBuilder();
        if (info.name != null)
            msg.append(info.name).append("。放进桌面当壁纸可能会卡，尤其是同时开着几个画中画的时候。");
        if (scaled) {
            if (msg.length() > 0) msg.append("\n\n");
            msg.append("这张图只有 ").append(info.width).append('×').append(info.height)
                    .append("，铺到这块 ").append(screen[0]).append('×').append(screen[1]).append(" 的屏上会有点糊。");
        }
        msg.append("确定要用吗？");
        // Title choice: scaled with no flags gets the small-image title, scaled with flags gets
        // the heads-up title, and flags alone get the large-file title.
        page.viewBuilder.createDialog()
                .setTitle(scaled && info.name == null ? "这张图有点小" : scaled ? "先说一声" : "这个文件偏大")
                .setMessage(msg.toString())
                .setPositiveButton("还是要用", new ConfirmClickListener4(page, uri, isVideo, info))
                .setNegativeButton("算了", null).show();
    }

    @Override
    public Object run() throws Exception {
        Uri uri = this.uri;
        boolean isVideo = this.isVideo;
        SettingsActivity activity = owner.activity;
        MediaMeta info = new MediaMeta();
        try (android.os.ParcelFileDescriptor pfd = activity.getContentResolver().openFileDescriptor(uri, "r")) {
            // modifiedAt holds the size; an unknown or failed stat leaves 0, which passes every
            // size check below.
            if (pfd != null && pfd.getStatSize() > 0) {
                info.modifiedAt = pfd.getStatSize();
            } else {
                info.modifiedAt = 0L;
            }
        } catch (Exception e) {
            info.modifiedAt = 0L;
        }
        // 209715200 bytes is 200 × 1024 × 1024; anything larger fails here, before any decoding.
        if (info.modifiedAt > 209715200L) {
            throw new Exception("这个文件 " + WallpaperUtils.formatBytes(info.modifiedAt)
                    + "，超过单个 " + WallpaperUtils.formatBytes(209715200L) + " 的上限");
        }
        if (isVideo) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(activity, uri);
                String widthVal = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                try {
                    info.width = widthVal != null ? Integer.parseInt(widthVal) : 0;
                } catch (Exception e) { info.width = 0; }
                String heightVal = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                try {
                    info.height = heightVal != null ? Integer.parseInt(heightVal) : 0;
                } catch (Exception e) { info.height = 0; }
                String durationVal = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                try {
                    // createdAt holds the duration in milliseconds; an unparseable value becomes
                    // 0.
                    info.createdAt = durationVal != null ? Integer.parseInt(durationVal) : 0;
                } catch (Exception e) { info.createdAt = 0; }
                String rotationVal = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                int rotation = 0;
                try {
                    rotation = rotationVal != null ? Integer.parseInt(rotationVal) : 0;
                } catch (Exception ignored) {
                }
                // A 90 or 270 degree rotation swaps width and height to match the shown picture,
                // so 1920×1080 stored at 90 becomes 1080×1920.
                if (rotation == 90 || rotation == 270) {
                    int temp = info.width;
                    info.width = info.height;
                    info.height = temp;
                }
            } catch (Exception e) {
                throw new Exception("这段视频本机解不了，换一个试试（建议 MP4 / H.264）");
            } finally {
                WallpaperUtils.releaseRetriever(retriever);
            }
            // Metadata that was read but gave no size is treated the same as a decode failure.
            if (info.width <= 0 || info.height <= 0) {
                throw new Exception("这段视频本机解不了，换一个试试（建议 MP4 / H.264）");
            }
        } else {
            android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without loading any pixels.
            options.inJustDecodeBounds = true;
            try (java.io.InputStream in = activity.getContentResolver().openInputStream(uri)) {
                android.graphics.BitmapFactory.decodeStream(in, null, options);
            }
            // outWidth stays at or below 0 when the stream can't be decoded as an image.
            if (options.outWidth <= 0) {
                throw new Exception("这张图片打不开");
            }
            info.width = options.outWidth;
            info.height = options.outHeight;
            int orientation = WallpaperUtils.readExifRotation(activity, uri);
            if (orientation == 90 || orientation == 270) {
                int temp = info.width;
                info.width = info.height;
                info.height = temp;
            }
        }
        // 组装体检单
        java.util.ArrayList<String> probs = new java.util.ArrayList<>();
        // The thresholds are a longer side over 1920 px, a duration over 60000 ms and a size over
        // 80 × 1024 × 1024 bytes; a 3840×2160, 90 s video gives "分辨率 3840×2160、时长 90 秒".
        if (Math.max(info.width, info.height) > 1920)
            probs.add("分辨率 " + info.width + "×" + info.height);
        if (info.createdAt > 60000L)
            probs.add("时长 " + Math.round(info.createdAt / 1000f) + " 秒");
        if (info.modifiedAt > 80L * 1024 * 1024)
            probs.add("体积 " + WallpaperUtils.formatBytes(info.modifiedAt));
        // name stays null when nothing is flagged, and accept uses that to skip the warning.
        if (!probs.isEmpty()) info.name = String.join("、", probs);
        return info;
    }
}
