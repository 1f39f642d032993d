/*
 * Handles a tap in one of three settings choice dialogs; which one is fixed by the constructor
 * used: a pet list, a voice list or a file-source choice. onClick hands the tapped index to
 * selectPet, selectVoice or selectFileChooser. These write into the owner's pendingGroup recipe or
 * start a picker. The enabled flag blocks member-only pets and voices, and for files it is
 * compared with whether the first entry was tapped.
 */
package app.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.util.ArrayList;

import app.action.FileChooser;
import app.action.OrientationController;
import app.desktop.LayoutConfig;
import app.desktop.RecipeStore;
import app.launcher.AppUtils;
import app.pet.PetProfile;
import app.voice.AutoStartListener;
import app.voice.CompletionTask;
import app.voice.PlaybackErrorListener;
import app.voice.VoiceController;
import app.voice.VoiceSearchHelper;

public final class ChoiceDialogListener implements DialogInterface.OnClickListener
{
    public final Object payload; public final boolean enabled; public final int kind; public final app.settings.SettingsRowBuilder owner;
    public ChoiceDialogListener(final VoiceSettingsPage owner, final VoiceController values, final boolean enabled, final OrientationController[] voices)
    { this.kind = 2; this.owner = owner; this.payload = values; this.enabled = enabled; }
    public ChoiceDialogListener(final boolean enabled, final SettingsRowBuilder owner, final PickRequest request)
    { this.kind = 1; this.enabled = enabled; this.owner = owner; this.payload = request; }
    public ChoiceDialogListener(final PetSettingsPanel owner, final ArrayList list, final boolean enabled)
    { this.kind = 0; this.owner = owner; this.payload = list; this.enabled = enabled; }
    @Override
    public final void onClick(DialogInterface iface, final int button)
    {
        final SettingsRowBuilder self = this.owner;
        switch (this.kind)
        {
            // The tapped index is used directly as the list position, so the list must be in the
            // same order as the dialog's items.
            case 0: selectPet((PetSettingsPanel)self, (PetProfile) ((ArrayList)this.payload).get(button), this.enabled); break;
            case 1: selectFileChooser(self, (PickRequest) this.payload, button, this.enabled); break;
            default: selectVoice((VoiceSettingsPage)self, (VoiceController) this.payload, button, this.enabled); break;
        }
    }
    private static void selectPet(final PetSettingsPanel self, final PetProfile pet, final boolean enabled)
    {
        // A member-only pet is refused with a message and nothing is changed.
        if (pet.memberOnly && !enabled) self.showMessage(pet.name + "是会员萌伴，开通会员后可用；小野、小叶不用会员");
        else
        {
            // The recipe is changed first, then applyRecipe, save and notifyListeners run in that
            // order before the page is refreshed.
            final RecipeStore group = self.pendingGroup; group.getRecipe().floatId = pet.id; group.applyRecipe(group.recipe);
            group.save(); group.notifyListeners(); self.refreshActivity();
        }
    }
    private static void selectVoice(final VoiceSettingsPage self, final VoiceController voice, final int button, final boolean s)
    {
        final OrientationController[] voices = VoiceSearchHelper.voices; final RecipeStore group = self.pendingGroup;
        // Entry 0 is not in the voices array, so entry n maps to voices[n - 1]: tapping entry 3
        // previews voices[2].
        if (button == 0)
        {
            // Without membership the preview is only stopped and the method returns before
            // applyState, so the recipe keeps its current voice.
            voice.releasePlayer(); if (!s) return; final LayoutConfig cloudConfig = group.getRecipe(); cloudConfig.cloud = 0;
        }
        else
        {
            // The fallback runs if setting up the player throws, and it is also given to the error
            // listener for playback failures.
            final OrientationController voice1 = voices[button - 1]; final int cloud = voice1.displayId; final DelayedAction fallback = new DelayedAction(self, 3);
            // Any earlier preview is released first so only one player is held in previewPlayer;
            // the sample URL ends in the voice's display id, e.g. id 7 gives 7.mp3.
            voice.releasePlayer(); try { final MediaPlayer player = new MediaPlayer(); player.setAudioAttributes(new AudioAttributes.Builder().setUsage(16).setContentType(1).build()); player.setDataSource("https://update.example/voice-samples/" + cloud + ".mp3");
                                         player.setOnPreparedListener(new AutoStartListener()); player.setOnCompletionListener(new CompletionTask(voice, 1));
                                         player.setOnErrorListener(new PlaybackErrorListener(1, voice, fallback));
                                         // prepareAsync returns at once and AutoStartListener
                                         // handles the prepared event, so the sample is fetched
                                         // without blocking the dialog.
                                         player.prepareAsync(); voice.previewPlayer = player; }
            catch (final Throwable err) { voice.releasePlayer(); fallback.run(); }
            // The preview plays even without membership; only writing the new cloud value is
            // gated, and the refusal returns before applyState.
            if (s) self.pendingGroup.getRecipe().cloud = cloud;
            else { self.showMessage("云端音色是会员功能，开通会员后可用"); return; }
        } AppUtils.applyState(group, group.recipe);
    }
    private static void selectFileChooser(final SettingsRowBuilder self, final PickRequest request, final int which, final boolean adoptedStorage)
    {
        final boolean pickedOurs = which == 0;
        // The system chooser is tried when the first entry is tapped with the flag true, or
        // another entry with the flag false.
        if (pickedOurs == adoptedStorage)
        {
            // The choice is remembered under "last" in the pick_file preferences.
            self.activity.getSharedPreferences("pick_file", 0).edit().putString("last", "system").apply();

            // The request waits for the picker's result, which the activity hands to its callback.
            ImagePicker.pendingHost = self;
            // These static fields must be set before the chooser starts.
            ImagePicker.pendingRequest = request;
            ImagePicker.permissionPending = false;
            final Intent[] candidates = FileChooser.buildDocumentIntents(request.mimeType, request.mimeTypes);
            // Only the first two intents are tried; the method returns at the first one
            // startChooser reports as started, so the array must hold at least two.
            for (int index = 0; index < 2; index += 1)
            {
                final Intent intent = candidates[index];
                if (FileChooser.startChooser(self.activity, intent, request.requestCode)) return;
            }
        }
        // No system chooser was started: use the built-in picker
        ImagePicker.openFilePicker(self, request);
    }
}
