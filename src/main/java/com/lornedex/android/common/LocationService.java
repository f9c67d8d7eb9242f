/*
 * Wraps GPS updates for one context, forwards each new fix to an optional callback and records
 * provider events. start must run before stop, and getLocation falls back to the network
 * provider's last known fix until a GPS fix arrives.
 */
package com.lornedex.android.common;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class LocationService implements LocationListener {
    public static class LocationCallBack {
        public void onLocationChanged(Location location) {
        }
    }

    Context context;
    LocationCallBack callBack;
    /**
     * Starts false and reflects only enable or disable events received after start; status holds
     * the provider name from the latest event.
     */
    boolean enabled;
    String status;
    Location currentLocation;
    LocationManager locationManager;

    public LocationService(Context context, LocationCallBack callBack) {
        this.context = context;
        this.callBack = callBack;
    }

    public void start() {
        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        // No minimum time between updates and a minimum move of one meter.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 1, this);

    }

    public void stop() {
        locationManager.removeUpdates(this);
    }

    public String getStatus() {
        return status;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Location getLocation() {
        // May return null when no GPS fix has arrived and the network provider has none stored.
        return (this.currentLocation == null) ? getLastKnownLocation() : this.currentLocation;
    }

    private Location getLastKnownLocation() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            this.currentLocation = location;
            if (this.callBack != null) {
                this.callBack.onLocationChanged(this.currentLocation);
            }
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
        this.status = s;
    }

    @Override
    public void onProviderEnabled(String s) {
        enabled = true;
        this.status = s;
    }

    @Override
    public void onProviderDisabled(String s) {
        enabled = false;
        this.status = s;
    }
}
