/*
 * Finishable that forwards finish() to one method on the wrapped view. The view passed in must
 * match its kind, or the cast throws ClassCastException.
 */
package app.pet;

import android.view.View;

import launcher.ui.StatusBarView;

import app.action.Finishable;

public final class ViewActionTask implements Finishable {
   public final View view;
   public final int kind;

   @Override
   public final void finish() {

      // kind 0 wraps a CardImage, every other kind a StatusBarView
      switch (kind) {
         case 0:
            ((CardImage) view).onActionFinished();
            break;
         default:
            ((StatusBarView) view).updateWeather();
      }
   }

   public ViewActionTask(View view, int kind) {
      this.kind = kind;
      this.view = view;
   }
}
