/*
 * Builds the pet section of the settings screen from the saved layout recipe. The section holds a
 * picker of preset and user-made pets, the photo-generation status area, cloud-save controls,
 * floating-pet and car options, and the pet widget toggles. onItemClick lays out the whole page
 * once and creates three sub-panels (genPanel, syncPanel, carPanel), which refreshGenStatus,
 * refreshSyncPanel and refreshCarCard later clear and rebuild in place. Those methods share
 * container2 as the target of addHint and addRow, so each one points it at its own panel before
 * writing. Generation runs from startGenerate through quota checks and consent dialogs to
 * uploadPhoto, and petState caches the last fetched plan and task.
 */
package app.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elrerex.launcher.SettingsActivity;
import cn.elrerex.launcher.YecaiApp;
import cn.elrerex.launcher.qcom.R;

import app.desktop.LayoutConfig;
import app.desktop.RecipeStore;
import app.desktop.WidgetSpec;
import app.launcher.ActionRunnable3;
import app.launcher.AppUtils;
import app.launcher.ClickDispatcher2;
import app.launcher.DialogClickListener;
import app.launcher.LoadCallback;
import app.launcher.RequestHandler;
import app.launcher.SwitchClickListener;
import app.net.AccountStore;
import app.net.AppExecutors;
import app.pet.AppFiles;
import app.pet.CarStore;
import app.pet.ClockSlot;
import app.pet.PetCloudSync;
import app.pet.PetPlan;
import app.pet.PetProfile;
import app.pet.PetRegistry;
import app.pet.PetState;
import app.pet.PetToggleTask;
import app.pet.StatusSnapshot;
import app.pet.SyncState;
import app.ui.FlowLayout;
import app.ui.UiStyle;
import app.widget.WidgetUtils;
import launcher.ui.PetFloatController;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

/**
 * Fields used here but not declared here, such as activity, viewBuilder, container, eventBus,
 * pendingGroup, uiHandler and compact, come from the SettingsRowBuilder superclass chain, as do
 * the row helpers like addSettingRow and addToggleRow.
 */
public final class PetSettingsPanel extends SettingsRowBuilder {
    /**
     * Static, so the tab choice is shared by every instance of the panel. It picks whether the
     * grid lists the anime presets or the pet presets, and it switches the upload card's labels
     * and the extra group-photo card.
     */
    public static boolean animeMode;
    /**
     * Each row holds three strings: a section title, the key "pet" that getOptions also returns,
     * and a space-separated list of keywords for that section.
     */
    public static final String[][] PET_PRESETS = {
            {"萌伴", "pet", "宠物 动漫 二次元 桌宠 宠物组件 萌伴组件 小野 橘子 豆包 团子 小叶 阿澈 糖果 墨白 换宠物 背景 大字时间 头顶唱歌词 唱歌词 歌词气泡 头顶歌词 疲劳提醒 节日装扮 生日 春节 中秋 AI 生成标注 AI生成 标注 标识"},
            {"悬浮萌伴", "pet", "悬浮宠物 悬浮萌伴 桌宠悬浮 浮在桌面 大小 哪一位"},
            {"萌伴组件", "pet", "萌伴组件 背景 专属底 大字时间 头顶唱歌词 唱歌词 歌词气泡 AI 生成标注 疲劳提醒 节日装扮 生日"},
            {"存到云端", "pet", "存到云端 云端保存 换车机 重装 找回 删掉云端"},
            {"萌伴座驾", "pet", "座驾 开车 小车 汽车 敞篷 越野 面包车 复古 跑车 坐车 方向盘"},
            {"生成萌伴", "pet", "照片生成 自家宠物 猫 狗 自定义宠物 二次元形象 动漫形象 上传照片 上传图片 设定图 扫码 AI 生成 上传须知"}
    };
    /**
     * Holds candidate images for the picking row in showTaskState under keys of the form
     * "level/cN". A bitmap found here is shown directly instead of scheduling another download,
     * and the same key is handed to the download's consumer.
     */
    public final HashMap bitmapCache = new HashMap();
    /**
     * Registered with PetCloudSync.listeners in onItemClick through addIfAbsent, so rebuilding the
     * page does not register it twice. onShow removes it.
     */
    public final DeferredAction2 cloudWatcher;
    /**
     * Only created when the car toggle is on, so it stays null otherwise. refreshCarCard checks it
     * for null first.
     */
    public LinearLayout carPanel;
    /**
     * The generation type of the current upload: "car", "anime", "group", or the default "pet".
     * startGenerate sets it, uploadPhoto sends it, and both refresh methods read it to decide
     * which panel shows the uploading text.
     */
    public String category;
    /**
     * Compared with PetState.level. When the two match, refreshGenStatus treats the task as still
     * processing, and showTaskState words a "done" state as being installed.
     */
    public int generatingId;
    public LinearLayout genPanel;
    /**
     * Set to true by uploadPhoto before the background upload starts. While it is true,
     * startGenerate refuses a new run and refreshGenStatus shows no buy button.
     */
    public boolean uploading;
    /**
     * Reset to false by startGenerate and passed to ServerTask as its last argument in
     * uploadPhoto.
     */
    public boolean useAlt;
    /**
     * True for the "anime" and "group" generation types, and false for every other type.
     */
    public boolean animeFlag;
    // Panel that addHint/addRow currently write into
    public LinearLayout container2;
    /**
     * Any dialog still kept here is dismissed and cleared by onShow.
     */
    public AlertDialog dialog;
    /**
     * Text shown in place of the loading message while petState is still null.
     */
    public String loadError;
    /**
     * Snapshot taken in onItemClick from countAllPets: the custom pets of both kinds plus the
     * custom cars.
     */
    public int itemCount;
    public int pendingIndex;
    public LinearLayout syncPanel;
    /**
     * Capacity of three entries. The plain LruCache constructor counts each entry as size one.
     */
    public final LruCache thumbLru;
    /**
     * Last fetched server state: detail is the plan (prices, quotas, expiry) and pet is the
     * current generation task. Until it arrives it stays null, and several methods show loading
     * text or stop early in that case.
     */
    public ClockSlot petState;
    public final DeferredAction2 refreshTask;

    public PetSettingsPanel(SettingsActivity activity) {
        super(activity);
        this.itemCount = 0;
        this.generatingId = 0;
        this.thumbLru = new LruCache(3);
        // refreshTask and cloudWatcher are the same helper type, told apart by the second
        // argument. refreshTask is the one that uiHandler callbacks are cleared of.
        this.refreshTask = new DeferredAction2(this, 0);
        this.cloudWatcher = new DeferredAction2(this, 1);
        this.uploading = false;
        this.category = "pet";
    }

    /**
     * Formats detail.expiresAt as epoch milliseconds with a month-and-day pattern under the China
     * locale, so the fifth of March prints as "3 月 5 日". The date is appended to the suspension
     * notice. refreshGenStatus and startGenerate both use this text when the plan isExpired.
     */
    public static String expireText(PetPlan detail) {
        return AppUtils.concat("上传的图违反上传须知，生成功能停用到 ", new SimpleDateFormat("M 月 d 日", Locale.CHINA).format(new Date(detail.expiresAt)));
    }

    /**
     * Rewrites every pet widget in the layout slots to the widget key of petId and returns how
     * many replacements it made. A slot already showing that key is left alone and not counted, so
     * 0 means the desktop already uses this pet. Example: slots [pet A widget, bar with pet A and
     * a clock, null], switched to pet B, return 2. One comes from the single slot and one from the
     * bar entry, while the null slot is skipped.
     */
    public static int replaceComponent(LayoutConfig appConfig, String petId) {
        String petKey = WidgetUtils.toPetKey(petId);
        // The array is changed in place, so the caller has to persist the config afterwards;
        // selectPet does this through AppUtils.applyState.
        WidgetSpec[] layoutArray = appConfig.slots;
        int changedCount = 0;

        int index = 0;
        while (index < layoutArray.length) {
            WidgetSpec component = layoutArray[index];
            if (component != null) {
                if (component.isWidget() && WidgetUtils.isPet(component.widget)) {
                    if (!petKey.equals(component.widget)) {
                        // A fresh widget spec is built, and only fontSize is carried over from the
                        // old slot.
                        WidgetSpec updated = WidgetSpec.ofWidget(petKey);
                        updated.fontSize = component.fontSize;
                        changedCount++;
                        layoutArray[index] = updated;
                    }
                } else if (component.isBar()) {
                    // Iterate over a copy, the slot is replaced while looping
                    ArrayList<String> widgets = new ArrayList(component.widgets);
                    Iterator<String> iterator = widgets.iterator();

                    while (iterator.hasNext()) {
                        String widget = iterator.next();
                        if (WidgetUtils.isPet(widget) && !petKey.equals(widget)) {
                            // replaceWidget is called on the slot as it currently stands in the
                            // array, so several pet entries in one bar are replaced one after
                            // another on the newest spec. A null result counts as no change and
                            // leaves the slot as it was.
                            WidgetSpec replaced = layoutArray[index].replaceWidget(widget, petKey);
                            if (replaced == null) {
                                continue;
                            }

                            changedCount++;
                            layoutArray[index] = replaced;
                        }
                    }
                }
            }

            index++;
        }

        return changedCount;
    }

