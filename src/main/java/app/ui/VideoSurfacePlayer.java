/*
 * Plays a wallpaper video file silently on its own TextureView and fits it to the view. The view
 * starts fully transparent. When its surface appears, a Surface is wrapped, the transform applied
 * and a MediaPlayer prepared asynchronously; onPrepared starts it if autoPlay is set. The first
 * frame after preparation fades the view in once, while errors hide the view and drop the player.
 * Without a session the video loops; with one, reaching the end may hand over to the session
 * owner's carousel instead of restarting.
 */
package app.ui;

import app.launcher.WallpaperLoader;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;

import java.io.File;

/**
 * Plays a muted wallpaper video on a {@link TextureView}, scaled with the same crop math as the image
 * path, and fades the view in once the first frames arrive.
 */
public final class VideoSurfacePlayer
        implements TextureView.SurfaceTextureListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    public final TextureView textureView;

    public MediaPlayer mediaPlayer;
    public Surface surface;
    public File videoFile;
    public String scaleMode = "auto";
    public float focusX = 0.5f;
    public float focusY = 0.5f;
    public float zoom = 1f;
    public int fitWidth;
    public int fitHeight;
    /**
     * Read when preparation finishes and at each completion; changing it later does not start or
     * stop a running player.
     */
    public boolean autoPlay;
    public boolean prepared;
    public boolean errored;
    /**
     * Set by startPlayback and cleared by the first frame update after preparation, so each
     * playback fades in only once.
     */
    public boolean pendingFadeIn;
    public boolean completed;
    /**
     * When null, playback loops; when set, a completed video can advance the owner's carousel.
     */
    public WallpaperLoader session;

    public VideoSurfacePlayer(Context context) {
        textureView = new TextureView(context);
        // Non-opaque so whatever is behind stays visible while the view is at alpha 0.
        textureView.setOpaque(false);
        textureView.setAlpha(0f);
        textureView.setSurfaceTextureListener(this);
        textureView.addOnLayoutChangeListener(new launcher.ui.LayoutListener(this, 3));
    }

    /**
     * Scales/positions the video without distortion. In {@code contain} mode the whole frame fits into a
     * destination rect inside the view; otherwise a crop of the source (focus/zoom) fills the view.
     */
    public void applyTransform() {
        TextureView view = textureView;
        int viewWidth = view.getWidth();
        int viewHeight = view.getHeight();
        // Without a measured view or a known video size, the identity transform is restored.
        if (viewWidth <= 0 || viewHeight <= 0 || fitWidth <= 0 || fitHeight <= 0) {
            view.setTransform(null);
            return;
        }
        float[] source;
        float[] destination;
        String resolvedFit = WallpaperUtils.resolveFit(scaleMode, fitWidth, fitHeight, viewWidth, viewHeight);
        if ("contain".equals(resolvedFit)) {
            source = new float[]{0f, 0f, fitWidth, fitHeight};
            destination = WallpaperUtils.computeFitRect(fitWidth, fitHeight, viewWidth, viewHeight);
        } else {
            source = WallpaperUtils.computeCropRect(
                    fitWidth, fitHeight, viewWidth, viewHeight, focusX, focusY, zoom);
            destination = new float[]{0f, 0f, viewWidth, viewHeight};
        }
        // The TextureView stretches the video to its bounds; this matrix instead maps the source rect
        // (in video pixels) onto the destination rect (in view pixels).
        float scaleX = (destination[2] - destination[0]) / (source[2] - source[0]);
        float scaleY = (destination[3] - destination[1]) / (source[3] - source[1]);
        Matrix matrix = new Matrix();
        matrix.setScale(fitWidth * scaleX / viewWidth, fitHeight * scaleY / viewHeight);
        matrix.postTranslate(destination[0] - source[0] * scaleX, destination[1] - source[1] * scaleY);
        view.setTransform(matrix);
    }

    /**
     * Clearing prepared stops onSurfaceTextureUpdated from fading in until a new player is ready.
     * Release errors are ignored so teardown always finishes.
     */
    public void releasePlayer() {
        prepared = false;
        completed = false;
        if (mediaPlayer != null) {
            try {
                mediaPlayer.reset();
                mediaPlayer.release();
            } catch (Exception ignored) {
            }
            mediaPlayer = null;
        }
    }

    public void startPlayback() {
        releasePlayer();
        // Does nothing without a surface or an existing file; onSurfaceTextureAvailable calls this
        // again once the surface exists.
        if (surface == null || videoFile == null || !videoFile.exists()) {
            return;
        }
        pendingFadeIn = true;
        errored = false;
        try {
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(videoFile.getPath());
            player.setSurface(surface);
            // MediaPlayer does not report completion while looping, so onCompletion only matters
            // when a session is set.
            player.setLooping(session == null);
            player.setOnCompletionListener(this);
            player.setVolume(0f, 0f);
            player.setOnPreparedListener(this);
            player.setOnErrorListener(this);
            // The outcome arrives later through onPrepared or onError.
            player.prepareAsync();
            mediaPlayer = player;
        } catch (Exception exception) {
            errored = true;
            releasePlayer();
        }
    }

    // ----- SurfaceTextureListener -----

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surface = new Surface(surfaceTexture);
        applyTransform();
        startPlayback();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        applyTransform();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        releasePlayer();
        if (surface != null) {
            surface.release();
            surface = null;
        }
        textureView.setAlpha(0f);
        // Returning true lets the framework release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        // Called for every new frame, but the fade runs only while a fade is pending on a
        // prepared, error-free player.
        if (pendingFadeIn && prepared && !errored) {
            pendingFadeIn = false;
            textureView.animate().alpha(1f).setDuration(220).start();
        }
    }

    // ----- MediaPlayer callbacks -----

    @Override
    public void onPrepared(MediaPlayer player) {
        prepared = true;
        try {
            if (autoPlay) {
                player.start();
            }
        } catch (IllegalStateException ignored) {
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        errored = true;
        prepared = false;
        textureView.setAlpha(0f);
        releasePlayer();
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // Hands over only when the carousel is active and advanceCarousel, told whether the
        // carousel is enabled for the current recipe and theme, returns true. Then completed is
        // set and the video stays stopped. Otherwise the video rewinds and restarts if autoPlay is
        // set.
        if (session != null && session.owner.carouselActive
                && session.owner.advanceCarousel(WallpaperRenderer.isCarouselEnabled(
                        session.owner.activity.recipeStore.getRecipe(), UiStyle.themeConfig.isDark))) {
            completed = true;
            return;
        }
        try {
            player.seekTo(0);
            if (autoPlay) {
                player.start();
            }
        } catch (IllegalStateException ignored) {
        }
    }
}
