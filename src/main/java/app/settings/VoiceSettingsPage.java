/*
 * Builds the voice settings screen by appending rows, in a fixed order, to the inherited
 * container. onItemClick reads the current LayoutConfig recipe from pendingGroup and turns each
 * field into a toggle, number input, labeled button or note; each input is wired to a
 * SettingsIntConsumer3 or a click listener identified by an integer code. The page also starts
 * asynchronous work: a connection to the recognizer through VoiceManager, and a TTS engine probe
 * through TtsSpeaker, both of which are given DelayedAction callbacks. The three boolean fields
 * survive across rebuilds, so each of these requests is issued at most once per page instance.
 * SEARCH_TERMS and getOptions both expose the single page key "voice".
 */
package app.settings;

import android.app.NotificationManager;
import android.content.Context;
import android.speech.tts.Voice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.action.MapLaunchHelper;
import app.action.OrientationController;
import app.action.AppRepository;
import app.dalrovo.StringConcatUtil;
import app.desktop.LayoutConfig;
import app.launcher.AppUtils;
import app.launcher.ClickDispatcher2;
import app.launcher.SwitchClickListener;
import app.net.AccountStore;
import app.ui.UiStyle;
import app.voice.TtsSpeaker;
import app.voice.VoiceController;
import app.voice.VoiceManager;
import app.voice.VoiceSearchHelper;
import cn.elrerex.launcher.SettingsActivity;

import java.util.ArrayList;

public final class VoiceSettingsPage extends SettingsRowBuilder {
    /**
     * Two search rows, each laid out as {title, page key, space-separated keywords}. Both rows
     * point at "voice", the same key getOptions returns. The first title equals the heading passed
     * to addSettingRow at the top of onItemClick, and the second equals the heading of the help
     * section at the bottom.
     */
    public static final String[][] SEARCH_TERMS = {{"\u8bed\u97f3", "voice",
            "\u8bed\u97f3\u52a9\u624b \u4f60\u597d\u91ce\u83dc \u8bed\u97f3\u5524\u9192 \u5524\u9192 \u5524\u9192\u8bcd \u81ea\u5b9a\u4e49\u5524\u9192\u8bcd \u8bf4\u8bdd \u9ea6\u514b\u98ce \u5f55\u97f3 \u8bed\u97f3\u63a7\u5236 \u58f0\u63a7 \u64ad\u62a5 \u5ff5\u51fa\u7ed3\u679c \u5ff5\u51fa\u6765 \u91ce\u83dc\u8bed\u97f3 \u5bfc\u822a\u7528\u7684\u5730\u56fe \u9ed8\u8ba4\u5730\u56fe \u653e\u5927\u5730\u56fe \u8def\u51b5 \u5524\u9192\u7075\u654f\u5ea6 \u7075\u654f\u5ea6 \u9632\u8bef\u5524\u9192 \u8bef\u5524\u9192 \u5728\u5176\u4ed6\u5e94\u7528\u4e0a\u4e5f\u80fd\u5524\u9192 \u540e\u53f0\u5524\u9192 \u4e00\u76f4\u542c \u64ad\u62a5\u8bed\u901f \u8bed\u901f \u8bf4\u5feb\u70b9 \u8bf4\u6162\u70b9 \u64ad\u62a5\u5f15\u64ce \u8bed\u97f3\u5f15\u64ce TTS \u64ad\u62a5\u97f3\u8272 \u97f3\u8272 \u58f0\u97f3 \u8bd5\u542c \u5524\u9192\u540e\u56de\u5e94 \u6211\u5728 \u5e94\u7b54 \u56de\u5e94 \u8fde\u7eed\u5bf9\u8bdd \u63a5\u7740\u95ee \u8ffd\u95ee \u591a\u8f6e\u5bf9\u8bdd \u4e0d\u7528\u518d\u53eb \u64ad\u62a5\u97f3\u91cf \u64ad\u62a5\u58f0\u97f3\u5c0f \u58f0\u97f3\u592a\u5c0f \u5927\u58f0\u70b9 \u538b\u4f4e\u97f3\u4e50 \u538b\u4f4e \u8ba9\u4e00\u8ba9 \u964d\u4f4e\u97f3\u4e50 \u6700\u7075\u654f \u6700\u4e25 \u8bf4\u8bdd\u98ce\u683c \u98ce\u683c \u6e29\u67d4 \u6d3b\u6cfc \u6c89\u7a33 \u53ef\u7231 \u64ad\u62a5\u97f3\u8c03 \u97f3\u8c03 \u58f0\u8c03 \u7ae5\u58f0 \u58f0\u97f3\u5c16 \u58f0\u97f3\u4f4e\u6c89 \u53d8\u58f0 \u4e91\u7aef\u97f3\u8272 \u597d\u542c\u7684\u58f0\u97f3 \u6362\u58f0\u97f3 \u817e\u8baf\u4e91 \u7537\u58f0 \u5973\u58f0 \u7ca4\u8bed \u667a\u745c \u8bd5\u542c \u76f4\u63a5\u5bfc\u822a \u81ea\u52a8\u9009 \u4e0d\u8d70\u9ad8\u901f \u8eb2\u907f\u62e5\u5835 \u5c11\u6536\u8d39 \u8def\u7ebf\u504f\u597d \u7b2c\u51e0\u4e2a"},
            {"\u80fd\u8bf4\u4ec0\u4e48", "voice",
            "\u80fd\u8bf4\u4ec0\u4e48 \u8bf4\u6cd5 \u4f8b\u53e5 \u547d\u4ee4 \u600e\u4e48\u8bf4 \u652f\u6301\u54ea\u4e9b"}};
    /**
     * Set the first time onItemClick finds the speaker not ready and hands it a
     * DelayedAction(this, 1). Later rebuilds then skip registering another readiness callback.
     */
    public boolean callbackRegistered;
    /**
     * Set once the engine probe has been considered, even when no engine was left to probe. The
     * probe is therefore never retried by this page instance.
     */
    public boolean listRequested;
    /**
     * A single callback instance with code 0, reused on every rebuild and passed to
     * VoiceManager.connect while the recognizer is still considered reachable.
     */
    public final DelayedAction refreshListener = new DelayedAction(this, 0);
    /**
     * Becomes true once the connection state is still negative after a connect attempt. From then
     * on connect receives a null listener instead of refreshListener.
     */
    public boolean voiceUnavailable;

