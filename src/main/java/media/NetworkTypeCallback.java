/*
 * Each display-info change overwrites the monitor's networkType. Only the override type decides
 * the value; the base network type in the info is not read.
 */
package media;

import android.telephony.TelephonyCallback;
import android.telephony.TelephonyDisplayInfo;

/** Sets the monitor's network type from the display info: 10 under an NR override, else 5. */
public class NetworkTypeCallback extends TelephonyCallback
        implements TelephonyCallback.DisplayInfoListener {
    private final Monitor monitor;

    public NetworkTypeCallback(Monitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onDisplayInfoChanged(TelephonyDisplayInfo info) {
        int override = info.getOverrideNetworkType();
        // Three overrides count as NR: NSA, NSA mmWave and advanced. For example, LTE with
        // OVERRIDE_NETWORK_TYPE_NR_NSA gives 10, and LTE with OVERRIDE_NETWORK_TYPE_NONE gives 5.
        boolean nr = override == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA
                || override == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA_MMWAVE
                || override == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_ADVANCED;
        monitor.setNetworkType(nr ? 10 : 5);
    }
}