    /**
     * Returns pet ids (converted with petIdOf), not widget keys, gathered from single widget slots
     * and bar slots. The LinkedHashSet drops duplicates, so a pet shown in two slots appears once.
     * It also keeps first-seen order, which onItemClick relies on when it picks the pet for the
     * car thumbnails.
     */
    public static LinkedHashSet collectPetIds(LayoutConfig appConfig) {
        LinkedHashSet petIds = new LinkedHashSet();
        WidgetSpec[] slots = appConfig.slots;

        for (WidgetSpec slot : slots) {
            if (slot != null) {
                if (slot.isWidget() && WidgetUtils.isPet(slot.widget)) {
                    petIds.add(WidgetUtils.petIdOf(slot.widget));
                }

                // This check is not chained with else to the one above, so a slot is tested both
                // as a single widget and as a bar.
                if (slot.isBar()) {
                    ArrayList<String> widgetNames = slot.widgets;

                    for (String widgetName : widgetNames) {
                        if (WidgetUtils.isPet(widgetName)) {
                            petIds.add(WidgetUtils.petIdOf(widgetName));
                        }
                    }
                }
            }
        }

        return petIds;
    }

    /**
     * The only option key this panel answers to is "pet", the same key used in every PET_PRESETS
     * row.
     */
    @Override
    public final String[] getOptions() {
        return new String[]{"pet"};
    }

