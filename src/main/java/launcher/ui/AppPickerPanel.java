/*
 * A full-screen panel showing a searchable grid of TileItem rows of three kinds: fixed tiles (kind
 * 0), non-empty folders (kind 1) and apps (kind 2), above which an optional strip of widget
 * previews can appear. openPageFull resets all per-page state and stores the PanelListener that
 * receives picks, folder choices, removal and menu requests; dismiss clears it again. A long press
 * on an app starts a drag that onGridTouch follows, with hover targets and edge scrolling;
 * releasing it merges apps into a folder through RecipeStore or opens the app's menu. refreshList
 * rebuilds the grid on search, after drops and when the app repository reports a change while the
 * panel is open.
 */
package launcher.ui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import app.action.AppRepository;
import app.action.LabelledText;
import app.desktop.ItemGroup;
import app.desktop.LayoutConfig;
import app.desktop.RecipeStore;
import app.launcher.ClickDispatcher2;
import app.launcher.SearchTextWatcher;
import app.ui.UiStyle;
import app.widget.WidgetUtils;
import cn.elrerex.launcher.YecaiApp;
import cn.elrerex.launcher.qcom.R;

/**
 * The app drawer and picker: a full-screen page with a title, a search box, an optional strip of
 * widget previews and a grid of tiles, folders and apps. What is picked goes to pageCallback.
 */
public final class AppPickerPanel extends FrameLayout {
    public final Activity activity;
    public final AppRepository appSource;
    public final RecipeStore folderStore;
    public final LinearLayout card;
    public final TextView titleView;
    public final EditText searchInput;
    public final HorizontalScrollView previewScroll;
    public final LinearLayout previewRow;
    public final GridView gridView;
    public final AppAdapter adapter;
    public final TextView tipView;
    /** Folder contents open over the grid. */
    public final BottomSheet overlay;
    /** The folder rename box over the panel, while it shows. */
    public android.app.Dialog widgetDrawer;
    /**
     * Grid rows in display order. Clicks, long presses and hover look rows up by grid position
     * here, and refreshList notifies the adapter after each rebuild.
     */
    public final ArrayList<TileItem> items = new ArrayList<>();
    /**
     * Previews waiting to render; cleared when previews are rebuilt and on dismiss.
     */
    public final ArrayDeque<PreviewView> pendingViews = new ArrayDeque<>();
    /** Renders the queued previews, one per frame. */
    public final OverlayRenderTask dismissTask = new OverlayRenderTask(this, 0);
    /** Scrolls the grid while a drag rests near its edge. */
    public final OverlayRenderTask scrollTask = new OverlayRenderTask(this, 1);
    public final Runnable hideTip;
    /**
     * The current page's fixed tiles, copied from the caller in openPageFull.
     */
    public List<TileSpec> tiles = Collections.emptyList();
    /**
     * Null while closed and checked before every listener call. onItemClick compares it by
     * identity to tell whether a tile opened another page.
     */
    public PanelListener pageCallback;
    /**
     * Set only between a long press on an app and the next up or cancel; item clicks are ignored
     * while it is set.
     */
    public DragState dragState;
    public String expandedFolder;
    public boolean largeIcons, compactLayout, suppressTextWatch, closing;
    /** Set by a caller before openPage: the next open animates in even when it was not asked to. */
    public boolean animateNext;
    /** Reveal of the next open: a circle from (revealX, revealY), or from revealSourceRect, or from the edge. */
    public boolean revealRequested, animateFromEdge;
    /**
     * -1 means no reveal point, so animateIn moves on to the other kinds of reveal.
     */
    public int revealX = -1, revealY = -1;
    public Rect revealSourceRect;
    /**
     * Grid position of the current drop target, or -1 for none; updateHover keeps it in step with
     * the drag's target.
     */
    public int hoverPosition = -1;

