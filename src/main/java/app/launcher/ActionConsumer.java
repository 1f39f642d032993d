/*
 * Routes one picked value to one of nine handlers chosen by kind, each casting target to its own
 * page, menu or activity type and the argument to a String or Uri. Recipe-editing kinds write a
 * field through getRecipe() and then hand the store and its recipe to AppUtils.applyState, while
 * the others call one method on target. Any other kind swaps the roles: the argument is a
 * PanelListener and target is the picked String.
 */
package app.launcher;

import android.net.Uri;
import android.widget.ImageView;

import cn.elrerex.launcher.HomeActivity;

import java.util.function.Consumer;
import java.util.function.Function;

import app.desktop.WidgetSpec;
import app.settings.BackupPage;
import app.settings.DalroVoPage;
import app.settings.DockSettingsPage;
import app.settings.LyricStyleSection;
import app.settings.LyricsSettingsPage;
import app.settings.PetSettingsPanel;
import app.util.TextValues;
import launcher.ui.PanelListener;

/** Consumer shared by several call sites; {@code kind} picks the behavior in {@link #accept}. */
public final class ActionConsumer implements Consumer {
    public final int kind;
    /**
     * Each constant names one case of accept; the values run from 0 to 8, and any other kind lands
     * in the default branch.
     */
    static final int K_SET_QUICK_BG = 0, K_BIND_IMAGE = 1, K_MAKE_CUSTOM_WIDGET = 2,
            K_SETTINGS_IMPORT = 3, K_BOOT_ANIM_PICK = 4, K_IMPORT_FONT = 5,
            K_SET_MUSIC_APP = 6, K_UPLOAD_PHOTO = 7, K_CHOOSE_APP = 8;
    /**
     * Its runtime type must match kind, because accept casts it without checking; a mismatch
     * throws ClassCastException.
     */
    public final Object target;
    /** Set only by the action editor's app row: the picked package is handed to it. */
    public final Function onPick;

    /**
     * Leaves onPick null, so K_MAKE_CUSTOM_WIDGET wraps the name as a widget spec for a
     * ValueConsumer target.
     */
    public ActionConsumer(Object target, int kind) {
        this(target, null, kind);
    }

    public ActionConsumer(Object target, Function onPick, int kind) {
        this.kind = kind;
        this.target = target;
        this.onPick = onPick;
    }

    @Override
    public final void accept(Object _x) {
        switch (kind) {
            case K_SET_QUICK_BG: {
                String path = (String) _x;
                var s = ((HomeActivity) target).recipeStore;
                // The parsed path is stored first, and only then is the store passed to applyState
                // with its recipe field.
                s.getRecipe().quickBg = TextValues.parse(path);
                AppUtils.applyState(s, s.recipe);
                break;
            }
            case K_BIND_IMAGE: {
                String key = (String) _x;
                HomeMenus menus = (HomeMenus) target;
                ImageView view = (ImageView) menus.imageViews.get(key);
                // A key with no registered view, or a view no longer attached to a window, is
                // skipped rather than bound.
                if (view != null && view.isAttachedToWindow()) {
                    menus.bindImage(view, key);
                }
                break;
            }
            case K_MAKE_CUSTOM_WIDGET: {
                String widgetName = (String) _x;
                // When onPick is set, target is never read for this kind.
                if (onPick != null) onPick.apply(widgetName);
                else ((ValueConsumer) target).accept(WidgetSpec.ofWidget(widgetName));
                break;
            }
            case K_SETTINGS_IMPORT: {
                Uri uri = (Uri) _x;
                ((BackupPage) target).importFromFile(uri);
                break;
            }
            case K_BOOT_ANIM_PICK: {
                Uri uri = (Uri) _x;
                ((DalroVoPage) target).pickAnimation(uri);
                break;
            }
            case K_IMPORT_FONT: {
                Uri uri = (Uri) _x;
                ((LyricStyleSection) target).importFont(uri);
                break;
            }
            case K_SET_MUSIC_APP: {
                String pkg = (String) _x;
                var s = ((LyricsSettingsPage) target).pendingGroup;
                s.getRecipe().musicApp = pkg;
                AppUtils.applyState(s, s.recipe);
                break;
            }
            case K_UPLOAD_PHOTO: {
                Uri uri = (Uri) _x;
                ((PetSettingsPanel) target).uploadPhoto(uri);
                break;
            }
            case K_CHOOSE_APP: {
                String widgetName = (String) _x;
                var page = (DockSettingsPage) target;
                // The widget name is wrapped with the fixed value 5 and loaded into the page's
                // pending group, and then the page is refreshed.
                page.pendingGroup.load(new RequestHandler(widgetName, 5));
                page.refreshActivity();
                break;
            }
            default: {
                // Here the argument is the listener and target holds the picked value.
                ((PanelListener) _x).onPick((String) target);
                break;
            }
        }
    }
}
