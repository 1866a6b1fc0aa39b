/*
 * Mutable holder of one cell's identifiers, filled through setters and written by toJSON under
 * keys that match the field names.
 */
package com.selroza.risk.assist.info.info_get.InfoGetModel;

import org.json.JSONException;
import org.json.JSONObject;

public class CellInfo
{
	/**
	 * An int that is never set stays 0, and a string that is never set stays null.
	 */
	int CellId, LocationAreaCode;
	String MobileNetworkCode, MobileCountryCode, RadioType;

	public void setCellId(int cell_id)
	{
		this.CellId = cell_id;
	}

	public void setLocationAreaCode(int location_area_code)
	{
		this.LocationAreaCode = location_area_code;
	}

	public void setMobileNetworkCode(String mobile_network_code)
	{
		this.MobileNetworkCode = mobile_network_code;
	}

	public void setMobileCountryCode(String mobile_country_code)
	{
		this.MobileCountryCode = mobile_country_code;
	}

	public void setRadioType(String radio_type)
	{
		this.RadioType = radio_type;
	}

	public JSONObject toJSON()
	{
		JSONObject json = new JSONObject();
		try
		{
			// put with a null value drops the key, so unset codes are missing from the JSON while
			// unset ints appear as 0.
			json.put("CellId", this.CellId);
			json.put("LocationAreaCode", this.LocationAreaCode);
			json.put("MobileNetworkCode", this.MobileNetworkCode);
			json.put("MobileCountryCode", this.MobileCountryCode);
			json.put("RadioType", this.RadioType);
		} catch (JSONException e)
		{
			e.printStackTrace();
			// Any put failure makes toJSON return null rather than a partial object.
			json = null;
		}
		return json;
	}
}
