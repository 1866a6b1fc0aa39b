package com.selroza.risk.assist.info.info_get.InfoGetModel;

import org.json.JSONException;
import org.json.JSONObject;

public class WIFIInfoM
{
	String SSID, BSSID, IP, LinkSpeed, MacAddress, Rssi, SupplicantState, WifiList;


	public WIFIInfoM(String ssid, String bssid, String ip, String link_speed, String mac_address, String rssi, String supplicant_state, String wifilist)
	{
		this.SSID = ssid;
		this.BSSID = bssid;
		this.IP = ip;
		this.LinkSpeed = link_speed;
		this.MacAddress = mac_address;
		this.Rssi = rssi;
		this.SupplicantState = supplicant_state;
		this.WifiList = wifilist;
	}

	public String getBSSID()
	{
		return this.BSSID;
	}

	public void setBSSID(String bssid)
	{
		this.BSSID = bssid;
	}

	public String getSSID()
	{
		return this.SSID;
	}

	public void setSSID(String ssid)
	{
		this.SSID = ssid;
	}

	public String getIP()
	{
		return this.IP;
	}

	public void setIP(String ip)
	{
		this.IP = ip;
	}

	public String getLinkSpeed()
	{
		return this.LinkSpeed;
	}

	public void setLinkSpeed(String link_speed)
	{
		this.LinkSpeed = link_speed;
	}

	public String getMacAddress()
	{
		return this.MacAddress;
	}

	public void setMacAddress(String mac_address)
	{
		this.MacAddress = mac_address;
	}

	public String getRssi()
	{
		return this.Rssi;
	}

	public void setRssi(String rssi)
	{
		this.Rssi = rssi;
	}

	public String getSupplicantState()
	{
		return this.SupplicantState;
	}

	public void setSupplicantState(String supplicant_state)
	{
		this.SupplicantState = supplicant_state;
	}

	public String getWifiList()
	{
		return this.WifiList;
	}

	public void setWifiList(String wifiList)
	{
		this.WifiList = wifiList;
	}

	public JSONObject toJSON()
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("BSSID", this.BSSID);
			json.put("SSID", this.SSID);
			json.put("IP", this.IP);
			json.put("LinkSpeed", this.LinkSpeed);
			json.put("MacAddress", this.MacAddress);
			json.put("Rssi", this.Rssi);
			json.put("SupplicantState", this.SupplicantState);
			json.put("WifiList", this.WifiList);

		} catch (JSONException e)
		{
			e.printStackTrace();
			json = null;
		}

		return json;
	}


}
