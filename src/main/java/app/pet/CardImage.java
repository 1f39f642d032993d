package app.pet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.io.File;
import java.lang.ref.WeakReference;

import app.action.WeatherRepo;
import app.dalrovo.DalrovoWorker;
import app.desktop.LayoutConfig;
import app.desktop.RecipeListener;
import app.launcher.DelayedUpdateCallback;
import app.net.AppExecutors;
import app.ui.UiStyle;
import cn.elrerex.launcher.YecaiApp;

/**
 * The pet on a card or floating: body frames that blink and move the mouth with speech, the
 * umbrella layer when it rains, a glow while the voice assistant listens and a greeting bubble.
 */
public final class CardImage extends View implements ImageSink, RecipeListener {
    public static boolean greetingShown;

    public final PetProfile profile;
    public PetSprites image, sprite;
    public MouthFrames frames;
    public boolean hasFrames, pending, refreshing, loaded, active, pinned, visible, paused, recycled, raining;
    // Load guards: key@size of the body frames and of the umbrella frames; key of a pack fetch in flight.
    public String sprites, mouth, pendingImage;
    // The umbrella frame drawn in place of the body frame; null when there is none.
    public Bitmap layer;
    public Bitmap bitmap, renderedImage, maskImage, sourceImage, shadowImage;
    public final RectF drawnRect = new RectF();
    /**
     * shape −1 means the mouth follows loudness. lastSize is the smaller side in px, and
     * spriteSize is its bucket.
     */
    public int lastSize, spriteSize, displayMode, shape = -1;
    /**
     * greetingAlpha 1 is fully shown; fadeIn resets it to 0, and onDraw adds fadeStep each frame.
     */
    public float level, shadeLeft, shadeTop, tint, greetingAlpha = 1f, fadeStep;
    /**
     * These times are SystemClock.uptimeMillis values.
     */
    public long glowUntil, holdUntil, greetingUntil, nextBlink;
    public String greeting;
    public boolean longPressHandled, parentLongClicked;
    public final Spring mouthSpring = new Spring(), lift = new Spring();
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public PetStyle style;
    public boolean styleDark;
    /**
     * redrawTask drives idle redraws, longPressTask fires after the long-press timeout, and
     * resetTask runs when a pack arrives.
     */
    public final ViewRefreshTask redrawTask = new ViewRefreshTask(this, 0), longPressTask = new ViewRefreshTask(this, 1),
            resetTask = new ViewRefreshTask(this, 2);
    public final DelayedUpdateCallback playbackListener = new DelayedUpdateCallback(this, 1);
    public final ViewActionTask weatherListener = new ViewActionTask(this, 0);

    public CardImage(Context context, String petId) {
        super(context);
        // Later code reads profile with no null check, so petId must name a registered pet.
        profile = PetRegistry.findPet(petId);
    }

    public String idOf() {
        return profile.id;
    }

    /** The art shown now: the pet in the layout's car, or the bare pet while that car pack is missing and was fetched lately. */
    public String currentKey() {
        // With no YecaiApp.instance or no ruleEngine, no car is used.
        YecaiApp app = YecaiApp.instance;
        String car = app == null || app.ruleEngine == null ? null : app.ruleEngine.getRecipe().petCar;
        String key = car == null || car.isEmpty() ? null : CarStore.buildCarKey(profile.id, car);
        // && binds before ||: the bare pet is used when there is no car, or when the car pack was
        // fetched lately but its idle image is still missing.
        if (key == null || CarStore.isRecentlyFetched(key) && !AppFiles.hasIdleImage(getContext(), key)) return profile.id;
        return key;
    }

    /** The layout changed: the car may have. */
    @Override
    public void onRecipeChanged(LayoutConfig recipe) {
        reload();
    }

    public void setFloating(boolean floating) {
        pinned = floating;
        invalidate();
    }

    /** Keeps the left/top fractions of the card free (for the clock) and darkens the pet's area by tint. */
    public void setShade(float left, float top, float tint) {
        // Unchanged values skip the redraw.
        if (left == shadeLeft && top == shadeTop && tint == this.tint) return;
        shadeLeft = left;
        shadeTop = top;
        this.tint = tint;
        invalidate();
    }