    /**
     * Builds the whole page into container from top to bottom. The order is: header and tabs, pet
     * grid with upload cards, generation panel, cloud-save panel, floating pet, car section, and
     * the widget toggles. Each section reads the recipe fresh from pendingGroup. The three
     * sub-panels are created empty here and filled by their refresh methods, so later updates
     * rebuild only those panels and not the page.
     */
    @Override
    public final void onItemClick(String number) {
        RecipeStore recipeStore = this.pendingGroup;
        // The pet ids on the desktop decide which header hint is shown and which grid cards are
        // marked as in use.
        Set<String> petIds = collectPetIds(recipeStore.getRecipe());

        String hint;
        if (petIds.isEmpty()) {
            hint = "桌面上还没有萌伴组件：长按一个格子 → 换组件 → 萌伴，就能放上。下面点一位，以后放上的就是它。";
        } else {
            hint = "点一位，桌面上的萌伴组件就换成它。小野、小叶不用会员，其余是会员萌伴。";
        }

        this.addSettingRow("萌伴", hint);

        ViewGroup container = this.container;
        SettingsUiBuilder uiBuilder = this.viewBuilder;
        LinearLayout tabRow = uiBuilder.newRow();

        SettingsActivity activity = this.activity;
        boolean isPetTab = !this.animeMode;
        tabRow.addView(UiStyle.createTabButton(activity, "宠物", isPetTab, new SettingsClickListener2(this, 4)));

        LinearLayout.LayoutParams tabParams = AppUtils.addViewWithParams(uiBuilder, 8, tabRow, UiStyle.createTabButton(activity, "动漫", this.animeMode, new SettingsClickListener2(this, 5)), 8);
        container.addView(tabRow, tabParams);

        AccountStore preferences = this.eventBus;
        // Membership decides whether hidden profiles are locked. A hidden profile is locked only
        // when hasMultiPip is false.
        boolean hasMultiPip = preferences.hasMultiPip();

        FlowLayout flowLayout = new FlowLayout(activity, UiStyle.dpToPx(activity, 10.0F), UiStyle.dpToPx(activity, 10.0F));
        HashMap iconViewMap = new HashMap();

        // Presets come first, then the user's stored pets for the same tab.
        ArrayList<PetProfile> petList = PetRegistry.listPresets(this.animeMode);
        petList.addAll(PetRegistry.listPets(activity, this.animeMode));

        for (PetProfile profile : petList) {
            boolean isLocked = profile.hidden && !hasMultiPip;
            String profileId = profile.id;
            boolean isSelected = petIds.contains(profileId);

            LinearLayout cardLayout = new LinearLayout(activity);
            cardLayout.setOrientation(1);
            cardLayout.setGravity(1);
            int padding = UiStyle.dpToPx(activity, 8.0F);
            cardLayout.setPadding(padding, padding, padding, padding);

            int cardBgColor;
            if (isSelected) {
                cardBgColor = UiStyle.disabledTextColor;
            } else {
                cardBgColor = UiStyle.surfaceColor;
            }

            float cardRadius = 14.0F;
            cardLayout.setBackground(UiStyle.createRippleBackground(activity, cardBgColor, cardRadius));
            ImageView imageView = new ImageView(activity);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // When no local idle image exists and the profile is not generated, the image view is
            // kept in iconViewMap under the profile id. The map is handed to AppFiles.fetchAll
            // through ThemeApplier after the grid is built.
            boolean isLoaded = this.loadThumb(imageView, profileId);

            boolean isGenerated = profile.generated;
            if (!isLoaded && !isGenerated) {
                iconViewMap.put(profileId, imageView);
            }

            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(UiStyle.dpToPx(activity, 96.0F), UiStyle.dpToPx(activity, 96.0F));
            cardLayout.addView(imageView, iconParams);

            TextView nameText = UiStyle.createBoldTextView(activity, profile.name, 15.0F, UiStyle.inactiveTextColor);
            cardLayout.addView(nameText);

            // The label comes from a priority chain: generated first, then locked, then a hidden
            // profile's species, then free. Being in use overrides all of them. Example: a hidden
            // profile for a member who is not using it shows its species, and once placed on the
            // desktop it shows the in-use label.
            String labelText;
            if (isGenerated) {
                labelText = "AI 生成";
            } else if (isLocked) {
                labelText = "会员";
            } else if (profile.hidden) {
                labelText = profile.species;
            } else {
                labelText = "免费";
            }

            if (isSelected) {
                labelText = "正在用";
            }

            int textColor;
            // The accent colour marks both the card in use and a locked card. All other cards use
            // the dim colour.
            if (isSelected || isLocked) {
                textColor = UiStyle.highlightColor;
            } else {
                textColor = UiStyle.disabledColor;
            }

            TextView labelTextView = UiStyle.createTextView(activity, labelText, 12.0F, textColor);
            cardLayout.addView(labelTextView);

            // The listener receives isLocked, so the click handler knows the card needs
            // membership.
            cardLayout.setOnClickListener(new ItemClickListener2(this, profile, isLocked));
            flowLayout.addView(cardLayout);
        }

        // --- "用照片生成" card ---
        LinearLayout.LayoutParams cardParams;
        // The upload card posts listener tag 9. Its two labels switch with the tab between a
        // photo-of-your-pet wording and an anime wording.
        LinearLayout uploadCard = new LinearLayout(activity);
        uploadCard.setOrientation(1);
        uploadCard.setGravity(17);
        int cardPadding = UiStyle.dpToPx(activity, 8.0F);
        uploadCard.setPadding(cardPadding, cardPadding, cardPadding, cardPadding);

        float radius = 14.0F;
        uploadCard.setBackground(UiStyle.createRipple(
                activity,
                UiStyle.createOutlinedDrawable(activity, UiStyle.trackColor, radius),
                radius
        ));

        TextView plusIcon = UiStyle.createBoldTextView(activity, "＋", 34.0F, UiStyle.highlightColor);
        plusIcon.setGravity(17);

        cardParams = new LinearLayout.LayoutParams(UiStyle.dpToPx(activity, 96.0F), UiStyle.dpToPx(activity, 96.0F));
        uploadCard.addView(plusIcon, cardParams);

        String uploadLabel = this.animeMode ? "上传图片生成" : "用照片生成";
        TextView uploadLabelView = UiStyle.createBoldTextView(activity, uploadLabel, 15.0F, UiStyle.inactiveTextColor);
        uploadCard.addView(uploadLabelView);

        String uploadSubLabel = this.animeMode ? "二次元的你" : "自家猫狗";
        TextView uploadSubView = UiStyle.createTextView(activity, uploadSubLabel, 12.0F, UiStyle.disabledColor);
        uploadCard.addView(uploadSubView);

        uploadCard.setOnClickListener(new SettingsClickListener2(this, 9));
        flowLayout.addView(uploadCard);

        // --- Group photo card, anime mode only ---
        boolean isAnimeMode = this.animeMode;
        // Only the anime tab gets the group-photo card, which posts listener tag 10.
        if (isAnimeMode) {
            LinearLayout groupCard = new LinearLayout(activity);
            groupCard.setOrientation(1);
            groupCard.setGravity(17);
            int groupCardPadding = UiStyle.dpToPx(activity, 8.0F);
            groupCard.setPadding(groupCardPadding, groupCardPadding, groupCardPadding, groupCardPadding);

            float groupRadius = 14.0F;
            groupCard.setBackground(UiStyle.createRipple(
                    activity,
                    UiStyle.createOutlinedDrawable(activity, UiStyle.trackColor, groupRadius),
                    groupRadius
            ));

            TextView groupPlus = UiStyle.createBoldTextView(activity, "＋", 34.0F, UiStyle.highlightColor);
            groupPlus.setGravity(17);

            LinearLayout.LayoutParams groupParams = new LinearLayout.LayoutParams(UiStyle.dpToPx(activity, 96.0F), UiStyle.dpToPx(activity, 96.0F));
            groupCard.addView(groupPlus, groupParams);

            TextView groupLabel = UiStyle.createBoldTextView(activity, "上传合照生成", 15.0F, UiStyle.inactiveTextColor);
            groupCard.addView(groupLabel);

            TextView groupSub = UiStyle.createTextView(activity, "一家人、带宠物", 12.0F, UiStyle.disabledColor);
            groupCard.addView(groupSub);

            groupCard.setOnClickListener(new SettingsClickListener2(this, 10));
            flowLayout.addView(groupCard);
        }

        container.addView(flowLayout, uiBuilder.topMarginParams(10));
        // Runs after every card has been added, so iconViewMap already holds each view that still
        // needs a picture.
        AppFiles.fetchAll(activity, new ThemeApplier(this, iconViewMap, 0));

        // genPanel starts empty. refreshGenStatus then writes the current state into it and
        // refreshBalance requests fresh plan data.
        this.genPanel = new LinearLayout(activity);
        this.genPanel.setOrientation(1);
        container.addView(this.genPanel, uiBuilder.topMarginParams(6));
        this.refreshGenStatus();
        this.refreshBalance();

        String cloudHint = "照片生成的萌伴、专属座驾和合体后的样子在你的账号下存一份，换车机、重装以后登录同一个账号自动找回。";
        this.addSettingRow("存到云端", cloudHint);

        this.syncPanel = new LinearLayout(activity);
        this.syncPanel.setOrientation(1);
        container.addView(this.syncPanel, uiBuilder.topMarginParams(0));
        // Counted before the cloud watcher is registered.
        this.itemCount = this.countAllPets();
        PetCloudSync.listeners.addIfAbsent(this.cloudWatcher);
        this.refreshSyncPanel();

        AccountStore broadcastHub = this.eventBus;
        // A sync is scheduled only when a login token exists.
        if (broadcastHub.hasToken()) {
            PetCloudSync.scheduleSync(activity);
        }

        LayoutConfig appConfig2 = recipeStore.getRecipe();
        String descriptionHint = "一位萌伴浮在桌面最上层，分屏、菜园、沉浸页上都在。长按拖着挪位置，长按不拖出菜单；开车时只安安静静地陪着。";
        this.addSettingRow("悬浮萌伴", descriptionHint);

        // Like every toggle on this page, index 0 means on and index 1 means off.
        this.addToggleRow("悬浮萌伴", new String[]{"开", "关"}, appConfig2.petFloat ? 0 : 1, new SettingsIntConsumer2(this, 6));

        if (appConfig2.petFloat) {
            PetProfile floatProfile = PetRegistry.findPet(appConfig2.floatId);
            String floatSpecies = floatProfile.name;
            if (floatProfile.generated) {
                floatSpecies += "（AI 生成）";
            }

            this.addLabeledButtonRow("哪一位", floatSpecies, "换一位", new SettingsClickListener2(this, 7));

            // Sizes are in pixels, and 140 counts as 100%. floatSizePx is the pet's size limit
            // from PetFloatController. maxSizePx is the saved floatSize clamped between 90 and
            // that limit. Example: limit 168 and saved 200 give clamped 168, so the input shows
            // 120%, the lower bound is round(9000/140) = 64%, and the limit is 120%. A saved 70
            // becomes 90, which shows as 64%. If the limit itself is below 90, the clamp still
            // yields 90.
            int floatSizePx = PetFloatController.sizeFor(activity, appConfig2.floatId);
            int maxSizePx = Math.max(90, Math.min(PetFloatController.sizeFor(activity, appConfig2.floatId), appConfig2.floatSize));
            int maxPercent = Math.round(maxSizePx * 100.0F / 140);
            int minPercent = Math.round(90 * 100.0F / 140);
            int currentPercent = Math.round(floatSizePx * 100.0F / 140);

            String sizeHint = "最大到 " + currentPercent + "%：再大图就要放大，看着发虚。照片生成的和下载的素材越清楚，能放得越大";
            this.addIntInput("大小", maxPercent, minPercent, currentPercent, "%", new SettingsIntConsumer2(this, 7));
            this.addNote("pet.floatsize", sizeHint);
        }

        LayoutConfig layoutConfig = recipeStore.getRecipe();
        // The car section counts as on only when petCar is one of the car types CarStore
        // recognises.
        boolean isCarEnabled = CarStore.isCarType(layoutConfig.petCar);
        String carDescription = "萌伴坐在一辆小敞篷车上扶着方向盘开车：车速起来车身会颠、车尾冒小烟，下雨刮雨刷。内置萌伴开内置四款不用会员；也能用自己车的照片做一辆专属座驾，再让萌伴（照片生成的、合照也行）和它合体。";
        this.addSettingRow("座驾", carDescription);

        this.addToggleRow("座驾", new String[]{"开", "关"}, isCarEnabled ? 0 : 1, new SettingsIntConsumer2(this, 8));

        if (isCarEnabled) {
            // collectPetIds returns a new set, so adding floatId here changes only the local set
            // and not the layout.
            Set<String> carPetIds = collectPetIds(layoutConfig);
            if (layoutConfig.petFloat) {
                carPetIds.add(layoutConfig.floatId);
            }

            // First known pet that is not a pet-type id drives the car thumbnails
            String selectedPerson = "leaf";
            // If no id qualifies, the thumbnails use "leaf".
            for (String id : carPetIds) {
                if (id != null && !PetRegistry.isPetId(id) && PetRegistry.isKnownPet(id)) {
                    selectedPerson = id;
                    break;
                }
            }

            SettingsActivity act = this.activity;
            FlowLayout carFlowLayout = new FlowLayout(act, UiStyle.dpToPx(act, 10.0F), UiStyle.dpToPx(act, 10.0F));
            String selectedCarType = layoutConfig.petCar;

            // The four built-in car types are indexes 0 to 3 of carTypeKeys and carTypeNames. Each
            // thumbnail key pairs the chosen pet with the car type. A key with no local image is
            // requested through AppFiles, and IconLoadCallback is given the view and key to fill.
            for (int i = 0; i < 4; i++) {
                String carType = CarStore.carTypeKeys[i];
                boolean isSelected = carType.equals(selectedCarType);
                ImageView carThumbView = this.createPetTile(carFlowLayout, carType, CarStore.carTypeNames[i], "免费", isSelected);

                String thumbKey = CarStore.buildCarKey(selectedPerson, carType);
                boolean isLoaded = this.loadThumb(carThumbView, thumbKey);

                if (!isLoaded) {
                    AppFiles.request(act, thumbKey, new IconLoadCallback(this, carThumbView, thumbKey));
                }
            }

            // Custom cars first try the combined pet-and-car image. If that fails, the raw car
            // photo is decoded at inSampleSize 4, which quarters each side, so a 2000×1500 photo
            // loads as 500×375.
            ArrayList<String> carIds = CarStore.listCarIds(act);
            for (String carId : carIds) {
                boolean isSelected = carId.equals(selectedCarType);
                ImageView customCarThumbView = this.createPetTile(carFlowLayout, carId, CarStore.carDisplayName(carId), "专属", isSelected);

                String customThumbKey = CarStore.buildCarKey(selectedPerson, carId);
                boolean loadSuccess = false;

                // buildCarKey can return null. In that case the combined-image lookup is skipped
                // and the photo path is used.
                if (customThumbKey != null) {
                    loadSuccess = this.loadThumb(customCarThumbView, customThumbKey);
                }

                if (!loadSuccess) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 4;
                    File carFile = CarStore.carImageFile(act, carId);
                    Bitmap carBitmap = BitmapFactory.decodeFile(carFile.getPath(), options);

                    if (carBitmap != null) {
                        customCarThumbView.clearColorFilter();
                        customCarThumbView.setPadding(0, 0, 0, 0);
                        customCarThumbView.setImageBitmap(carBitmap);
                    } else {
                        this.loadThumb(customCarThumbView, "");
                    }
                }

                // Long press listener
                String capturedCarId = carId;
                // The tile's card is the image view's parent because createPetTile adds the image
                // straight to its card. Only custom cars get a long-press action, and it carries
                // their carId.
                View parentView = (View) customCarThumbView.getParent();
                parentView.setOnLongClickListener(new SettingsLongClickListener(1, this, capturedCarId));
            }

            // Car add card
            LinearLayout carAddCard = new LinearLayout(act);
            carAddCard.setOrientation(1);
            carAddCard.setGravity(17);

            int carAddPadding = UiStyle.dpToPx(act, 8.0F);
            carAddCard.setPadding(carAddPadding, carAddPadding, carAddPadding, carAddPadding);

            float carAddRadius = 14.0F;
            carAddCard.setBackground(UiStyle.createRipple(
                    act,
                    UiStyle.createOutlinedDrawable(act, UiStyle.trackColor, carAddRadius),
                    carAddRadius
            ));

            TextView carAddPlus = UiStyle.createBoldTextView(act, "＋", 34.0F, UiStyle.highlightColor);
            carAddPlus.setGravity(17);

            LinearLayout.LayoutParams carAddParams = new LinearLayout.LayoutParams(UiStyle.dpToPx(act, 96.0F), UiStyle.dpToPx(act, 96.0F));
            carAddCard.addView(carAddPlus, carAddParams);

            TextView carAddLabel = UiStyle.createBoldTextView(act, "做专属座驾", 15.0F, UiStyle.inactiveTextColor);
            carAddCard.addView(carAddLabel);

            TextView carAddSub = UiStyle.createTextView(act, "用自己车的照片", 12.0F, UiStyle.disabledColor);
            carAddCard.addView(carAddSub);

            carAddCard.setOnClickListener(new SettingsClickListener2(this, 8));
            carFlowLayout.addView(carAddCard);

            container.addView(carFlowLayout, uiBuilder.topMarginParams(10));

            // Adds a merge row for each car pet that has a non-null key, for which isValidCarKey
            // is false and no idle image is stored. The row's button passes the pet id and car
            // type to SwitchClickListener tag 6.
            String mergeCarType = layoutConfig.petCar;
            for (String mergePetId : carPetIds) {
                String carSlotKey = CarStore.buildCarKey(mergePetId, mergeCarType);
                if (carSlotKey != null && !CarStore.isValidCarKey(carSlotKey) && !AppFiles.hasIdleImage(act, carSlotKey)) {
                    String petName = PetRegistry.findPet(mergePetId).name;
                    String mergeLabel = "还没坐上" + CarStore.carDisplayName(mergeCarType);
                    this.addLabeledButtonRow(petName, mergeLabel, "合体", new SwitchClickListener(this, mergePetId, mergeCarType, 6));
                }
            }

            // carPanel is added below the merge rows, and refreshCarCard fills it with prices and
            // car-task state.
            this.carPanel = new LinearLayout(act);
            this.carPanel.setOrientation(1);
            container.addView(this.carPanel, uiBuilder.topMarginParams(6));
            this.refreshCarCard();
        }

