/*
 * Gathers device, SIM, network and app identifiers for the fields of Invariant, each read through
 * getInvariantValue, which switches on the field and mostly caches what it reads in the public
 * members at the bottom of the class so later calls skip the system services. One shared instance
 * comes from the holder, though the public constructor allows more. Several fields depend on each
 * other: DEVICE_ID and TYPE_ALLOCATION_CODE both start from getDeviceId, the three operator fields
 * are filled together by loadOperatorInfo, and getTimestamp parses the id built by
 * getDeviceIdFromTime. shouldRunNdc separately decides whether the current app is the one among
 * several installed apps that should collect.
 */
package com.raltatia.datacollection.measurements.invariable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.VisibleForTesting;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.configurations.ConfigManager;
import com.raltatia.datacollection.permissions.PermissionsManager;
import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.NetworkUtils;
import com.raltatia.datacollection.utils.PreferenceManager;
import com.raltatia.datacollection.utils.Utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Time;
import java.util.List;
import java.util.Random;

public class Installation {

	/**
	 * Returns the instance built once by the holder class, which the JVM creates on first access
	 * to InstanceHolder.
	 */
	public static Installation getInstance() {
		return InstanceHolder.instance;
	}

	public static final class InstanceHolder {
		public static final Installation instance = new Installation();
	}

	/**
	 * Uses -1 to mean not loaded: the first call reads the stored speed from preferences and later
	 * calls return the field, so a stored value of -1 would be read again on every call.
	 */
	public int getCollectionSpeed() {
		if (this.collectionSpeed == -1) {
			this.collectionSpeed = PreferenceManager.InstanceHolder.instance.getRunSpeed();
		}
		return (this.collectionSpeed);
	}

	/**
	 * Returns null when context is null; otherwise asks the application context for the telephony
	 * service, so callers must null-check the result.
	 */
	public final TelephonyManager getTelephonyManager(Context context) {
		TelephonyManager manager = null;
		if (context != null) {
			manager = (TelephonyManager) context.
					getApplicationContext().
					getSystemService(Context.TELEPHONY_SERVICE);
		}
		return manager;
	}

	/**
	 * Each constant carries the version it first appears at, on the same scale as the database
	 * version in SemiVariable, and the Java type of its value; getName returns the constant's own
	 * name.
	 */
	public enum Invariant implements DbField {
		MODEL(3000000, String.class),
		MANUFACTURER(3000000, String.class),
		DEVICE_ID(3000000, String.class),
		DEVICE_ID_TIME(3009000, String.class),
		SERIAL(3009000, String.class),
		TOS_APP_VERSION_CODE(3000000, String.class),
		PHONE_TYPE(3006000, String.class),
		TOS_NETWORK_ID(3000000, String.class),
		TOS_NETWORK_ID_SIM(3000000, String.class),
		COLLECTION_SPEED(3002000, Integer.class),
		TOS_TIME(3005000, Time.class),
		CLIENT_CODE(3006000, String.class),
		TYPE_ALLOCATION_CODE(3009000, String.class),
		PACKAGE_NAME(3023000, String.class),
		FCM_ID(3023000, String.class),
		ANDROID_TARGET_SDK(3024000, Integer.class),
		CONFIG_ID(3025000, Integer.class),
		MANUFACTURER_CODE(3044000, String.class);

		public final Class valueType;
		public final int minVersion;

		private Invariant(int minVersion, Class valueType) {
			this.valueType = valueType;
			this.minVersion = minVersion;
		}

		@Override
		public String getName() {
			return name();
		}

		@Override
		public int getMinVersion() {
			return this.minVersion;
		}

		@Override
		public Class getType() {
			return this.valueType;
		}

	}

    /**
     * Get the invariant value from the given enum
     *
     * @return value
     */