    /** Mouth shape (-1 = by loudness) and loudness 0..1; also what lyrics flash through. */
    public void setLevel(int shape, float level) {
        this.shape = shape;
        this.level = level;
        invalidate();
    }

    @Override
    public void onSpeechFrame(int shape, float level) {
        setLevel(shape, level);
    }

    /** A pack request for this card ended: null means the files are on disk. */
    @Override
    public void accept(String result) {
        pendingImage = null;
        // Only success reruns resetTask. Any other result just clears the guard, so a later reload
        // may ask again.
        if (result == null) resetTask.run();
    }

    /** Shows the greeting bubble fading in by step per frame. */
    public void fadeIn(float step) {
        fadeStep = step;
        greetingAlpha = 0f;
        invalidate();
    }

    /** Weather changed: the umbrella layer follows rain. */
    public void onActionFinished() {
        boolean rain = false;
        YecaiApp app = YecaiApp.instance;
        WeatherRepo repo = app == null ? null : app.screenMonitor;
        if (repo != null && repo.cached != null) {
            try {
                // A missing or non-numeric code throws and means no rain; codes 300 to 399 count
                // as rain.
                int code = Integer.parseInt(repo.cached.weatherIcon);
                rain = code >= 300 && code < 400;
            } catch (Exception ignored) {
            }
        }
        // Redraws only on a change; onDraw then loads the umbrella frames or drops them.
        if (rain != raining) {
            raining = rain;
            invalidate();
        }
    }

    /** Starts loading the body frames for the current key and size; fetches a missing pack once. */
    public void reload() {
        // No work once detached, while a load runs, or before the first size is known.
        if (recycled || refreshing || lastSize <= 0) return;
        Context ctx = getContext();
        String key = currentKey();
        loaded = AppFiles.hasIdleImage(ctx, key);
        // pendingImage stops a second request for the same key while one is in flight.
        if (!loaded && !key.equals(pendingImage)) {
            pendingImage = key;
            // Car keys report through ResultAdapter; plain pet keys go through DownloadCallback,
            // which gets resetTask.
            AppFiles.request(ctx, key, CarStore.isParsableCarKey(key) ? new ResultAdapter(this, key, 1) : new DownloadCallback(resetTask, key));
        }
        // The guard holds key@bucket, so a resize into another size bucket loads the frames again.
        String want = key + "@" + spriteSize;
        if (image != null && want.equals(sprites)) return;
        sprites = want;
        // refreshing blocks further reloads while this load runs.
        refreshing = true;
        AppExecutors.backgroundExecutor.execute(new DalrovoWorker(this, AppFiles.petDir(ctx, key), key, lastSize));
    }

