/*
 * Keeps the memory and SD card memory strings as given and writes them in toJSON; a null string
 * leaves its key out.
 */
package com.selroza.risk.assist.info.info_get.InfoGetModel;

import org.json.JSONException;
import org.json.JSONObject;

public class OtherHardwareInfo
{
	String Memory, SDCardMemory;

	public OtherHardwareInfo(String memory, String sdcard_memory)
	{
		this.Memory = memory;
		this.SDCardMemory = sdcard_memory;
	}

	public JSONObject toJSON()
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("Memory", this.Memory);
			json.put("SDCardMemory", this.SDCardMemory);
		} catch (JSONException e)
		{
			e.printStackTrace();
			json = null;
		}
		return json;
	}
}