    /**
     * Builds the view tree once: a card with header, search box, preview strip, tip line and grid,
     * with the folder overlay on top. The panel starts hidden. A tap on the backdrop closes it
     * with an animation, and the card is clickable so taps on it do not reach that listener.
     */
    public AppPickerPanel(Activity activity) {
        super(activity);
        this.activity = activity;
        appSource = YecaiApp.instance.hub;
        folderStore = YecaiApp.instance.ruleEngine;
        setBackgroundColor(UiStyle.overlayColor);
        setVisibility(View.GONE);
        setClickable(true);
        setOnClickListener(v -> animateOut());
        int pad = UiStyle.dpToPx(activity, 16);

        card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(UiStyle.createStrokedDrawable(activity, UiStyle.strokeColor, 24, UiStyle.trackColor, 1));
        card.setClickable(true);
        card.setPadding(pad, UiStyle.dpToPx(activity, 12), pad, pad);

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        titleView = UiStyle.createBoldTextView(activity, "", 19, UiStyle.inactiveTextColor);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        header.addView(titleView, new LinearLayout.LayoutParams(0, -2, 1f));
        header.addView(UiStyle.createIconButton(activity, R.drawable.ic_close, UiStyle.disabledColor, 44, 24, v -> animateOut()),
                new LinearLayout.LayoutParams(UiStyle.dpToPx(activity, 44), UiStyle.dpToPx(activity, 44)));
        card.addView(header);

        searchInput = new EditText(activity);
        searchInput.setSingleLine(true);
        searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
        searchInput.setHint("搜索");
        searchInput.setTextColor(UiStyle.inactiveTextColor);
        searchInput.setHintTextColor(UiStyle.hintColor);
        searchInput.setBackground(UiStyle.createRoundedDrawable(activity, UiStyle.primaryColor, 12));
        searchInput.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
        searchInput.setCompoundDrawablePadding(UiStyle.dpToPx(activity, 8));
        searchInput.setPadding(pad, 0, pad, 0);
        // openPageFull raises suppressTextWatch while it clears this box.
        searchInput.addTextChangedListener(new SearchTextWatcher(this, 1));
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(-1, UiStyle.dpToPx(activity, 44));
        searchParams.topMargin = UiStyle.dpToPx(activity, 8);
        card.addView(searchInput, searchParams);

        previewScroll = new HorizontalScrollView(activity);
        previewScroll.setHorizontalScrollBarEnabled(false);
        previewRow = new LinearLayout(activity);
        previewScroll.addView(previewRow);
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(-1, -2);
        previewParams.topMargin = UiStyle.dpToPx(activity, 10);
        card.addView(previewScroll, previewParams);

        tipView = UiStyle.createTextView(activity, "", 13, UiStyle.hintColor);
        tipView.setVisibility(View.GONE);
        tipView.setPadding(0, UiStyle.dpToPx(activity, 8), 0, 0);
        card.addView(tipView);
        hideTip = () -> tipView.setVisibility(View.GONE);

        gridView = new GridView(activity);
        // Columns are 96 dp each, as many as fit, and are stretched to share the leftover width.
        gridView.setNumColumns(GridView.AUTO_FIT);
        gridView.setColumnWidth(UiStyle.dpToPx(activity, 96));
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridView.setVerticalSpacing(UiStyle.dpToPx(activity, 4));
        gridView.setSelector(android.R.color.transparent);
        adapter = new AppAdapter(this);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener((parent, view, pos, id) -> onItemClick(items.get(pos)));
        gridView.setOnItemLongClickListener((parent, view, pos, id) -> onItemLongClick(items.get(pos)));
        // The touch listener sees every grid event first. It returns true only during a drag, so
        // scrolling and clicks work normally otherwise.
        gridView.setOnTouchListener((v, e) -> onGridTouch(e));
        LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(-1, 0, 1f);
        gridParams.topMargin = UiStyle.dpToPx(activity, 10);
        card.addView(gridView, gridParams);

        addView(card, new LayoutParams(-1, -1));
        overlay = new BottomSheet(activity);
        // The overlay is added after the card, so it draws above it.
        addView(overlay, new LayoutParams(-1, -1));
    }

    /** Opens a page of apps only. */
    public final void openPage(String title, PanelListener listener, boolean animate) {
        // Large icons and no fixed tiles.
        openPageFull(title, true, listener, Collections.emptyList(), animate);
    }

