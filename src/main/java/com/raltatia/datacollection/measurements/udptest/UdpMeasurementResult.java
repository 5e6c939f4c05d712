/*
 * Maps a UdpTestResult onto the UDP columns of the combined table. The SaveableField enum gives
 * each column its name, value type and schema version, which DbUtils reads to build create and
 * alter statements. fillContentValues walks every field in declaration order and asks getValue for
 * the matching value from testResult.
 */
package com.raltatia.datacollection.measurements.udptest;

import android.content.ContentValues;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.DbUtils;

public class UdpMeasurementResult implements Saveable {

    /**
     * Null until setTestResult is called; getValue dereferences it, so fillContentValues only
     * works after the test has stopped.
     */
    public UdpTestResult testResult;

    public enum SaveableField implements DbField{

        /**
         * All twelve columns carry the same version, 3034000, which getVersion returns to DbUtils.
         */
        UDP_TEST_NAME(3034000, String.class),
        UDP_PACKETS_SENT(3034000, Integer.class),
        UDP_PAYLOAD_SIZE(3034000, Integer.class),
        UDP_TARGET_SEND_KBPS(3034000, Integer.class),
        UDP_ECHO_FACTOR(3034000, Float.class),
        UDP_PROVIDER_NAME(3034000, String.class),
        UDP_IP(3034000, String.class),
        UDP_HOST(3034000, String.class),
        UDP_SENT_TIMES(3034000, String.class),
        UDP_RECEIVED_TIMES(3034000, String.class),
        UDP_TRAFFIC(3034000, String.class),
        UDP_NETWORK_CHANGED(3034000, Boolean.class);


        public final int version;
        public final Class valueType;

        SaveableField(int version, Class valueType) {
            this.valueType = valueType;
            this.version = version;
        }

        @Override
        public int getVersion() {
            return version;
        }

        @Override
        public java.lang.String getColumnName() {
            // The column name is exactly the constant's name, for example UDP_ECHO_FACTOR, so
            // renaming a constant renames its database column.
            return name();
        }

        @Override
        public Class getType() {
            return valueType;
        }
    }

    @NonNull
    @Override
    public ContentValues fillContentValues(@NonNull ContentValues values) {
        for (UdpMeasurementResult.SaveableField field : UdpMeasurementResult.SaveableField.values()) {
            // DbUtils.put receives each field's value as an Object, including null ones.
            DbUtils.put(values, field.getColumnName(), getValue(field));
        }
        return values;
    }

    @Nullable
    public Object getValue(final DbField dbField) {
        // The cast throws ClassCastException for a DbField of any other type; every constant here
        // has a case, so the trailing null is reached only if a constant without a case is added.
        switch ((UdpMeasurementResult.SaveableField) dbField) {
            case UDP_TEST_NAME:
                return testResult.getTestName();
            case UDP_PACKETS_SENT:
                return testResult.getPacketsSent();
            case UDP_PAYLOAD_SIZE:
                return testResult.getPayloadSize();
            case UDP_TARGET_SEND_KBPS:
                return testResult.getTargetSendKbps();
            case UDP_ECHO_FACTOR:
                return testResult.getEchoFactor();
            case UDP_PROVIDER_NAME:
                return testResult.getProviderName();
            case UDP_IP:
                return testResult.getIp();
            case UDP_HOST:
                return testResult.getHost();
            case UDP_SENT_TIMES:
                return testResult.getSentTimes();
            case UDP_RECEIVED_TIMES:
                return testResult.getReceivedTimes();
            case UDP_TRAFFIC:
                return testResult.getTraffic();
            case UDP_NETWORK_CHANGED:
                return testResult.isNetworkChanged();
        }

        return null;
    }

    @NonNull
    @Override
    public ScheduleManager.Event getScheduleEvent() {
        return ScheduleManager.Event.EMPTY;
    }

    public void setTestResult(final UdpTestResult udpTestResult) {
        this.testResult = udpTestResult;
    }
}
