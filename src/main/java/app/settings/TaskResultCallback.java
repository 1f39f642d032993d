/*
 * Success and error callback for the pet panel's background work; kind, fixed at construction,
 * selects the branch in both methods. Kind 0 handles each poll result: it stores the slot and
 * closes the waiting dialog once a newer level appears. For a finished job it either runs a
 * PetGenTask when the image already exists or starts an install, and it polls again after 3000 ms
 * while work continues. generatingId holds the level being installed so that repeated polls do not
 * start it twice; success kinds 2 and 4 and error kinds 3, 5 and 9 reset it to 0.
 */
package app.settings;

import cn.elrerex.launcher.SettingsActivity;

import java.io.IOException;

import app.desktop.RecipeStore;
import app.launcher.AppUtils;
import app.launcher.BackgroundTask;
import app.launcher.TaskCallback;
import app.net.AppExecutors;
import app.net.ErrorCallback;
import app.net.ResultCallback;
import app.pet.AppFiles;
import app.pet.CarStore;
import app.pet.ClockSlot;
import app.pet.PetCloudSync;
import app.pet.PetImages;
import app.pet.PetProfile;
import app.pet.PetRegistry;
import app.pet.PetState;

public final class TaskResultCallback implements ResultCallback, ErrorCallback {
    public final int kind;
    public final PetSettingsPanel owner;