    /** Opens a page: the fixed tiles first, then the listener's own entries, folders and apps. */
    public final void openPageFull(String title, boolean large, PanelListener listener, List<TileSpec> fixedTiles, boolean animate) {
        // The panel attaches itself on the first open; later opens reuse the attached view.
        if (getParent() == null) {
            activity.addContentView(this, new ViewGroup.LayoutParams(-1, -1));
        }
        // Tips, the overlay and any running fade are cleared before the new listener is stored, so
        // nothing from the previous page carries over.
        removeCallbacks(hideTip);
        tipView.setVisibility(View.GONE);
        overlay.hide();
        animate().cancel();
        closing = false;
        pageCallback = listener;
        largeIcons = large;
        compactLayout = UiStyle.isSmallScreen(getContext());
        expandedFolder = null;
        dragState = null;
        hoverPosition = -1;
        tiles = new ArrayList<>(fixedTiles);
        // Card margins are 8 dp on small screens and 24 dp otherwise.
        int sizeCell = UiStyle.dpToPx(getContext(), compactLayout ? 8 : 24);
        ((LayoutParams) card.getLayoutParams()).setMargins(sizeCell, sizeCell, sizeCell, sizeCell);
        titleView.setText(title);
        buildPreviews(listener);
        // Clearing the box fires the text watcher; the flag lets it skip that edit, and
        // refreshList then runs once directly.
        suppressTextWatch = true;
        searchInput.setText("");
        suppressTextWatch = false;
        refreshList("");
        gridView.setSelection(0);
        setAlpha(1f);
        card.setTranslationX(0f);
        card.setTranslationY(0f);
        setVisibility(View.VISIBLE);
        bringToFront();
        // animateNext forces one animated open. It and revealRequested are reset after use, so a
        // reveal request lasts for a single open. Nothing animates when the system has animators
        // turned off.
        if ((animate || animateNext) && ValueAnimator.areAnimatorsEnabled()) animateIn();
        animateNext = false;
        revealRequested = false;
    }

    /**
     * Uses the first reveal that applies: a circle from the point, a slide in from the left edge,
     * a zoom from the source rectangle, or else a fade with a 40 dp rise.
     */
    public final void animateIn() {
        if (revealRequested && revealX >= 0 && revealY >= 0 && isLaidOut()) {
            // The radius reaches the farthest corner. Example: a 1000×600 panel revealed from
            // (200, 100) gives hypot(800, 500) ≈ 943.
            float radius = (float) Math.hypot(Math.max(revealX, getWidth() - revealX), Math.max(revealY, getHeight() - revealY));
            ViewAnimationUtils.createCircularReveal(this, revealX, revealY, 0f, radius).setDuration(320).start();
        } else if (revealRequested && animateFromEdge) {
            card.setTranslationX(-getResources().getDisplayMetrics().widthPixels);
            card.animate().translationX(0f).setDuration(280).start();
        } else if (revealRequested && revealSourceRect != null && isLaidOut()) {
            // The card starts scaled and centered on the source rectangle. Example: a 100×100 rect
            // on a 1000×500 panel starts at scale 0.1 by 0.2. Math.max(1, …) guards against a zero
            // size.
            card.setScaleX((float) revealSourceRect.width() / Math.max(1, getWidth()));
            card.setScaleY((float) revealSourceRect.height() / Math.max(1, getHeight()));
            card.setTranslationX(revealSourceRect.centerX() - getWidth() / 2f);
            card.setTranslationY(revealSourceRect.centerY() - getHeight() / 2f);
            card.animate().scaleX(1f).scaleY(1f).translationX(0f).translationY(0f).setDuration(280).start();
        } else {
            setAlpha(0f);
            card.setTranslationY(UiStyle.dpToPx(getContext(), 40));
            animate().alpha(1f).setDuration(220).start();
            card.animate().translationY(0f).setDuration(220).start();
        }
    }