	public String getInvariantValue(@NonNull Invariant field) {
		// Starts empty, so a case that sets nothing, such as PHONE_TYPE without a telephony
		// manager, returns ""; every value, numbers and times included, comes back as a string,
		// and some cases can also return null.
		String s = "";
		switch (field) {
			case MODEL: {
				s = Build.MODEL;
				break;
			}
			case MANUFACTURER: {
				s = Build.MANUFACTURER;
				break;
			}
			case COLLECTION_SPEED: {
				s = String.valueOf(this.getCollectionSpeed());
				break;
			}
			case SERIAL: {
                // On Android 10 (Q) and above the serial is always "unknown"; from O up to Q,
                // Build.getSerial is called only with phone-state permission, else "unknown";
                // before O the static Build.SERIAL is read with no check.
                int buildVersion = Build.VERSION.SDK_INT;

                if (buildVersion < Build.VERSION_CODES.Q) {
                    if (buildVersion >= Build.VERSION_CODES.O) {
                        s = (PermissionsManager.SingletonHolder.instance.hasPhoneStatePermission()) ? Build.getSerial() : "unknown";
                    } else {
                        s = Build.SERIAL;
                    }
                } else {
                    s = "unknown";
                }
                break;
			}
			case TOS_TIME: {
				// Not cached: each call returns the current time in milliseconds as a decimal
				// string.
				s = "" + System.currentTimeMillis();
				break;
			}
			case TOS_APP_VERSION_CODE: {
				s = "" + Utils.getAppVersionCode(RaltaTiaNdcSdk.context);
				break;
			}
			case DEVICE_ID: {
				// The hash is computed once and kept; if getDeviceId returns null, null is stored
				// and the whole lookup runs again on the next call.
				if (TextUtils.isEmpty(this.hashedDeviceId)) {
					String hashed = null;
					String imei = this.getDeviceId();
					if (imei != null) {
						byte[] bytes = imei.getBytes();
						try {
							// Hash with the first digest algorithm available on the device
							MessageDigest digest;
							if (isAlgorithmAvailable("MD5")) {
								digest = MessageDigest.getInstance("MD5");
							} else if (isAlgorithmAvailable("MD2")) {
								digest = MessageDigest.getInstance("MD2");
							} else if (isAlgorithmAvailable("SHA-512")) {
								digest = MessageDigest.getInstance("SHA-512");
							} else {
								if (!isAlgorithmAvailable("SHA-256")) {
									throw new NoSuchAlgorithmException();
								}
								digest = MessageDigest.getInstance("SHA-256");
							}
							digest.update(bytes);
							byte[] hash = digest.digest();
							StringBuilder builder = new StringBuilder();
							for (int i = 0; i < hash.length; i++) {
								// Masking with 0xff turns negative bytes into 0..255 before hex
								// conversion, e.g. byte -1 becomes "ff".
								builder.append(Integer.toHexString(hash[i] & 0xff));
							}
							hashed = builder.toString();
						}
						catch (NoSuchAlgorithmException e) {
							// If none of the four algorithms exists, the raw id bytes are
							// hex-encoded instead, so a value is still returned, unhashed.
							hashed = NetworkUtils.bytesToHex(bytes, "");
						}
					}
					this.hashedDeviceId = hashed;
				}
				s = this.hashedDeviceId;
				break;
			}
			case DEVICE_ID_TIME: {
				s = this.getDeviceIdFromTime();
				break;
			}
			case TYPE_ALLOCATION_CODE: {
				// A null result (no manager, or no device id) is not cached, so the lookup is
				// retried on each call.
				if (typeAllocationCode == null) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						TelephonyManager manager = getTelephonyManager(RaltaTiaNdcSdk.context);
						typeAllocationCode = (manager != null)
								? manager.getTypeAllocationCode() : null;
					}
					else {
						String imei = this.getDeviceId();
						// Takes the first 8 characters of the device id, e.g. "351234567890123"
						// gives "35123456"; a shorter id is used whole.
						if (imei != null && imei.length() >= 8) {
							typeAllocationCode = imei.substring(0, 8);
						}
						else {
							typeAllocationCode = imei;
						}
					}
				}
				s = typeAllocationCode;
				break;
			}
			case TOS_NETWORK_ID: {
				// The three operator fields are loaded together, so the first one requested also
				// fills the other two; a field left null (no manager, or the manufacturer code
				// before Q) triggers another load next time.
				if (this.networkOperator == null) {
					this.loadOperatorInfo();
		        }
				s = this.networkOperator;
				break;
			}
			case TOS_NETWORK_ID_SIM: {
				if (this.simOperator == null) {
					this.loadOperatorInfo();
				}
				s = this.simOperator;
				break;
			}
			case MANUFACTURER_CODE: {
				if (this.manufacturerCode == null) {
					this.loadOperatorInfo();
				}
				s = this.manufacturerCode;
				break;
			}
			case PACKAGE_NAME: {
				if (RaltaTiaNdcSdk.context != null) {
					s = RaltaTiaNdcSdk.context.getPackageName();
				}
				else {
					s = null;
				}
				break;
			}
			case FCM_ID: {
				// Read from preferences until a non-null id is found, then kept for the life of
				// the instance.
				if (fcmId == null) {
					fcmId = PreferenceManager.InstanceHolder.instance.getFcmId();
				}
				s = fcmId;
				break;
			}
			case ANDROID_TARGET_SDK: {
				int targetSdk = Utils.getTargetSdkVersion(RaltaTiaNdcSdk.context);
				s = String.valueOf(targetSdk);
				break;
			}

