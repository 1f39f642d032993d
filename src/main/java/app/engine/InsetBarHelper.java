/*
 * Adds a 1-pixel-high, non-focusable, non-touchable window at the top of a given display and marks
 * it, via reflection, as providing insets. addInsetBar builds the layout params, lets enableInsets
 * fill in the insets field, and adds the view through the display's own WindowManager. Any failure
 * anywhere returns null.
 */
package app.engine;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashSet;

/**
 * 在各个显示器上挂一条 1 像素高、不取焦点、不可触摸的窗口，并通过反射让它提供 inset。
 * 每个显示器用 createDisplayContext(display) 拿到自己的 WindowManager。
 */
public abstract class InsetBarHelper {

    public static final HashSet excludedPackages = new HashSet(Arrays.asList("com.tencent.mm"));

    /**
     * 在指定显示器上添加 inset 条窗口，返回它的 View。
     * 失败时记日志并返回 null，不抛出。
     */
    public static View addInsetBar(Context context, Display display) {
        try {
            // A display context is used so that the WindowManager and the View belong to that
            // display rather than the default one.
            Context displayCtx = context.createDisplayContext(display);
            WindowManager wmgr = displayCtx.getSystemService(WindowManager.class);

            View view = new View(displayCtx);

            WindowManager.LayoutParams attrs = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    /* 高 1 像素 */
                    1,
                    /* 非公开的系统窗口类型 */
                    2041,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            attrs.gravity = Gravity.TOP;
            attrs.setTitle("YecaiInsetBar");
            // Reflection errors thrown here are caught below, so a failure cancels the whole add
            // and returns null.
            enableInsets(attrs);

            wmgr.addView(view, attrs);
            return view;
        } catch (Throwable e) {
            Log.w("YecaiInsetBar", "add on display " + display.getDisplayId() + ": " + e);
            return null;
        }
    }

    /**
     * 让窗口提供 inset：有 providesInsetsTypes 字段就直接写入；
     * 没有则构造一个 InsetsFrameProvider，放进数组写入 providedInsets。
     */
    public static void enableInsets(WindowManager.LayoutParams attrs)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException,
                    NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        try {
            // Newer layout path: if the field exists, it is set to a one-element int array {0}.
            Field f = WindowManager.LayoutParams.class.getField("providesInsetsTypes");
            f.set(attrs, new int[] { 0 });
        } catch (NoSuchFieldException ignored) {
            // Fallback path: if the class or a constructor cannot be found, the exception
            // propagates to addInsetBar.
            Class ifpClass = Class.forName("android.view.InsetsFrameProvider");

            Object ifpInst;
            try {
                Constructor ifpCtor = ifpClass.getConstructor(int.class);
                // Prefers a one-argument constructor taking 0; otherwise the three-argument one is
                // called with a new Binder as owner, index 0 and type 1.
                ifpInst = ifpCtor.newInstance(0);
            } catch (NoSuchMethodException ignored2) {
                // 没有单参构造时用 (owner, index, type) 三参构造
                Constructor ifpCtor = ifpClass.getConstructor(Object.class, int.class, int.class);
                ifpInst = ifpCtor.newInstance(new Binder(), 0, 1);
            }

            // The field expects an array of the provider type, so a typed one-element array is
            // created through reflection rather than an Object[].
            Object arr = Array.newInstance(ifpClass, 1);
            Array.set(arr, 0, ifpInst);
            Field f = WindowManager.LayoutParams.class.getField("providedInsets");
            f.set(attrs, arr);
        }
    }

}
