package com.raltatia.datacollection.measurements.videotest;

import android.content.Intent;

import androidx.annotation.VisibleForTesting;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.measurements.AbstractFinishListenable;
import com.raltatia.datacollection.schedules.monitors.IntensiveDataTransferReceiver;

/**
 * A finish listener that turns intensive data transfer off by broadcast before notifying its own
 * listeners.
 */
public class IntensiveDataOffTransferable extends AbstractFinishListenable {

    /**
     * @param action the action broadcast to {@link IntensiveDataTransferReceiver}
     */
    @VisibleForTesting
    public void sendAction(String action) {
        // The explicit intent goes straight to the receiver class. RaltaTiaNdcSdk.context must
        // already be set.
        Intent intent = new Intent(RaltaTiaNdcSdk.context, IntensiveDataTransferReceiver.class);
        intent.setAction(action);

        RaltaTiaNdcSdk.context.sendBroadcast(intent);
    }

    @Override
    public void notifyFinished() {
        // The off broadcast is sent before super notifies the finish listeners.
        sendAction("com.raltatia.action.INTENSIVE_DATA_TRANSFER_OFF");
        super.notifyFinished();
    }

    /**
     * Sets the receiver singleton's flag directly instead of broadcasting.
     */
    public void disableTransfer() {
        IntensiveDataTransferReceiver.getInstance().setDisabled(true);
    }
}
