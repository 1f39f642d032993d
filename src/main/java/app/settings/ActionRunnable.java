/*
 * Runnable that runs one of two pet-settings actions, chosen by kind. Kind 0 deletes a saved
 * vehicle by key. When that vehicle is the current recipe's petCar, it resets petCar to the first
 * vehicle type key and calls AppUtils.applyState with the store and recipe. Any other kind opens a
 * photo-source dialog whose title depends on the key.
 */
package app.settings;

import android.app.AlertDialog;

import app.desktop.RecipeStore;
import app.launcher.AppUtils;
import app.pet.CarStore;

public final class ActionRunnable implements Runnable {
    public final int kind;
    public final PetSettingsPanel owner;
    public final String name;
    public ActionRunnable(PetSettingsPanel owner, String name, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.name = name;
    }
    @Override public final void run() {
        String key = name;
        PetSettingsPanel p = owner;
        switch (kind) {
            case 0: {
                // The deletion runs first, and the comparison below uses the key held by this
                // runnable, so the recipe is only touched when it still names the deleted vehicle.
                CarStore.deleteCar(p.activity, key);
                RecipeStore recipe = p.pendingGroup;
                if (key.equals(recipe.getRecipe().petCar)) { // 删的是正在用的：退回默认
                    recipe.getRecipe().petCar = CarStore.carTypeKeys[0];
                    AppUtils.applyState(recipe, recipe.recipe);
                }
                return;
            }
            default: {
                AlertDialog.Builder b = p.viewBuilder.createDialog();
                String title;
                // The keys anime, group and car each get their own title; any other key gets the
                // generic photo-to-pet title.
                switch (key) {
                    case "anime":
                        title = "上传图片生成动漫萌伴";
                        break;
                    case "group":
                        title = "上传合照生成萌伴";
                        break;
                    case "car":
                        title = "用车辆照片做专属座驾";
                        break;
                    default:
                        title = "用照片生成宠物";
                }
                // Both list entries go to DialogClickListener kind 4, which receives the clicked
                // index; only the wording of the first entry changes for anime.
                b.setTitle(title)
                        .setItems(new String[]{"anime".equals(key) ? "从车机选图" : "从车机选照片", "用手机扫码传"},
                                new DialogClickListener(p, 4)).show();
                return;
            }
        }
    }
}