    /** Widget previews for a slot that can hold widgets; the bar first when the listener takes it. */
    public final void buildPreviews(PanelListener listener) {
        // Old previews and queued renders are dropped first, so pages do not share them.
        previewRow.removeAllViews();
        pendingViews.clear();
        // A listener without a cell size cannot take widgets, so the strip is hidden.
        if (listener == null || listener.getCellSize() == null) {
            previewScroll.setVisibility(View.GONE);
            return;
        }
        Context context = getContext();
        // The bar preview has a fixed 760×210 size and a null key, which addPreview maps to
        // onBarSelected.
        if (listener.supportsBar()) addPreview(context, null, 760, 210);
        for (String key : WidgetUtils.cardKeys) {
            float[] size = WidgetUtils.preferredSize(key);
            // Keys without a preferred size are skipped, and sizes are rounded to whole numbers.
            if (size != null) addPreview(context, key, Math.round(size[0]), Math.round(size[1]));
        }
        previewScroll.setVisibility(View.VISIBLE);
    }

    public final void addPreview(Context context, String key, int width, int height) {
        PreviewView view = new PreviewView(this, context, key, width, height, false);
        view.setOnClickListener(v -> {
            if (key == null) dispatch(PanelListener::onBarSelected);
            else pick(key);
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(UiStyle.dpToPx(context, compactLayout ? 140 : 180), -2);
        params.rightMargin = UiStyle.dpToPx(context, 10);
        previewRow.addView(view, params);
    }

    /** Passes the page's listener to the action after the panel closes. */
    public final void dispatch(Consumer<PanelListener> action) {
        new ClickDispatcher2(24, this, action).onClick(this);
    }

    /** Rebuilds the grid for a search text; an empty text shows tiles and folders too. */
    public final void refreshList(String query) {
        items.clear();
        PanelListener listener = pageCallback;
        // The query is trimmed and lower-cased in the root locale, then matched against either the
        // app title or its key. Example: " Map " matches a title containing "map".
        String q = query.trim().toLowerCase(Locale.ROOT);
        LayoutConfig recipe = folderStore.getRecipe();
        HashSet<Object> inFolders = new HashSet<>();
        // Only an empty query lists fixed tiles, the default and remove actions, and folders.
        // While searching, inFolders stays empty, so apps inside folders appear individually.
        if (q.isEmpty()) {
            for (TileSpec spec : tiles) items.add(new TileItem(0, spec, null, null, null, null));
            if (listener != null && listener.hasDefault())
                items.add(new TileItem(0, new TileSpec(R.drawable.ic_restore, "默认", () -> dispatch(PanelListener::applyDefault)), null, null, null, null));
            if (listener != null && listener.canRemove())
                items.add(new TileItem(0, new TileSpec(R.drawable.ic_close, "移除", () -> dispatch(PanelListener::onRemove)), null, null, null, null));
            for (ItemGroup group : recipe.folders) {
                // Empty folders are not shown.
                if (group.items.isEmpty()) continue;
                items.add(new TileItem(1, null, group, group.items, null, null));
                inFolders.addAll(group.items);
            }
        }
        for (LabelledText app : appSource.snapshot()) {
            // Apps already shown inside a folder are left out of the main list.
            if (inFolders.contains(app.key)) continue;
            if (!q.isEmpty() && !app.title.toString().toLowerCase(Locale.ROOT).contains(q)
                    && !app.key.toLowerCase(Locale.ROOT).contains(q)) continue;
            // Refused apps are still listed, carrying their reason.
            String reason = listener != null ? listener.rejectReason(app.key) : null;
            items.add(new TileItem(2, null, null, null, app, reason));
        }
        adapter.notifyDataSetChanged();
    }

    public final void onItemClick(TileItem item) {
        // A click that arrives during a drag is ignored.
        if (dragState != null) return;
        if (item.kind == 0) {
            PanelListener before = pageCallback;
            item.source.action.run();
            // The panel closes unless the tile already did so or opened another page.
            if (pageCallback == before && isInteractive()) dismiss();
        } else if (item.kind == 1) {
            PanelListener listener = pageCallback;
            // A listener that takes folders gets the folder key after the panel closes; otherwise
            // the folder opens in the overlay.
            if (listener != null && listener.supportsFolders()) {
                dismiss();
                listener.onFolderSelected(item.info.key);
            } else {
                openFolder(item.info.key);
            }
        } else {
            pick(item.entry.key);
        }
    }

    /** A pick that the page refuses shows its reason and keeps the panel open. */
    public final void pick(String key) {
        PanelListener listener = pageCallback;
        // The listener is read before dismiss clears pageCallback. dismiss runs before onPick
        // because, if it ran after, it would close a page that onPick had opened.
        String reason = listener != null ? listener.rejectReason(key) : null;
        if (reason != null) {
            showToast(reason, true);
            return;
        }
        dismiss();
        if (listener != null) listener.onPick(key);
    }

    /** A long press on an app starts a drag; released where it started, it opens the app's menu. */
    public final boolean onItemLongClick(TileItem item) {
        // Only apps can be dragged, one at a time. The start point is the last position recorded
        // by onGridTouch.
        if (item.kind != 2 || dragState != null) return false;
        performHapticFeedback(0);
        dragState = new DragState(item.entry.key, lastTouchX, lastTouchY);
        adapter.notifyDataSetChanged();
        return true;
    }

    /**
     * Updated on every grid touch, whether or not a drag is running.
     */
    public float lastTouchX, lastTouchY;

    public final boolean onGridTouch(MotionEvent e) {
        lastTouchX = e.getX();
        lastTouchY = e.getY();
        DragState drag = dragState;
        // Without a drag, the event goes on to the grid.
        if (drag == null) return false;
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            drag.x = e.getX();
            drag.y = e.getY();
            int edge = UiStyle.dpToPx(getContext(), 48);
            // Within 48 dp of the top the direction is -1, and within 48 dp of the bottom it is
            // +1. scrollTask is posted only when the direction turns non-zero from zero, so moves
            // within the edge band do not queue more posts.
            int direction = drag.y < edge ? -1 : drag.y > gridView.getHeight() - edge ? 1 : 0;
            if (direction != 0 && drag.direction == 0) {
                drag.direction = direction;
                postOnAnimation(scrollTask);
            }
            drag.direction = direction;
            updateHover();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Drag state is cleared first. Only an up drops the app; a cancel just discards the
            // drag.
            dragState = null;
            hoverPosition = -1;
            removeCallbacks(scrollTask);
            TileItem target = drag.target;
            if (action == MotionEvent.ACTION_UP) drop(drag.key, target);
            adapter.notifyDataSetChanged();
        }
        return true;
    }

    /** The cell under the dragged app, when it is a folder or another app. */
    public final void updateHover() {
        DragState drag = dragState;
        if (drag == null) return;
        // pointToPosition returns -1 off any cell. Fixed tiles and the dragged app itself are not
        // targets.
        int pos = gridView.pointToPosition(Math.round(drag.x), Math.round(drag.y));
        TileItem target = null;
        if (pos >= 0 && pos < items.size()) {
            TileItem item = items.get(pos);
            if (item.kind == 1 || (item.kind == 2 && !item.entry.key.equals(drag.key))) target = item;
        }
        int hover = target != null ? pos : -1;
        // The adapter is notified only when the hover changes, not on every move.
        if (hover != hoverPosition || target != drag.target) {
            drag.target = target;
            hoverPosition = hover;
            adapter.notifyDataSetChanged();
        }
    }

    public final void drop(String key, TileItem target) {
        // No target means a release over empty space, a fixed tile or the app itself, which opens
        // the app's menu.
        if (target == null) {
            PanelListener listener = pageCallback;
            if (listener != null) listener.onAppMenu(key);
            return;
        }
        // Dropping on a folder moves the app into it. Dropping on another app creates a new folder
        // holding the target first and then the dragged app. The grid is then rebuilt with the
        // current search text.
        folderStore.load(recipe -> {
            if (target.kind == 1) {
                recipe.moveAppToFolder(target.info.key, key);
            } else {
                ItemGroup group = recipe.createFolder("文件夹");
                recipe.moveAppToFolder(group.key, target.entry.key);
                recipe.moveAppToFolder(group.key, key);
            }
        });
        refreshList(searchInput.getText().toString());
    }

    /** Shows a folder's apps in the overlay; a tap picks one. */
    public final void openFolder(String key) {
        // An unknown folder key closes the overlay instead.
        ItemGroup group = folderStore.getRecipe().findFolder(key);
        if (group == null) {
            overlay.hide();
            expandedFolder = null;
            return;
        }
        expandedFolder = key;
        Context context = getContext();
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        for (Object o : group.items) {
            // Folder entries are used as app keys for the icon, the label and the pick.
            String pkg = (String) o;
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(UiStyle.dpToPx(context, 56));
            row.setBackground(UiStyle.createRippleBackground(context, 0, 12));
            android.widget.ImageView icon = new android.widget.ImageView(context);
            icon.setImageDrawable(appSource.getIcon(pkg));
            row.addView(icon, new LinearLayout.LayoutParams(UiStyle.dpToPx(context, 40), UiStyle.dpToPx(context, 40)));
            TextView label = UiStyle.createTextView(context, appSource.labelOf(pkg), 16, UiStyle.inactiveTextColor);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, -2, 1f);
            labelParams.leftMargin = UiStyle.dpToPx(context, 14);
            row.addView(label, labelParams);
            row.setOnClickListener(v -> pick(pkg));
            row.setOnLongClickListener(v -> {
                PanelListener listener = pageCallback;
                if (listener != null) listener.onAppMenu(pkg);
                return true;
            });
            list.addView(row);
        }
        // The list goes into the overlay under the folder's title.
        overlay.addPanel(group.title, null, list);
    }

