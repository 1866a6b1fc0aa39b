/*
 * Set once by its constructor with five identifier strings and four collector objects, and read
 * through the string getters or through getJsonData, which nests each collector's own toJSON.
 */
package com.selroza.risk.assist.info.info_get.InfoGetModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device identifiers plus what the info_get collectors found. A collector that found nothing
 * leaves its object null, and its key is then left out of getJsonData.
 */
public class DeviceInfo
{
	/**
	 * Package-private and not final, so other classes of this package can read and change them
	 * directly.
	 */
	String imei, android_id, mac_address, serialno, local_ip;
	CellInfo cellInfo;
	LocationInfo locationInfo;
	OtherHardwareInfo otherHardwareInfo;
	WIFIInfoM wifiInfo;

	public DeviceInfo(String imei, String android_id, String mac_address, String serialno, String local_ip,
					  CellInfo cellInfo, LocationInfo locationInfo, OtherHardwareInfo otherHardwareInfo, WIFIInfoM wifiInfo)
	{
		this.imei = imei;
		this.android_id = android_id;
		this.mac_address = mac_address;
		this.serialno = serialno;
		this.local_ip = local_ip;
		this.cellInfo = cellInfo;
		this.locationInfo = locationInfo;
		this.otherHardwareInfo = otherHardwareInfo;
		this.wifiInfo = wifiInfo;
	}

	public String getImei()
	{
		return this.imei;
	}

	public String getAndroid_id()
	{
		return this.android_id;
	}

	public String getMac_address()
	{
		return this.mac_address;
	}

	public String getSerialno()
	{
		return this.serialno;
	}

	public String getLocal_ip()
	{
		return this.local_ip;
	}

	public JSONObject getJsonData()
	{
		JSONObject json = new JSONObject();
		try
		{
			// A null identifier is left out as well, because put with a null value removes the
			// key.
			json.put("imei", this.imei);
			json.put("android_id", this.android_id);
			json.put("mac_address", this.mac_address);
			json.put("serialno", this.serialno);
			json.put("local_ip", this.local_ip);
			// If a collector's toJSON itself returns null, the key is dropped just as it is for a
			// missing collector.
			json.put("cell", this.cellInfo == null ? null : this.cellInfo.toJSON());
			json.put("location", this.locationInfo == null ? null : this.locationInfo.toJSON());
			json.put("hardware", this.otherHardwareInfo == null ? null : this.otherHardwareInfo.toJSON());
			json.put("wifi", this.wifiInfo == null ? null : this.wifiInfo.toJSON());
		} catch (JSONException e)
		{
			e.printStackTrace();
			// Any failure makes the whole result null, not a partial object.
			json = null;
		}
		return json;
	}
}
