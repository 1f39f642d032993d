/*
 * Receives cellular signal-strength updates through the TelephonyCallback interface, which the
 * platform offers from Android 12, and hands each update with the status bar view to
 * StatusBarView.applySignal.
 */
package launcher.ui;

import android.telephony.SignalStrength;
import android.telephony.TelephonyCallback;

/**
 * 信号强度回调
 */
public final class SignalStrengthCallback extends TelephonyCallback
        implements TelephonyCallback.SignalStrengthsListener {
    public final StatusBarView service;

    public SignalStrengthCallback(StatusBarView service) {
        this.service = service;
    }

    @Override
    public final void onSignalStrengthsChanged(SignalStrength strength) {
        StatusBarView.applySignal(service, strength);
    }
}