    /** Loads the umbrella frames once the body frames are there. */
    public void loadFrames() {
        // Runs only in rain, only once the body frames exist, and only once per body key@size;
        // mouth keeps the last key@size loaded.
        if (!raining || image == null || pending || sprites == null || sprites.equals(mouth)) return;
        mouth = sprites;
        pending = true;
        // The old umbrella frames are dropped, so an old set is never drawn over new body frames.
        frames = null;
        hasFrames = false;
        AppExecutors.backgroundExecutor.execute(new DalrovoWorker(this, AppFiles.petDir(getContext(), currentKey()), lastSize, image, 2));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The pet is sized by the smaller side of the view.
        lastSize = Math.min(w, h);
        spriteSize = PetSprites.sizeBucket(lastSize);
        reload();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Cleared so reload works again after a detach.
        recycled = false;
        // addIfAbsent keeps a reattach from adding this card twice.
        Listeners.listeners.addIfAbsent(this);
        // Held weakly; onDetachedFromWindow takes it out again through removeCard.
        WeatherState.cards.add(new WeakReference<>(this));
        // The pet that came last carries the speech bubble.
        WeatherState.bubbleView = this;
        YecaiApp app = YecaiApp.instance;
        if (app != null) {
            if (app.bridge != null) app.bridge.addListener(playbackListener);
            if (app.screenMonitor != null) app.screenMonitor.addListener(weatherListener);
            if (app.ruleEngine != null) app.ruleEngine.addListener(this);
        }
        // Both states are fed once now, so playback and rain are current before the first draw.
        playbackListener.onUpdate();
        onActionFinished();
        reload();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Set first, so a reload or a load that finishes later sees the view as gone.
        recycled = true;
        Listeners.listeners.remove(this);
        WeatherState.removeCard(this);
        // Clears the bubble only while this card still holds it; a later card keeps it.
        if (WeatherState.bubbleView == this) WeatherState.bubbleView = null;
        YecaiApp app = YecaiApp.instance;
        if (app != null) {
            if (app.bridge != null) app.bridge.removeListener(playbackListener);
            if (app.screenMonitor != null) app.screenMonitor.removeListener(weatherListener);
            if (app.ruleEngine != null) app.ruleEngine.removeListener(this);
        }
        // Otherwise a pending redraw or long press would run on a detached view.
        removeCallbacks(redrawTask);
        removeCallbacks(longPressTask);
        super.onDetachedFromWindow();
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        visible = isVisible;
        // visible and paused both gate the redraw loop at the end of onDraw, and becoming shown
        // restarts it.
        if (isVisible) invalidate();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        paused = visibility != VISIBLE;
        if (!paused) invalidate();
    }

    /** Presses land only on the drawn pet; a tap says a greeting, a long press goes to the parent. */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false lets presses outside the drawn pet, or before any frame is
                // drawn, reach the views below.
                if (bitmap == null || !drawnRect.contains(ev.getX(), ev.getY())) return false;
                longPressHandled = false;
                parentLongClicked = false;
                postDelayed(longPressTask, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_UP:
                removeCallbacks(longPressTask);
                longPressHandled = true;
                // No greeting after the long press went to the parent.
                if (!parentLongClicked && profile.greetings != null && profile.greetings.length > 0) {
                    // The uptime picks the line: with 3 greetings, uptime 10001 gives index 2.
                    greeting = profile.greetings[(int) (SystemClock.uptimeMillis() % profile.greetings.length)];
                    greetingUntil = SystemClock.uptimeMillis() + 3000;
                    // A kick of −1.2 view heights to the lift spring: −240 for a 200 px view.
                    lift.velocity = -getHeight() * 1.2f;
                    fadeIn(0.13f);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPressTask);
                longPressHandled = true;
                return true;
        }
        // Moves and other actions are consumed too, so the gesture stays with this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        PetSprites s = image != null ? image : sprite;
        // Cleared first, so a draw that returns early leaves nothing to hit-test and presses pass
        // through.
        bitmap = null;
        if (s == null || w <= 0 || h <= 0) return;
        long now = SystemClock.uptimeMillis();
        boolean dark = UiStyle.themeConfig != null && UiStyle.themeConfig.isDark;
        // The style is rebuilt only when the theme's darkness flips.
        if (style == null || styleDark != dark) {
            style = new PetStyle(profile.faceImage, dark);
            styleDark = dark;
        }
        // Example: shadeLeft 0.4 on a 500 px wide card starts the free area at x 200.
        float left = w * shadeLeft, top = h * shadeTop;
        if (tint > 0f) {
            paint.setColor(Color.argb(Math.round(tint * 255), 0, 0, 0));
            canvas.drawRect(left, top, w, h, paint);
        }
        // Fit the frame into the free area, feet on its bottom edge.
        float pad = Math.min(w - left, h - top) * 0.06f;
        // The padding is 6 % of the smaller free side.
        float aw = w - left - 2 * pad, ah = h - top - 2 * pad;
        // Fits both sides and keeps the aspect: a 300×250 free area and a 100×100 frame give k
        // 2.5, drawn 250×250, 25 px in from the side and on the bottom.
        float k = Math.min(aw / s.idle.getWidth(), ah / s.idle.getHeight());
        float dw = s.idle.getWidth() * k, dh = s.idle.getHeight() * k;
        float dx = left + pad + (aw - dw) / 2, dy = h - pad - dh;
        drawnRect.set(dx, dy, dx + dw, dy + dh);

