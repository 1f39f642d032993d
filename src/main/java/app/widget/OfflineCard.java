/*
 * Shows one pet as a card built from a clock/background layer, the pet image and a centred
 * name/status column stacked over each other, plus a badge for generated pets. updateActions
 * decides which layer shows, what the status says and what a tap does. It bases this on whether
 * the idle image is on disk, the membership lock and the two progress flags, and starts at most
 * one automatic download or cloud recovery per card. refresh marks the download as done, loads the
 * sprite and re-runs updateActions. refreshStyle reapplies the layout recipe's background, clock
 * and badge options.
 */
package app.widget;

import android.content.Context;
import android.graphics.RectF;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elrerex.launcher.YecaiApp;

import app.action.EventForwarder;
import app.desktop.LayoutConfig;
import app.pet.AppFiles;
import app.pet.CardImage;
import app.pet.ClockView;
import app.pet.DownloadCallback;
import app.pet.PetCloudSync;
import app.pet.PetProfile;
import app.pet.PetRegistry;
import app.pet.PetSprites;
import app.ui.ScaledContext;
import app.ui.UiStyle;

public final class OfflineCard extends FrameLayout implements Refreshable {
  /**
   * Set by refresh; once true, the card counts as unlocked and updateActions starts no further
   * automatic download.
   */
  public boolean downloadStarted;

  /**
   * Set when updateActions starts its one automatic download or cloud recovery, so later calls
   * only update the status text.
   */
  public boolean searchStarted;

  public final EventForwarder settingsListener = new EventForwarder(this, 6);

  public final PetProfile item;

  public final ClockView coverView;

  public final CardImage imageView;

  public final LinearLayout textBox;

  public final TextView statusView;

  public final TextView badgeView;

  public OfflineCard(ScaledContext ctx, String entry, boolean compact) {
    super(ctx);
    // findPet must return a pet, because item.id is read straight away and every other member
    // relies on item.
    item = PetRegistry.findPet(WidgetUtils.petIdOf(entry));
    coverView = new ClockView(ctx, item.id);
    // The three children fill the whole card and are added bottom to top, so the text column draws
    // over the image, which draws over the clock layer.
    addView(coverView, new LayoutParams(-1, -1));
    imageView = new CardImage(ctx, item.id);
    addView(imageView, new LayoutParams(-1, -1));
    textBox = new LinearLayout(ctx);
    textBox.setOrientation(1);
    textBox.setGravity(Gravity.CENTER);
    WidgetUtils.refreshColors();
    TextView name =
        UiStyle.createBoldTextView(
            ctx,
            item.name,
            compact ? 15 : 18,
            WidgetUtils.colorPrimary);
    name.setGravity(Gravity.CENTER);
    WidgetUtils.refreshColors();
    statusView =
        UiStyle.createTextView(
            ctx,
            "",
            compact ? 11 : 13,
            WidgetUtils.colorSecondary);
    statusView.setGravity(Gravity.CENTER);
    textBox.addView(name);
    LinearLayout.LayoutParams sLp = new LinearLayout.LayoutParams(-2, -2);
    sLp.topMargin = UiStyle.dpToPx(ctx, 4);
    textBox.addView(statusView, sLp);
    addView(textBox, new LayoutParams(-1, -1));
    // Only generated pets get a badge; for the rest badgeView stays null and updateBadge returns
    // early.
    if (item.generated) {
      WidgetUtils.refreshColors();
      badgeView = UiStyle.createTextView(ctx, "AI 生成", 10, WidgetUtils.colorTertiary);
      LayoutParams bLp = new LayoutParams(-2, -2, Gravity.END | Gravity.TOP);
      bLp.topMargin = bLp.rightMargin = UiStyle.dpToPx(ctx, 6);
      addView(badgeView, bLp);
    } else {
      badgeView = null;
    }
    // Both read the child views assigned above, so they run last.
    refreshStyle();
    updateActions();
  }

  public void refreshStyle() {
    LayoutConfig layout = YecaiApp.instance.ruleEngine.getRecipe();
    // The background layer is on unless the recipe's petBg is "card"; the clock view is
    // invalidated only when one of its two flags actually changes.
    boolean bgOn = !"card".equals(layout.petBg);
    boolean showClock = layout.petClock;
    if (bgOn != coverView.showBackground || showClock != coverView.showClockFace) {
      coverView.showBackground = bgOn;
      coverView.showClockFace = showClock;
      coverView.invalidate();
    }
    // Before the first layout the width and height are 0, so updateClockArea returns early and
    // onSizeChanged repeats the call once a size exists.
    updateClockArea(getWidth(), getHeight());
    updateBadge();
  }

  public void updateBadge() {
    if (badgeView == null) {
      return;
    }
    // The badge shows only when the image is downloaded and the recipe's aiMark option is set.
    boolean on = AppFiles.hasIdleImage(getContext(), item.id)
        && YecaiApp.instance.ruleEngine.getRecipe().aiMark;
    badgeView.setVisibility(on ? VISIBLE : GONE);
  }

