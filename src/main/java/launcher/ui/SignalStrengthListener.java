/*
 * Forwards signal-strength updates from the older PhoneStateListener interface to
 * StatusBarView.applySignal, the same handler the TelephonyCallback variant uses.
 */
package launcher.ui;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

/**
 * 信号强度监听
 */
public final class SignalStrengthListener extends PhoneStateListener {
    public final StatusBarView service;

    public SignalStrengthListener(StatusBarView service) {
        this.service = service;
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void onSignalStrengthsChanged(SignalStrength strength) {
        StatusBarView.applySignal(service, strength);
    }
}
