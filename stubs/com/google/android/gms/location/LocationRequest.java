// Stand-in for Google Play services' fused location (com.google.android.gms.location): a request for updates.
package com.google.android.gms.location;

public final class LocationRequest {
    final int maxUpdates;

    private LocationRequest(int maxUpdates) {
        this.maxUpdates = maxUpdates;
    }

    public static final class Builder {
        private int maxUpdates = Integer.MAX_VALUE;

        public Builder(int priority, long intervalMillis) {
            if (intervalMillis < 0) throw new IllegalArgumentException("intervalMillis < 0");
        }

        public Builder setMinUpdateIntervalMillis(long millis) {
            if (millis < 0) throw new IllegalArgumentException("minUpdateIntervalMillis < 0");
            return this;
        }

        public Builder setMaxUpdates(int maxUpdates) {
            if (maxUpdates <= 0) throw new IllegalArgumentException("maxUpdates <= 0");
            this.maxUpdates = maxUpdates;
            return this;
        }

        /** Updates come whenever the position changes; the interval arguments are only checked. */
        public LocationRequest build() {
            return new LocationRequest(maxUpdates);
        }
    }
}
