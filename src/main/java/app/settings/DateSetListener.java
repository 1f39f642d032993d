/*
 * Saves a date picked in a dialog as the pet's birthday, as month and day only, then applies,
 * saves and broadcasts the recipe.
 */
package app.settings;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.util.Locale;

import app.desktop.RecipeStore;

public final class DateSetListener implements DatePickerDialog.OnDateSetListener
{
    public final PetSettingsPanel owner;
    public DateSetListener(final PetSettingsPanel owner) { this.owner = owner; }
    @Override
    public final void onDateSet(DatePicker datePicker, final int year, final int month, final int day)
    {
        // DatePicker months start at 0, so March 5 arrives as month 2 and is stored as "03-05";
        // the year is dropped.
        final String text = String.format(Locale.ROOT, "%02d-%02d", month + 1, day); final RecipeStore group = this.owner.pendingGroup; group.getRecipe().birthday = text; group.applyRecipe(group.recipe);
        group.save(); group.notifyListeners(); this.owner.refreshActivity();
    }
}