        LayoutConfig config2 = recipeStore.getRecipe();
        this.addSettingRow("萌伴组件", null);

        boolean bgOn = "card".equals(config2.petBg);
        // The selected index is 1 when petBg equals "card" and 0 otherwise. Listener tag 0
        // receives the index chosen.
        this.addToggleRow("背景", new String[]{"专属底", "和别的组件一样"}, bgOn ? 1 : 0, new SettingsIntConsumer2(this, 0));

        this.addToggleRow("大字时间", new String[]{"显示", "不显示"}, config2.petClock ? 0 : 1, new SettingsIntConsumer2(this, 1));
        this.addNote("pet.clock", "格子够高或够宽时，萌伴旁边显示大字时间和日期");

        this.addToggleRow("AI 生成标注", new String[]{"显示", "不显示"}, config2.aiMark ? 0 : 1, new SettingsIntConsumer2(this, 2));

        this.addToggleRow("头顶唱歌词", new String[]{"开", "关"}, config2.petLyrics ? 0 : 1, new SettingsIntConsumer2(this, 3));
        this.addNote("pet.lyrics", "放歌时萌伴头顶冒出正在唱的这一句，换歌先冒歌名；小栗说话时先让给语音");

        this.addToggleRow("疲劳提醒", new String[]{"开", "关"}, config2.fatigue ? 0 : 1, new SettingsIntConsumer2(this, 4));
        this.addNote("pet.fatigue", "连续开满两小时，萌伴打个哈欠提醒你歇会儿");

        this.addToggleRow("节日装扮", new String[]{"开", "关"}, config2.petOutfit ? 0 : 1, new SettingsIntConsumer2(this, 5));
        this.addNote("pet.outfit", "除夕到正月初七戴新年帽，中秋前后戴兔耳朵，你的生日那天戴生日帽");