    /** A line under the search box; an error stays longer. */
    public final void showToast(String text, boolean error) {
        tipView.setText(text);
        tipView.setTextColor(error ? UiStyle.dangerColor : UiStyle.hintColor);
        tipView.setVisibility(View.VISIBLE);
        // Reposting hideTip restarts the timer, so only the latest tip's delay counts.
        removeCallbacks(hideTip);
        postDelayed(hideTip, error ? 4000 : 2500);
    }

    /** An app installed or removed (AppRepository.invalidate) shows at once in the open page. */
    public final Runnable appsChanged = this::refreshOpenPage;

    /**
     * Skipped while the panel is hidden or fading out; the next openPageFull rebuilds the list
     * anyway.
     */
    public final void refreshOpenPage() {
        if (isInteractive()) refreshList(searchInput.getText().toString());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // addIfAbsent avoids a duplicate registration when the panel is reattached. Removing the
        // listener on detach stops the repository from holding the panel.
        appSource.changeListeners.addIfAbsent(appsChanged);
    }

    @Override
    protected void onDetachedFromWindow() {
        appSource.changeListeners.remove(appsChanged);
        super.onDetachedFromWindow();
    }

    public final boolean isInteractive() {
        return getVisibility() == View.VISIBLE && !closing;
    }

    public final void animateOut() {
        // Ignored while hidden or already closing. The closing flag also blocks repeated taps
        // during the 180 ms fade.
        if (!isInteractive()) return;
        if (!ValueAnimator.areAnimatorsEnabled()) {
            dismiss();
            return;
        }
        closing = true;
        // dismiss runs at the end of the fade and restores full alpha.
        animate().alpha(0f).setDuration(180).withEndAction(this::dismiss).start();
    }

    public final void dismiss() {
        // Canceling a running fade keeps its end action from running dismiss a second time.
        animate().cancel();
        closing = false;
        InputMethodManager im = getContext().getSystemService(InputMethodManager.class);
        if (im != null) im.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        overlay.hide();
        setVisibility(View.GONE);
        setAlpha(1f);
        // With the listener, the drag and all posted tasks cleared, late callbacks find nothing to
        // act on.
        pageCallback = null;
        dragState = null;
        expandedFolder = null;
        pendingViews.clear();
        removeCallbacks(dismissTask);
        removeCallbacks(scrollTask);
        removeCallbacks(hideTip);
    }
}
