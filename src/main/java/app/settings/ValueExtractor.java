/*
 * A Function chosen by kind: kinds 0, 1, 2 and any other unlisted kind read one LayoutConfig
 * field, and kind 3 picks a text colour for a String.
 */
package app.settings;

import java.util.function.Function;

import app.desktop.LayoutConfig;
import app.ui.UiStyle;
import app.ui.WallpaperRenderer;

public final class ValueExtractor implements Function
{
    public final int kind;
    public ValueExtractor(final int kind) { this.kind = kind; }
    @Override
    public final Object apply(final Object obj)
    {
        switch (this.kind)
        {
            case 0: return ((LayoutConfig)obj).leafLong;
            case 1: return ((LayoutConfig)obj).homeKey;
            case 2: return ((LayoutConfig)obj).ballTap;
            // Here the input must be a String, measured against UiStyle.surfaceColor; every other
            // kind casts to LayoutConfig and throws on anything else.
            case 3: return WallpaperRenderer.textColorFor((String)obj, UiStyle.surfaceColor);
            default: return ((LayoutConfig)obj).ballLong;
        }
    }
}