        boolean animating = false;
        // Mouth: a given shape picks its frame, otherwise the smoothed loudness does.
        mouthSpring.step(level, 0.033f, 180f, 18f);
        // The spring moves toward level in 33 ms steps, and the frame thresholds read its
        // position, not level itself.
        float open = mouthSpring.position;
        // A fixed shape wraps into 0–3, so shape 5 gives 1. By loudness, 0.5 gives frame 2 and 0.7
        // gives frame 3.
        int frame = shape >= 0 ? shape % 4 : open > 0.6f ? 3 : open > 0.35f ? 2 : open > 0.1f ? 1 : 0;
        if (!mouthSpring.isSettled(level, 0.02f)) animating = true;
        // The pet lifts a little while it listens, and hops on a tap.
        lift.step(now < holdUntil ? -0.04f * dh : 0f, 0.033f, 120f, 14f);
        // Listening lifts the pet by 4 % of its height, 10 px for a 250 px pet; negative is up.
        if (!lift.isSettled(now < holdUntil ? -0.04f * dh : 0f, 0.5f)) animating = true;
        // Bobs to the music that plays.
        float bob = active ? (float) Math.sin(now / 260.0) * 0.015f * dh : 0f;
        // The bob is ±1.5 % of the height with a period of 2π·260 ≈ 1633 ms, and it keeps frames
        // coming while music plays.
        if (active) animating = true;
        // The next blink is 2.5 to 4.5 s away and is drawn again 150 ms after it starts, so each
        // blink lasts 150 ms.
        if (nextBlink == 0 || now > nextBlink + 150) nextBlink = now + 2500 + (now % 2000);
        // No blink while the mouth is open.
        boolean blink = frame == 0 && now >= nextBlink;
        bitmap = frame == 1 ? s.mouth1 : frame == 2 ? s.mouth2 : frame == 3 ? s.mouthOpen : blink ? s.blink : s.idle;

        // Ground shadow from the idle frame's outline.
        if (sourceImage != s.idle || shadowImage == null) {
            sourceImage = s.idle;
            shadowImage = s.idle.extractAlpha();
        }
        paint.setColor(Color.argb(50, 0, 0, 0));
        // s.ground is the feet line as a fraction of the frame height.
        float gy = dy + dh * s.ground;
        // Flattened to 80 % of the width and 8 % of the height around that line.
        canvas.drawBitmap(shadowImage, null, new RectF(dx + dw * 0.1f, gy - dh * 0.04f, dx + dw * 0.9f, gy + dh * 0.04f), paint);

        canvas.save();
        // Lift and bob move the glow and the body; the shadow was drawn before this and stays put.
        canvas.translate(0, lift.position + bob);
        // Glow while the assistant listens: strong for the first 1.5 s.
        if (displayMode != 0) {
            // The mask is cached per frame bitmap, because extractAlpha allocates a new bitmap.
            if (renderedImage != bitmap || maskImage == null) {
                renderedImage = bitmap;
                maskImage = bitmap.extractAlpha();
            }
            paint.setColor(style.glowColor);
            // Alpha is 200 until glowUntil, then 110.
            paint.setAlpha(now < glowUntil ? 200 : 110);
            // The glow reaches 3 % of the drawn width past each edge.
            float g = dw * 0.03f;
            canvas.drawBitmap(maskImage, null, new RectF(dx - g, dy - g, dx + dw + g, dy + dh + g), paint);
            if (now < glowUntil) animating = true;
        }
        // Resets the paint after the shadow and glow colours; a plain bitmap draw uses only its
        // alpha.
        paint.setColor(Color.BLACK);
        paint.setAlpha(255);
        // Called here so the umbrella frames start loading as soon as rain and body frames are
        // both there.
        loadFrames();
        MouthFrames m = raining && hasFrames ? frames : null;
        // Umbrella frames have no open-mouth frame: frame 3 uses mouth2, and frames 1 and 2 use
        // mouth1.
        layer = m == null ? null : frame == 3 ? m.mouth2 : frame > 0 ? m.mouth1 : blink ? m.blink : m.idle;
        if (layer != null) {
            // anchor = [tx, ty, scale] of the umbrella frame in the body frame's unit space
            float[] a = m.anchor;
            // Example: anchor [0.1, −0.2, 1.2] on a 250×250 pet draws 25 px right, 50 px up,
            // 300×300.
            canvas.drawBitmap(layer, null, new RectF(dx + a[0] * dw, dy + a[1] * dh, dx + (a[0] + a[2]) * dw, dy + (a[1] + a[2]) * dh), paint);
        } else {
            canvas.drawBitmap(bitmap, null, drawnRect, paint);
        }
        canvas.restore();

