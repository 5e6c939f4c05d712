/*
 * Answers counter queries from Android's device-wide TrafficStats counters. Cellular values come
 * straight from the mobile counters, and Wi-Fi values are derived as total minus mobile. Each raw
 * counter goes through an overridable read method, and the private helpers turn
 * TrafficStats.UNSUPPORTED into null. Dropped-packet queries have no TrafficStats source here and
 * always return null.
 */
package com.raltatia.datacollection.measurements.base;

import android.net.TrafficStats;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

public class DataUsageReaderPostNougat implements DataUsageReader {

    /**
     * Each read method wraps one static TrafficStats call in a public, non-final instance method,
     * so a test subclass can return fixed counts. The read method calls only these wrappers and
     * never calls TrafficStats directly.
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

    /**
     * Keeps a mobile counter as it is unless it equals TrafficStats.UNSUPPORTED, which becomes
     * null so that callers can tell no data apart from zero.
     */
    @Nullable
    private static Long counter(long value) {
        return value == TrafficStats.UNSUPPORTED ? null : value;
    }

    /**
     * Derives the Wi-Fi share from the total and mobile counters, and both must be supported or
     * the result is null. Any traffic that appears in the total but not on a mobile interface is
     * counted as Wi-Fi.
     */
    @Nullable
    private static Long wifi(long total, long mobile) {
        return total == TrafficStats.UNSUPPORTED || mobile == TrafficStats.UNSUPPORTED ? null : total - mobile;
    }

    @Nullable @Override
    public Long read(@NonNull DataUsageMeasurementResult.DataInterface iface, @NonNull DataUsageMeasurementResult.DataDirection direction, @NonNull DataUsageMeasurementResult.DataUnit unit) {
        // Dispatch goes by interface, then direction, then unit. DROPPED matches no unit case
        // under either interface and falls to the inner default, so it always yields null.
        switch (iface) {
            case WIFI:
                // Wi-Fi traffic is taken as total traffic minus mobile traffic
                switch (direction) {
                    case TX:
                        switch (unit) {
                            case BYTES:
                                // The total and mobile counters are read one after the other, not
                                // atomically. For example, a total of 1000 bytes and a mobile
                                // count of 300 give 700 bytes for Wi-Fi. If either counter is
                                // unsupported (TrafficStats.UNSUPPORTED), the result is null.
                                return wifi(readTotalTxBytes(), readMobileTxBytes());
                            case PACKETS:
                                return wifi(readTotalTxPackets(), readMobileTxPackets());
                            default:
                                return null;
                        }
                    case RX:
                        switch (unit) {
                            case BYTES:
                                return wifi(readTotalRxBytes(), readMobileRxBytes());
                            case PACKETS:
                                return wifi(readTotalRxPackets(), readMobileRxPackets());
                            default:
                                return null;
                        }
                    default:
                        return null;
                }
            // Cellular values need no subtraction, and each maps to one mobile counter.
            case CELL:
                switch (direction) {
                    case TX:
                        switch (unit) {
                            case BYTES:
                                // An unsupported counter (TrafficStats.UNSUPPORTED) gives null.
                                return counter(readMobileTxBytes());
                            case PACKETS:
                                return counter(readMobileTxPackets());
                            default:
                                return null;
                        }
                    case RX:
                        switch (unit) {
                            case BYTES:
                                return counter(readMobileRxBytes());
                            case PACKETS:
                                return counter(readMobileRxPackets());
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
