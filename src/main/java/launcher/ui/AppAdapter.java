/*
 * Binds the picker panel's item list to grid cells, building each cell as a vertical card of icon,
 * two-line title and optional one-line subtitle. getView reuses a recycled card only when its tag
 * matches the icon size for the current settings. It then resets what a previous binding may have
 * changed and fills the card by the item's kind: a tile spec, a group drawn as an icon grid, or a
 * single entry. Hover position and drag state are read from the panel on each bind, so the grid
 * must be re-bound to show changes to them.
 */
package launcher.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Supplier;

import app.action.AppRepository;
import app.action.LabelledText;
import app.ui.GradientIconDrawable;
import app.ui.UiStyle;

public final class AppAdapter extends BaseAdapter {
    /**
     * The adapter keeps no copy of the items; count and items are read from panel.items on every
     * call, so that list and the grid's notification must change together.
     */
    public final AppPickerPanel panel;

    public AppAdapter(AppPickerPanel panel) {
        this.panel = panel;
    }

    @Override
    public final int getCount() {
        return panel.items.size();
    }

    @Override
    public final Object getItem(int pos) {
        return panel.items.get(pos);
    }

    @Override
    public final long getItemId(int pos) {
        // Ids are plain positions, so an item's id changes whenever items before it are added or
        // removed.
        return pos;
    }

    @Override
    public final View getView(int pos, View convertView, ViewGroup parent) {
        AppPickerPanel panel = this.panel;
        Context context = panel.getContext();
        LinearLayout card;
        // A recycled card is only reused when it was built for the current icon size
        if (convertView instanceof LinearLayout
                && Integer.valueOf(!panel.largeIcons ? 56 : UiStyle.getScaledScreenWidth(panel.getContext()) < 600 ? 64 : 72).equals(convertView.getTag())) {
            card = (LinearLayout) convertView;
        } else {
            card = new LinearLayout(context);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setGravity(Gravity.CENTER_HORIZONTAL);
            card.setPadding(UiStyle.dpToPx(context, 6), UiStyle.dpToPx(context, 12), UiStyle.dpToPx(context, 6), UiStyle.dpToPx(context, 10));
            // Placeholder only; every bind replaces it with the hover or ripple background further
            // down.
            card.setBackground(UiStyle.createRippleBackground(context, Color.TRANSPARENT, 16));

            // Same rule as the reuse check: 56dp for small icons, otherwise 64dp below 600 scaled
            // width and 72dp from 600 up; e.g. large icons on a 720 wide screen give 72, so a
            // recycled card tagged 56 is rebuilt.
            int iconSize = !panel.largeIcons ? 56 : UiStyle.getScaledScreenWidth(panel.getContext()) < 600 ? 64 : 72;
            card.setTag(Integer.valueOf(iconSize));
            ImageView iconView = new ImageView(context);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(UiStyle.dpToPx(context, iconSize), UiStyle.dpToPx(context, iconSize));
            card.addView(iconView, iconParams);

            TextView titleView = UiStyle.createTextView(context, "", 13, UiStyle.inactiveTextColor);
            // A fixed two lines keep every title block the same height whether the text wraps or
            // not.
            titleView.setMinLines(2);
            titleView.setMaxLines(2);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            titleView.setLineSpacing(0, 0.95f);
            titleView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2);
            titleParams.topMargin = UiStyle.dpToPx(context, 8);
            card.addView(titleView, titleParams);

            TextView descView = UiStyle.createTextView(context, "", 11, UiStyle.hintColor);
            descView.setSingleLine(true);
            descView.setEllipsize(TextUtils.TruncateAt.END);
            descView.setGravity(Gravity.CENTER);
            // Hidden by default; only single-entry items with a non-null subtitle show it.
            descView.setVisibility(View.GONE);
            LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(-1, -2);
            descParams.topMargin = UiStyle.dpToPx(context, 3);
            card.addView(descView, descParams);
        }

        // Child indexes follow the addView order above: icon, title, subtitle.
        ImageView iconView = (ImageView) card.getChildAt(0);
        TextView titleLabel = (TextView) card.getChildAt(1);
        TextView descLabel = (TextView) card.getChildAt(2);

        TileItem item = (TileItem) panel.items.get(pos);
        // Undo anything a previous binding of this recycled card may have changed before applying
        // the new item.
        iconView.setImageTintList(null);
        iconView.setBackground(null);
        iconView.setPadding(0, 0, 0, 0);
        titleLabel.setTextColor(UiStyle.inactiveTextColor);
        descLabel.setVisibility(View.GONE);

        int type = item.kind;
        LabelledText data = item.entry;

        // Kind 0 is a tile spec: its supplier's icon, or a gradient icon built from the spec's
        // kind when it has none, with the title in the highlight color.
        if (type == 0) {
            TileSpec spec = item.source;
            Supplier<Drawable> iconProvider = spec.iconSupplier;
            Drawable icon = iconProvider != null ? iconProvider.get() : new GradientIconDrawable(context, spec.kind, 0, false);
            iconView.setImageDrawable(icon);
            titleLabel.setText(spec.label);
            titleLabel.setTextColor(UiStyle.highlightColor);
        } else {
            AppRepository repo = panel.appSource;
            if (type == 1) {
                // Kind 1 is a group, drawn as a grid of its member icons with the group's title.
                iconView.setImageDrawable(new IconGridDrawable(context, repo, item.items));
                titleLabel.setText(item.info.title);
            } else {
                // Any other kind is a single entry whose icon comes from the repository by key.
                Drawable icon = repo.getIcon(data.key);
                iconView.setImageDrawable(icon);
                CharSequence title = data.title;
                String fullTitle = title.toString();
                int splitIndex = fullTitle.indexOf(" · ");
                // A title with a " · " separator after its first character is split onto two lines
                // only when it does not fit on one.
                if (splitIndex > 0) {
                    // Subtracts the card's 6dp left and right padding from the column width.
                    int availableWidth = panel.gridView.getColumnWidth() - UiStyle.dpToPx(panel.getContext(), 12);
                    // The negated <= splits only when the measured text is wider than the space;
                    // e.g. "Notes · Work" measuring 150px in 120px becomes "Notes" and "Work".
                    if (availableWidth > 0 && !(titleLabel.getPaint().measureText(fullTitle) <= (float) availableWidth)) {
                        String prefix = fullTitle.substring(0, splitIndex);
                        // +3 skips the space, dot and space of the separator.
                        String suffix = fullTitle.substring(splitIndex + 3);
                        title = prefix + "\n" + suffix;
                    }
                }
                titleLabel.setText(title);
                String sub = item.subtitle;
                if (sub != null) {
                    descLabel.setText(sub);
                    descLabel.setVisibility(View.VISIBLE);
                }
            }
        }

        // The hovered card gets a stroked outline and a 6% enlargement; every other card gets the
        // plain ripple and normal scale.
        boolean isHovering = pos == panel.hoverPosition;
        Drawable bg = isHovering ? UiStyle.createStrokedDrawable(context, UiStyle.disabledTextColor, 16, UiStyle.highlightColor, 1.5f) : UiStyle.createRippleBackground(context, 0, 16);
        card.setBackground(bg);
        card.setScaleX(isHovering ? 1.06f : 1.0f);
        card.setScaleY(isHovering ? 1.06f : 1.0f);

        DragState state = panel.dragState;
        // Dims to 30% the single-entry card whose key is being dragged while the drag has no
        // target.
        card.setAlpha(state != null && state.target == null && type == 2 && data.key.equals(state.key) ? 0.3f : 1.0f);
        return card;
    }
}
