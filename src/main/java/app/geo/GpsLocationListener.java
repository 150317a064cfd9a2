/*
 * Gets one location for a ResultCallback from the GPS and network providers and reports it at most
 * once. start either answers at once with a recent last-known fix, or registers for updates on
 * each enabled provider and posts timeoutTask after timeoutMs. finish is the only exit: it cancels
 * the timeout, unregisters from the LocationManager, removes this listener from owner.pending and
 * then calls the callback.
 */
package app.geo;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.biketourplanner.app.R;

import org.json.JSONObject;

/**
 * Richiede una sola posizione e la restituisce al callback, con un tempo massimo di attesa.
 */
public final class GpsLocationListener implements LocationListener {
  public final LocationTracker owner;
  public final int timeoutMs;
  public final int maxAgeMs;
  public final ResultCallback callback;
  /**
   * finished lets finish act only once, and requested lets start act only once.
   */
  public boolean finished;
  public boolean requested;
  public final DeferredTask timeoutTask = new DeferredTask(4, this);

  public GpsLocationListener(LocationTracker owner, int timeoutMs, int maxAgeMs, ResultCallback callback) {
    this.owner = owner;
    this.timeoutMs = timeoutMs;
    this.maxAgeMs = maxAgeMs;
    this.callback = callback;
  }

  public void start() {
    if (finished || requested) return;
    requested = true;
    // Set to 1 once at least one provider has registered for updates.
    int prepared = 0;
    for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
      try {
        if (!owner.locationManager.isProviderEnabled(provider)) continue;
        Location last = owner.locationManager.getLastKnownLocation(provider);
        long now = SystemClock.elapsedRealtimeNanos();
        // Un'ultima posizione abbastanza recente evita di accendere il provider.
        if (last != null && maxAgeMs > 0 && now >= last.getElapsedRealtimeNanos() && (now - last.getElapsedRealtimeNanos()) / 1_000_000L <= maxAgeMs) {
          onLocationChanged(last);
          return;
        }
        // Asks for updates every 1000 ms with no distance filter, delivered on the main looper, so
        // the callbacks run on the main thread.
        owner.locationManager.requestLocationUpdates(provider, 1000L, 0.0F, this, Looper.getMainLooper());
        prepared = 1;
      } catch (SecurityException | IllegalArgumentException ignored) {}
    }
    // When no provider registers, the callback gets location_disabled with code 2, and no timeout
    // is posted.
    if (prepared == 0) { finish(null,owner.activity.getString(R.string.location_disabled),2); return; }
    owner.handler.postDelayed(timeoutTask, timeoutMs);
  }

  @Override public void onLocationChanged(Location l) {
    // Missing optional values are stored as JSONObject.NULL. A successful fix reports code 0, and
    // any failure building the JSON reports code 2, like a disabled location.
    try { JSONObject c = new JSONObject().put("latitude",l.getLatitude()).put("longitude",l.getLongitude()).put("accuracy",l.getAccuracy())
      .put("altitude",l.hasAltitude()?Double.valueOf(l.getAltitude()):JSONObject.NULL)
      .put("altitudeAccuracy",l.hasVerticalAccuracy()?Float.valueOf(l.getVerticalAccuracyMeters()):JSONObject.NULL)
      .put("heading",l.hasBearing()?Float.valueOf(l.getBearing()):JSONObject.NULL).put("speed",l.hasSpeed()?Float.valueOf(l.getSpeed()):JSONObject.NULL);
      finish(new JSONObject().put("coords",c).put("timestamp",l.getTime()),null,0);
    } catch(Exception e) { finish(null,owner.activity.getString(R.string.location_disabled),2); }
  }
  @Override public void onProviderEnabled(String p) {}
  @Override public void onProviderDisabled(String p) {}
  @Override public void onStatusChanged(String p,int s,Bundle b) {}

  public void finish(JSONObject c,String e,int code) {
    if (finished) return;
    finished=true;
    owner.handler.removeCallbacks(timeoutTask);
    // removeUpdates runs even when only a last-known fix was used and nothing was registered. A
    // SecurityException here is ignored so that the callback still runs.
    try { owner.locationManager.removeUpdates(this); } catch(SecurityException ignored) {}
    // Rimuove il listener dalla lista delle richieste in corso.
    owner.pending.remove(this);
    callback.onResult(c,e,code);
  }
}
