// Stand-in for the maps library's coordinate pair (Play services, not served here). The TAM call
// that the home screen makes takes one, null when no location is sent.
package com.google.android.gms.maps.model

class LatLng(@JvmField val latitude: Double, @JvmField val longitude: Double)
