/*
 * Opens one of two picker dialogs for speech settings when clicked. Kind 0 lists text-to-speech
 * engines, with a system-default entry first, and hands the picked engine id to
 * ItemChoiceListener. Any other kind lists voices as single-choice items, checks the one matching
 * current and sends choices to DialogClickListener. Both read options as rows of String arrays
 * whose slot 0 is the id, and both mark or check the entry equal to current.
 */
package app.settings;

import android.view.View;

import app.launcher.AppUtils;
import app.launcher.DialogClickListener;
import app.voice.TtsSpeaker;
import app.voice.VoiceController;

import java.util.ArrayList;

public final class DialogClickListener2 implements View.OnClickListener {
    public final String current;
    public final ArrayList options;
    public final VoiceSettingsPage host;
    public final VoiceController state;
    public final int kind;

    public DialogClickListener2(VoiceSettingsPage host, VoiceController state, ArrayList options, String current, int kind) {
        this.kind = kind;
        this.host = host;
        this.state = state;
        this.options = options;
        this.current = current;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                SettingsRowBuilder activity = host;
                ArrayList<String> engineIds = new ArrayList<>();
                ArrayList<String> engineNames = new ArrayList<>();
                VoiceController controller = state;
                TtsSpeaker ttsSpeaker = controller.speaker;
                String defaultEngine = ttsSpeaker.defaultEngine();
                ArrayList engineOptions = options;
                // The system default's display name is looked up among the listed engines. When it
                // is not listed, the default row shows no bracketed name.
                String defaultName = VoiceSettingsPage.findValueByKey(engineOptions, defaultEngine);
                // An empty id stands for the system default, and it is the current choice when
                // current is empty.
                engineIds.add("");
                StringBuilder sb = new StringBuilder();
                String prefix = sb.append("系统默认").append(
                        defaultName != null ? AppUtils.concat("（", defaultName, "）") : "").toString();
                StringBuilder sb2 = new StringBuilder();
                String label = sb2.append(prefix).append(
                        current.isEmpty() ? "　← 现在用的" : "").toString();
                engineNames.add(label);
                ArrayList engineListCopy = engineOptions;
                ArrayList<String[]> engineListTyped = engineListCopy;
                for (String[] engine : engineListTyped) {
                    String engineId = engine[0];
                    // engineFailures may hold no entry for an engine. Only an entry equal to
                    // Boolean.FALSE adds the marker; null or TRUE adds nothing.
                    Boolean failed = (Boolean) ttsSpeaker.engineFailures.get(engineId);
                    engineIds.add(engine[0]);
                    StringBuilder namesBuilder = new StringBuilder();
                    StringBuilder namesSb = namesBuilder.append(engine[1]);
                    String marker = Boolean.FALSE.equals(failed) ? "（不会说中文）" : "";
                    String label2 = namesSb.append(marker).append(
                            engine[0].equals(current) ? "　← 现在用的" : "").toString();
                    engineNames.add(label2);
                }
                ArrayList<String> engineIdsCopy = engineIds;
                // engineIds and names are filled in the same order, so the position the dialog
                // reports maps straight to an id, with 0 meaning the default.
                String[] names = engineNames.toArray(new String[0]);
                ItemChoiceListener choiceListener = new ItemChoiceListener(
                        activity, engineIdsCopy, current, controller, 2);
                activity.viewBuilder.createDialog()
                        .setTitle("\u64ad\u62a5\u5f15\u64ce")
                        .setItems(names, choiceListener)
                        .setNegativeButton("取消", null)
                        .show();
                break;
            default:
                SettingsRowBuilder activity2 = host;
                int count = options.size();
                String[] labels = new String[count + 1];
                labels[0] = "默认";
                int index = 0;
                while (index < options.size()) {
                    StringBuilder nameBuilder = new StringBuilder();
                    StringBuilder nameSb = nameBuilder.append("音色 ").append(index + 1);
                    // Labels number voices from 1 and add the network note when slot 1 of the row
                    // is the string 1.
                    String netNote = "1".equals(((String[]) options.get(index))[1]) ? "（要联网）" : "";
                    String optionLabel = nameSb.append(netNote).toString();
                    labels[index + 1] = optionLabel;
                    index++;
                }
                int i = 0;
                // Linear search for current among the ids; no match leaves i at -1.
                while (true) {
                    if (i >= options.size()) {
                        i = -1;
                        break;
                    }
                    String value = ((String[]) options.get(i))[0];
                    if (value.equals(current)) {
                        break;
                    }
                    i++;
                }
                // Slot 0 is the default entry, so the options start at 1.
                int checkedIndex = i + 1;
                DialogClickListener dialogClickListener2 = new DialogClickListener(
                        activity2, options, state, 13);
                // The positive button only closes the dialog; each tap on an item already goes to
                // the listener.
                activity2.viewBuilder.createDialog()
                        .setTitle("\u64ad\u62a5\u97f3\u8272")
                        .setSingleChoiceItems(labels, checkedIndex, dialogClickListener2)
                        .setPositiveButton("好了", null)
                        .show();
                break;
        }
    }
}
