/*
 * Raw Comparator whose behaviour is chosen by kind, with context cast to whatever that kind needs;
 * a mismatched context or element type fails with ClassCastException. Kinds 0, 2 and 4 and the
 * default sort descending by a looked-up number, kind 1 sorts ascending by weight, kind 3 sorts
 * labels by collator order, and kind 5 puts map apps first.
 */
package app.net;

import app.action.LabelledText;
import app.engine.CardEngine;
import app.engine.FloatMapScanner;
import layout.LaneLayout;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.text.Collator;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;

/** 单一比较器类，按 kind 选择 7 种排序方式之一，context 为排序所需的数据。 */
public final class SortComparator implements Comparator {
    public final int kind;
    public final Object context;

    public SortComparator(final Object context, final int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final int compare(final Object o1, final Object o2) {
        switch (kind) {
            case 0: {
                int[] a = (int[]) o1, b = (int[]) o2;
                long[][] grid = (long[][]) context;
                // Elements are [row, col] pairs; a null row, or a column past the row's end,
                // counts as 0. Comparing b before a gives descending order, so values 5 and 9 put
                // 9 first.
                long vb = grid[b[0]] != null && b[1] < grid[b[0]].length ? grid[b[0]][b[1]] : 0L;
                long va = grid[a[0]] != null && a[1] < grid[a[0]].length ? grid[a[0]][a[1]] : 0L;
                return Long.compare(vb, va);
            }
            case 1: {
                Integer a = (Integer) o1, b = (Integer) o2;
                LaneLayout layout = (LaneLayout) context;
                double[] weights = layout.weights;
                // Integer elements index layout.weights, and the smaller weight comes first.
                return Double.compare(weights[a], weights[b]);
            }
            case 2: {
                String a = (String) o1, b = (String) o2;
                LinkedHashMap<String, Integer> counts = (LinkedHashMap<String, Integer>) context;
                return counts.get(b).intValue() - counts.get(a).intValue();
            }
            case 3: {
                LabelledText a = (LabelledText) o1, b = (LabelledText) o2;
                return ((Collator) context).compare(a.label.toString(), b.label.toString());
            }
            case 4: {
                String a = (String) o1, b = (String) o2;
                HashMap<String, Long> ftime = (HashMap<String, Long>) context;
                return Long.compare(ftime.get(b), ftime.get(a));
            }
            case 5: {
                PackageInfo a = (PackageInfo) o1, b = (PackageInfo) o2;
                ApplicationInfo appInfo = a.applicationInfo;
                PackageManager pm = (PackageManager) context;
                // The negation turns map apps into false, and false sorts before true, so map apps
                // come first.
                return Boolean.compare(
                        !FloatMapScanner.isMapApp(a.packageName, FloatMapScanner.getAppLabel(pm, appInfo)),
                        !FloatMapScanner.isMapApp(b.packageName, FloatMapScanner.getAppLabel(pm, b.applicationInfo)));
            }
            default: {
                String a = (String) o1, b = (String) o2;
                CardEngine engine = (CardEngine) context;
                Long va = (Long) engine.flags.get(a), vb = (Long) engine.flags.get(b);
                // Missing flags count as 0, so absent keys fall after any positive value.
                return Long.compare(vb != null ? vb : 0L, va != null ? va : 0L);
            }
        }
    }
}