    public TaskResultCallback(PetSettingsPanel owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void accept(Object payload) {
        switch (kind) {
            case 0:
                ClockSlot newSlot = (ClockSlot) payload;
                PetSettingsPanel self = owner;
                self.petState = newSlot;
                String imageKey = null;
                // loadError is cleared on each successful poll; error kind 1 sets it.
                self.loadError = null;
                PetState packet = newSlot.pet;
                // 出现了更新的任务就关掉等待对话框
                if (self.dialog != null && self.dialog.isShowing() && packet != null && packet.level > self.pendingIndex) {
                    SettingsUiBuilder.dismissSafely(self.dialog);
                    self.dialog = null;
                }
                if (packet != null && "done".equals(packet.status)) {
                    // Three job types share one pattern keyed by packet.level: "car" checks for a
                    // car image file, while "combine" and all other types check for an idle image,
                    // each under its own key.
                    if ("car".equals(packet.petType)) {
                        PetSettingsPanel owner2 = self;
                        String cid = AppUtils.concatInt("c", packet.level);
                        int lvl = packet.level;
                        SettingsActivity host = owner2.activity;
                        String tk = owner2.eventBus.readSecret("token");
                        // Nothing is started when this level is already being installed.
                        // generatingId is set before the install starts, so the next 3000 ms poll
                        // sees it.
                        if (owner2.generatingId != lvl) {
                            if (CarStore.carImageFile(host, cid).isFile()) {
                                AppExecutors.runOnDownloadThread(new PetGenTask(packet, tk, 1), new MultiCallback(2), new MultiCallback(0));
                            } else {
                                owner2.generatingId = lvl;
                                // Kinds 4 and 5 receive the install result: 4 sets petCar in the
                                // recipe, and 5 reports the failure.
                                AppExecutors.runOnBackgroundThread(new ItemInstallTask(owner2, tk, packet, 0), new TaskResultCallback(owner2, 4), new TaskResultCallback(owner2, 5));
                            }
                        }
                    } else if ("combine".equals(packet.petType)) {
                        PetSettingsPanel owner3 = self;
                        String tag = packet.payload.optString("tag");
                        // The tag is split on "|": "a|b" gives a key built from a and b. "a" or
                        // "a|" yields one part, because Java drops trailing empty strings, so
                        // imageKey stays null, the idle-image check is skipped and an install
                        // starts.
                        String[] parts = tag.split("\\|");
                        if (parts.length == 2) {
                            imageKey = CarStore.buildCarKey(parts[0], parts[1]);
                        }
                        String cid2 = imageKey;
                        int lvl2 = packet.level;
                        SettingsActivity host2 = owner3.activity;
                        String tk2 = owner3.eventBus.readSecret("token");
                        if (owner3.generatingId != lvl2) {
                            if (cid2 != null && AppFiles.hasIdleImage(host2, cid2)) {
                                AppExecutors.runOnDownloadThread(new PetGenTask(packet, tk2, 3), new MultiCallback(2), new MultiCallback(0));
                            } else {
                                owner3.generatingId = lvl2;
                                AppExecutors.runOnBackgroundThread(new ItemInstallTask(owner3, tk2, packet, 1), new TaskCallback(22, owner3, parts), new TaskResultCallback(owner3, 9));
                            }
                        }
                    } else {
                        PetSettingsPanel owner4 = self;
                        String key = AppUtils.concatInt("u", packet.level);
                        String tk3 = owner4.eventBus.readSecret("token");
                        if (owner4.generatingId != packet.level) {
                            if (AppFiles.hasIdleImage(owner4.activity, key)) {
                                AppExecutors.runOnDownloadThread(new PetGenTask(packet, tk3, 0), new MultiCallback(2), new MultiCallback(0));
                            } else {
                                owner4.generatingId = packet.level;
                                String petName = PetImages.resolvePetName("", packet.label);
                                // Kinds 2 and 3 receive this result: 2 offers to rename the new
                                // pet, and 3 reports the failure.
                                AppExecutors.runOnBackgroundThread(new BackgroundTask(owner4, tk3, packet, petName, 4), new TaskResultCallback(owner4, 2), new TaskResultCallback(owner4, 3));
                            }
                        }
                    }
                }
                if (self.isGenPanelAttached()) {
                    self.refreshGenStatus();
                    // 进行中继续轮询
                    if ((packet != null && packet.isProcessing()) || (self.dialog != null && self.dialog.isShowing())) {
                        self.uiHandler.postDelayed(self.refreshTask, 3000L);
                    }
                }
                return;
            case 2:
                String p1 = (String) payload;
                PetSettingsPanel self2 = owner;
                self2.generatingId = 0;
                // The bitmap cache is cleared so that thumbnails load again with the new pet, and
                // PetCloudSync.unskip is called for its id.
                self2.bitmapCache.clear();
                PetCloudSync.unskip(self2.activity, p1);
                // The pet must be found; a null result would throw at made.name.
                PetProfile made = PetRegistry.findPet(p1);
                if (!self2.isGenPanelAttached()) {
                    self2.showMessage(made.name + "做好了，在「组件 → 萌伴」里点它就能用");
                } else {
                    PetSettingsPanel.animeMode = made.anime;
                    String prompt = made.name + "做好了，给它起个名字";
                    // The chosen name goes to ThemeApplier action 2, which is handled by its
                    // default branch: it saves the name and may offer to put the pet on the
                    // desktop.
                    self2.showRenameDialog(prompt, made.name, new ThemeApplier(self2, p1, 2));
                    self2.refreshActivity();
                }
                return;
            case 4:
                String p2 = (String) payload;
                PetSettingsPanel self3 = owner;
                self3.generatingId = 0;
                self3.bitmapCache.clear();
                PetCloudSync.unskip(self3.activity, p2);
                RecipeStore p = self3.pendingGroup;
                // The new car id is written to the recipe, which is then applied and saved, and
                // listeners are notified before the message and the redraw.
                p.getRecipe().petCar = p2;
                p.applyRecipe(p.recipe);
                p.save();
                p.notifyListeners();
                self3.showMessage(CarStore.carDisplayName(p2) + "做好了：在下面「合体」让萌伴开上它（含一次）");
                self3.refreshActivity();
                return;
            case 6:
                // 刷新余额
                PetSettingsPanel self4 = owner;
                self4.uploading = false;
                self4.refreshBalance();
                return;
            case 7:
                owner.petState = (ClockSlot) payload;
                owner.bitmapCache.clear();
                owner.refreshGenStatus();
                // The slot is stored and the status redrawn before startGenerate("car") runs, so
                // the panel shows the new slot when generation begins.
                owner.startGenerate("car");
                return;
            case 10:
                // 刷新余额
                PetSettingsPanel self6 = owner;
                self6.uploading = false;
                self6.refreshBalance();
                return;
            // Other kinds only refresh the balance; unlike kinds 6 and 10, they leave uploading
            // unchanged.
            default:
                // 刷新余额
                PetSettingsPanel self5 = owner;
                self5.refreshBalance();
        }
    }

    @Override
    public void onError(String error, Exception t) {
        switch (kind) {
            case 1:
                PetSettingsPanel self2 = owner;
                // A failed poll records the error and retries after 9000 ms instead of 3000, and
                // only while the panel is attached.
                self2.loadError = error;
                self2.refreshGenStatus();
                // 失败后隔久一点再查
                if (self2.isGenPanelAttached()) {
                    self2.uiHandler.postDelayed(self2.refreshTask, 9000L);
                }
                return;
            case 3:
                PetSettingsPanel self4 = owner;
                // Resetting generatingId lets a later poll of the same finished job start the
                // install again; kinds 5 and 9 do the same.
                self4.generatingId = 0;
                self4.showMessage("没装上：" + error + "，过会儿回来再试");
                self4.refreshGenStatus();
                return;
            case 5:
                PetSettingsPanel self5 = owner;
                self5.generatingId = 0;
                self5.showMessage("座驾没装上：" + error + "，过会儿回来再试");
                self5.refreshGenStatus();
                return;
            case 8:
                owner.showMessage(error);
                return;
            case 9:
                PetSettingsPanel self1 = owner;
                self1.generatingId = 0;
                self1.showMessage("合体没装上：" + error + "，过会儿回来再试");
                self1.refreshGenStatus();
                return;
            case 11:
                PetSettingsPanel self7 = owner;
                self7.uploading = false;
                // An IOException gets a fixed unreadable-photo message, and other errors show
                // their own text. Kind 12 instead shows the IOException's own message when it has
                // one.
                self7.showMessage(t instanceof IOException ? "这张照片读不出来，换一张试试" : error);
                self7.refreshGenStatus();
                self7.refreshBalance();
                return;
            case 12:
                PetSettingsPanel self8 = owner;
                self8.uploading = false;
                self8.showMessage(t instanceof IOException && t.getMessage() != null ? t.getMessage() : error);
                self8.refreshGenStatus();
                self8.refreshBalance();
                return;
            case 14:
                PetSettingsPanel self9 = owner;
                self9.showMessage(error);
                self9.refreshBalance();
                return;
            // Unlisted kinds, such as 15 from DialogClickListener, only show the error text.
            default:
                owner.showMessage(error);
        }
    }

}
