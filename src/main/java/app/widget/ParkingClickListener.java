/*
 * Handles taps on a parking card's buttons, choosing the behaviour by the action code fixed at
 * construction. Codes 0 and 2 save the current spot through the card. Code 1 opens the coordinates
 * stored in the "parking" preferences in a map app. Any other code wipes those preferences and
 * refreshes the card's buttons.
 */
package app.widget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import java.util.Locale;

import app.action.ActionDispatcher;
import app.action.LauncherUtils;
import app.action.MapLaunchHelper;
import app.action.AppCategories;
import app.action.RateLimitedLog;
import app.action.ConfigParser;

public final class ParkingClickListener implements View.OnClickListener {
    public final int action;
    public final ParkingCard card;

    public ParkingClickListener(ParkingCard card, int action) {
        this.action = action;
        this.card = card;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0: card.saveParkingSpot(); break;
            case 1: {
                ParkingCard t = card;
                SharedPreferences cfg = t.getContext().getSharedPreferences("parking", Context.MODE_PRIVATE);
                // When nothing is saved, both coordinates read as 0, so the map still opens at 0,0
                // rather than being skipped.
                float lat = cfg.getFloat("lat", 0f), lon = cfg.getFloat("lon", 0f);
                Context ctx = t.getContext();
                // Locale.ROOT keeps a dot as the decimal separator so the geo URI parses. For
                // example, 31.2 and 121.5 become 31.200000,121.500000 in both the centre and the
                // labelled query.
                String geo = String.format(Locale.ROOT,
                        "geo:%f,%f?q=%f,%f(停车位置)", lat, lon, lat, lon);
                try {
                    String fg = ActionDispatcher.findForegroundPackage();
                    ConfigParser mapApp = MapLaunchHelper.resolveMapApp(ctx, fg);
                    String mp = mapApp == null ? null : (String) mapApp.value;
                    String nav = null;
                    // The foreground-linked map app is used directly only when its package, with
                    // the user suffix stripped, is categorised as navigation and it resolves a
                    // view intent for this URI.
                    if (mp != null
                            && "导航".equals(AppCategories.packageCategories.get(LauncherUtils.stripUserSuffix(mp)))) {
                        Intent probe = MapLaunchHelper.buildViewIntent(geo, mp);
                        if (ctx.getPackageManager().resolveActivity(probe, 0) != null)
                            nav = mp;
                    }
                    // Otherwise another navigation app is searched for. If none is found, a system
                    // chooser is started with FLAG_ACTIVITY_NEW_TASK, because the view's context
                    // need not be an activity.
                    if (nav == null) nav = MapLaunchHelper.findNavApp(ctx, geo);
                    if (nav != null)
                        MapLaunchHelper.startNavIntent(ctx,
                                nav, MapLaunchHelper.buildViewIntent(geo, nav), fg);
                    else
                        ctx.startActivity(Intent.createChooser(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(geo)), "用哪个地图打开")
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Throwable err) {
                    // Any failure during lookup or launch, including no activity for the chooser,
                    // ends in a log entry and a short toast instead of a crash.
                    RateLimitedLog.logError("ParkingCard.findCar", err);
                    Toast.makeText(ctx, "这台机器上没有能打开位置的地图应用",
                            Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 2: card.saveParkingSpot(); break;
            default: {
                ParkingCard st = card;
                st.getContext().getSharedPreferences("parking",
                        Context.MODE_PRIVATE).edit().clear().apply();
                st.refreshButtons();
                break;
            }
        }
    }
}
