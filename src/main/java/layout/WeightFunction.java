/*
 * Maps an object to an integer sort weight chosen by v: a box's area, an app category rank from 0
 * to 3, or a snapshot's flags. The cast depends on v, so an argument of the wrong type throws
 * ClassCastException.
 */
package layout;

import app.action.LabelledText;
import app.engine.FloatMapManager;
import app.engine.FloatMapScanner;
import app.engine.TaskSnapshotData;

import java.util.function.ToIntFunction;

/**
 * 排序权重：0=窗面积 width*height，1=应用类别(0~3)，其余=快照标志位。
 */
public record WeightFunction(int v) implements ToIntFunction {

    @Override
    public int applyAsInt(Object context) {
		return switch (this.v) {
			case 0 -> {
				Box x = (Box)context;
				yield x.width * x.height;
			}
			case 1 -> {
				LabelledText weight = (LabelledText)context;
				// The first matching test wins: allowed packages rank 0, listed other apps 1, map
				// apps 2, and everything else 3.
				if (FloatMapManager.isAllowedPackage(weight.key))
					yield 0;
				if (weight.key != null && FloatMapScanner.otherApps.contains(weight.key))
					yield 1;
				if (FloatMapScanner.isMapApp(weight.key, weight.title.toString()))
					yield 2;
				yield 3;
			}
			default -> ((TaskSnapshotData)context).snapshotFlags;
		};
    }
}