			case CONFIG_ID: {
				// Read fresh on each call, so it follows the current config.
				int configId = ConfigManager.getInstance().getConfig().getConfigId();
				s = String.valueOf(configId);
				break;
			}

			case CLIENT_CODE: {
				s = PreferenceManager.InstanceHolder.instance.getClientCode();
				break;
			}
			case PHONE_TYPE: {
				// The mapped name is cached; an unlisted phone type reaches default, where s is
				// still "", so the result is the number as text, e.g. "7".
				if (this.phoneTypeName == null) {
					TelephonyManager manager = getTelephonyManager(RaltaTiaNdcSdk.context);
					// Without a context there is no manager: nothing is cached and the next call
					// tries again.
					if (manager == null) {
						break;
					}
					int phoneType = manager.getPhoneType();
					switch (phoneType) {
						case (TelephonyManager.PHONE_TYPE_CDMA): {
							s = "CDMA";
							break;
						}
						case (TelephonyManager.PHONE_TYPE_GSM): {
							s = "GSM";
							break;
						}
						case (TelephonyManager.PHONE_TYPE_NONE): {
							s = "None";
							break;
						}
						case (TelephonyManager.PHONE_TYPE_SIP): {
							s = "SIP";
							break;
						}
						default: {
							s = s + phoneType;
							break;
						}
					}
					this.phoneTypeName = s;
				}
				else {
					s = this.phoneTypeName;
				}
			}
		}
		return s;
	}

    /**
     * Updates the cached speed and persists it, so getCollectionSpeed returns the new value
     * without re-reading preferences.
     */
    public void setCollectionSpeed(int collectionSpeed) {
        this.collectionSpeed = collectionSpeed;
        PreferenceManager.InstanceHolder.instance.setRunSpeed(this.collectionSpeed);
    }

    public Installation() {
    }

    /**
     * Probes by requesting a digest and discarding it; only NoSuchAlgorithmException counts as
     * unavailable.
     */
    public final boolean isAlgorithmAvailable(String hashAlgorithm) {
        try {
            MessageDigest.getInstance(hashAlgorithm);
            return true;
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }

    /**
     * Asks the package manager for package info with no flags; a NameNotFoundException is the only
     * case that yields false.
     */
    @VisibleForTesting
    public boolean isPackageInstalled(String packagename, @NonNull PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Reads the IMEI only below Android 10 and only with a context and phone-state permission;
     * once a non-empty id is stored it is returned without another system call, and on Android 10
     * and above the field is returned as it is.
     */
    @Nullable
    public final String getDeviceId() {
		if (TextUtils.isEmpty(deviceId) &&
				Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			if (RaltaTiaNdcSdk.context != null &&
					PermissionsManager.SingletonHolder.instance.hasPhoneStatePermission()) {
				TelephonyManager manager = getTelephonyManager(RaltaTiaNdcSdk.context);
				if (manager != null) {
					this.deviceId = manager.getDeviceId();
				}
			}
        }
        return this.deviceId;
    }

    /**
     * Overwrites networkOperator and simOperator whenever a manager exists, even if they were
     * already set; manufacturerCode is read only on Android 10 and above. With no manager nothing
     * changes.
     */
    public final void loadOperatorInfo() {
        TelephonyManager manager = getTelephonyManager(RaltaTiaNdcSdk.context);

        if (manager != null) {
            this.networkOperator = manager.getNetworkOperator();
            this.simOperator = manager.getSimOperator();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				this.manufacturerCode = manager.getManufacturerCode();
			}
        }
	}

    /**
     * One fixed package always returns true; otherwise three hard-coded packages rank in a fixed
     * order, each counted as present by package lookup or by declaring a receiver for the priority
     * action, and a present higher-ranked one makes every lower one return false. If none of the
     * three is present, the package with the lowest name among the other receivers of the action
     * wins.
     */
    @RequiresApi(api = Build.VERSION_CODES.DONUT)
    public boolean shouldRunNdc(@Nullable Context context) {
        if (context == null) {
            return false;
        }

        String currentPackage = context.getApplicationInfo().packageName;

        if (currentPackage.equals("com.staircase3.raltatia")) {
            return true;
        }

        final String RALTATIA_SDK_PRIORITY_ACTION = "com.raltatia.IS_DATA_COLLECTOR";
        PackageManager packageManager = context.getPackageManager();
        boolean isWifiAppInstalled = isPackageInstalled("com.raltatia.wifi", packageManager);
        boolean isStaircaseAppInstalled = isPackageInstalled("com.staircase3.raltatia", packageManager);
        boolean isMeteorAppInstalled = isPackageInstalled("meteor.test.and.grade.internet.connection.speed", packageManager);

        String lowestLexicographicName = null;
        Intent intent = new Intent(RALTATIA_SDK_PRIORITY_ACTION, null);
        List<ResolveInfo> allBroadcastReceivers = packageManager.queryBroadcastReceivers(intent, 0);
        // Receivers of the action can mark the three listed packages as present even when
        // getPackageInfo missed them; every other receiver competes on name order.
        for (ResolveInfo resolveInfo : allBroadcastReceivers) {
            String packageName = resolveInfo.activityInfo.packageName;
            switch (packageName) {
                case "com.staircase3.raltatia":
                    isStaircaseAppInstalled = true;
                    break;
                case "com.raltatia.wifi":
                    isWifiAppInstalled = true;
                    break;
                case "meteor.test.and.grade.internet.connection.speed":
                    isMeteorAppInstalled = true;
                    break;
                default:
                    // Keeps the smallest name by String.compareTo, e.g. receivers "b.app" then
                    // "a.app" leave "a.app"; the current app is in this race only if it declares
                    // the receiver itself.
                    if (lowestLexicographicName == null) {
                        lowestLexicographicName = packageName;
                    }
                    if (packageName.compareTo(lowestLexicographicName) <= 0) {
                        lowestLexicographicName = packageName;
                    }
                    break;
            }
        }

        if (isStaircaseAppInstalled) {
            return false;
        }

        if (currentPackage.equals("com.raltatia.wifi")) {
            return true;
        }

        if (isWifiAppInstalled) {
            return false;
        }

        if (currentPackage.equals("meteor.test.and.grade.internet.connection.speed")) {
            return true;
        }

        if (isMeteorAppInstalled) {
            return false;
        }

        // With no other receivers lowestLexicographicName stays null and equals returns false, so
        // the app does not run.
        if (currentPackage.equals(lowestLexicographicName)) {
            return true;
        }

        return false;
    }

	/**
	 * Three tiers: the in-memory field, then the value stored in preferences, then a new id that
	 * is saved so it survives restarts. A new id is the current millis, "_" and 8 characters from
	 * the 62-character alphabet, e.g. "1700000000000_a8Kq2ZxP".
	 */
	@NonNull
	public String getDeviceIdFromTime() {
		if (this.deviceIdFromTime != null) {
			return (this.deviceIdFromTime);
		}

		//Try to fetch it
		this.deviceIdFromTime = PreferenceManager.InstanceHolder.instance.getDeviceIdTime();

		//If it's not available make a new one: timestamp, "_" and 8 random alphanumeric characters
		if (this.deviceIdFromTime == null) {
			StringBuilder destinationId = new StringBuilder().append(System.currentTimeMillis()).append("_");
			StringBuilder randomPart = new StringBuilder(8);
			for (int i = 0; i < 8; i++) {
				// nextInt(62) yields 0..61, one index for each character of the alphabet string.
				randomPart.append("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".charAt(random.nextInt(62)));
			}

            this.deviceIdFromTime = destinationId.append(randomPart.toString()).toString();
            //Save it for next time
            PreferenceManager.InstanceHolder.instance.setDeviceIdTime(this.deviceIdFromTime);
        }

        return (this.deviceIdFromTime);
    }

	/**
	 * Recovers the creation time from the id's first 13 characters, e.g. "1700000000000_a8Kq2ZxP"
	 * gives 1700000000000; an id shorter than 13 characters or not starting with 13 digits yields
	 * 0.
	 */
	public long getTimestamp() {
		String deviceId = getDeviceIdFromTime();
		if (deviceId.length() < 13) {
			return 0;
		}

		try {
			return Long.parseLong(deviceId.substring(0, 13));
		}
		catch (StringIndexOutOfBoundsException | NumberFormatException e) {
			return 0;
		}
	}


	//------------------------------------------------------------------------------------------
	//												Data Members
	//------------------------------------------------------------------------------------------

	public int collectionSpeed = -1;

	/**
	 * Raw IMEI from getDeviceId; never written on Android 10 and above.
	 */
	public String deviceId;

	/**
	 * Hex digest of deviceId, or its plain hex when no digest exists; null until a device id is
	 * available.
	 */
	@Nullable
	public String hashedDeviceId;

	public String networkOperator;
	public String simOperator;
	public String manufacturerCode;

	public String phoneTypeName;
	@Nullable
	public String deviceIdFromTime;

	@Nullable
	public String fcmId;

	/**
	 * First 8 characters of the IMEI below Android 10, or the platform's type allocation code from
	 * Android 10 on.
	 */
	public String typeAllocationCode;

	/**
	 * Shared generator for the random suffix of deviceIdFromTime.
	 */
	public final Random random = new Random();
}
