/*
 * Adapts a plain Consumer to PanelListener, so each string picked in a panel is passed unchanged
 * to the wrapped consumer's accept.
 */
package app.settings;

import launcher.ui.PanelListener;
import java.util.function.Consumer;

public final class ConsumerCallback implements PanelListener {
    public final Consumer consumer;

    public ConsumerCallback(Consumer consumer) {
        this.consumer = consumer;
    }

    @Override // launcher.ui.PanelListener
    public final void onPick(String str) {
        this.consumer.accept(str);
    }
}
