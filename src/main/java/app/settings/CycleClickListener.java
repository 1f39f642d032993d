/*
 * Steps a shared position through client.exp entries on each click, then runs actions[0]. Kind 0
 * moves back and every other kind moves forward, both wrapping around. The index lives in a
 * one-element array so the caller sees the new value.
 */
package app.settings;

import android.view.View;

import app.pet.PetState;

public final class CycleClickListener implements View.OnClickListener {
    public final Runnable[] actions;
    public final PetState client;
    public final int[] index;
    public final int kind;

    public CycleClickListener(int[] index, PetState client, Runnable[] actions, int kind) {
        this.kind = kind;
        this.index = index;
        this.client = client;
        this.actions = actions;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                int[] indexPrev = index;
                int currentPrev = indexPrev[0];
                int total = client.exp;
                // Adding total before subtracting keeps the result non-negative: with index 0 and
                // total 5, (0+5-1)%5 gives 4. A total of zero makes % throw.
                indexPrev[0] = (currentPrev + total - 1) % total;
                actions[0].run();
                break;
            case 1:
                int[] indexNext1 = index;
                int currentNext1 = indexNext1[0];
                indexNext1[0] = (currentNext1 + 1) % client.exp;
                actions[0].run();
                break;
            default:
                int[] indexNext2 = index;
                int currentNext2 = indexNext2[0];
                indexNext2[0] = (currentNext2 + 1) % client.exp;
                actions[0].run();
                break;
        }
    }
}