    public VoiceSettingsPage(SettingsActivity activity) {
        super(activity);
    }

    // Returns the second column of the first row whose first column equals key.
    public static String findValueByKey(ArrayList list, String key) {
        // Linear scan of raw String[] rows, so on duplicate keys the first match wins. An empty
        // list or a missing key yields null. Every row must have at least two elements and a
        // non-null first element, and a non-String[] element fails the cast.
        for (String[] entry : (ArrayList<String[]>) list) {
            if (entry[0].equals(key)) {
                return entry[1];
            }
        }
        return null;
    }

    @Override
    public final String[] getOptions() {
        // The only key this page answers to, matching the second column of both SEARCH_TERMS rows.
        return new String[]{"voice"};
    }

    /**
     * Adds one status row: a title/subtitle column, a done or not-yet label, and an action button
     * only while the item is not done. The row is appended to the container with an 8-unit top
     * margin. Because the button is omitted when done is true, action can only run while the
     * condition is unmet.
     */
    public final void addOptionRow(String title, String subtitle, boolean done, String actionLabel, Runnable action) {
        SettingsUiBuilder uiBuilder = this.viewBuilder;
        ViewGroup group = uiBuilder.newRow();
        SettingsActivity activity;
        LinearLayout layout = new LinearLayout(activity = this.activity);
        // Orientation 1 is LinearLayout.VERTICAL, which stacks the title above the subtitle.
        layout.setOrientation(1);
        layout.addView(UiStyle.createTextView(activity, title, 15.0F, UiStyle.inactiveTextColor));
        layout.addView(UiStyle.createTextView(activity, subtitle, 12.0F, UiStyle.hintColor));
        // Width 0 with weight 1.0 makes the text column absorb all leftover width, pushing the
        // status label and button to the right edge. -2 is WRAP_CONTENT.
        group.addView(layout, new LinearLayout.LayoutParams(0, -2, 1.0F));
        // Both the text and the color switch on done: the highlight color when satisfied, the
        // disabled color otherwise.
        group.addView(UiStyle.createTextView(activity, done ? "\u2713 \u597d\u4e86" : "\u8fd8\u6ca1\u6709", 13.0F, done ? UiStyle.highlightColor : UiStyle.disabledColor),
                uiBuilder.leftMarginParams(10));
        if (!done) {
            group.addView(uiBuilder.addButton(actionLabel, new RunnableClickListener(action, 6)), uiBuilder.leftMarginParams(10));
        }
        LinearLayout.LayoutParams params = uiBuilder.topMarginParams(8);
        container.addView(group, params);
    }

