package com.selroza.risk.assist.info.info_get.InfoGetSer;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.selroza.risk.assist.info.info_get.InfoGetModel.CellInfo;

public enum CellGetSer
{
/*
	cid:Cell ID，基站ID
	lac:Location Area Code，位置区域码
	mnc:Mobile Network Code，移动网络号码
	mcc:Mobile Country Code，移动国家代码
*/

	INSTANCE;
	final static String Tag = "PIKACHU:CellInfo--";

	public final CellInfo getCellInfoObject(Context context)
	{
		try
		{
			CellInfo cellinfo = null;
			TelephonyManager phoneMgr =
					(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			int type = phoneMgr.getNetworkType();
			String IMSI = phoneMgr.getSubscriberId();
			if (IMSI != null && !"".equals(IMSI))
			{
				if (IMSI.startsWith("46000") || IMSI.startsWith("46002"))
				{
					cellinfo = mobile(phoneMgr);// 中国移动
				} else if (IMSI.startsWith("46001"))
				{
					cellinfo = union(phoneMgr);// 中国联通
				} else if (IMSI.startsWith("46003"))
				{
					cellinfo = cdma(phoneMgr);// 中国电信
				}
			} else
			{
				if (type == TelephonyManager.NETWORK_TYPE_CDMA
						|| type == TelephonyManager.NETWORK_TYPE_1xRTT
						|| type == TelephonyManager.NETWORK_TYPE_EVDO_0
						|| type == TelephonyManager.NETWORK_TYPE_EVDO_A)
				{
					cellinfo = cdma(phoneMgr);
				} else if (type == TelephonyManager.NETWORK_TYPE_GPRS
						|| type == TelephonyManager.NETWORK_TYPE_EDGE)
				{
					cellinfo = mobile(phoneMgr);
				} else if (type == TelephonyManager.NETWORK_TYPE_UMTS
						|| type == TelephonyManager.NETWORK_TYPE_GPRS
						|| type == TelephonyManager.NETWORK_TYPE_HSDPA
						|| type == TelephonyManager.NETWORK_TYPE_EDGE)
				{
					cellinfo = union(phoneMgr);// 中国联通
				}
			}

			return cellinfo;
		} catch (SecurityException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	private static CellInfo cdma(TelephonyManager tm) throws SecurityException
	{
		// 返回CDMA基站信息
		CdmaCellLocation location = (CdmaCellLocation) tm.getCellLocation();
		CellInfo cell = new CellInfo();
		if (location == null)
			return null;
		cell.setCellId(location.getBaseStationId());
		cell.setLocationAreaCode(location.getNetworkId());
		cell.setMobileNetworkCode(String.valueOf(location.getSystemId()));
		cell.setMobileCountryCode(tm.getNetworkOperator().substring(0, 3));
		cell.setRadioType("cdma");
		return cell;
	}

	private static CellInfo mobile(TelephonyManager tm) throws SecurityException
	{
		// 返回移动基站信息
		GsmCellLocation location = (GsmCellLocation) tm.getCellLocation();
		CellInfo cell = new CellInfo();
		if (location == null)
			return null;

		cell.setCellId(location.getCid());
		cell.setLocationAreaCode(location.getLac());
		cell.setMobileNetworkCode(tm.getNetworkOperator().substring(3, 5));
		cell.setMobileCountryCode(tm.getNetworkOperator().substring(0, 3));
		cell.setRadioType("gsm");

		return cell;
	}

	private static CellInfo union(TelephonyManager tm) throws SecurityException
	{
		// 返回联通基站信息
		GsmCellLocation location = (GsmCellLocation) tm.getCellLocation();
		CellInfo cell = new CellInfo();
		if (location == null)
			return null;

		cell.setCellId(location.getCid());
		cell.setLocationAreaCode(location.getLac());
		cell.setMobileNetworkCode("");
		cell.setMobileCountryCode("");
		cell.setRadioType("gsm");



		return cell;
	}


}
