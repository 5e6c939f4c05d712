/*
 * Holds the latest Android SignalStrength and network type and turns them into database column
 * values, one per SaveableField constant. update() hands each new reading to a single-thread
 * executor, which stores it in volatile fields; toContentValues() later reads those fields through
 * getFieldValue(). LTE values are fetched by calling getters by name through reflection, trying
 * several names in turn. shutdownExecutor() stops the executor, and a later update() creates a new
 * one.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.DbUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class SignalStrengthMeasurementResult implements Saveable {

	/**
	 * Written only by tasks on the executor thread and read by getFieldValue on the caller's
	 * thread; volatile makes the newest write visible to those reads.
	 */
	public volatile SignalStrength signalStrength;
	public volatile int networkType;
	/**
	 * Stays null until the first update() call creates it.
	 */
	public ExecutorService executor;

	@NonNull
	@Override
	public ContentValues toContentValues(@NonNull ContentValues accumulator) {
		// Covers every SaveableField constant in declaration order, and a null from getFieldValue
		// is passed to DbUtils.put unchanged.
		DbField[] fields = SaveableField.values();
		for (DbField saveableField : fields) {
			DbUtils.put(accumulator, saveableField.getColumnName(), getFieldValue(saveableField));
		}
		return accumulator;
	}

	// Returns the result of the first of the named SignalStrength getters that can be invoked via reflection
	public final Integer getLteValue(@NonNull String[] methodNames, Object object, Integer defaultValue) {
		// Names are tried in array order: if "getLteRsrp" does not exist, "getHtcLteRsrp" is tried
		// next, and the first one that invokes returns its value.
		for (String methodName : methodNames) {
			try {
				Method method = Class.forName("android.telephony.SignalStrength").getMethod(methodName);
				return (Integer) method.invoke(object);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassNotFoundException ignored) {
			}
		}
		// Reached when every lookup or call failed, or when the array is empty.
		return defaultValue;
	}

	@Nullable
	public Object getFieldValue(DbField field) {
		// Until the first update task has run, every column gets null.
		if (signalStrength == null) {
			return null;
		}
		SaveableField saveableField = (SaveableField) field;
		switch (saveableField) {
			case CDMA_DBM:
				return signalStrength.getCdmaDbm();
			case CDMA_ECIO:
				return signalStrength.getCdmaEcio();
			case EVDO_DBM:
				return signalStrength.getEvdoDbm();
			case EVDO_ECIO:
				return signalStrength.getEvdoEcio();
			case EVDO_SNR:
				return signalStrength.getEvdoSnr();
			case GSM_BIT_ERROR_RATE:
				return signalStrength.getGsmBitErrorRate();
			case GSM_SIGNAL_STRENGTH:
				return signalStrength.getGsmSignalStrength();
			case LTE_RSRP:
				// The LTE fields yield null whenever the stored network type is not LTE.
				if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
					return getLteValue(new String[]{"getLteRsrp", "getHtcLteRsrp", "getLteRSRP"}, signalStrength, null);
				}
			case LTE_RSRQ:
				if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
					return getLteValue(new String[]{"getLteRsrq", "getHtcLteRsrq", "getLteRSRQ"}, signalStrength, null);
				}
				break;
			case LTE_RSSNR:
				if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
					return getLteValue(new String[]{"getLteRssnr", "getLteSnr", "getLteRSSNR"}, signalStrength, null);
				}
			case LTE_CQI:
				if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
					return getLteValue(new String[]{"getLteCqi", "getltecqi"}, signalStrength, null);
				}
		}
		return null;
	}

	public void shutdownExecutor() {
		if (executor != null) {
			executor.shutdown(); // Disable new tasks from being submitted
			try {
				// Wait a while for existing tasks to terminate
				if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
					executor.shutdownNow(); // Cancel currently executing tasks
					// Wait a while for tasks to respond to being cancelled
					if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
						// Pool did not terminate
					}
				}
			} catch (InterruptedException ie) {
				// (Re-)Cancel if current thread also interrupted
				executor.shutdownNow();
			}
		}
	}

	public void update(SignalStrength signalStrength, @NonNull final TelephonyManager telephonyManager) {
		if (executor == null || executor.isShutdown()) {
			// A shut-down executor is replaced, so update() keeps working after
			// shutdownExecutor(). One thread runs the updates in the order they arrive.
			executor = Executors.newSingleThreadExecutor();
		}
		// Tasks run one at a time in submission order, so the most recently submitted reading is
		// the one that remains stored.
		executor.submit(new Callable<Void>() {
			@Nullable
			@Override
			public Void call() throws Exception {
				// The network type is read when the task runs on the executor thread, not when
				// update() is called.
				networkType = telephonyManager.getNetworkType();
				SignalStrengthMeasurementResult.this.signalStrength = signalStrength;
				return null;
			}
		});
	}

	@NonNull
	@Override
	public ScheduleManager.Event getScheduleEvent() {
		return ScheduleManager.Event.EMPTY;
	}

	public enum SaveableField implements DbField {

		/**
		 * The constructor stores the first argument as the id returned by getId.
		 */
		CDMA_DBM(3000000, Integer.class),
		CDMA_ECIO(3000000, Integer.class),
		EVDO_DBM(3000000, Integer.class),
		EVDO_ECIO(3000000, Integer.class),
		EVDO_SNR(3000000, Integer.class),
		GSM_BIT_ERROR_RATE(3000000, Integer.class),
		GSM_SIGNAL_STRENGTH(3000000, Integer.class),
		LTE_RSRP(3000000, Integer.class),
		LTE_RSRQ(3000000, Integer.class),
		LTE_RSSNR(3000000, Integer.class),
		LTE_CQI(3012000, Integer.class);

		public final Class type;
		public final int id;


		SaveableField(int version, Class type) {
			this.type = type;
			this.id = version;
		}

		@Override
		public int getId() {
			return id;
		}

		@Override
		public String getColumnName() {
			// The column name is the constant's name, so renaming a constant changes the database
			// column it writes.
			return name();
		}

		@Override
		public Class getType() {
			return type;
		}
	}
}
