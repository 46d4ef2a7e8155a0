/*
 * Merges one station's details into the shared lookup JSON and rewrites the whole file while
 * holding its lock.
 */
package com.welmevio.welmevio_sdr

import org.json.JSONObject

/**
 * Empty arguments keep stored fields, so passing only a photo path leaves the existing name and
 * city intact.
 */
fun saveStationToDisk(callsign: String, name: String, city: String, country: String, locator: String, photoPath: String) { synchronized(StationLookupManager.dbLock) { try { val existingObj = StationLookupManager.dbJson.optJSONObject(callsign) ?: JSONObject(); if (name.isNotEmpty()) existingObj.put("name", name); if (city.isNotEmpty()) existingObj.put("city", city); if (country.isNotEmpty()) existingObj.put("country", country); if (locator.isNotEmpty()) existingObj.put("locator", locator); if (photoPath.isNotEmpty()) existingObj.put("photo", photoPath); StationLookupManager.dbJson.put(callsign, existingObj); StationLookupManager.getDbFile().writeText(StationLookupManager.dbJson.toString()) } catch (e: Throwable) {} } }
