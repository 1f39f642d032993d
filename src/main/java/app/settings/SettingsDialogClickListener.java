/*
 * Handles positive-button or list clicks for settings dialogs built by a SettingsRowBuilder. kind
 * selects the page type host is cast to and what input, original and target hold. Kind 0 records
 * rule consent, then calls checkConsentAndRun with original and the target Runnable. Kind 1
 * validates a new wake word and test-listens for it. Any other kind switches the voice engine to
 * the picked list entry. Kinds other than 0 do nothing when the new value equals original.
 */
package app.settings;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.widget.EditText;

import app.desktop.LayoutConfig;
import app.desktop.RecipeStore;
import app.launcher.ActionRunnable3;
import app.launcher.AppUtils;
import app.launcher.TaskCallback;
import app.voice.CommandIndex;
import app.voice.SpeechCallback;
import app.voice.VoiceController;
import app.voice.VoiceManager;
import app.voice.VoiceTask;
import voice.ipc.VoiceProxy;
import voice.ipc.VoiceService;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public final class SettingsDialogClickListener implements DialogInterface.OnClickListener {
  public final SettingsRowBuilder host;
  public final String original;
  public final Object input;
  public final Object target;
  public final int kind;

  public SettingsDialogClickListener(SettingsRowBuilder host, Object input, String original, Object target, int kind) {
    this.kind = kind;
    this.host = host;
    this.input = input;
    this.original = original;
    this.target = target;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
      switch (this.kind) {
        case 0:
          PetSettingsPanel petSettingsPanel = (PetSettingsPanel) this.host;
          petSettingsPanel.getClass();
          ((SharedPreferences) this.input).edit().putBoolean("gen_rules_v1", true).apply();
          petSettingsPanel.checkConsentAndRun(this.original, (Runnable) this.target);
          return;
        case 1:
          VoiceSettingsPage titleBarRobotSettingsPage = (VoiceSettingsPage) this.host;
          titleBarRobotSettingsPage.getClass();
          // original is the current wake word; an entry that is unchanged after trimming ends the
          // click without any test.
          String trim = ((EditText) this.input).getText().toString().trim();
          if (!trim.equals(this.original)) {
            TaskCallback statusCallback = new TaskCallback(27, titleBarRobotSettingsPage, trim);
            VoiceController voiceController = (VoiceController) this.target;
            voiceController.getClass();
            String trimmed = trim.trim();
            String rejection = null;
            // First check: LayoutConfig.isHanName must accept the word. The rejection text asks
            // for exactly four Chinese characters.
            if (!LayoutConfig.isHanName(trimmed)) {
              rejection = "唤醒词要正好四个汉字";
            } else {
              // Second check: a word already seen as a voice command phrase is rejected unless it
              // sits at index 0 of phrases, which stays allowed.
              CommandIndex commandIndex = CommandIndex.buildCommandIndex(null, null);
              if (((LinkedHashSet) commandIndex.seenPhrases).contains(trimmed) && ((ArrayList) commandIndex.phrases).indexOf(trimmed) != 0)
                rejection = AppUtils.concat("「", trimmed, "」是一句语音命令，换一个");
              }
            String rejectionMessage = rejection;
              if (rejectionMessage != null) {
                // Rejections pass false as showStatus's second argument; the engine problems below
                // pass true.
                statusCallback.showStatus(rejectionMessage, false);
              } else {
                VoiceManager voiceManager = voiceController.voiceManager;
                // With no service, the message tells an installed but unconnected voice app apart
                // from one that is not installed, checked through isVoiceAppTrusted with the voice
                // package name.
                VoiceService voiceService = voiceManager.connect(null);
                String message;
                if (voiceService == null) {
                  if (VoiceManager.isVoiceAppTrusted(voiceManager.context, "cn.elrerex.voice")) {
                    message = "识别引擎还没连上，没先试认";
                  } else {
                    message = "没装「野菜语音」，没先试认";
                  }
                  statusCallback.showStatus(message, true);
                } else {
                  // This one-element array is a mutable flag shared by the timeout runnable and
                  // the speech callback; each failure path below sets it to true before reporting.
                  boolean[] booleans = new boolean[]{false};
                  ActionRunnable3 actionRunnable3 = new ActionRunnable3(29, booleans, statusCallback);
                  SpeechCallback voiceCallback = new SpeechCallback(voiceController, booleans, actionRunnable3, statusCallback, trim);
                  try {
                    String phrase = trim.trim();
                    VoiceProxy voiceProxy = (VoiceProxy) voiceService;
                    // A positive return from startRecognition is passed to setRate and arms a 5000
                    // ms timeout on the main handler. Zero or a negative value is reported as the
                    // engine refusing the call.
                    int startRecognition = voiceProxy.startRecognition(phrase, false, voiceCallback);
                    if (startRecognition > 0) {
                      voiceProxy.setRate(startRecognition);
                      voiceController.mainHandler.postDelayed(actionRunnable3, 5000L);
                    } else {
                      booleans[0] = true;
                      statusCallback.showStatus("识别引擎不认这个调用，没先试认", true);
                    }
                  } catch (RemoteException remoteException) {
                    booleans[0] = true;
                    statusCallback.showStatus("识别引擎没连上，没先试认", true);
                  }
                }
              }
            }
            return;
        default:
          VoiceSettingsPage voiceSettingsPage = (VoiceSettingsPage) this.host;
          voiceSettingsPage.getClass();
          // For a list dialog, input is the list of engine names and which is the chosen position;
          // picking the current engine changes nothing.
          String engine = (String) ((ArrayList) this.input).get(which);
          if (!engine.equals(this.original)) {
            voiceSettingsPage.callbackRegistered = false;
            RecipeStore store = voiceSettingsPage.pendingGroup;
            LayoutConfig LayoutConfig = store.getRecipe();
            LayoutConfig.engine = engine;
            // Switching engines clears tone and the page's callbackRegistered flag. After the
            // recipe is applied, VoiceTask kind 2 is posted to the controller's main handler.
            LayoutConfig.tone = "";
            AppUtils.applyState(store, store.recipe);
            VoiceController voiceController2 = (VoiceController) this.target;
            voiceController2.mainHandler.post(new VoiceTask(voiceController2, 2));
          }
      }
    }
}
