/*
 * Writes an integer picked in settings into a Rule: kind 0 sets delaySec, any other kind stores it
 * as decimal text in actParam.
 */
package app.settings;

import java.util.function.IntConsumer;

import app.desktop.Rule;

public final class IntStringConsumer implements IntConsumer
{
    public final Rule target; public final int kind;
    public IntStringConsumer(final Rule target, final int kind)
    { this.kind = kind; this.target = target; }
    @Override
    public final void accept(final int i)
    {
        switch (this.kind)
        {
            case 0: this.target.delaySec = i; return;
            case 1: final String text = String.valueOf(i); this.target.actParam = text; return;
            // Kind 1 and every other non-zero kind do the same thing: 15 becomes "15".
            default: final String plain = String.valueOf(i); this.target.actParam = plain; return;
        }
    }
}