        // An expired greeting is dropped, which lets the other lines through.
        if (greeting != null && now >= greetingUntil) greeting = null;
        // The bubble: a greeting first, then the speech line, the pinned lyric, a due tip.
        String line = greeting;
        // Only the card holding bubbleView shows the shared lines; a greeting shows on any card.
        if (line == null && WeatherState.bubbleView == this)
            line = WeatherState.text != null ? WeatherState.text : WeatherState.pinnedText != null ? WeatherState.pinnedText
                    : WeatherState.canShowTip() ? WeatherState.tip : null;
        if (line != null) {
            // greetingAlpha fades the speech lines too; it stays 1 unless fadeIn reset it.
            if (greetingAlpha < 1f) {
                greetingAlpha = Math.min(1f, greetingAlpha + fadeStep);
                animating = true;
            }
            // The bubble's bottom edge sits at the top of the frame's content, over the head box.
            drawBubble(canvas, line, dx + s.headBox[0] * dw, dy + s.contentTop * dh, w);
        }
        // Keeps at most one timed redraw pending.
        removeCallbacks(redrawTask);
        // Hidden or paused cards stop redrawing until a visibility change invalidates them.
        if (!visible || paused) return;
        // When idle, the next redraw comes 150 ms into a blink, or else at the next blink or the
        // end of the greeting, never sooner than 16 ms. Example: blink in 1200, greeting ends in
        // 900, redraw in 900.
        if (animating) postInvalidateOnAnimation();
        else postDelayed(redrawTask, blink ? 150 : Math.max(16, Math.min(nextBlink - now, greeting != null ? greetingUntil - now : Long.MAX_VALUE)));
    }

    public void drawBubble(Canvas canvas, String text, float cx, float bottom, int w) {
        Paint tp = style.textPaint, fp = style.fillPaint;
        tp.setTypeface(PetStyle.typeface);
        // 13 scaled by density: 39 px at density 3.
        tp.setTextSize(getResources().getDisplayMetrics().density * 13f);
        tp.setColor(style.textColor);
        tp.setAlpha(Math.round(greetingAlpha * 255));
        fp.setColor(style.baseColor);
        fp.setAlpha(Math.round(greetingAlpha * 230));
        float tw = tp.measureText(text), th = tp.getTextSize(), padX = th * 0.7f, padY = th * 0.45f;
        // Centred on cx and kept inside 0..w; a bubble wider than the card starts at 0.
        float l = Math.max(0, Math.min(w - tw - 2 * padX, cx - tw / 2 - padX));
        // Sits 0.4 text heights above bottom, clamped to the top edge.
        float t = Math.max(0, bottom - th - 2 * padY - th * 0.4f);
        RectF r = new RectF(l, t, l + tw + 2 * padX, t + th + 2 * padY);
        // The radius th is more than half of the 1.9·th height, so both ends come out fully round.
        canvas.drawRoundRect(r, th, th, fp);
        // The baseline is placed so the descenders stop padY above the bubble's bottom.
        canvas.drawText(text, r.centerX(), r.bottom - padY - tp.descent(), tp);
    }
}
