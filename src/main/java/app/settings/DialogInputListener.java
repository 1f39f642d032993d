/*
 * Hands the text of an EditText to a Consumer when a dialog button is clicked; the constructor's
 * argument order picks the mode.
 */
package app.settings;

import android.content.DialogInterface;
import android.widget.EditText;

import java.util.function.Consumer;

public final class DialogInputListener implements DialogInterface.OnClickListener {
  public final EditText input;
  public final Consumer callback;
  public final int type;

  /**
   * Input-first order gives type 1: the text is trimmed and an empty result is dropped, so "  ab "
   * passes "ab" and "   " passes nothing.
   */
  public DialogInputListener(EditText input, Consumer callback) {
    type = 1;
    this.input = input;
    this.callback = callback;
  }

  /**
   * Callback-first order gives type 0: the raw text is always passed, spaces and empty strings
   * included.
   */
  public DialogInputListener(Consumer callback, EditText input) {
    type = 0;
    this.callback = callback;
    this.input = input;
  }

  @Override
  final public void onClick(DialogInterface dialog, int which) {
    String trim;
    switch (this.type) {
      case 0:
        trim = this.input.getText().toString();
        this.callback.accept(trim);
        return;
      default:
        trim = this.input.getText().toString().trim();
        if (!trim.isEmpty()) {
          this.callback.accept(trim);
        }
    }
  }
}
