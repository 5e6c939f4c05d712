/*
 * A Parcelable copy of a location fix whose timestamp is kept on the elapsed-realtime clock, so
 * its age can be measured against SystemClock regardless of wall-clock changes. It can be built
 * from a provider name and filled by setters, copied from an android Location, or read back from a
 * Parcel. writeToParcel and the Parcel constructor must use the same field order. The fields are
 * public and mutable, and defaults mark absent data: 0 for coordinates, times and measures, and -1
 * for an unknown satellite count.
 */
package com.raltatia.datacollection.measurements.base;

import android.location.Location;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import java.util.concurrent.TimeUnit;

public class TimeFixedLocation implements Parcelable {
    public String mProvider;
    public long mElapsedRealTimeMillis = 0;
    public double mLatitude = 0;
    public double mLongitude = 0;
    public double mAltitude = 0;
    public float mSpeed = 0;
    public float mBearing = 0;
    public float mAccuracy = 0;
    /**
     * -1 means no satellite count was reported.
     */
    public int mSatelliteCount = -1;
    public boolean mIsFromMockProvider;

    public TimeFixedLocation(String provider) {
        mProvider = provider;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one without the other
     * misaligns every later field.
     */
    public TimeFixedLocation(Parcel in) {
        mProvider = in.readString();
        mElapsedRealTimeMillis = in.readLong();
        mLatitude = in.readDouble();
        mLongitude = in.readDouble();
        mAltitude = in.readDouble();
        mSpeed = in.readFloat();
        mBearing = in.readFloat();
        mAccuracy = in.readFloat();
        mSatelliteCount = in.readInt();
        // The boolean travels as an int, 1 for true and 0 for false.
        mIsFromMockProvider = in.readInt() == 1;
    }

    public TimeFixedLocation(@NonNull Location location) {
        mProvider = location.getProvider();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Converts the fix's own nanosecond timestamp, so 5,000,000,000 ns becomes 5000 ms;
            // the conversion truncates toward zero.
            mElapsedRealTimeMillis = TimeUnit.MILLISECONDS.convert(
                    location.getElapsedRealtimeNanos(), TimeUnit.NANOSECONDS);
        } else {
            // Below JELLY_BEAN_MR1 the fix time is unavailable, so the construction time is used
            // and getAgeMillis counts from this moment.
            mElapsedRealTimeMillis = SystemClock.elapsedRealtime();
        }
        mAccuracy = location.getAccuracy();
        mLatitude = location.getLatitude();
        mLongitude = location.getLongitude();
        mAltitude = location.getAltitude();
        mSpeed = location.getSpeed();
        mBearing = location.getBearing();

        // Below JELLY_BEAN_MR2 the mock flag stays false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mIsFromMockProvider = location.isFromMockProvider();
        }

        // Only the satellites extra is read; without extras, or without that key, the count stays
        // -1.
        if (location.getExtras() != null) {
            mSatelliteCount = location.getExtras().getInt("satellites", -1);
        }
    }

    /**
     * Fixed at 10,000 ms elapsed and read at 12,500 ms, this gives 2500. The result is meaningful
     * only while the timestamp is on the elapsed-realtime clock.
     */
    public long getAgeMillis() {
        return SystemClock.elapsedRealtime() - mElapsedRealTimeMillis;
    }

    public void setAltitude(double altitude) {
        this.mAltitude = altitude;
    }

    public void setAccuracy(float accuracy) {
        this.mAccuracy = accuracy;
    }

    public void setSatelliteCount(int satelliteCount) {
        this.mSatelliteCount = satelliteCount;
    }

    /**
     * Expects a value on the elapsed-realtime clock for getAgeMillis to stay meaningful.
     */
    public void setElapsedRealtimeMillis(long elapsedRealtimeMillis) {
        this.mElapsedRealTimeMillis = elapsedRealtimeMillis;
    }

    public void setProvider(String provider) {
        this.mProvider = provider;
    }

    public void setFromMockProvider(boolean mockProvider) {
        this.mIsFromMockProvider = mockProvider;
    }

    public float getAccuracy() {
        return mAccuracy;
    }

    public void setLatitude(double latitude) {
        this.mLatitude = latitude;
    }

    public void setBearing(float bearing) {
        this.mBearing = bearing;
    }

    public double getAltitude() {
        return mAltitude;
    }

    public void setLongitude(double longitude) {
        this.mLongitude = longitude;
    }

    public void setSpeed(float speed) {
        this.mSpeed = speed;
    }

    public float getBearing() {
        return mBearing;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getElapsedRealtimeMillis() {
        return mElapsedRealTimeMillis;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public String getProvider() {
        return mProvider;
    }

    public int getSatelliteCount() {
        return mSatelliteCount;
    }

    public float getSpeed() {
        return mSpeed;
    }

    public boolean isFromMockProvider() {
        return mIsFromMockProvider;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mProvider);
        dest.writeLong(mElapsedRealTimeMillis);
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        dest.writeDouble(mAltitude);
        dest.writeFloat(mSpeed);
        dest.writeFloat(mBearing);
        dest.writeFloat(mAccuracy);
        dest.writeInt(mSatelliteCount);
        dest.writeInt(mIsFromMockProvider ? 1 : 0);
    }

    /**
     * Required by Parcelable; createFromParcel delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<TimeFixedLocation> CREATOR =
            new Parcelable.Creator<TimeFixedLocation>() {
                @Override
                public TimeFixedLocation createFromParcel(Parcel in) {
                    return new TimeFixedLocation(in);
                }

                @Override
                public TimeFixedLocation[] newArray(int size) {
                    return new TimeFixedLocation[size];
                }
            };

    @Override
    public String toString() {
        return "TimeFixedLocation{" +
                "mProvider='" + mProvider + '\'' +
                ", mElapsedRealTimeMillis=" + mElapsedRealTimeMillis +
                ", mLatitude=" + mLatitude +
                ", mLongitude=" + mLongitude +
                ", mAltitude=" + mAltitude +
                ", mSpeed=" + mSpeed +
                ", mBearing=" + mBearing +
                ", mAccuracy=" + mAccuracy +
                ", mSatelliteCount=" + mSatelliteCount +
                ", mIsFromMockProvider=" + mIsFromMockProvider +
                '}';
    }
}
