/*
 * Clears the service's pending long-press reference before anything else, so it is dropped even
 * when a drag cancels the press; only without a drag does it set longPressed, give haptic feedback
 * and run the current recipe's ballLong action.
 */
package app.action;

import cn.elrerex.launcher.YecaiApp;
import cn.elrerex.launcher.system.BallService;

// 悬浮球用的延时任务：mode 0 调 update()，其余为长按到时的处理
public final class BallTask implements Runnable {
	public final int mode;
	public final BallService service;

	public BallTask(BallService svc, int m) {
		this.mode = m;
		this.service = svc;
	}
	@Override
	public final void run() {
		BallService ref = service;
		switch(mode) {
			case 0 : {
				ref.update();
				} break;
			default : {
				ref.longPressTask = null;
				if (ref.dragging) return;
				ref.longPressed = true;
				ref.ballView.performHapticFeedback(0);
				BallService.runAction(ref, YecaiApp.instance.ruleEngine.getRecipe().ballLong);
			} break;
		}
	}
}
