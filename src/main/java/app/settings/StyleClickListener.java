/*
 * Handles two buttons in the lyric style section: kind 0 resets the look of the theme being edited
 * to a fresh LyricStyle and commits it, and any other kind asks for a font file.
 */
package app.settings;

import android.view.View;

import app.desktop.LayoutConfig;
import app.desktop.LyricStyle;
import app.desktop.RecipeStore;
import app.launcher.ActionConsumer;
import app.launcher.AppUtils;

public final class StyleClickListener implements View.OnClickListener
{
    public final int kind; public final LyricStyleSection owner;
    public StyleClickListener(final LyricStyleSection owner, final int kind)
    { this.owner = owner; this.kind = kind; }
    @Override
    public final void onClick(final View view)
    {
        final LyricStyleSection self = this.owner;
        switch (this.kind)
        {
            case 0: 
                final String str = LyricStyleSection.theme;
                final RecipeStore group = self.pendingGroup;
                final LayoutConfig layout = group.getRecipe();
                final LyricStyle values = new LyricStyle();
                // The static theme picks which look is replaced: "immerse" and "card" have their
                // own, and any other value resets lyricLook.
                if ("immerse".equals(str)) layout.immerseLook = values;
                else if ("card".equals(str)) layout.widgetLyricLook = values;
                else layout.lyricLook = values; AppUtils.applyState(group, group.recipe);
                break;
            // The request lists font MIME types, plus octet-stream, and the .ttf, .otf and .ttc
            // extensions; the picked file is passed to ActionConsumer with kind 5.
            default: ImagePicker.showPickSourceDialog(self, new PickRequest(6, "*/*", new String[]{"font/ttf", "font/otf", "font/collection", "font/sfnt", "application/x-font-ttf", "application/x-font-otf", "application/font-sfnt", "application/vnd.ms-opentype", "application/octet-stream"}, 0, new String[]{".ttf", ".otf", ".ttc"}, "字体文件", new ActionConsumer(self, 5))); break;
        }
    }
}
