package com.selroza.risk.assist.info.info_get.InfoGetSer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.selroza.risk.assist.info.info_get.InfoGetModel.LocationInfo;

public enum LocationGetSer
{
	INSTANCE;

	final String Tag = "PIKACHU:LocInfo--";
	LocationManager lm;

	public final LocationInfo getLocationInfoObject(Context context)
	{
		try
		{
			PackageManager pm = context.getPackageManager();
			boolean permission = PackageManager.PERMISSION_GRANTED ==
					pm.checkPermission("android.permission.ACCESS_FINE_LOCATION", context.getPackageName());
			// 如果有定位权限则获得位置信息否则不获得
			if (permission == false)
			{
				return null;
			}
			lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Location location;
			if (lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null)
			{
				location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			} else if (lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) != null)
			{
				location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			} else if (lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER) != null)
			{
				location = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
			} else
			{
				location = null;
			}
			if (location != null)
				return new LocationInfo("" + location.getTime(), "" + location.getLatitude(), "" + location.getLongitude(), "" + location.getAltitude());
			return null;
		} catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
}
