/*
 * Builds subscription results for the active SIM and for each SIM that TelephonyUtils lists.
 * perform() fills a result for the active manager and a static per-SIM map, and the getters call
 * notifyFinished() before returning them. On devices below API 22, perform() changes nothing.
 */
package com.raltatia.datacollection.measurements.base;

import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.measurements.AbstractFinishListenable;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.MultiSimMeasurement;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;
import com.raltatia.datacollection.utils.TelephonyUtils;
import com.raltatia.datacollection.utils.TelephonyUtilsFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubscriptionMeasurement extends AbstractFinishListenable implements SingleMeasurement, MultiSimMeasurement {

	@NonNull
	public static final Map<TelephonyManager, Saveable> saveablesBySim = new HashMap<>();
	@Nullable
	public transient SubscriptionMeasurementResult saveable;

	@Override
	public int getDelayMs() {
		return 0;
	}

	@Nullable
	@Override
	public Saveable getSaveable() {
		// Listeners are notified on each call, before the result is returned.
		notifyFinished();
		return saveable;
	}

	@NonNull
	@Override
	public Map<TelephonyManager, Saveable> getSaveablesBySim() {
		notifyFinished();
		return saveablesBySim;
	}

	@NonNull
	@Override
	public MeasurementManager.MeasurementClass getType() {
		return MeasurementManager.MeasurementClass.CURRENT_CELL_LOC;
	}

	@Override
	public void perform(MeasurementInstruction instruction) {
		TelephonyUtils utils = TelephonyUtilsFactory.InstanceHolder.instance;
		// Below API 22, saveable keeps its earlier value (null on a new instance) and the map
		// keeps its old entries.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			saveablesBySim.clear();

			List<TelephonyManager> simManagers = utils.getSimTelephonyManagers(RaltaTiaNdcSdk.context);
			TelephonyManager actTelephonyManager = utils.getActiveTelephonyManager(RaltaTiaNdcSdk.context);

			// The active SIM's result is stored apart from the per-SIM map, so it can also appear
			// as a map entry.
			this.saveable = new SubscriptionMeasurementResult(utils, actTelephonyManager);

			for (TelephonyManager manager : simManagers) {
				SubscriptionMeasurementResult subInfo = new SubscriptionMeasurementResult(utils, manager);
				// A manager equal to an earlier key replaces that entry, so the map holds at most
				// one result per key.
				saveablesBySim.put(manager, subInfo);
			}
		}
	}
}
