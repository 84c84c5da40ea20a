// Stand-in for Google Play services' fused location (com.google.android.gms.location): the client. It takes
// the position from Android's own LocationManager (gps, network and fused providers).
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
    private static final String[] PROVIDERS = {
        LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER
    };
    private static final long SAME_AGE_MS = 2 * 60_000L;

    private final Context context;
    private final LocationManager manager;
    private final Map<LocationCallback, Updates> updates = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.manager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getLastLocation() {
        checkPermission();
        return Tasks.forResult(best());
    }

    /**
     * The priority argument is ignored, and the result is the best last-known fix from
     * LocationManager, completed at once. Play services' getCurrentLocation may instead compute a
     * fresh fix at that priority.
     */
    public Task<Location> getCurrentLocation(int priority, CancellationToken token) {
        checkPermission();
        if (token != null && token.isCancellationRequested()) return Tasks.forCanceled();
        return Tasks.forResult(best());
    }

    /**
     * Unlike Play services, this stub ignores the request's intervals and priority, posts the
     * current best fix right away, and forwards each changed fix from the enabled gps, network or
     * fused providers.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        checkPermission();
        Looper on = looper != null ? looper : Looper.myLooper();
        if (on == null) throw new IllegalStateException("requestLocationUpdates needs a Looper");
        removeLocationUpdates(callback);
        Updates u = new Updates(request, callback, new Handler(on));
        updates.put(callback, u);
        Location now = best();
        if (now != null) u.handler.post(() -> u.onLocationChanged(now));
        for (String p : providers()) {
            manager.requestLocationUpdates(p, 0L, 0f, u, on);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        Updates u = updates.remove(callback);
        if (u != null) manager.removeUpdates(u);
        return Tasks.forResult(null);
    }

    private void checkPermission() {
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission");
        }
    }

    private List<String> providers() {
        List<String> all = manager.getAllProviders();
        List<String> out = new ArrayList<>();
        for (String p : PROVIDERS) if (all.contains(p) && manager.isProviderEnabled(p)) out.add(p);
        return out;
    }

    /** The newest fix; of fixes close in age, the most accurate. Null when no provider has one. */
    private Location best() {
        Location best = null;
        for (String p : providers()) {
            Location l = manager.getLastKnownLocation(p);
            if (l == null) continue;
            if (best == null || l.getTime() > best.getTime() + SAME_AGE_MS
                    || (l.getTime() >= best.getTime() - SAME_AGE_MS && accuracy(l) < accuracy(best))) {
                best = l;
            }
        }
        return best == null ? null : new Location(best);
    }

    private static float accuracy(Location l) {
        return l.hasAccuracy() ? l.getAccuracy() : Float.MAX_VALUE;
    }

    /** One callback's registration: passes each new fix on, up to the request's number of updates. */
    private final class Updates implements LocationListener {
        final LocationRequest request;
        final LocationCallback callback;
        final Handler handler;
        private Location last;
        private int delivered;

        Updates(LocationRequest request, LocationCallback callback, Handler handler) {
            this.request = request;
            this.callback = callback;
            this.handler = handler;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (updates.get(callback) != this) return;
            if (last != null && last.getTime() == location.getTime()
                    && last.getLatitude() == location.getLatitude() && last.getLongitude() == location.getLongitude()) {
                return;
            }
            last = location;
            if (++delivered >= request.maxUpdates) removeLocationUpdates(callback);
            callback.onLocationResult(new LocationResult(Collections.singletonList(new Location(location))));
        }
    }
}
