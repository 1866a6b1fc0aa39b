package com.selroza.risk.assist.info.info_get.InfoGetSer;

import android.os.Environment;
import android.os.StatFs;

import com.selroza.risk.assist.info.info_get.InfoGetModel.OtherHardwareInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public enum OtherHardwareGetSer
{
	INSTANCE;
	final String Tag = "PIKACHU: OtherHardwareInfo--";

	public final OtherHardwareInfo getObjectInfo()
	{
		OtherHardwareInfo otherHardwareInfo = null;
		try
		{
			String memory = getMemory();
			String sdcardmemory = getSDCardMemory();

			otherHardwareInfo = new OtherHardwareInfo(memory,sdcardmemory);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return otherHardwareInfo;
	}

	private String getSDCardMemory()
	{
		String state = android.os.Environment.getExternalStorageState();
		if (android.os.Environment.MEDIA_MOUNTED.equals(state))
		{
			File sdcardDir = Environment.getExternalStorageDirectory();
			StatFs statFs = new StatFs(sdcardDir.getPath());
			long bSize = statFs.getBlockSize();
			long bCount = statFs.getBlockCount();
			long availBlocks = statFs.getAvailableBlocks();

			String TotalSDCardMemory = bSize * bCount + "";
			String FreeCardMemory = bSize * availBlocks + "";

			return "TotalSDCardMemory:" + TotalSDCardMemory + " FreeCardMemory:" + FreeCardMemory;
		}
		return "";
	}

	// Reads the first four lines of /proc/meminfo with spaces stripped
	private String getMemory()
	{
		String Memory = "";
		char[] buf = new char[8192];
		FileReader fr = null;
		try
		{
			fr = new FileReader("/proc/meminfo");
			BufferedReader br = new BufferedReader(fr, buf.length);
			String str;
			int i = 0;
			while ((str = br.readLine()) != null)
			{
				if (i < 4)
				{
					Memory += " " + str.replace(" ", "");
					i++;
				} else
				{
					break;
				}
			}
			br.close();
		} catch (IOException e)
		{
			Memory = null;
		}
		return Memory;
	}
}
