/*
 * One callback class serving several unrelated flows, chosen by the mode field. Target and extra
 * are untyped and cast per mode, so each constructor call must pass the types its mode expects. In
 * the voice flow, a server reply with action, arg and say fields becomes an Utterance. That
 * Utterance is checked against what the user actually asked, optionally narrowed to speech or
 * resolved through the settings catalog, recorded in history and then executed.
 */
package app.settings;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.action.LyricController;
import app.action.MapLaunchHelper;
import app.launcher.AppUtils;
import app.net.BackgroundTask;
import app.net.ResultCallback;
import app.ui.UiStyle;
import app.pet.BitmapSlot;
import app.voice.AppResolver;
import app.voice.CommandIndex;
import app.voice.MusicIntent;
import app.voice.SpeechUtils;
import app.voice.Utterance;
import app.voice.VoiceController;
import app.voice.VoiceIntentParser;
import app.voice.VoiceSearchHelper;
import app.sysinfo.SystemReport;

import org.json.JSONObject;

/** 按 mode 分派的回调：0 弹出扫码传图窗，1 诊断发送完成，3 更新开关状态，其余解析语音服务返回的指令并执行。 */
public final class ResultHandler2 implements ResultCallback, BackgroundTask {
    public final Object extra;
    public final Object target;
    public final int mode;
    public final boolean enabled;

    /**
     * Builds a mode 3 instance: the enabled flag later decides whether lyrics are marked off, and
     * the runnable is run after the controller is updated.
     */
    public ResultHandler2(LyricController sc, boolean lyricEnabled, ClearCacheRunnable onComplete) {
        this.mode = 3;
        this.target = sc;
        this.enabled = lyricEnabled;
        this.extra = onComplete;
    }

    /**
     * General form for the other modes; the meaning of enabled differs per mode (single-person
     * hint in mode 0, message choice in mode 1, speech-only replies in the voice flow).
     */
    public ResultHandler2(int mode, Object target, Object extra, boolean enabled) {
        this.mode = mode;
        this.target = target;
        this.extra = extra;
        this.enabled = enabled;
    }

