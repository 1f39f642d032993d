/*
 * Tests MapLaunchHelper.navigateTo, which builds a view intent per target map package, and the
 * application's own handling of the map's SEND broadcast, which keeps NaviCache's current
 * guidance. No receiver is registered here, so the second test depends on the application's setup.
 */
package app.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import cn.elrerex.launcher.YecaiApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapLaunchHelperTest {

    @Test
    public void aDestinationGoesToEachKindOfMapInItsOwnForm() {
        YecaiApp app = (YecaiApp) RuntimeEnvironment.getApplication();
        // The keyword is UTF-8 percent-encoded with the space as %20, not '+'. The package pins
        // the intent to that app, and FLAG_ACTIVITY_NEW_TASK is needed because the start comes
        // from an application context.
        MapLaunchHelper.navigateTo(app, "人民 广场", "com.autonavi.minimap", null, "测试", null);
        Intent amap = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, amap.getAction());
        assertEquals("com.autonavi.minimap", amap.getPackage());
        assertEquals("androidamap://keywordNavi?sourceApplication=yecai&keyword=%E4%BA%BA%E6%B0%91%20%E5%B9%BF%E5%9C%BA&style=2",
                amap.getDataString());
        assertTrue((amap.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        MapLaunchHelper.navigateTo(app, "外滩", "com.baidu.BaiduMap", null, "测试", null);
        Intent baidu = shadowOf(app).getNextStartedActivity();
        assertEquals("com.baidu.BaiduMap", baidu.getPackage());
        assertEquals("baidumap://map/navi?query=%E5%A4%96%E6%BB%A9&src=andr.elrerex.yecai", baidu.getDataString());

        // No map app: the system picks one for geo:.
        MapLaunchHelper.navigateTo(app, "外滩", null, null, "测试", null);
        // With no package given, the intent carries no package and a geo URI at 0,0 with the place
        // as its query.
        Intent geo = shadowOf(app).getNextStartedActivity();
        assertNull(geo.getPackage());
        assertEquals("geo:0,0?q=%E5%A4%96%E6%BB%A9", geo.getDataString());
    }

    @Test
    public void amapsGuidanceBroadcastSetsTheCurrentGuidanceUntilNavigationEnds() {
        YecaiApp app = (YecaiApp) RuntimeEnvironment.getApplication();
        // Worked: the road name is trimmed, and the distance string "1234.6" is rounded to 1235.
        // The time 300 is kept. cameraSpeed stays −1 even though LIMITED_SPEED is 60.
        app.sendBroadcast(new Intent("AUTONAVI_STANDARD_BROADCAST_SEND").putExtra("KEY_TYPE", 10001)
                .putExtra("NEXT_ROAD_NAME", " 南京东路 ").putExtra("ROUTE_REMAIN_DIS", "1234.6")
                .putExtra("ROUTE_REMAIN_TIME", 300).putExtra("LIMITED_SPEED", 60));
        shadowOf(Looper.getMainLooper()).idle();
        NaviInfo info = NaviCache.getCurrent();
        assertEquals("南京东路", info.nextRoadName);
        assertEquals(1235, info.routeRemainDis);
        assertEquals(300, info.routeRemainTime);
        assertEquals(-1, info.cameraSpeed);

        // KEY_TYPE 10019 with EXTRA_STATE 9 ends navigation and clears the current guidance.
        app.sendBroadcast(new Intent("AUTONAVI_STANDARD_BROADCAST_SEND").putExtra("KEY_TYPE", 10019).putExtra("EXTRA_STATE", 9));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(NaviCache.getCurrent());
    }
}
