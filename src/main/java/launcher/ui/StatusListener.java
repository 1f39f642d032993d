package launcher.ui;

import android.view.View;

/** Receives the picks of an ItemPopup: a tap hands over the item key, a long press the key and its cell. */
public interface StatusListener {
    void onMessage(String item);

    /**
     * A long press hands over the pressed cell along with the key.
     */
    void onShow(String item, View view);
}