        // The birthday row appears only while outfits are on. It expects the month as two digits
        // at the start, one separator, then the day, so "03-07" shows as "3 月 7 日". Text that does
        // not parse as numbers there throws NumberFormatException.
        if (config2.petOutfit) {
            String outfitHint;
            if (config2.birthday != null && !config2.birthday.isEmpty()) {
                int month = Integer.parseInt(config2.birthday.substring(0, 2));
                int day = Integer.parseInt(config2.birthday.substring(3));
                outfitHint = month + " 月 " + day + " 日";
            } else {
                outfitHint = "没设";
            }

            this.addLabeledButtonRow("你的生日", outfitHint, "设置", new SettingsClickListener2(this, 6));
        }
    }

    /**
     * deleteButton is not a button label: it is appended to the dialog message. Without a token,
     * or with cloud saving off, there is a single delete choice that runs deleteAction through
     * DialogClickListener3 tag 12. Otherwise there are two choices: this device only
     * (CloudRemoveClickListener mode 0) or this device plus the cloud (mode 1), both carrying
     * petId.
     */
    public final void confirmDelete(String title, String warning, String deleteButton, String petId, Runnable deleteAction) {
        SettingsUiBuilder uiBuilder = this.viewBuilder;
        boolean hasToken = this.eventBus.hasToken();
        // The && short-circuits, so PetCloudSync.getStatus is only queried when a token exists.
        boolean cloudOnline = hasToken && PetCloudSync.getStatus(this.activity).online;

        AlertDialog.Builder dialogBuilder = uiBuilder.createDialog().setTitle(title).setNegativeButton("取消", null);

        if (!cloudOnline) {
            dialogBuilder.setMessage(warning + "删掉就没了，" + deleteButton).setPositiveButton("删掉", new DialogClickListener3(12, this, deleteAction)).show();
            return;
        }

        String cloudMessage = warning + "只删这台：云端还留着，在「存到云端」那里点「找回」就回来。\n连云端一起删：所有车机上都没了，找不回来，" + deleteButton;

        dialogBuilder.setMessage(cloudMessage).setPositiveButton("只删这台", new CloudRemoveClickListener(this, petId, deleteAction, 0)).setNeutralButton("连云端一起删", new CloudRemoveClickListener(this, petId, deleteAction, 1)).show();
    }

    /**
     * itemType is used as the initial text of the input, and the caret is placed after it. On
     * confirm, DialogInputListener receives the consumer together with the input field.
     */
    public final void showRenameDialog(String title, String itemType, Consumer onRenameConfirmed) {
        SettingsUiBuilder uiBuilder = this.viewBuilder;

        EditText nameInput = uiBuilder.buildInput("最多 8 个字", false);
        nameInput.setText(itemType);

        Editable editable = nameInput.getText();
        int length = editable.length();
        nameInput.setSelection(length);

        View paddedInput = this.wrapWithPadding(nameInput);

        uiBuilder.createDialog().setTitle(title).setView(paddedInput).setPositiveButton("好", new DialogInputListener(onRenameConfirmed, nameInput)).setNegativeButton("取消", null).show();
    }

    /**
     * Lays the given views out in one row. The first view wraps its content and each later one
     * takes createSpacingParams. The row is wrapped in a card and appended to container2 with a 10
     * top margin, so container2 must already point at the target panel. Called with no views, it
     * still adds an empty card.
     */
    public final void addRow(View... controls) {
        SettingsUiBuilder uiBuilder = this.viewBuilder;
        LinearLayout layout = uiBuilder.newRow();

        int controlCount = controls.length;

        for (int i = 0; i < controlCount; i++) {
            View control = controls[i];
            LinearLayout.LayoutParams params;

            if (i == 0) {
                int wrapContent = -2;
                params = new LinearLayout.LayoutParams(wrapContent, -2);
            } else {
                params = createSpacingParams();
            }

            layout.addView(control, params);
        }

        View wrappedCard = this.wrapInCard(layout);
        this.container2.addView(wrappedCard, uiBuilder.topMarginParams(10));
    }

    /**
     * Builds a car tile, adds it to parent, and returns its image view so the caller can fill the
     * thumbnail. The name is held to a fixed 112dp single line with an ellipsis. A selected tile
     * swaps its description for the driving label and uses the accent colour. Clicks go to
     * ClickDispatcher2 tag 18 with tileId.
     */
    public final ImageView createPetTile(FlowLayout parent, String tileId, String name, String description, boolean isSelected) {
        SettingsActivity activity = this.activity;
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(1);
        card.setGravity(1);

        int padding = UiStyle.dpToPx(activity, 8.0F);
        card.setPadding(padding, padding, padding, padding);

        float cornerRadius = 14.0F;
        int backgroundColor;

        if (isSelected) {
            backgroundColor = UiStyle.disabledTextColor;
        } else {
            backgroundColor = UiStyle.surfaceColor;
        }

        Drawable background = UiStyle.createRippleBackground(activity, backgroundColor, cornerRadius);
        card.setBackground(background);

        ImageView imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(UiStyle.dpToPx(activity, 96.0F), UiStyle.dpToPx(activity, 96.0F));
        card.addView(imageView, imageParams);

        TextView nameLabel = UiStyle.createBoldTextView(activity, name, 15.0F, UiStyle.inactiveTextColor);
        nameLabel.setSingleLine(true);
        nameLabel.setEllipsize(TextUtils.TruncateAt.END);

        int labelWidth = UiStyle.dpToPx(activity, 112.0F);
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(labelWidth, -2);
        card.addView(nameLabel, nameParams);

        String displayText;

        if (isSelected) {
            displayText = "正在开";
        } else {
            displayText = description;
        }

        int textColor;

        if (isSelected) {
            textColor = UiStyle.highlightColor;
        } else {
            textColor = UiStyle.disabledColor;
        }

        TextView descLabel = UiStyle.createTextView(activity, displayText, 12.0F, textColor);
        card.addView(descLabel);

        card.setOnClickListener(new ClickDispatcher2(18, this, tileId));

        parent.addView(card);
        return imageView;
    }

    /**
     * Two gates, both stored in the "shell" SharedPreferences. The general upload rules
     * (gen_rules_v1) come first, then a per-type consent. Type mapping: "car" uses
     * car_gen_consent_v2, "anime" and "group" use anime_gen_consent, and anything else uses
     * pet_gen_consent. Once both flags are set, callback runs at once on the calling thread.
     * Declining either dialog has a null listener, so nothing runs.
     */
    public final void checkConsentAndRun(String genType, Runnable callback) {
        boolean isAnimeType;
        if (!"anime".equals(genType) && !"group".equals(genType)) {
            isAnimeType = false;
        } else {
            isAnimeType = true;
        }

        boolean isCarType = "car".equals(genType);

        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences prefs = this.activity.getSharedPreferences("shell", 0);
        boolean rulesAccepted = prefs.getBoolean("gen_rules_v1", false);

        SettingsUiBuilder uiBuilder = this.viewBuilder;

        if (!rulesAccepted) {
            String rulesMsg = "不得上传色情低俗、暴力血腥、政治敏感（含国家领导人、国旗国徽）、违法违禁、侮辱他人的内容；他人照片要先取得本人同意，不满 14 周岁的要监护人同意；已有作品里的角色、明星名人不生成。\n\n每张图都会先经内容安全审核，生成出来的图也会再审。违规的不生成：严重违规（色情、涉政、暴恐、违法）生成功能停用 30 天；其他违规第一次只提醒，30 天内累计三次停用 7 天。";

            // The rules dialog hands prefs, genType and callback to its listener, so accepting the
            // rules can go straight on to the consent step.
            uiBuilder.createDialog().setTitle("上传须知").setMessage(rulesMsg).setPositiveButton("我知道了，遵守", new SettingsDialogClickListener(this, prefs, genType, callback, 0)).setNegativeButton("不用了", null).show();
            return;
        }

        String consentKey;
        if (isCarType) {
            consentKey = "car_gen_consent_v2";
        } else if (isAnimeType) {
            consentKey = "anime_gen_consent";
        } else {
            consentKey = "pet_gen_consent";
        }

        boolean consentGiven = prefs.getBoolean(consentKey, false);

        if (consentGiven) {
            callback.run();
            return;
        }

        String consentMsg;

        if (isCarType) {
            consentMsg = "做专属座驾时，车辆照片会经小栗的服务器交给腾讯云做内容安全审核，再交给腾讯混元大模型认出车型，并照着照片画成敞篷座驾（车型、颜色、格栅、车灯和车标都照着画）。照片只用这一次、不保存；车牌、人脸和车窗上的字不会画进去。画出来的图车机取回后服务器立刻删除，没取回的 24 小时后删除。\n\n装好的形象会在你的账号下存一份，换车机登录能找回；不想存，在本页关掉「存到云端」。";
        } else if (isAnimeType) {
            consentMsg = "生成时，图片会经小栗的服务器交给腾讯云做内容安全审核，再交给腾讯混元大模型看图、照着画成二次元形象。\n\n如果传的是真人照片：人脸属于敏感个人信息。照片只用这一次、不保存；照片里的人要是你本人，或者已经取得本人同意，不满 14 周岁的要监护人同意。画出来的图车机取回后服务器立刻删除，没取回的 24 小时后删除。\n\n装好的形象会在你的账号下存一份，换车机登录能找回；不想存，在本页关掉「存到云端」。";
        } else {
            consentMsg = "生成时，照片会经小栗的服务器交给腾讯云做内容安全审核，再交给腾讯混元大模型看一眼是不是宠物、有没有人脸，照着画成萌宠。照片只用这一次、不保存；照片里有人脸的不生成。画出来的图车机取回后服务器立刻删除，没取回的 24 小时后删除。\n\n装好的形象会在你的账号下存一份，换车机登录能找回；不想存，在本页关掉「存到云端」。";
        }

        String title;

        if (isCarType) {
            title = "车辆照片会交给 AI 处理";
        } else if (isAnimeType) {
            title = "图片会交给 AI 处理（含真人照片）";
        } else {
            title = "照片会交给 AI 处理";
        }

        // DialogClickListener tag 7 gets the prefs and the consent key to record, plus the
        // callback to continue with.
        uiBuilder.createDialog().setTitle(title).setMessage(consentMsg).setPositiveButton("同意并继续", new DialogClickListener(prefs, consentKey, callback, 7)).setNegativeButton("不用了", null).show();
    }

    /**
     * Counts only user-made content: stored pets from both tabs plus custom cars. Presets are not
     * counted because listPresets is not called.
     */
    public final int countAllPets() {
        SettingsActivity activity = this.activity;

        ArrayList<PetProfile> customPets = PetRegistry.listPets(activity, false);
        int total = customPets.size();

        ArrayList<PetProfile> generatedPets = PetRegistry.listPets(activity, true);
        total += generatedPets.size();

        ArrayList<String> carIds = CarStore.listCarIds(activity);
        total += carIds.size();

        return total;
    }

    /**
     * Rebuilds carPanel with the car price line and any car or combine task state, using the
     * shared petState. A panel that is not yet attached but already has a parent still rebuilds,
     * which covers the call made while onItemClick is laying out the page. On the full path it
     * ends with container2 pointing at genPanel.
     */
    public final void refreshCarCard() {
        View carView = this.carPanel;
        if (carView == null) return;
        if (!carView.isAttachedToWindow()) {
            boolean hasParent = this.carPanel.getParent() != null;
            if (!hasParent) return;
        }

        this.carPanel.removeAllViews();
        this.container2 = this.carPanel;

        AccountStore prefs = this.eventBus;
        boolean isLoggedIn = prefs.hasToken();
        // Without a login and membership the car panel stays empty.
        if (!isLoggedIn || !prefs.hasMultiPip()) return;

        ClockSlot petState = this.petState;
        if (petState == null) return;

        PetPlan planDetail = petState.detail;

        // The price line gains optional parts in a fixed order: cars left, then the free redraw,
        // then merges left. Example: carsLeft 1, freeRedraw true and mergesLeft 2 append all
        // three; all zero or false leaves only the prices.
        StringBuilder statusBuilder = new StringBuilder("专属座驾 ");
        statusBuilder.append(SettingsUiBuilder.formatPrice(planDetail.firstCarPrice));
        statusBuilder.append(" 元一辆（含一次合体），再合体 ");
        statusBuilder.append(SettingsUiBuilder.formatPrice(planDetail.mergePrice));
        statusBuilder.append(" 元一次");

        String statusText = statusBuilder.toString();

        if (planDetail.carsLeft > 0) {
            StringBuilder carsLeftBuilder = new StringBuilder();
            carsLeftBuilder.append(statusText);
            carsLeftBuilder.append(" · 买的座驾还剩 ");
            carsLeftBuilder.append(planDetail.carsLeft);
            carsLeftBuilder.append(" 辆");
            statusText = carsLeftBuilder.toString();
        }

        if (planDetail.freeRedraw) {
            statusText = statusText + " · 有一次免费重画";
        }

        if (planDetail.mergesLeft > 0) {
            StringBuilder mergesBuilder = new StringBuilder();
            mergesBuilder.append(statusText);
            mergesBuilder.append(" · 合体还剩 ");
            mergesBuilder.append(planDetail.mergesLeft);
            mergesBuilder.append(" 次");
            statusText = mergesBuilder.toString();
        }

        this.addHint(statusText, UiStyle.disabledColor);

        // While a car photo uploads, the car panel shows the uploading text. Otherwise it shows
        // only car and combine tasks, since refreshGenStatus filters those out of genPanel.
        if (this.uploading && "car".equals(this.category)) {
            String uploadingHint = "正在上传照片…";
            this.addHint(uploadingHint, UiStyle.highlightColor);
        } else {
            PetState petTask = this.petState.pet;
            if (petTask != null) {
                String petType = petTask.petType;
                if ("car".equals(petType) || "combine".equals(petType)) {
                    PetState petTaskForStatus = this.petState.pet;
                    this.showTaskState(petTaskForStatus);
                }
            }
        }

        this.container2 = this.genPanel;
    }

    /**
     * Saves container2 and restores it in the finally block, so the early returns inside leave the
     * other panels' target untouched. There are three states: not logged in shows a hint; logged
     * in with saving off shows an open button (tag 0); saving on shows the status, the last error,
     * an optional restore button (tag 1) and a close button (tag 2).
     */
    public final void refreshSyncPanel() {
        LinearLayout container = this.syncPanel;
        if (container == null) return;

        container.removeAllViews();
        LinearLayout previousContainer = this.container2;
        this.container2 = this.syncPanel;

        try {
            AccountStore prefs = this.eventBus;
            boolean isLoggedIn = prefs.hasToken();

            if (!isLoggedIn) {
                String hintText = "登录以后才能存。";
                this.addHint(hintText, UiStyle.disabledColor);
                return;
            }

            SettingsActivity activity = this.activity;
            StatusSnapshot status = PetCloudSync.getStatus(activity);
            boolean isOnline = status.online;

            String buttonText;

            if (!isOnline) {
                String turnedOffHint = "关着：照片生成的只在这台车机上，换车机就没了。";
                this.addHint(turnedOffHint, UiStyle.disabledColor);

                buttonText = "打开";
                SettingsClickListener2 listener = new SettingsClickListener2(this, 0);
                View openButton = UiStyle.createButton(activity, buttonText, true, listener);
                this.addRow(openButton);
                return;
            }

            boolean isPaused = status.paused;
            boolean isDirty = status.dirty;
            int itemCount = status.count;
            long usedSpace = status.since;

            String statusHint;

            // The first matching case wins: paused shows syncing, not dirty shows plain on, a zero
            // count shows nothing to save, otherwise count and size. The size treats status.since
            // as bytes, so 3670016 prints as "3.5 MB".
            if (isPaused) {
                statusHint = "开着，正在同步…";
            } else if (!isDirty) {
                statusHint = "开着";
            } else if (itemCount == 0) {
                statusHint = "开着，还没有要存的";
            } else {
                String usedSpaceMb = String.format(Locale.ROOT, "%.1f", usedSpace / (float) 1048576);
                statusHint = "开着，已存 " + itemCount + " 个（" + usedSpaceMb + " MB）";
            }

            this.addHint(statusHint, UiStyle.inactiveTextColor);

            String errorMessage = status.message;
            boolean hasError = errorMessage != null;
            // The last error is hidden while a sync is running.
            if (hasError && !isPaused) {
                String errorHint = "上次没同步完：" + status.message;
                this.addHint(errorHint, UiStyle.disabledColor);
            }

            ArrayList<View> buttonList = new ArrayList();

            SyncState cloudState = PetCloudSync.cloudState;
            int removedCount = 0;
            boolean isCloudActive = cloudState != null && cloudState.active;

            // Counts cloud entries that are in this device's skip set and not installed here.
            // Example: three cloud entries, two in the skip set, one of which was installed again,
            // gives 1 and a restore button showing that count.
            if (isCloudActive) {
                Set<String> removedIds = PetCloudSync.getSkipSet(activity);
                Collection<String> cloudPetIds = cloudState.entries.keySet();

                for (String petId : cloudPetIds) {
                    boolean isRemoved = removedIds.contains(petId);
                    boolean isInstalled = PetCloudSync.isInstalled(activity, petId);

                    if (isRemoved && !isInstalled) {
                        removedCount++;
                    }
                }
            }

            if (removedCount > 0) {
                StringBuilder retrieveBuilder = new StringBuilder();
                retrieveBuilder.append("找回这台删掉的 ");
                retrieveBuilder.append(removedCount);
                retrieveBuilder.append(" 个");
                String retrieveText = retrieveBuilder.toString();

                SettingsClickListener2 retrieveListener = new SettingsClickListener2(this, 1);
                View retrieveBtn = UiStyle.createButton(activity, retrieveText, true, retrieveListener);
                buttonList.add(retrieveBtn);
            }

            SettingsClickListener2 closeListener = new SettingsClickListener2(this, 2);
            View closeBtn = UiStyle.createButton(activity, "关掉", false, closeListener);
            buttonList.add(closeBtn);

            // The zero-length array argument lets toArray allocate an array of exactly the right
            // type and size.
            View[] buttonArray = (View[]) buttonList.toArray(new View[0]);
            this.addRow(buttonArray);
        } finally {
            this.container2 = previousContainer;
        }
    }

    /**
     * Refreshes carPanel first, since both panels read petState. genPanel then shows the first
     * state that applies: not logged in; no membership with a join button (tag 3); petState not
     * loaded, showing loadError or loading text; otherwise the quota or expiry line, upload or
     * task status, and a buy button when nothing is left.
     */
    public final void refreshGenStatus() {
        this.refreshCarCard();
        LinearLayout genPanelView = this.genPanel;
        if (genPanelView == null) return;

        genPanelView.removeAllViews();
        this.container2 = this.genPanel;

        AccountStore prefs = this.eventBus;
        boolean isLoggedIn = prefs.hasToken();

        if (!isLoggedIn) {
            String hint = "生成要先登录（会员功能）";
            this.addHint(hint, UiStyle.disabledColor);
            return;
        }

        boolean hasMultiPip = prefs.hasMultiPip();
        SettingsActivity activity = this.activity;

        if (!hasMultiPip) {
            String hint = "生成是会员功能：开通会员后每月送 1 次，再要 2.99 元一次";
            this.addHint(hint, UiStyle.disabledColor);

            SettingsClickListener2 openVipListener = new SettingsClickListener2(this, 3);
            View openVipButton = UiStyle.createButton(activity, "开通会员", true, openVipListener);
            this.addRow(openVipButton);
            return;
        }

        ClockSlot petState = this.petState;
        if (petState == null) {
            String loadingText = "正在读取…";
            String loadError = this.loadError;
            String hintText = loadError != null ? loadError : loadingText;

            this.addHint(hintText, UiStyle.disabledColor);
            return;
        }

        PetPlan detail = petState.detail;

        // Car and combine tasks are dropped here because carPanel shows them.
        PetState petTask = this.petState.pet;
        if (petTask != null && ("car".equals(petTask.petType) || "combine".equals(petTask.petType))) {
            petTask = null;
        } else {
            petTask = this.petState.pet;
        }

        // This reads the unfiltered task, so a car or combine task that is still processing also
        // hides the buy button here.
        boolean isProcessing;
        if (this.uploading) {
            isProcessing = true;
        } else {
            PetState currentPet = this.petState.pet;
            if (currentPet != null && currentPet.isProcessing()) {
                isProcessing = true;
            } else if (currentPet != null && this.generatingId == currentPet.level) {
                isProcessing = true;
            } else {
                isProcessing = false;
            }
        }

        StringBuilder quotaBuilder;

        if (detail.isExpired()) {
            String expireNote = expireText(detail);
            this.addHint(expireNote, UiStyle.dangerColor);
        } else {
            String quotaInfo;

            // A negative monthlyLeftOverride means the remainder is computed as quota minus used,
            // floored at 0. Example: quota 1, used 1 and override -1 give 0 left; with boughtLeft
            // 2 the total is 2 and the plain colour is used, while a total of 0 switches to the
            // accent colour.
            if (detail.monthlyQuota > 0) {
                int leftover = detail.monthlyLeftOverride;
                if (leftover < 0) {
                    leftover = Math.max(0, detail.monthlyQuota - detail.monthlyUsed);
                }

                quotaBuilder = new StringBuilder("这个月送的还剩 ");
                quotaBuilder.append(leftover);
                quotaBuilder.append(" 次（每月 ");
                quotaBuilder.append(detail.monthlyQuota);
                quotaBuilder.append(" 次，宠物、动漫、合照共用）");

                quotaInfo = quotaBuilder.toString();
            } else if (detail.monthlyPaused) {
                String price = SettingsUiBuilder.formatPrice(detail.singlePrice);
                quotaInfo = "每月送的次数暂停了，" + price + " 元一次";
            } else {
                String price = SettingsUiBuilder.formatPrice(detail.singlePrice);
                quotaInfo = "新人试用期不送，" + price + " 元一次";
            }

            if (detail.boughtLeft > 0) {
                StringBuilder boughtBuilder = new StringBuilder();
                boughtBuilder.append(quotaInfo);
                boughtBuilder.append(" · 买的还剩 ");
                boughtBuilder.append(detail.boughtLeft);
                boughtBuilder.append(" 次");
                quotaInfo = boughtBuilder.toString();
            }

            int monthlyLeft = detail.monthlyLeftOverride;
            if (monthlyLeft < 0) {
                monthlyLeft = Math.max(0, detail.monthlyQuota - detail.monthlyUsed);
            }

            int boughtLeft = Math.max(0, detail.boughtLeft);
            int totalLeft = monthlyLeft + boughtLeft;
            int textColor;

            if (totalLeft > 0) {
                textColor = UiStyle.inactiveTextColor;
            } else {
                textColor = UiStyle.highlightColor;
            }

            this.addHint(quotaInfo, textColor);
        }

        String status;

        // The upload text for every category except "car" goes here. "anime" gets the image
        // wording, and "pet" and "group" get the photo wording.
        if (this.uploading && !"car".equals(this.category)) {
            if ("anime".equals(this.category)) {
                status = "正在上传图片…";
            } else {
                status = "正在上传照片…";
            }

            this.addHint(status, UiStyle.highlightColor);
        } else if (petTask != null) {
            // petTask.dirty is compared with the current tab. When they differ and the task is
            // still processing, a label naming the task's kind is placed before its state so the
            // status is not read as belonging to this tab.
            boolean isAnimePet = petTask.dirty;
            boolean isOurAnimeMode = this.animeMode;

            if (isAnimePet != isOurAnimeMode) {
                if (petTask.isProcessing()) {
                    String label;
                    if (petTask.dirty) {
                        label = "动漫萌伴：";
                    } else {
                        label = "宠物：";
                    }

                    this.addHint(label, UiStyle.disabledColor);
                }
            }

            this.showTaskState(petTask);
        }

        // The buy button needs three things: no task processing, a plan that is not expired, and
        // no monthly or bought runs left. ClickDispatcher2 tag 16 receives the plan.
        boolean shouldShowButton = !isProcessing && !detail.isExpired();

        if (shouldShowButton) {
            int monthlyLeft = detail.monthlyLeftOverride;
            if (monthlyLeft < 0) {
                monthlyLeft = Math.max(0, detail.monthlyQuota - detail.monthlyUsed);
            }

            int boughtLeft = Math.max(0, detail.boughtLeft);
            int totalLeft = monthlyLeft + boughtLeft;

            if (totalLeft <= 0) {
                String price = SettingsUiBuilder.formatPrice(detail.singlePrice);

                StringBuilder buyMsg = new StringBuilder("买一次 · ¥");
                buyMsg.append(price);
                String buyButtonText = buyMsg.toString();

                ClickDispatcher2 buyListener = new ClickDispatcher2(16, this, detail);
                View buyButton = UiStyle.createButton(activity, buyButtonText, true, buyListener);
                this.addRow(buyButton);
            }
        }
    }

    /**
     * Writes the hint (and for picking, a candidate row) for the task's status into container2, so
     * the caller must set container2 first. status must be non-null because a Java switch on a
     * null String throws NullPointerException. A status not listed below adds nothing.
     */
    public final void showTaskState(PetState petState) {
        String status = petState.status;
        String message;

        switch (status) {
            case "picking":
                boolean isCar = "car".equals(petState.petType);

                // Text the server sent takes priority. Otherwise the wording depends on car versus
                // pet and, for cars, on whether a free redraw is offered.
                if (!petState.message.isEmpty()) {
                    message = petState.message;
                } else if (isCar) {
                    if (petState.hidden) {
                        message = "座驾画好了，挑一辆最像的；三辆都不像可以免费重画一次";
                    } else {
                        message = "座驾画好了，挑一辆最像的（重新做要再买一辆）";
                    }
                } else {
                    message = "画好了，挑一张最像的（换照片重新生成要再算一次）";
                }

                this.addHint(message, UiStyle.inactiveTextColor);

                AccountStore prefs = this.eventBus;
                SettingsUiBuilder uiBuilder = this.viewBuilder;
                LinearLayout row = uiBuilder.newRow();

                // Candidates are 96dp in compact layout and 128dp otherwise. The first one has no
                // left margin and each later one gets 10dp.
                float gridSizeDp = this.compact ? 96.0F : 128.0F;
                SettingsActivity activity = this.activity;
                int gridSizePx = UiStyle.dpToPx(activity, gridSizeDp);

                String token = prefs.readSecret("token");
                int expCount = petState.exp;

                // petState.exp sets how many candidates exist, named c0 up to c(exp-1). With level
                // 42, candidate 1 is cached under "42/c1". Only names listed in unlockedItems are
                // downloaded; the others stay as empty framed views that can still be clicked.
                for (int i = 0; i < expCount; i++) {
                    StringBuilder keyBuilder = new StringBuilder();
                    keyBuilder.append("c");
                    keyBuilder.append(i);
                    String itemKey = keyBuilder.toString();

                    ImageView itemView = new ImageView(activity);
                    itemView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    Drawable bg = UiStyle.createRippleBackground(activity, UiStyle.surfaceColor, 14.0F);
                    itemView.setBackground(bg);

                    int padding = UiStyle.dpToPx(activity, 6.0F);
                    itemView.setPadding(padding, padding, padding, padding);

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridSizePx, gridSizePx);
                    if (i > 0) {
                        int margin = UiStyle.dpToPx(activity, 10.0F);
                        params.leftMargin = margin;
                    }

                    row.addView(itemView, params);

                    StringBuilder cacheKeyBuilder = new StringBuilder();
                    cacheKeyBuilder.append(petState.level);
                    cacheKeyBuilder.append("/");
                    cacheKeyBuilder.append(itemKey);
                    String cacheKey = cacheKeyBuilder.toString();

                    Bitmap cachedBitmap = (Bitmap) this.bitmapCache.get(cacheKey);
                    if (cachedBitmap != null) {
                        itemView.setImageBitmap(cachedBitmap);
                    } else if (petState.unlockedItems.contains(itemKey)) {
                        AppExecutors.runOnDownloadThread(new BitmapLoadTask(token, petState, itemKey, 0), new BitmapCacheConsumer(this, cacheKey, itemView, 0), new MultiCallback(0));
                    }

                    // Every candidate view, loaded or not, gets a click listener carrying the task
                    // and its index.
                    itemView.setOnClickListener(new MultiClickListener(this, petState, i, 0));
                }

                View rowView = wrapInCard(row);
                LinearLayout.LayoutParams cardParams = uiBuilder.topMarginParams(10);
                this.container2.addView(rowView, cardParams);

                boolean isHidden = petState.hidden;
                // The free redraw button (tag 17) appears only when the task's hidden flag is set.
                if (isHidden) {
                    String buttonText = "都不像，免费重画一次";
                    ClickDispatcher2 listener2 = new ClickDispatcher2(17, this, petState);
                    View redoButton = UiStyle.createButton(activity, buttonText, false, listener2);
                    this.addRow(redoButton);
                }
                break;

            case "redo":
                String redoMsg = "免费重画一次：点上面「＋ 做专属座驾」重新传一张照片，这次不收钱（7 天内有效）";
                this.addHint(redoMsg, UiStyle.highlightColor);
                break;

            case "checking":
                if ("combine".equals(petState.petType)) {
                    message = "正在合体…";
                } else {
                    message = "正在看照片…";
                }

                this.addHint(message, UiStyle.highlightColor);
                break;

            case "drawing":
                String drawingMsg;

                if ("combine".equals(petState.petType)) {
                    drawingMsg = "正在合体，画开车和眨眼、说话的样子，大约一分钟…";
                } else if ("car".equals(petState.petType)) {
                    drawingMsg = "正在画座驾，大约半分钟…";
                } else {
                    drawingMsg = "正在画，大约半分钟…";
                }

                this.addHint(drawingMsg, UiStyle.highlightColor);
                break;

            case "done":
                String doneMsg;

                // The wording changes to "installing" only while generatingId still matches this
                // task's level.
                if (this.generatingId == petState.level) {
                    doneMsg = "做好了，正在装上…";
                } else {
                    doneMsg = "做好了";
                }

                this.addHint(doneMsg, UiStyle.highlightColor);
                break;

            case "finishing":
                String finishMsg = "正在做眨眼、说话、举伞的样子，大约一分钟…";
                this.addHint(finishMsg, UiStyle.highlightColor);
                break;

            case "rejected":
                StringBuilder rejectedBuilder = new StringBuilder();
                rejectedBuilder.append("这张图没法生成：");
                rejectedBuilder.append(petState.message);

                String rejectedMsg;
                // A rejection whose message contains the suspension word gets no suffix. Every
                // other rejection is marked as not counted against the quota.
                if (petState.message.contains("停用")) {
                    rejectedMsg = "";
                } else {
                    rejectedMsg = "（这次不算次数）";
                }

                rejectedBuilder.append(rejectedMsg);
                String rejectedMsgFull = rejectedBuilder.toString();

                this.addHint(rejectedMsgFull, UiStyle.highlightColor);
                break;

            case "failed":
                String failedMsg;

                // An empty failure message falls back to a default retry hint.
                if (petState.message.isEmpty()) {
                    failedMsg = "没生成出来（这次不算次数），过会儿再试试";
                } else {
                    failedMsg = petState.message;
                }

                this.addHint(failedMsg, UiStyle.highlightColor);
                break;

            default:
                break;
        }
    }

    /**
     * Full width, 6dp top margin and a 1.3 line-spacing multiplier, appended to container2, so
     * whichever panel the caller selected receives the hint.
     */
    public final void addHint(String hint, int textColor) {
        SettingsActivity activity = this.activity;
        TextView hintLabel = UiStyle.createTextView(activity, hint, 14.0F, textColor);
        hintLabel.setLineSpacing(0.0F, 1.3F);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);

        int margin = UiStyle.dpToPx(activity, 6.0F);
        params.topMargin = margin;

        this.container2.addView(hintLabel, params);
    }

    /**
     * Clears any pending refreshTask first, so a scheduled refresh does not overlap this request.
     * Only logged-in members fetch. The request runs on the download thread with the stored token,
     * and the two TaskResultCallback instances (tags 0 and 1) receive its outcome. startGenerate
     * and onRefresh call this to load petState.
     */
    public final void refreshBalance() {
        uiHandler.removeCallbacks(this.refreshTask);

        AccountStore prefs = this.eventBus;
        boolean isLoggedIn = prefs.hasToken();
        if (!isLoggedIn || !prefs.hasMultiPip()) return;

        String token = prefs.readSecret("token");
        AppExecutors.runOnDownloadThread(new RequestHandler(token, 4), new TaskResultCallback(this, 0), new TaskResultCallback(this, 1));
    }

    /**
     * Checks gates in order: login, membership, loaded petState, plan not expired, no upload or
     * processing task, then remaining quota. A failed login or membership gate opens the account
     * settings page. A missing petState triggers refreshBalance. No quota opens a purchase dialog
     * with the matching SKU and price. Only after all of these does it record the type and start
     * the consent flow.
     */
    public final void startGenerate(String genType) {
        boolean isCarType = "car".equals(genType);

        AccountStore prefs = this.eventBus;
        boolean isLoggedIn = prefs.hasToken();
        if (!isLoggedIn) {
            this.showMessage("先登录（会员功能）");
            this.openSettingsLink("acct");
            return;
        }

        boolean hasMultiPip = prefs.hasMultiPip();
        if (!hasMultiPip) {
            this.showMessage(isCarType ? "专属座驾是会员功能：开通会员后 2.99 元做一辆（含一次合体）" : "这是会员功能：开通会员后每月送 1 次，再要 2.99 元一次");
            this.openSettingsLink("acct");
            return;
        }

        ClockSlot petState = this.petState;
        if (petState == null) {
            String loadState;
            if (this.loadError != null) {
                loadState = this.loadError;
            } else {
                loadState = "正在读取次数，稍等一下";
            }
            this.showMessage(loadState);
            this.refreshBalance();
            return;
        }

        PetPlan detail = petState.detail;

        if (detail.isExpired()) {
            String expText = expireText(detail);
            this.showMessage(expText);
            return;
        }

        PetState petTask = this.petState.pet;

        // This check uses only isProcessing, whereas refreshGenStatus also treats a task matching
        // generatingId as busy.
        if (!this.uploading && (petTask == null || !petTask.isProcessing())) {
            boolean canStart;

            if (isCarType) {
                // Cars need a bought car or a free redraw. Other types add the monthly remainder
                // (computed as in refreshGenStatus) to the bought runs.
                canStart = detail.carsLeft > 0 || detail.freeRedraw;
            } else {
                int monthlyLeft = detail.monthlyLeftOverride;
                if (monthlyLeft < 0) {
                    monthlyLeft = Math.max(0, detail.monthlyQuota - detail.monthlyUsed);
                }
                int boughtLeft = Math.max(0, detail.boughtLeft);
                canStart = monthlyLeft + boughtLeft > 0;
            }

            if (!canStart) {
                if (isCarType) {
                    this.showLoadingDialog(detail.carSku, "专属座驾 · 买一辆", "专属座驾 · 1 辆（含一次合体）", detail.firstCarPrice, "等待付款…付完回到这里点「＋ 做专属座驾」", "买好了，点「＋ 做专属座驾」吧", new DeferredAction2(this, 0));
                } else {
                    this.showLoadingDialog(detail.genSku, "萌伴生成 · 买一次", "萌伴生成 · 1 次", detail.singlePrice, "等待付款…付完回到这里点「＋」生成", "买好了，点「＋」生成吧", new DeferredAction2(this, 0));
                }
                return;
            }

            // category and animeFlag are set before consent is asked, so they keep the new type
            // even if a dialog is then declined.
            this.category = genType;

            if ("anime".equals(genType)) {
                this.animeFlag = true;
            } else {
                this.animeFlag = "group".equals(genType);
            }
            this.useAlt = false;

            ActionRunnable mainTask = new ActionRunnable(this, genType, 1);

            // Group photos run through ActionRunnable3 tag 11 around the main task, while the
            // other types hand the main task straight to the consent check.
            if ("group".equals(genType)) {
                ActionRunnable3 consentTask = new ActionRunnable3(11, this, mainTask);
                this.checkConsentAndRun(genType, consentTask);
            } else {
                this.checkConsentAndRun(genType, mainTask);
            }
            return;
        }

        this.showMessage("上一个还在生成，等它好了再来");
    }

    /**
     * With pet widgets on the desktop, every one is switched to this pet and the change is
     * applied; the message says whether anything changed. With none, the pet becomes the floating
     * pet if that is on, and otherwise the user is told how to add a widget.
     */
    public final void selectPet(PetProfile petProfile) {
        RecipeStore groupStore = this.pendingGroup;

        Set<String> petIds = collectPetIds(groupStore.getRecipe());
        boolean hasNoPets = petIds.isEmpty();

        String petId = petProfile.id;
        String petName = petProfile.name;

        if (hasNoPets) {
            boolean hasFloat = groupStore.getRecipe().petFloat;

            if (hasFloat) {
                groupStore.getRecipe().floatId = petId;
                // The recipe is stored, saved and then listeners are notified, in that order, so
                // listeners read the persisted floatId.
                groupStore.setRecipe(groupStore.recipe);
                groupStore.save();
                groupStore.notifyListeners();

                this.showMessage("悬浮萌伴换成" + petName + "了");
                this.refreshActivity();
                return;
            }

            String message = "桌面上还没有萌伴组件：长按一个格子 → 换组件 → 萌伴；也可以打开下面的悬浮萌伴";
            this.showMessage(message);
            return;
        }

        LayoutConfig updatedConfig = groupStore.getRecipe();
        int replacedCount = replaceComponent(updatedConfig, petId);

        AppUtils.applyState(groupStore, groupStore.recipe);

        String resultMsg;

        if (replacedCount > 0) {
            resultMsg = AppUtils.concat("换成", petName, "了");
        } else {
            resultMsg = AppUtils.concat("已经是", petName);
        }

        this.showMessage(resultMsg);
        this.refreshActivity();
    }

    /**
     * Sets uploading and refreshes right away so the uploading text appears before the background
     * work starts. ServerTask receives the token, the image, the category and useAlt that
     * startGenerate set. The outcome goes to TaskResultCallback tags 6 and 11.
     */
    public final void uploadPhoto(Uri imageUri) {
        AccountStore prefs = this.eventBus;
        String token = prefs.readSecret("token");

        this.uploading = true;
        this.refreshGenStatus();

        String genType = this.category;
        boolean isAnime = this.useAlt;

        AppExecutors.runOnDownloadThread(new ServerTask(this, token, imageUri, genType, isAnime), new TaskResultCallback(this, 6), new TaskResultCallback(this, 11));
    }

    /**
     * Turns cloud saving on or off on PetCloudSync's worker executor. The task gets the
     * application context rather than the activity, and the token comes from YecaiApp's shared
     * broadcastHub. LoadCallback tag 2 receives the requested value.
     */
    public final void fetchPetsOnline(boolean enable) {
        LoadCallback callback = new LoadCallback(this, enable, 2);

        SettingsActivity activity = this.activity;
        Context appContext = activity.getApplicationContext();
        AccountStore broadcastHub = YecaiApp.instance.broadcastHub;
        String token = broadcastHub.readSecret("token");

        PetToggleTask task = new PetToggleTask(enable, token, appContext, callback);
        ExecutorService worker = PetCloudSync.worker;
        worker.execute(task);
    }

    /**
     * Decodes the locally stored idle image at 96dp. On success it clears the tint and padding
     * that the placeholder sets, since the same view may hold a placeholder from before, and
     * returns true. Otherwise it shows the tinted pet icon with 22dp padding and returns false, so
     * the caller can request the image.
     */
    public final boolean loadThumb(ImageView thumbView, String petId) {
        SettingsActivity activity = this.activity;
        int pixelSize = UiStyle.dpToPx(activity, 96.0F);
        Bitmap thumbBitmap = AppFiles.decodeIdle(pixelSize, activity, petId);

        if (thumbBitmap != null) {
            thumbView.clearColorFilter();
            thumbView.setPadding(0, 0, 0, 0);
            thumbView.setImageBitmap(thumbBitmap);
            return true;
        }

        thumbView.setImageResource(R.drawable.ic_pet);
        thumbView.setColorFilter(UiStyle.disabledColor);

        int padding = UiStyle.dpToPx(activity, 22.0F);
        thumbView.setPadding(padding, padding, padding, padding);
        return false;
    }

    /**
     * False while genPanel has not been created, so onRefresh does nothing before the page is
     * built.
     */
    public final boolean isGenPanelAttached() {
        LinearLayout panel = this.genPanel;
        if (panel == null) {
            return false;
        }

        return panel.isAttachedToWindow();
    }

    /**
     * Stops the pending refresh, unregisters cloudWatcher and dismisses any kept dialog. A later
     * build registers the watcher again through onItemClick.
     */
    @Override
    public final void onShow() {
        uiHandler.removeCallbacks(this.refreshTask);
        PetCloudSync.listeners.remove(this.cloudWatcher);

        if (this.dialog != null) {
            SettingsUiBuilder.dismissSafely(this.dialog);
        }
        this.dialog = null;
    }

    /**
     * Only the pending refreshTask is removed; the cloud watcher stays registered.
     */
    @Override
    public final void onHide() {
        uiHandler.removeCallbacks(this.refreshTask);
    }

    /**
     * Re-fetches the balance only while genPanel is attached to a window, so a refresh for a page
     * that is not shown makes no request.
     */
    @Override
    public final void onRefresh() {
        boolean panelAttached = this.isGenPanelAttached();
        if (panelAttached) {
            this.refreshBalance();
        }
    }
}
