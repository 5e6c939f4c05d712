/*
 * Wraps a UdpTest as a measurement that can be listened to. perform starts the test, and the
 * listener set in the constructor stores the UdpTestResult in the result and then notifies the
 * finish listeners when the test stops.
 */
package com.raltatia.datacollection.measurements.udptest;

import androidx.annotation.Nullable;

import com.raltatia.datacollection.configurations.ConfigManager;
import com.raltatia.datacollection.measurements.AbstractFinishListenable;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;

public class UdpMeasurement extends AbstractFinishListenable implements SingleMeasurement {

    public transient UdpTest test;
    public transient UdpMeasurementResult result;

    public UdpMeasurement() {
        this(new UdpTest(ConfigManager.getInstance().getUdpConfig()));
    }

    public UdpMeasurement(UdpTest udpTest) {
        this.test = udpTest;
        // The result exists before the test runs, so getSaveable never returns null, but the
        // result's testResult stays null until onStop.
        this.result = new UdpMeasurementResult();
        this.test.setListener(new UdpTest.UdpListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onStop(UdpTestResult udpTestResult) {
                result.setTestResult(udpTestResult);
                // The result is stored before listeners are notified, so they read finished data.
                notifyFinished();
            }
        });
    }

    @Override
    public int getPriority() {
        return -1;
    }

    @Override
    public void perform(MeasurementInstruction instruction) {
        // The instruction is ignored; every call starts this same UdpTest.
        this.test.start();
    }

    @Override
    @Nullable
    public Saveable getSaveable() {
        return result;
    }

    @Override
    @Nullable
    public MeasurementManager.MeasurementClass getType() {
        return MeasurementManager.MeasurementClass.UDP;
    }

}
