package com.quanonix.functiontest.testcase.radiotest;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for LocationManager's GpsStatus calls as they work for this app's target SDK (22); the
 * host (SDK 35) refuses them. Listeners are kept, and getGpsStatus reports the satellites last
 * reported through reportSatellites.
 */
@Implements(LocationManager.class)
public class GpsStatusShadow extends ShadowLocationManager {
    private final List<GpsStatus.Listener> gpsListeners = new ArrayList<>();
    private GnssStatus satellites = new GnssStatus.Builder().build();

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        return gpsListeners.add(listener);
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        gpsListeners.remove(listener);
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        return GpsStatus.create(satellites, 0);
    }

    /** What the GPS engine does on each satellite update. */
    void reportSatellites(GnssStatus status) {
        satellites = status;
        for (GpsStatus.Listener listener : new ArrayList<>(gpsListeners)) {
            listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        }
    }
}
