package app.settings;

import java.util.function.BiConsumer;
import java.util.function.Function;

/** The picked Bluetooth device (address, name) of a wizard's device picker, handed to onPick as {address, name}. */
public final class DevicePickCallback implements BiConsumer {
    public final int kind;
    public final Object owner;
    public final Function onPick;

    public DevicePickCallback(int kind, Object owner, Function onPick) {
        this.kind = kind;
        this.owner = owner;
        this.onPick = onPick;
    }

    @Override
    public void accept(Object address, Object name) {
        // Both values must be Strings or the cast throws. The result of onPick is discarded.
        onPick.apply(new String[]{(String) address, (String) name});
    }
}
