/*
 * Applies one change, chosen by kind, to the LyricStyle passed to accept. Kinds 2, 4, 6, 7, 9 and
 * 10 copy value into the field as it is; the others use it as an index into a LyricStyle table, so
 * value must lie within that table or the lookup throws.
 */
package app.settings;

import java.util.function.Consumer;

import app.desktop.LyricStyle;

public final class LookConsumer implements Consumer
{
    public final int value; public final int kind;
    public LookConsumer(final int value, final int kind)
    { this.kind = kind; this.value = value; }
    @Override
    public final void accept(final Object obj)
    {
        final int kind = this.kind;
        final LyricStyle target = (LyricStyle)obj;
        switch (kind)
        {
            // value is a position, not an id: value 1 stores SCENE_IDS[1].
            case 0: target.scene = LyricStyle.SCENE_IDS[this.value]; break;
            case 1: target.effect = LyricStyle.EFFECT_IDS[this.value]; break;
            case 2: target.intensity = this.value; break;
            case 3: target.weight = LyricStyle.WEIGHTS[this.value]; break;
            case 4: target.glowLevel = this.value; break;
            case 5: target.backing = LyricStyle.BACKING_IDS[this.value]; break;
            case 6: target.outlineColor = this.value; break;
            case 7: target.customColor = this.value; break;
            case 8: target.shadow = LyricStyle.SHADOW_IDS[this.value]; break;
            case 9: target.speed = this.value; break;
            case 10: target.outline = this.value; break;
            case 11: target.outlineInk = LyricStyle.OUTLINE_INK_IDS[this.value]; break;
            // Kind 12 and any other kind not listed set the colour.
            default: target.color = LyricStyle.COLOR_IDS[this.value]; break;
        }
    }
}
