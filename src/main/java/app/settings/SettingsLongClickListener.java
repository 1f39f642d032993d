/*
 * Handles long presses for several unrelated views, with kind fixing what target and extra are.
 * Every case returns true, which marks the long press as consumed so no click follows it.
 */
package app.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.action.ToolInfo;
import app.pet.CarStore;
import app.widget.ParkingCard;

import launcher.ui.ItemPopup;
import launcher.ui.StatusListener;

public final class SettingsLongClickListener implements View.OnLongClickListener {
  public final int kind;
  public final Object target;
  public final Object extra;

  public SettingsLongClickListener(int kind, Object target, Object extra) {
    this.kind = kind;
    this.target = target;
    this.extra = extra;
  }

  @Override
  public final boolean onLongClick(View view) {
      switch (this.kind) {
        case 0:
          // Asks before uninstalling the tool and warns that the system's own uninstall dialog
          // comes next; confirming hands the page and tool to DialogClickListener3 kind 7.
          ToolsSettingsPage page = (ToolsSettingsPage) this.target;
          AlertDialog.Builder builder = page.viewBuilder.createDialog();
          ToolInfo tool = (ToolInfo) this.extra;
          builder
              .setTitle("卸载「" + tool.title + "」？")
              .setMessage("接下来是系统的卸载确认框，在那里点「卸载」才真的卸。")
              .setPositiveButton("卸载", new DialogClickListener3(7, page, tool))
              .setNegativeButton("取消", null)
              .show();
          return true;
        case 1:
          PetSettingsPanel petPanel = (PetSettingsPanel) this.target;
          petPanel.getClass();
          String carId = (String) this.extra;
          // Asks before deleting the car, titled with its display name; the deletion itself is
          // ActionRunnable kind 0 for this car id.
          petPanel.confirmDelete("删掉「" + CarStore.carDisplayName(carId) + "」？", "连同萌伴开它的样子一起删掉。", "要再做得重新买一辆。", carId, new ActionRunnable(petPanel, carId, 0));
          return true;
        case 2:
          // extra is a Runnable array read at press time, so whatever runnable is in slot 0 at
          // that moment is posted on the FrameLayout after 100 ms.
          Runnable runnable = ((Runnable[]) this.extra)[0];
          ((FrameLayout) this.target).postDelayed(runnable, 100L);
          return true;
        case 3:
          StatusListener statusListener = ((ItemPopup) this.target).listener;
          // Forwards the item key and the pressed view only when the popup has a listener.
          if (statusListener != null) {
            statusListener.onShow((String) this.extra, view);
          }
          return true;
        default:
          ParkingCard parkingCard = (ParkingCard) this.target;
          // Clears every entry in the "parking" preferences and redraws the card's buttons. It
          // then shows a toast with extra as the Context; duration 0 is Toast.LENGTH_SHORT.
          parkingCard.getContext().getSharedPreferences("parking", 0).edit().clear().apply();
          parkingCard.refreshButtons();
          Toast.makeText((Context) this.extra, "已清除", 0).show();
          return true;
      }
    }
}
