/*
 * Gets one location fix from whichever of the GPS and network providers are enabled.
 * requestLocation registers a listener per enabled provider and starts a timer; the first fix that
 * passes the accuracy check cancels the timer, removes both listeners and goes to the result
 * listener. If no fix comes within timeoutSeconds, GetLastLocation removes the listeners and
 * reports the newer last known location, or null. stopUpdates cancels a pending request through
 * the same shared manager and timer fields.
 */
package com.calvinor.android.common.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

public class LocationService {
	public abstract static class LocationResultListener{
		public abstract void onLocationResult(Location location);
	}

	boolean gpsEnabled = false;
	boolean networkEnabled = false;
	
	Timer timeoutTimer;  
	LocationManager locationManager;
	LocationResultListener resultListener;
	
	LocationListener gpsListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			// Reads as (accuracyRequired and accuracy known and under requiredAccuracy) or not
			// accuracyRequired: with the check off the first fix wins; with it on, a 2500 m fix is
			// ignored and a 1500 m one accepted.
			if (accuracyRequired && location.hasAccuracy() && location.getAccuracy() < requiredAccuracy || !accuracyRequired) {
				timeoutTimer.cancel();
				locationManager.removeUpdates(this);
				locationManager.removeUpdates(networkListener);
				
				resultListener.onLocationResult(location);				
			}

		}
		
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
		
		public void onProviderEnabled(String provider) {
		}
		
		public void onProviderDisabled(String provider) {
		}
	};
	
	LocationListener networkListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			// Same acceptance rule as the GPS listener, removing the GPS listener instead.
			if (accuracyRequired && location.hasAccuracy() && location.getAccuracy() < requiredAccuracy || !accuracyRequired) {
				timeoutTimer.cancel();
				locationManager.removeUpdates(this);
				locationManager.removeUpdates(gpsListener);
				
				resultListener.onLocationResult(location);				
			}
		}
		
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
		
		public void onProviderEnabled(String provider) {
		}
		
		public void onProviderDisabled(String provider) {
		}
	};
	
	int timeoutSeconds = 20;
	/**
	 * Exclusive upper bound, in metres, on the accuracy radius when accuracyRequired is set.
	 */
	int requiredAccuracy = 2000;
	boolean accuracyRequired = false;
	
	public LocationService() {
		
	}
	
	/**
	 * Only this constructor turns on the accuracy check; the byte value is not used.
	 */
	public LocationService(byte placeholder) {
		accuracyRequired = true;
	}

	
	public final void stopUpdates() {
		if (locationManager != null) {
			locationManager.removeUpdates(gpsListener);
			locationManager.removeUpdates(networkListener);
		}
		
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}
	}
		
	public final boolean requestLocation(Context context, LocationResultListener listener) {		
		boolean ret = false;
		
		// Each call replaces the result listener, so a request still pending reports to the new
		// one.
		resultListener = listener;
		
		if (locationManager == null) {
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);			
		}
		
		try {
			gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception e2) {
		}
		
		try {
			networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception e2) {
		}

		// With both providers disabled nothing is registered and no timer runs, so the result
		// listener is never called; the false return is the only signal.
		if (!gpsEnabled && !networkEnabled) {
			ret = false;
		} else {
			ret = true;
			
			if (gpsEnabled) {
				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
			}
			
			if (networkEnabled) {
				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, 0, 0, networkListener);			
			}
			
			// A new Timer is used per request, and an earlier one is cancelled. 20 s * 1000 = 20,000
			// ms until the fallback runs.
			if (timeoutTimer != null) {
				timeoutTimer.cancel();
			}
			timeoutTimer = new Timer();
			timeoutTimer.schedule(new GetLastLocation(),
					timeoutSeconds * 1000);
			
		}
		
		return ret;
	}
	
	class GetLastLocation extends TimerTask {
		@Override
		public void run() {
			 // Runs on the timer's own thread, so the result listener is called there.
			 timeoutTimer.cancel();
			 locationManager.removeUpdates(gpsListener);
			 locationManager.removeUpdates(networkListener);

			 Location gpsLocation = null;
			 if (gpsEnabled)
			     gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			 Location networkLocation = null;
			 if (networkEnabled)
			     networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			 
			 //if there are both values use the latest one
			 if (gpsLocation != null && networkLocation != null) {
			     // Equal fix times favour the network location.
			     if (gpsLocation.getTime() > networkLocation.getTime()) {
			    	 resultListener.onLocationResult(gpsLocation);
			     }else {
			    	 resultListener.onLocationResult(networkLocation);
			     }
			     return;
			 }
			 
			 if (gpsLocation != null) {
				 resultListener.onLocationResult(gpsLocation);
				 return;
			 }
			 
			 if(networkLocation != null) {
				 resultListener.onLocationResult(networkLocation);
				 return;
			 }
			 
			 // Reached when no enabled provider has a last known location.
			 resultListener.onLocationResult(null);
		}
	}
}
