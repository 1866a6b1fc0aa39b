/*
 * Holds one location fix as four strings, time, latitude, longitude and altitude, already
 * formatted by the caller and written by toJSON under keys that match.
 */
package com.selroza.risk.assist.info.info_get.InfoGetModel;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationInfo
{
	String Time, Latitude, Longitude, Altitude;

	public LocationInfo(String time, String latitude, String longitude, String altitude)
	{
		this.Time = time;
		this.Latitude = latitude;
		this.Longitude = longitude;
		this.Altitude = altitude;
	}

	public JSONObject toJSON()
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("Time", this.Time);
			json.put("Latitude", this.Latitude);
			json.put("Longitude", this.Longitude);
			json.put("Altitude", this.Altitude);
		} catch (JSONException e)
		{
			e.printStackTrace();
			// A failure returns null, which DeviceInfo then treats as a missing location.
			json = null;
		}
		return json;
	}
}