    @Override
    public final void onItemClick(String item) {
        // Every toggle and label below reads its current value from this recipe object.
        LayoutConfig config = pendingGroup.getRecipe();
        Context context = this.activity;
        VoiceController controller = VoiceController.getInstance(context);
        addSettingRow("\u8bed\u97f3",
                "\u70b9 Dock \u4e0a\u7684\u9ea6\u514b\u98ce\u3001\u5c0f\u767d\u70b9\u6216\u6620\u5c04\u7684\u6309\u952e\uff0c\u7136\u540e\u76f4\u63a5\u8bf4\uff0c\u6bd4\u5982\u300c\u4e0b\u4e00\u9996\u300d\u300c\u5bfc\u822a\u56de\u5bb6\u300d\u300c\u6253\u5f00\u9ad8\u5fb7\u5730\u56fe\u300d\u3002Dock \u4e0a\u6ca1\u6709\u9ea6\u514b\u98ce\u7684\u8bdd\uff0c\u5728\u300cDock \u680f\u300d\u91cc\u628a\u300c\u8bed\u97f3\u300d\u52a0\u4e0a\u53bb\u3002\u542c\u4e0d\u61c2\u7684\u8bdd\u4f1a\u4ea4\u7ed9\u5927\u6a21\u578b\u56de\u7b54\uff0c\u6bd4\u5982\u300c\u4eca\u5929\u6709\u4ec0\u4e48\u65b0\u95fb\u300d\u300c\u8fd9\u9996\u6b4c\u8c01\u5531\u7684\u300d\u300c\u9644\u8fd1\u6cb9\u4ef7\u591a\u5c11\u300d\u3002");
        showHint("\u542c\u4e0d\u61c2\u7684\u7531\u817e\u8baf\u6df7\u5143\u5927\u6a21\u578b\u56de\u7b54\uff0c\u4ee5\u300cAI\uff1a\u300d\u5f00\u5934\uff0c\u53ef\u80fd\u4e0d\u51c6\u786e\uff0c\u4ec5\u4f9b\u53c2\u8003\u3002");
        // The membership row counts as done only when a token exists and hasMultiPip is also true.
        // The button text depends on login state alone, so a logged-in user without the second
        // flag still sees a button.
        AccountStore account = this.eventBus;
        boolean loggedIn = account.hasToken();
        addOptionRow("\u4f1a\u5458", "\u8bed\u97f3\u662f\u4f1a\u5458\u529f\u80fd", loggedIn && account.hasMultiPip(),
                loggedIn ? "\u53bb\u5f00\u901a" : "\u53bb\u767b\u5f55", new DelayedAction(this, 2));
        // This single check drives three things: the recognizer status row, the wake-word toggle's
        // BackupToggleListener, and whether a connection to the voice service is attempted further
        // down.
        boolean voiceInstalled = VoiceManager.isVoiceAppTrusted(controller.manager.context, "cn.elrerex.voice");
        addOptionRow("\u91ce\u83dc\u8bed\u97f3",
                "\u8bc6\u522b\u5f15\u64ce\u3002\u4e0d\u88c5\u4e5f\u80fd\u7528\uff0c\u53ea\u662f\u6bcf\u53e5\u90fd\u8981\u8054\u7f51\uff1b\u88c5\u4e86\u5e38\u7528\u7684\u8bdd\u5728\u672c\u673a\u5c31\u80fd\u8ba4\u51fa\u6765\uff0c\u8bed\u97f3\u5524\u9192\u4e5f\u8981\u9760\u5b83",
                voiceInstalled, "\u53bb\u88c5", new DelayedAction(this, 4));
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when record-audio access has been
        // granted.
        addOptionRow("\u9ea6\u514b\u98ce", "\u542c\u4f60\u8bf4\u7684\u90a3\u4e00\u53e5",
                context.checkSelfPermission("android.permission.RECORD_AUDIO") == 0, "\u53bb\u5f00", new DelayedAction(this, 5));
        addToggleRow("\u8bed\u97f3\u5524\u9192", new String[]{"\u5173", "\u5f00"}, config.wakeWord ? 1 : 0, new BackupToggleListener(this, voiceInstalled, 3));
        // If the stored wake word does not pass LayoutConfig.isHanName, the built-in default word
        // is used instead. That same replacement is shown in the row, embedded in the note, and
        // handed to the edit listener.
        String wakeWordText = VoiceController.getSettings().word;
        if (!LayoutConfig.isHanName(wakeWordText)) {
            wakeWordText = "\u4f60\u597d\u91ce\u83dc";
        }
        addLabeledButtonRow("\u5524\u9192\u8bcd", AppUtils.concat("\u300c", wakeWordText, "\u300d"), "\u4fee\u6539", new SwitchClickListener(this, controller, wakeWordText, 10));
        // The middle sentence of the note differs only when both the wakeWord and anywhere flags
        // are on.
        addNote("wakeword",
                new StringBuilder("\u5f00\u7740\u65f6\uff0c\u91ce\u83dc\u663e\u793a\u5728\u5c4f\u5e55\u4e0a\u5c31\u4e00\u76f4\u5728\u542c\u300c")
                .append(wakeWordText)
                .append("\u300d\uff08\u7cfb\u7edf\u7684\u9ea6\u514b\u98ce\u63d0\u793a\u4f1a\u4eae\u7740\uff09")
                .append(config.wakeWord && config.anywhere
                ? "\uff1b\u5f00\u4e86\u4e0b\u9762\u7684\u300c\u5728\u5176\u4ed6\u5e94\u7528\u4e0a\u4e5f\u80fd\u5524\u9192\u300d\uff0c\u522b\u7684\u5e94\u7528\u76d6\u4f4f\u91ce\u83dc\u65f6\u4e5f\u5728\u542c\u3002"
                : "\uff1b\u522b\u7684\u5e94\u7528\u5168\u5c4f\u76d6\u4f4f\u91ce\u83dc\u65f6\u4e0d\u542c\u3002")
                .append("\u5524\u9192\u8bcd\u53ef\u4ee5\u6539\u6210\u4efb\u610f\u56db\u4e2a\u6c49\u5b57\uff0c\u8d8a\u4e0d\u50cf\u5e73\u5e38\u8bf4\u7684\u8bdd\uff0c\u8d8a\u4e0d\u5bb9\u6613\u88ab\u8bef\u53eb\u9192\uff1b\u5e26\u8f7b\u58f0\u7684\u5b57\uff08\u50cf\u300c\u829d\u9ebb\u300d\u7684\u9ebb\u3001\u300c\u4e1c\u897f\u300d\u7684\u897f\uff09\u4e0d\u5bb9\u6613\u8ba4\u51fa\u6765\uff0c\u6539\u5b8c\u8bf4\u51e0\u904d\u8bd5\u8bd5\u3002")
                .toString());
        int sensitivityRaw = config.sensitivity;
        // Out-of-range stored values fall back to index 2 of the five labels. For example, 7
        // becomes 2 and -1 becomes 2, while 3 stays 3.
        int sensitivity = sensitivityRaw < 0 || sensitivityRaw >= 5 ? 2 : sensitivityRaw;
        addToggleRow("\u5524\u9192\u7075\u654f\u5ea6",
                new String[]{"\u6700\u4e25", "\u9632\u8bef", "\u6807\u51c6", "\u7075\u654f", "\u6700\u7075\u654f"}, sensitivity,
                new SettingsIntConsumer3(this, 0));
        // Stays -1 unless a stored tone matches one of the listed voices in the ready branch
        // below.
        int voiceIndex = -1;
        int connState;
        // The voice service is only contacted when the recognizer package passed the check.
        // Otherwise connState is forced to -1, which suppresses the update hint.
        if (voiceInstalled) {
            DelayedAction listener = voiceUnavailable ? null : refreshListener;
            VoiceManager manager = controller.manager;
            // A connect is issued only while the state is negative and checkPermissionError
            // reports nothing. This keeps rebuilds from reconnecting once a state is known.
            if (manager.connectionState < 0 && controller.checkPermissionError() == null) {
                manager.connect(listener);
            }
            // The state is re-read after connect. If it is still negative, the page marks the
            // service unavailable, so later rebuilds pass a null listener.
            connState = manager.connectionState;
            if (connState < 0) {
                voiceUnavailable = true;
            }
        } else {
            connState = -1;
        }
        // With an int, this range matches only the value 1. In that case an update hint replaces
        // the sensitivity note.
        if (connState >= 1 && connState < 2) {
            showHint("\u66f4\u65b0\u300c\u91ce\u83dc\u8bed\u97f3\u300d\u540e\u751f\u6548\uff1a\u5230\u300c\u8f66\u673a\u5de5\u5177\u300d\u91cc\u66f4\u65b0\u3002");
        } else {
            addNote("sens",
                    "\u4ece\u5de6\u5230\u53f3\u8d8a\u6765\u8d8a\u5bb9\u6613\u53eb\u9192\u3002\u8001\u88ab\u8bef\u53eb\u9192\uff08\u804a\u5929\u3001\u653e\u6b4c\u65f6\u81ea\u5df1\u9192\uff09\u5c31\u5f80\u5de6\u8c03\u4e00\u6863\uff0c\u8981\u8bf4\u6e05\u695a\u4e9b\u624d\u9192\uff1b\u53eb\u597d\u51e0\u904d\u624d\u9192\u5c31\u5f80\u53f3\u8c03\u4e00\u6863\u3002\u8f66\u91cc\u5f00\u7740\u6b4c\u53eb\u4e0d\u9192\uff0c\u53ef\u4ee5\u8bd5\u300c\u7075\u654f\u300d\u3002");
        }
        // Each break in this labeled block skips the notification hint. That hint only appears
        // when the wake word and "anywhere" mode are both on, the NotificationManager was
        // obtained, and it reports notifications disabled.
        notifyCheck: {
            if (config.wakeWord) {
                // The anywhere toggle and its note only exist while the wake word is on.
                addToggleRow("\u5728\u5176\u4ed6\u5e94\u7528\u4e0a\u4e5f\u80fd\u5524\u9192", new String[]{"\u5173", "\u5f00"},
                        config.anywhere ? 1 : 0, new SettingsIntConsumer3(this, 1));
                addNote("anywhere",
                        "\u5f00\u7740\u65f6\uff0c\u7528\u7740\u5730\u56fe\u3001\u97f3\u4e50\u8fd9\u4e9b\u5e94\u7528\u4e5f\u80fd\u76f4\u63a5\u53eb\u91ce\u83dc\uff0c\u901a\u77e5\u680f\u4f1a\u4e00\u76f4\u6302\u7740\u4e00\u6761\u300c\u91ce\u83dc\u5728\u542c\u5524\u9192\u8bcd\u300d\u3002\u5c4f\u5e55\u5173\u4e86\u3001\u6253\u7535\u8bdd\u65f6\u4e0d\u542c\uff1b\u522b\u7684\u5e94\u7528\u6b63\u5728\u7528\u9ea6\u514b\u98ce\u65f6\uff08\u6bd4\u5982\u5730\u56fe\u81ea\u5df1\u7684\u8bed\u97f3\u52a9\u624b\uff09\u53ef\u80fd\u53eb\u4e0d\u9192\u3002");
                if (config.anywhere) {
                    try {
                        NotificationManager systemService = context.getSystemService(NotificationManager.class);
                        if (systemService == null) {
                            break notifyCheck;
                        }
                        if (systemService.areNotificationsEnabled()) {
                            break notifyCheck;
                        }
                    } catch (Throwable ex) {
                        break notifyCheck;
                    }
                    showHint("\u91ce\u83dc\u73b0\u5728\u4e0d\u80fd\u53d1\u901a\u77e5\uff0c\u901a\u77e5\u680f\u91cc\u770b\u4e0d\u5230\u300c\u91ce\u83dc\u5728\u542c\u5524\u9192\u8bcd\u300d\u90a3\u4e00\u6761\uff0c\u60f3\u770b\u5230\u5c31\u5230\u7cfb\u7edf\u8bbe\u7f6e\u91cc\u7ed9\u91ce\u83dc\u5f00\u901a\u77e5\u3002");
                }
            }
        }
        addToggleRow("\u5ff5\u51fa\u7ed3\u679c", new String[]{"\u4e0d\u5ff5", "\u5ff5"}, config.speakOn ? 1 : 0, new SettingsIntConsumer3(this, 2));
        TtsSpeaker speaker = controller.speaker;
        // Asks the speaker to prepare an engine without a callback first, so isReady reflects any
        // engine that is already available.
        speaker.ensureEngine(null);
        boolean ready = speaker.isReady();
        // Only while the engine is not ready and no callback is registered yet, a single
        // DelayedAction(this, 1) is attached. It can then rebuild the page once the engine comes
        // up.
        if (!ready && !callbackRegistered) {
            callbackRegistered = true;
            speaker.ensureEngine(new DelayedAction(this, 1));
        }
        // Rows are String[] pairs whose first element is looked up as a key and whose second is
        // shown as a label, as findValueByKey reads them.
        ArrayList entries = speaker.listEngines();
        // The probe runs only when speaking is on, more than one engine is listed, and it has not
        // already been requested. listRequested is set before anything else, so an empty candidate
        // list still counts as done.
        if (config.speakOn && entries.size() > 1 && !listRequested) {
            listRequested = true;
            DelayedAction listener = new DelayedAction(this, 1);
            // If the speaker is already in wakeMode, no new probe is started. Otherwise the
            // candidates are every listed engine key not recorded in engineFailures.
            if (!speaker.wakeMode) {
                ArrayList pending = new ArrayList<>();
                for (String[] entry : (ArrayList<String[]>) speaker.listEngines()) {
                    if (!speaker.engineFailures.containsKey(entry[0])) {
                        pending.add(entry[0]);
                    }
                }
                if (!pending.isEmpty()) {
                    // wakeMode is set before initEngineAt starts at index 0 of the candidate list.
                    // This prevents a second probe from starting while the first is running.
                    speaker.wakeMode = true;
                    speaker.initEngineAt(pending, 0, listener);
                }
            }
        }
        if (ready) {
            // The wording depends on whether the speaker is using its fallback and actually holds
            // an engine.
            addNote("speak",
                    speaker.ttsFallback && speaker.engine != null
                    ? "\u8f66\u673a\u81ea\u5e26\u7684\u8bed\u97f3\u64ad\u62a5\u4e0d\u4f1a\u8bf4\u4e2d\u6587\uff0c\u91ce\u83dc\u81ea\u52a8\u7528\u300c\u91ce\u83dc\u64ad\u62a5\u300d\u5ff5\uff0c\u6bd4\u5982\u300c\u73b0\u5728\u6674 23 \u5ea6\u300d\u3002\u7ed3\u679c\u540c\u65f6\u663e\u793a\u5728\u91ce\u83dc\u5c9b\u4e0a\u3002"
                    : "\u7528\u8f66\u673a\u81ea\u5e26\u7684\u8bed\u97f3\u64ad\u62a5\u5ff5\u4e00\u53e5\uff0c\u6bd4\u5982\u300c\u73b0\u5728\u6674 23 \u5ea6\u300d\u3002\u7ed3\u679c\u540c\u65f6\u663e\u793a\u5728\u91ce\u83dc\u5c9b\u4e0a\u3002");
        } else {
            // When not ready, the hint changes depending on whether there are alternative engines
            // to switch to and speaking is on.
            showHint(entries.size() > 1 && config.speakOn
                    ? "\u73b0\u5728\u7684\u64ad\u62a5\u5f15\u64ce\u4e0d\u4f1a\u8bf4\u4e2d\u6587\uff0c\u7ed3\u679c\u53ea\u663e\u793a\u5728\u91ce\u83dc\u5c9b\u4e0a\uff1b\u53ef\u4ee5\u5728\u4e0b\u9762\u6362\u4e00\u4e2a\u64ad\u62a5\u5f15\u64ce\uff0c\u6216\u8005\u5230\u300c\u8f66\u673a\u5de5\u5177\u300d\u91cc\u88c5\u300c\u91ce\u83dc\u64ad\u62a5\u300d\u3002"
                    : "\u8fd9\u53f0\u8f66\u673a\u6ca1\u6709\u4e2d\u6587\u8bed\u97f3\u64ad\u62a5\uff0c\u7ed3\u679c\u53ea\u663e\u793a\u5728\u91ce\u83dc\u5c9b\u4e0a\u3002\u5230\u300c\u7cfb\u7edf\u4e0e\u5de5\u5177 \u2192 \u8f66\u673a\u5de5\u5177\u300d\u91cc\u88c5\u300c\u91ce\u83dc\u64ad\u62a5\u300d\u5c31\u80fd\u5ff5\u51fa\u6765\u3002");
        }
        // Starts empty and is only replaced by a non-null stored navMap below, so it is never null
        // when the map label is built.
        String navMapKey = "";
        // Every voice-output row in this block exists only while speaking is enabled.
        if (config.speakOn) {
            // If no voice matches config.cloud, the row shows its "not used" text. Otherwise it
            // joins the two fields of the found entry with " · ".
            OrientationController cloudVoice = VoiceSearchHelper.findVoiceById(config.cloud);
            addLabeledButtonRow("\u4e91\u7aef\u97f3\u8272",
                    cloudVoice != null ? (String) cloudVoice.windowHolder + " \u00b7 " + (String) cloudVoice.owned
                    : "\u4e0d\u7528\uff08\u8f66\u673a\u81ea\u5df1\u7684\u64ad\u62a5\uff09", "\u66f4\u6362",
                    new SwitchClickListener(this, controller, config, 9));
            addNote("cloudvoice",
                    "\u4f1a\u5458\u53ef\u4ee5\u9009\u817e\u8baf\u4e91\u7684\u97f3\u8272\uff0c\u6bd4\u8f66\u673a\u81ea\u5e26\u7684\u597d\u542c\uff0c\u5341\u51e0\u79cd\u7537\u58f0\u5973\u58f0\u7ae5\u58f0\uff1b\u8981\u5ff5\u7684\u8bdd\u4f1a\u53d1\u5230\u817e\u8baf\u4e91\u5408\u6210\u6210\u58f0\u97f3\uff0c\u4e0d\u4fdd\u5b58\u3002\u6ca1\u7f51\u3001\u4e91\u7aef\u4e00\u65f6\u6ca1\u56de\u6765\u5c31\u81ea\u52a8\u7528\u8f66\u673a\u81ea\u5df1\u7684\u64ad\u62a5\uff0c\u4e0d\u4f1a\u4e0d\u51fa\u58f0\u3002\u70b9\u4e00\u4e2a\u5148\u542c\u6837\u97f3\uff0c\u4e0d\u662f\u4f1a\u5458\u4e5f\u80fd\u542c\u3002");
            // The style presets, number inputs and reply toggle need a ready engine. The engine
            // picker below only needs more than one listed engine.
            if (ready) {
                int length = LayoutConfig.PRESET_TABLE.length;
                String[] styleNames = new String[length];
                int selectedPreset = -1;
                // Each PRESET_TABLE row is {name, rate, pitch}. There is no break, so the last row
                // whose rate and pitch both match is selected. For example, if rows 1 and 3 both
                // match, 3 wins; custom values that match none leave -1.
                for (int i = 0; i < length; i++) {
                    Object[] preset = LayoutConfig.PRESET_TABLE[i];
                    styleNames[i] = (String) preset[0];
                    if (config.rate == ((Integer) preset[1]).intValue() && config.pitch == ((Integer) preset[2]).intValue()) {
                        selectedPreset = i;
                    }
                }
                addToggleRow("\u8bf4\u8bdd\u98ce\u683c", styleNames, selectedPreset, new SettingsIntConsumer3(this, 3));
                // The bounds pass straight to addIntInput: rate 50 to 300, pitch 70 to 150, and
                // volume 100 to 300, all in percent.
                addIntInput("\u64ad\u62a5\u8bed\u901f", config.rate, 50, 300, "%", new SettingsIntConsumer3(this, 4));
                addIntInput("\u64ad\u62a5\u97f3\u8c03", config.pitch, 70, 150, "%", new SettingsIntConsumer3(this, 5));
                addNote("pitch",
                        "\u97f3\u8c03\u5f80\u4e0a\u8c03\u58f0\u97f3\u66f4\u6e05\u8106\u3001\u66f4\u50cf\u5c0f\u5b69\uff0c\u5f80\u4e0b\u8c03\u66f4\u4f4e\u6c89\u3002\u300c\u8bf4\u8bdd\u98ce\u683c\u300d\u4e00\u952e\u914d\u597d\u8bed\u901f\u548c\u97f3\u8c03\uff0c\u4e5f\u53ef\u4ee5\u518d\u81ea\u5df1\u62d6\u3002\u97f3\u8c03\u4e0d\u662f 100% \u65f6\u91ce\u83dc\u5148\u628a\u8981\u8bf4\u7684\u8bdd\u5408\u6210\u597d\u518d\u653e\uff0c\u7b2c\u4e00\u53e5\u4f1a\u665a\u4e00\u70b9\u70b9\u51fa\u58f0\u3002");
                addIntInput("\u64ad\u62a5\u97f3\u91cf", config.volume, 100, 300, "%", new SettingsIntConsumer3(this, 6));
                // The middle sentence of the volume note switches on
                // MapLaunchHelper.isNotSystemUid.
                addNote("volume",
                        new StringBuilder("\u91ce\u83dc\u8bf4\u8bdd\u6bd4\u6b4c\u58f0\u5c0f\u65f6\u5f80\u4e0a\u8c03\uff0c\u5728\u5a92\u4f53\u97f3\u91cf\u4e4b\u4e0a\u518d\u653e\u5927\uff08200% \u5927\u7ea6\u54cd\u4e00\u500d\uff0c300% \u518d\u54cd\u4e00\u622a\uff1b\u592a\u5927\u53ef\u80fd\u4f1a\u7834\u97f3\uff09\u3002\u91ce\u83dc\u8bf4\u8bdd\u3001\u542c\u4f60\u8bf4\u8bdd\u65f6\uff0c")
                        .append(MapLaunchHelper.isNotSystemUid()
                        ? "\u4f1a\u8bf7\u6b63\u5728\u653e\u7684\u6b4c\u548c\u5bfc\u822a\u8ba9\u4e00\u8ba9\uff1b\u8fde\u7740 Shizuku \u65f6\u76f4\u63a5\u628a\u5b83\u4eec\u538b\u5230\u4e24\u6210\uff0c\u4e0d\u7ba1\u90a3\u4e2a\u5e94\u7528\u914d\u4e0d\u914d\u5408\u3002"
                        : "\u4f1a\u628a\u6b63\u5728\u653e\u7684\u6b4c\u548c\u5bfc\u822a\u538b\u5230\u4e24\u6210\uff1b\u91ce\u83dc\u5ff5\u957f\u56de\u7b54\u65f6\u5bfc\u822a\u6b63\u597d\u5f00\u53e3\uff0c\u91ce\u83dc\u5148\u8ba9\u5bfc\u822a\u8bf4\u3002")
                        .append("\u6709\u7684\u8f66\u673a\u81ea\u5e26\u64ad\u62a5\u5f15\u64ce\u81ea\u5df1\u51fa\u58f0\uff0c\u653e\u5927\u5bf9\u5b83\u4e0d\u8d77\u4f5c\u7528\uff0c\u53ef\u4ee5\u6362\u6210\u300c\u91ce\u83dc\u64ad\u62a5\u300d\u3002")
                        .toString());
                // The reply toggle is shown only when the wake word is on, since it concerns what
                // happens after waking.
                if (config.wakeWord) {
                    addToggleRow("\u5524\u9192\u540e\u56de\u5e94",
                            new String[]{"\u53ea\u663e\u793a", "\u8bf4\u300c\u6211\u5728\u300d"}, config.replyOn ? 1 : 0,
                            new SettingsIntConsumer3(this, 7));
                    addNote("reply",
                            "\u53eb\u9192\u540e\u505c\u4e00\u4e0b\u518d\u8bf4\u547d\u4ee4\uff0c\u4f1a\u5148\u542c\u5230\u300c\u6211\u5728\u300d\uff1b\u4e00\u53e3\u6c14\u8bf4\u4e0b\u53bb\u7684\uff08\u300c\u4f60\u597d\u91ce\u83dc\u6253\u5f00\u5bfc\u822a\u300d\uff09\u4e0d\u56de\uff0c\u76f4\u63a5\u529e\u3002");
                }
            }
            if (entries.size() > 1) {
                // A null engine is treated as empty.
                String engine = config.engine;
                if (engine == null) {
                    engine = "";
                }
                String engineLabel;
                // If the stored engine is empty or not found among the listed engines, the label
                // falls back to the default-engine text. The default engine's own label is
                // appended in brackets when it is listed. For example, a stored engine "x" that is
                // not in the list yields the default text plus the not-installed suffix.
                if (engine.isEmpty() || (engineLabel = findValueByKey(entries, engine)) == null) {
                    String defaultLabel = findValueByKey(entries, speaker.defaultEngine());
                    engineLabel = new StringBuilder("\u7cfb\u7edf\u9ed8\u8ba4")
                            .append(defaultLabel != null ? AppUtils.concat("\uff08", defaultLabel, "\uff09") : "").toString();
                    // The not-installed suffix is added only when a non-empty stored engine was
                    // not found among the listed engines.
                    if (!engine.isEmpty()) {
                        engineLabel = StringConcatUtil.concat(engineLabel, "\uff0c\u9009\u7684\u6ca1\u88c5");
                    }
                }
                addLabeledButtonRow("\u64ad\u62a5\u5f15\u64ce", engineLabel, "\u66f4\u6362", new DialogClickListener2(this, controller, entries, engine, 0));
            }
            if (ready) {
                // Each available voice becomes {name, "1" if it needs the network, "" otherwise}.
                // The list is passed to the picker dialog with code 1.
                ArrayList voices = new ArrayList<>();
                for (Voice voice : (ArrayList<Voice>) speaker.availableVoices()) {
                    voices.add(new String[]{voice.getName(), voice.isNetworkConnectionRequired() ? "1" : ""});
                }
                // The tone picker appears only when there are at least two voices to choose
                // between.
                if (voices.size() >= 2) {
                    String tone = config.tone;
                    if (tone == null) {
                        tone = "";
                    }
                    // The first voice whose name equals the stored tone is selected. The label is
                    // 1-based, so index 2 is shown as number 3; with no match the default label is
                    // shown.
                    for (int i = 0; i < voices.size(); i++) {
                        if (((String[]) voices.get(i))[0].equals(tone)) {
                            voiceIndex = i;
                            break;
                        }
                    }
                    addLabeledButtonRow("\u64ad\u62a5\u97f3\u8272", voiceIndex >= 0 ? "\u97f3\u8272 " + (voiceIndex + 1) : "\u9ed8\u8ba4", "\u66f4\u6362",
                            new DialogClickListener2(this, controller, voices, tone, 1));
                }
                // This preview button uses ActionClickListener2 code 0, separate from the code 1
                // button further down.
                addLabeledButtonRow("\u8bd5\u542c", "\u7167\u73b0\u5728\u7684\u8bed\u901f\u3001\u97f3\u8272\u5ff5\u4e00\u53e5",
                        "\u542c\u4e00\u4e0b", new ActionClickListener2(controller, 0));
            }
        }
        // The follow-on toggle is shown regardless of the speaking, wake-word or readiness
        // settings.
        addToggleRow("\u8fde\u7eed\u5bf9\u8bdd", new String[]{"\u5173", "\u5f00"}, config.followOn ? 1 : 0, new SettingsIntConsumer3(this, 8));
        addNote("follow",
                "\u5f00\u7740\u65f6\uff0c\u5927\u6a21\u578b\u56de\u7b54\u5b8c\u4e0d\u7528\u518d\u53eb\uff0c\u76f4\u63a5\u63a5\u7740\u95ee\uff0c\u6bd4\u5982\u300c\u90a3\u660e\u5929\u5462\u300d\u300c\u518d\u8be6\u7ec6\u70b9\u300d\uff1b\u4f1a\u54cd\u4e00\u58f0\u3001\u91ce\u83dc\u5c9b\u4e0a\u5199\u300c\u8fd8\u5728\u542c\uff0c\u63a5\u7740\u8bf4\u300d\u30028 \u79d2\u6ca1\u5f00\u53e3\uff0c\u6216\u8005\u8bf4\u300c\u6ca1\u4e8b\u4e86\u300d\u300c\u9000\u4e0b\u300d\u5c31\u4e0d\u542c\u4e86\u3002\u5207\u6b4c\u3001\u5bfc\u822a\u8fd9\u4e9b\u4e00\u53e5\u5c31\u529e\u5b8c\u7684\u4e0d\u63a5\u7740\u542c\u3002");
        String savedNavMap = config.navMap;
        if (savedNavMap != null) {
            navMapKey = savedNavMap;
        }
        AppRepository repo;
        String navMapLabel;
        // The installed app's label is used only when a key is stored and targetKey reports it
        // installed. Otherwise the "auto" text is shown, with a different variant when a stored
        // key points at a package that is not installed.
        if (!navMapKey.isEmpty() && (repo = this.targetKey).isInstalled(navMapKey)) {
            navMapLabel = repo.labelOf(navMapKey).toString();
        } else {
            navMapLabel = navMapKey.isEmpty() ? "\u81ea\u52a8" : "\u81ea\u52a8\uff08\u6307\u5b9a\u7684\u6ca1\u88c5\uff09";
        }
        // The current key, possibly empty, is passed to the map chooser dispatched under code 21.
        addLabeledButtonRow("\u5bfc\u822a\u7528\u7684\u5730\u56fe", navMapLabel, "\u66f4\u6362", new ClickDispatcher2(21, this, navMapKey));
        // The navigation note has two texts, chosen by MapLaunchHelper.isNotSystemUid, the same
        // switch used for the volume note.
        addNote("navmap",
                MapLaunchHelper.isNotSystemUid()
                ? "\u8bf4\u300c\u5bfc\u822a\u53bb\u2026\u300d\u3001\u70b9\u5e38\u7528\u76ee\u7684\u5730\u65f6\uff0c\u5148\u53d1\u7ed9\u684c\u9762\u4e0a\u6b63\u663e\u793a\u7740\u7684\u60ac\u6d6e\u5730\u56fe\uff0c\u5728\u60ac\u6d6e\u7a97\u91cc\u641c\uff1b\u5728\u522b\u7684\u5e94\u7528\u91cc\u8bf4\u7684\uff0c\u5148\u56de\u5230\u684c\u9762\u8ba9\u5b83\u6d6e\u4e0a\u6765\u518d\u641c\u3002\u684c\u9762\u4e0a\u6ca1\u6709\u60ac\u6d6e\u5730\u56fe\u624d\u7528\u8fd9\u91cc\u9009\u7684\u3002\u9009\u300c\u81ea\u52a8\u300d\u5148\u627e\u9ad8\u5fb7\u3002\u641c\u51fa\u6765\u6709\u628a\u63e1\u7684\u76f4\u63a5\u5f00\u59cb\u5bfc\u822a\uff0c\u6ca1\u628a\u63e1\u5ff5\u524d 3 \u4e2a\uff0c\u8bf4\u300c\u7b2c\u51e0\u4e2a\u300d\u6216\u540d\u5b57\u5c31\u884c\uff1b\u8bf4\u4e86\u300c\u4e0d\u8d70\u9ad8\u901f\u300d\u300c\u8eb2\u907f\u62e5\u5835\u300d\u300c\u5c11\u6536\u8d39\u300d\u300c\u8d70\u9ad8\u901f\u300d\u6309\u8bf4\u7684\u7b97\u8def\u7ebf\u3002\u7528\u9ad8\u5fb7\u8f66\u673a\u7248\u3001\u60ac\u6d6e\u7248\u4ee5\u5916\u7684\u5730\u56fe\u65f6\uff0c\u5730\u70b9\u540d\u5b57\u548c\u5927\u6982\u4f4d\u7f6e\u4f1a\u7ecf\u91ce\u83dc\u7684\u670d\u52a1\u5668\u4ea4\u7ed9\u817e\u8baf\u4f4d\u7f6e\u670d\u52a1\u67e5\u5750\u6807\uff08\u4f1a\u5458\uff09\uff0c\u67e5\u4e0d\u5230\u7167\u65e7\u5728\u5730\u56fe\u91cc\u641c\uff1b\u817e\u8baf\u8f66\u673a\u7248\u53ea\u80fd\u6253\u5f00\u5b83\u3001\u5730\u5740\u590d\u5236\u597d\u3002"
                : "\u8bf4\u300c\u5bfc\u822a\u53bb\u2026\u300d\u3001\u70b9\u5e38\u7528\u76ee\u7684\u5730\u65f6\uff0c\u5148\u53d1\u7ed9\u7a97\u53e3\u91cc\u6b63\u663e\u793a\u7740\u7684\u5730\u56fe\uff0c\u518d\u662f\u5168\u5c4f\u5f00\u7740\u7684\u5730\u56fe\uff1b\u90fd\u6ca1\u6709\u624d\u7528\u8fd9\u91cc\u9009\u7684\u3002\u9009\u300c\u81ea\u52a8\u300d\u5148\u627e\u9ad8\u5fb7\u3002\u641c\u51fa\u6765\u6709\u628a\u63e1\u7684\u76f4\u63a5\u5f00\u59cb\u5bfc\u822a\uff0c\u6ca1\u628a\u63e1\u5ff5\u524d 3 \u4e2a\uff0c\u8bf4\u300c\u7b2c\u51e0\u4e2a\u300d\u6216\u540d\u5b57\u5c31\u884c\uff1b\u8bf4\u4e86\u300c\u4e0d\u8d70\u9ad8\u901f\u300d\u300c\u8eb2\u907f\u62e5\u5835\u300d\u300c\u5c11\u6536\u8d39\u300d\u300c\u8d70\u9ad8\u901f\u300d\u6309\u8bf4\u7684\u7b97\u8def\u7ebf\u3002\u7528\u9ad8\u5fb7\u8f66\u673a\u7248\u3001\u60ac\u6d6e\u7248\u4ee5\u5916\u7684\u5730\u56fe\u65f6\uff0c\u5730\u70b9\u540d\u5b57\u548c\u5927\u6982\u4f4d\u7f6e\u4f1a\u7ecf\u91ce\u83dc\u7684\u670d\u52a1\u5668\u4ea4\u7ed9\u817e\u8baf\u4f4d\u7f6e\u670d\u52a1\u67e5\u5750\u6807\uff08\u4f1a\u5458\uff09\uff0c\u67e5\u4e0d\u5230\u7167\u65e7\u5728\u5730\u56fe\u91cc\u641c\uff1b\u817e\u8baf\u8f66\u673a\u7248\u53ea\u80fd\u6253\u5f00\u5b83\u3001\u5730\u5740\u590d\u5236\u597d\u3002");
        SettingsUiBuilder uiBuilder = this.viewBuilder;
        // A standalone button row, wrapped in a card and appended with a 12-unit top margin. It
        // triggers ActionClickListener2 code 1.
        LinearLayout layout = uiBuilder.newRow();
        layout.addView(UiStyle.createButton(context, "\u8bd5\u4e00\u4e0b", true, new ActionClickListener2(controller, 1)));
        View view = wrapInCard(layout);
        LinearLayout.LayoutParams params = uiBuilder.topMarginParams(12);
        container.addView(view, params);
        // Starts the help section, whose title matches the second SEARCH_TERMS row. Each following
        // addKeyValueRow adds one category label paired with its fixed value text.
        addSettingRow("\u80fd\u8bf4\u4ec0\u4e48",
                "\u5e38\u7528\u7684\u8bdd\u5728\u672c\u673a\u5c31\u8ba4\u51fa\u6765\uff1b\u672c\u673a\u8ba4\u4e0d\u51fa\u7684\u90a3\u4e00\u53e5\u4f1a\u4f20\u5230\u817e\u8baf\u4e91\u8bc6\u522b\u6210\u6587\u5b57\uff08\u5e26\u4e0a\u5e38\u7528\u76ee\u7684\u5730\u7684\u540d\u5b57\uff0c\u5e2e\u5b83\u8ba4\u51c6\u5730\u540d\uff0c\u4e0d\u5e26\u5730\u5740\uff09\uff0c\u58f0\u97f3\u548c\u6587\u5b57\u90fd\u4e0d\u4fdd\u5b58\u3002");
        addKeyValueRow("\u97f3\u4e50", "\u4e0b\u4e00\u9996\u3001\u4e0a\u4e00\u9996\u3001\u6682\u505c\u3001\u7ee7\u7eed\u64ad\u653e");
        addKeyValueRow("\u97f3\u91cf", "\u5927\u58f0\u70b9\u3001\u5c0f\u58f0\u70b9\u3001\u97f3\u91cf\u8c03\u5230 30");
        addKeyValueRow("\u5bfc\u822a",
                "\u56de\u5bb6\u3001\u5bfc\u822a\u53bb\u516c\u53f8\uff08\u5e38\u7528\u76ee\u7684\u5730\u91cc\u7684\u540d\u5b57\uff09\u3001\u5bfc\u822a\u5230\u897f\u6e56\u4e0d\u8d70\u9ad8\u901f\uff1b\u627e\u5230\u597d\u51e0\u4e2a\u65f6\u8bf4\u300c\u7b2c\u4e8c\u4e2a\u300d");
        addKeyValueRow("\u5730\u56fe",
                "\u653e\u5927\u5730\u56fe\u3001\u6253\u5f00\u8def\u51b5\u3001\u67e5\u770b\u5168\u7a0b\u3001\u9000\u51fa\u5bfc\u822a\uff08\u9ad8\u5fb7\u8f66\u673a\u7248\u3001\u60ac\u6d6e\u7248\uff09");
        addKeyValueRow("\u5e94\u7528", "\u6253\u5f00\u9ad8\u5fb7\u5730\u56fe\u3001\u628a\u5fae\u4fe1\u653e\u8fdb\u7a97\u53e3");
        addKeyValueRow("\u684c\u9762",
                "\u56de\u5230\u684c\u9762\u3001\u8fdb\u5165\u83dc\u56ed\u3001\u4e0b\u4e00\u4e2a\u7a97\u53e3\u3001\u6df1\u8272\u6a21\u5f0f");
        addKeyValueRow("\u5f00\u5173", "\u6253\u5f00\u84dd\u7259\u3001\u5173\u95ed\u70ed\u70b9");
        addKeyValueRow("\u5176\u4ed6",
                "\u73b0\u5728\u51e0\u70b9\u3001\u4eca\u5929\u5929\u6c14\u600e\u4e48\u6837\u3001\u660e\u5929\u5929\u6c14");
    }
}
