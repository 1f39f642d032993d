/*
 * Click listener for a DalroVoPage choice. Both kinds submit a job for the first element of
 * choices: kind 0 with the mode none, and any other kind with skip; later elements are never read.
 */
package app.settings;

import android.view.View;

public final class ChoiceListener implements View.OnClickListener {
    public final int kind;
    public final DalroVoPage owner;
    public final String[] choices;
    public ChoiceListener(DalroVoPage owner, String[] choices, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.choices = choices;
    }
    @Override public final void onClick(View view) {
        switch (kind) {
            case 0:
                owner.submitJob(choices[0], "none");
                return;
            default: owner.submitJob(choices[0], "skip");
                return;
        }
    }
}