  // Reserves part of the card for the clock face and shades the image accordingly.
  public void updateClockArea(int w, int h) {
    if (w <= 0 || h <= 0) {
      return;
    }
    final float d = getResources().getDisplayMetrics().density;
    final boolean bgOn = coverView.showBackground;
    final boolean showClock = coverView.showClockFace;
    final float tint = bgOn ? 0.16f : 0f;
    RectF clock;
    // Sizes are compared in dp (px / density). Example of the tall case: at density 2 with w=400
    // and h=500, h is 250 dp, which is at least 220, so the clock takes the top 220 px and the
    // image is shaded with (0, 0.36, tint).
    if (showClock && h >= w && h / d >= 220) {
      clock = new RectF(0, 0, w, h * 0.44f);
      imageView.setShade(0f, 0.36f, tint);
    } else if (showClock && w >= h * 1.7f && h / d >= 110 && w / d >= 300) {
      // Example of the wide case: at density 2 with w=700 and h=300, 700 ≥ 510, 150 dp ≥ 110 and
      // 350 dp ≥ 300, so the clock takes the left 392 px. Any smaller or squarer card gets no
      // clock area.
      clock = new RectF(0, 0, w * 0.56f, h);
      imageView.setShade(0.5f, 0f, bgOn ? 0.1f : 0f);
    } else {
      clock = null;
      imageView.setShade(0f, 0f, bgOn ? 0.08f : 0f);
    }
    coverView.setClockArea(clock);
  }

  @Override
  public void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    updateClockArea(w, h);
  }

  @Override
  public void refresh() {

    // Marks the card as past its download, which unlocks it in updateActions and blocks any new
    // automatic download.
    downloadStarted = true;

    imageView.loaded = true;
    String id = imageView.idOf();
    // The sprite is loaded lazily, only when none is held yet and the image has a positive target
    // size.
    if (imageView.sprite == null && imageView.spriteSize > 0) {
      imageView.sprite =
          PetSprites.load(AppFiles.petDir(imageView.getContext(), id), id, imageView.spriteSize);
    }
    imageView.invalidate();
    updateActions();
    // With the idle image present the text column is hidden; otherwise the status falls back to
    // species and description.
    if (AppFiles.hasIdleImage(getContext(), item.id)) {

      textBox.setVisibility(GONE);
    } else {
      statusView.setText(item.species + " · " + item.description);
    }
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Once refresh has set downloadStarted, reattaching skips listener registration and restyling.
    if (downloadStarted) {
      return;
    }
    // Paired with removeListener in onDetachedFromWindow, so the rule engine holds the listener
    // only while the card is attached.
    YecaiApp.instance.ruleEngine.addListener(settingsListener);
    refreshStyle();
    updateActions();
  }

  @Override
  public void onDetachedFromWindow() {
    YecaiApp.instance.ruleEngine.removeListener(settingsListener);
    super.onDetachedFromWindow();
  }

  public void startDownload() {
    statusView.setText("正在下载…");
    AppFiles.download(getContext(), item.id, new DownloadCallback(this, 2));
  }

  public void updateActions() {
    final Context ctx = getContext();
    final boolean downloaded = AppFiles.hasIdleImage(ctx, item.id);
    // A pet is locked when it is hidden, unless hasMultiPip reports true or refresh has already
    // run on this card.
    final boolean locked =
        item.hidden && !YecaiApp.instance.broadcastHub.hasMultiPip() && !downloadStarted;
    updateBadge();
    // When the pet is fully available, only the image shows and the card's own tap handling is
    // removed.
    if (downloaded && !locked) {

      textBox.setVisibility(GONE);
      imageView.setVisibility(VISIBLE);
      setOnClickListener(null);
      setClickable(false);
      return;
    }

    imageView.setVisibility(downloaded && downloadStarted ? VISIBLE : GONE);
    textBox.setVisibility(downloaded && downloadStarted ? GONE : VISIBLE);
    // Locked pets show a membership prompt, and a tap opens account settings through
    // CardClickListener kind 0.
    if (locked) {
      statusView.setText(item.name + "是会员萌伴，点一下去开通；小野、小叶不用会员");
      setOnClickListener(
          new CardClickListener(this, 0));
    } else if (item.generated) {

      setOnClickListener(null);
      final String petId = item.id;
      // Generated pets can't be tapped. Cloud recovery is tried once, and only while the id is an
      // active cloud pet; otherwise the status says the pet is gone, unless its id is still in the
      // download queue.
      if (downloadStarted || searchStarted || !PetCloudSync.isActiveCloud(petId)) {
        if (!AppFiles.queued.contains(petId)) {
          statusView.setText("这一位已经删掉了，长按换一位");
        }
      } else {
        searchStarted = true;
        statusView.setText("正在从云端找回…");
        startDownload();
      }
    } else {
      // Ordinary pets download on tap (kind 1). The first pass also starts one download on its
      // own; later passes show progress while the id is queued and a tap-to-download hint
      // otherwise.
      setOnClickListener(
          new CardClickListener(this, 1));
      if (downloadStarted || searchStarted) {
        if (AppFiles.queued.contains(item.id)) {
          statusView.setText("正在下载…");
        } else {
          statusView.setText(item.species + " · 点一下下载（几百 KB）");
        }
      } else {
        searchStarted = true;
        startDownload();
      }
    }
  }
}
