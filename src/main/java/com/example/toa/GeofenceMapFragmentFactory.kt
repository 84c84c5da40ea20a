/*
 * Returns a new GeofenceMapFragment on every invocation.
 */
package com.example.toa

object GeofenceMapFragmentFactory : () -> GeofenceMapFragment {
                override fun invoke(): GeofenceMapFragment =
                    GeofenceMapFragment()
    }