    @Override public void accept(Object obj) {
        final boolean singleMode = this.enabled;
        Object obj2 = this.extra;
        Object obj3 = this.target;
        switch (mode) {
            case 0:
                final BitmapSlot art = (BitmapSlot) obj;
                final PetSettingsPanel p = (PetSettingsPanel) obj3;
                String kind = (String) obj2;
                LinearLayout preview = new LinearLayout(p.activity);
                preview.setOrientation(LinearLayout.VERTICAL);
                preview.setGravity(Gravity.CENTER_HORIZONTAL);
                final ImageView imageView = new ImageView(p.activity);
                imageView.setImageBitmap(art.icon);
                Drawable card = UiStyle.createRoundedDrawable(p.activity, Color.WHITE, 12.0F);
                imageView.setBackground(card);
                // The square image side comes from the dialog builder's height calculation, called
                // with 80 and 260.
                int squareSize = p.viewBuilder.calcDialogHeight(80, 260);
                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(squareSize, squareSize);
                iconParams.topMargin = UiStyle.dpToPx(p.activity, 8);
                preview.addView(imageView, iconParams);
                String hint;
                // The kind string is checked first: "car" and "group" have fixed hints, and only
                // other kinds fall back to the enabled flag choosing single-person or pet wording.
                if ("car".equals(kind)) {
                    hint = "用手机扫一扫，拍一张自己车的照片上传（车头侧前方、整辆车入镜）。";
                } else if ("group".equals(kind)) {
                    hint = "用手机扫一扫，勾选同意后选一张合照上传。";
                } else if (singleMode) {
                    hint = "用手机扫一扫，选一张单人照片或原创角色图上传。";
                } else {
                    hint = "用手机扫一扫，选一张宠物照片上传。";
                }
                // AppUtils.appendIntAndText assembles the text from the chosen hint, art.index and
                // the fixed validity note.
                TextView hintText = UiStyle.createTextView(p.activity,
                        AppUtils.appendIntAndText(art.index,
                                " 分钟内有效、只能传一次；传好了这里会自己关上。", new StringBuilder().append(hint)),
                        14, UiStyle.disabledColor);
                LinearLayout.LayoutParams hintParams = AppUtils.gravityParams(hintText,
                        Gravity.CENTER, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                hintParams.topMargin = UiStyle.dpToPx(p.activity, 12);
                preview.addView(hintText, hintParams);
                AlertDialog.Builder scanBuilder = p.viewBuilder.createDialog();
                scanBuilder.setTitle(singleMode ? "用手机传图片" : "用手机传照片");
                AlertDialog dialog = scanBuilder.setView(p.wrapWithPadding(preview)).setNegativeButton("关闭", null).show();
                // Stored on the panel so the mode 0 DismissListener can later clear it, but only
                // while it is still this dialog.
                p.dialog = dialog;
                dialog.setOnDismissListener(new DismissListener(p, 0));

                // Removing before posting keeps at most one pending refreshTask, so reopening the
                // dialog does not stack refreshes; the next one runs about 3000 ms later.
                p.uiHandler.removeCallbacks(p.refreshTask);
                p.uiHandler.postDelayed(p.refreshTask, 3000L);
                break;
            case 1:
                JSONObject deliveryResult = (JSONObject) obj;
                final Button b = (Button) obj3;
                final KeymapTaskPage keymapPage = (KeymapTaskPage) obj2;
                // The result object is not read here; the button is relabelled and the enabled
                // flag picks which of two messages the keymap page shows.
                b.setText("已发送");
                String deliveryMsg = singleMode ? "诊断已发到野菜后台。刚才这几秒野菜什么都没收到：多半是方向盘的键没接到这台设备上（常见于后装的屏），这种情况野菜认不到" : "诊断已发到野菜后台，我们看看你这台车的方控怎么认";
                keymapPage.showMessage(deliveryMsg);
                break;
            case 3:
                Boolean unlocked = (Boolean) obj;
                final LyricController sc2 = (LyricController) obj3;
                // True marks lyrics disabled and notifies listeners; false clears the mark and
                // asks the controller to refresh its state instead.
                if (singleMode) {
                    sc2.lyricDisabled = true;
                    sc2.notifyChanged();
                } else {
                    sc2.lyricDisabled = false;
                    sc2.refreshState();
                }
                ClearCacheRunnable reportRunnable = (ClearCacheRunnable) obj2;
                // The runnable passed at construction runs after the controller is updated, in
                // both branches.
                reportRunnable.run();
                break;
            default:
                JSONObject json = (JSONObject) obj;
                VoiceController vc = (VoiceController) obj3;
                final String queryText = (String) obj2;

                String rawAction = json.optString("action");
                String rawArg = json.optString("arg");
                String rawSay = json.optString("say");

                // Each field is trimmed and a null becomes an empty string, so the checks below
                // can rely on isEmpty and equals.
                final String action = rawAction == null ? "" : rawAction.trim();
                final String arg = rawArg == null ? "" : rawArg.trim();
                final String say = rawSay == null ? "" : rawSay.trim();

                Utterance found;
                AppResolver resolver = new AppResolver(vc);
                // Plain command names need no argument: they become a finished utterance with
                // empty detail and the server's spoken text.
                if (SpeechUtils.COMMANDS.contains(action)) {
                    found = new Utterance(action, "", say, true);
                } else {
                    switch (action) {
                        case "nav":
                            if (arg.isEmpty()) {
                                found = SpeechUtils.toSayUtterance(say);
                            } else {
                                // If no saved destination matches, the raw arg is kept as the
                                // navigation target rather than falling back to speech.
                                String address = VoiceController.findDestinationAddress(arg);
                                found = new Utterance("@nav", address != null ? address : arg, say, true);
                            }
                            break;
                        // An unresolved app name gives an unfinished spoken reply naming what was
                        // not found, which also skips the later checks that need a finished
                        // result.
                        case "open":
                            if (arg.isEmpty()) {
                                found = SpeechUtils.toSayUtterance(say);
                            } else {
                                String pkg2 = resolver.resolveApp(arg);
                                if (pkg2 == null) {
                                    found = new Utterance("@say", "", AppUtils.concat("本机没找到「", arg, "」"), false);
                                } else {
                                    found = new Utterance("@open", pkg2, say, true);
                                }
                            }
                            break;
                        // Settings requests are only tagged "@catalog" here; the lookup happens
                        // further down.
                        case "settings":
                            if (arg.isEmpty()) {
                                found = SpeechUtils.toSayUtterance(say);
                            } else {
                                found = new Utterance("@catalog", arg, say, true);
                            }
                            break;
                        case "vol_set":
                            try {
                                // Clamped to 0–100, so "150" becomes "100" and "-5" becomes "0";
                                // an empty or non-numeric arg throws and falls back to speech.
                                int volume = Math.max(0, Math.min(100, Integer.parseInt(arg)));
                                found = new Utterance("vol_set", String.valueOf(volume), say, true);
                            } catch (NumberFormatException e) {
                                found = SpeechUtils.toSayUtterance(say);
                            }
                            break;
                        case "music_search":
                            if (arg.isEmpty()) {
                                found = SpeechUtils.toSayUtterance(say);
                            } else {
                                // At most two parts are made, split at the first run of
                                // whitespace: "A B C" gives "A" and "B C".
                                String[] langParts = arg.split("\\s+", 2);
                                MusicIntent intent;
                                // Two parts without "的" go straight into a song intent. Other text
                                // is prefixed with "播放", normalised and parsed, and a failed parse
                                // still yields a song intent carrying the whole arg.
                                if (langParts.length == 2 && !arg.contains("的")) {
                                    intent = new MusicIntent("song", langParts[0], langParts[1], "");
                                } else {
                                    intent = MusicIntent.parse(VoiceIntentParser.normalizeText(
                                            "播放".concat(arg)), resolver);
                                }
                                if (intent == null) {
                                    intent = new MusicIntent("song", "", arg, "");
                                }
                                found = new Utterance("music_search", intent.toKey(), say, true);
                            }
                            break;
                        default:
                            found = SpeechUtils.toSayUtterance(say);
                            break;
                    }
                }


                // Finished, non-speech results are checked against the user's own words before
                // they act.
                if (found.finished) {
                    String candidateType = found.type;
                    if (!"@say".equals(candidateType)) {
                        String queryNormalized = VoiceIntentParser.normalizeText(queryText);
                        // This counts only when the candidate is a plain command and the
                        // normalised query matches the song question pattern.
                        boolean isSongWanted = SpeechUtils.COMMANDS.contains(candidateType) && SpeechUtils.SONG_QUESTION_PATTERN.matcher(queryNormalized).find();
                        String replyText = found.text;
                        // Next or previous asked as a song question gets an explanation instead of
                        // a skip, unless the server reply is itself a question.
                        if (isSongWanted && !SpeechUtils.isQuestion(replyText) && ("music_next".equals(candidateType) || "music_prev".equals(candidateType))) {
                            String direction = "music_next".equals(candidateType) ? "下一首" : "上一首";
                            found = new Utterance("@say", "", direction + "要切过去才知道是哪首，想听就说「" + direction + "」", false);
                        } else if (isSongWanted || SpeechUtils.isQuestion(replyText)
                                || VoiceIntentParser.negation.matcher(queryNormalized).find() && !VoiceIntentParser.cancelNavigation.matcher(queryNormalized).matches()) {
                            // Otherwise the reply is only spoken when it was a song question, when
                            // the reply is a question, or when the query carries a negation that
                            // is not a full cancel-navigation match. Because && binds before ||,
                            // the negation and cancel tests go together.
                            found = SpeechUtils.toSayUtterance(replyText);
                        }
                    }
                }
                // Speech-only mode turns every result except catalog and speech into a finished
                // spoken reply with the same text.
                if (singleMode) {
                    if (!"@catalog".equals(found.type) && !"@say".equals(found.type)) {
                        found = new Utterance("@say", "", found.text, true);
                    }
                }
                if ("@catalog".equals(found.type)) {
                    Utterance converted;
                    // The labelled block lets a lookup failure jump past resolveSettingCommand
                    // with converted left null.
                    resolve: {
                        CommandIndex index;
                        try {
                            index = VoiceSearchHelper.resolveAction(found.detail, ImagePicker.collectSettingPairs(), SystemReport.getHelpText(vc.appContext), MapLaunchHelper.isNotSystemUid(), MapLaunchHelper.isSystemPrivileged(), new MultiCallback(12), vc.isNoisy());
                        } catch (Throwable resolveError) {
                            // Any Throwable from the lookup is logged and treated like no match.
                            Log.w("YecaiVoice", "按目录找设置出错", resolveError);
                            converted = null;
                            break resolve;
                        }
                        converted = vc.resolveSettingCommand(index);
                    }
                    // No match, from either a failed lookup or a null from resolveSettingCommand,
                    // falls back to speaking the text.
                    found = converted == null ? new Utterance("@say", "", found.text, true) : converted;
                }
                if (found.finished) {
                    String spokenText = found.text;
                    // Only finished replies with non-empty text enter history, which keeps the
                    // three newest query and reply pairs: adding a fourth drops the oldest.
                    if (!spokenText.isEmpty()) {
                        vc.recentHistory.addLast(new String[]{queryText, spokenText});
                        while (vc.recentHistory.size() > 3) {
                            vc.recentHistory.removeFirst();
                        }
                        vc.lastQueryAt = System.currentTimeMillis();
                    }
                }
                // Runs for every result, finished or not, and finishReply follows once the command
                // is handed over.
                vc.executeCommand(found);
                vc.finishReply(null);
                break;
        }
    }

    /**
     * Background work for the mode 3 instance: sets or clears the lyric-off marker of the key in
     * extra as the enabled flag says, always returning TRUE.
     */
    @Override public Object run() {
        ((LyricController) target).lyricFetcher.setDisabled((String) extra, enabled);
        return Boolean.TRUE;
    }
}
