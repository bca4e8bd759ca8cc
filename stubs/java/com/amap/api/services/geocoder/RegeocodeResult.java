// Stand-in for the AMap search (services) SDK, which no registry serves: a reverse geocode answer (type only;
// this stand-in makes none).
package com.amap.api.services.geocoder;

public class RegeocodeResult {
}
