package com.raltatia.datacollection.measurements.base;

import android.net.TrafficStats;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

/**
 * TrafficStats-based reader used on API 24 and above. It offers no drop counts: every DROPPED
 * request returns null. The counters come from boot-time totals, so callers have to subtract two
 * readings to get usage over an interval.
 */
public class DataUsageReaderPostNougat implements DataUsageReader {

    /**
     * Each TrafficStats call sits in its own overridable method so that tests can substitute fixed
     * counter values.
     */
    @VisibleForTesting public long readMobileTxBytes() {
        return TrafficStats.getMobileTxBytes();
    }

    @VisibleForTesting public long readMobileTxPackets() {
        return TrafficStats.getMobileTxPackets();
    }

    @VisibleForTesting public long readMobileRxBytes() {
        return TrafficStats.getMobileRxBytes();
    }

    @VisibleForTesting public long readMobileRxPackets() {
        return TrafficStats.getMobileRxPackets();
    }

    @VisibleForTesting public long readTotalTxBytes() {
        return TrafficStats.getTotalTxBytes();
    }

    @VisibleForTesting public long readTotalTxPackets() {
        return TrafficStats.getTotalTxPackets();
    }

    @VisibleForTesting public long readTotalRxBytes() {
        return TrafficStats.getTotalRxBytes();
    }

    @VisibleForTesting public long readTotalRxPackets() {
        return TrafficStats.getTotalRxPackets();
    }

    @Nullable @Override
    public Long read(@NonNull DataUsageMeasurementResult.DataInterface iface, @NonNull DataUsageMeasurementResult.DataDirection direction, @NonNull DataUsageMeasurementResult.DataUnit unit) {
        switch (iface) {
            case WIFI:
                // Wi-Fi traffic is taken as total traffic minus mobile traffic
                switch (direction) {
                    case TX:
                        switch (unit) {
                            case BYTES:
                                // The total and mobile counters are read one after the other, not
                                // atomically. For example, a total of 1000 bytes and a mobile
                                // count of 300 give 700 bytes for Wi-Fi. If a counter is
                                // unsupported, TrafficStats reports UNSUPPORTED (-1), and that
                                // value goes straight into the subtraction.
                                return readTotalTxBytes() - readMobileTxBytes();
                            case PACKETS:
                                return readTotalTxPackets() - readMobileTxPackets();
                            default:
                                return null;
                        }
                    case RX:
                        switch (unit) {
                            case BYTES:
                                return readTotalRxBytes() - readMobileRxBytes();
                            case PACKETS:
                                return readTotalRxPackets() - readMobileRxPackets();
                            default:
                                return null;
                        }
                    default:
                        return null;
                }
            case CELL:
                switch (direction) {
                    case TX:
                        switch (unit) {
                            case BYTES:
                                // Mobile values are returned as read, with no check for
                                // TrafficStats.UNSUPPORTED.
                                return readMobileTxBytes();
                            case PACKETS:
                                return readMobileTxPackets();
                            default:
                                return null;
                        }
                    case RX:
                        switch (unit) {
                            case BYTES:
                                return readMobileRxBytes();
                            case PACKETS:
                                return readMobileRxPackets();
                            default:
                                return null;
                        }
                    default:
                        return null;
                }
            default:
                return null;
        }
    }
}
