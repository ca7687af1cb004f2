/*
 * Why the current location could not be found; the home location chip explains each one.
 */
package com.dorronex.app.core.location

enum class LocationFailure { SYSTEM_DISABLED, OFFLINE, SERVICE_UNAVAILABLE, KEY_AUTH, TIMEOUT, NO_CITY, UNAVAILABLE }
