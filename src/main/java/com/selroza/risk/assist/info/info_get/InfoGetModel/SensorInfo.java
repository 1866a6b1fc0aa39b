package com.selroza.risk.assist.info.info_get.InfoGetModel;

import org.json.JSONException;
import org.json.JSONObject;

public class SensorInfo
{
	public long time;
	public int TYPE_GYROSCOPEX, TYPE_GYROSCOPEY, TYPE_GYROSCOPEZ;
	private int TYPE_MAGNETIC_FIELDX, TYPE_MAGNETIC_FIELDY, TYPE_MAGNETIC_FIELDZ;
	public int TYPE_LINEAR_ACCELERATIONX, TYPE_LINEAR_ACCELERATIONY, TYPE_LINEAR_ACCELERATIONZ;
	private int TYPE_ORIENTATIONX, TYPE_ORIENTATIONY, TYPE_ORIENTATIONZ;
	public int TYPE_GRAVITYX, TYPE_GRAVITYY, TYPE_GRAVITYZ;
	public int TYPE_ACCELERATIONX, TYPE_ACCELERATIONY, TYPE_ACCELERATIONZ;
	private final int SCALA = 100000;

	public SensorInfo(long at, float gr_x, float gr_y, float gr_z, float mg_x, float mg_y, float mg_z, float ax_x, float ax_y,
					  float ax_z, float or_x, float or_y, float or_z, float gv_x, float gv_y, float gv_z, float alx_x,
					  float alx_y, float alx_z)
	{
		this.time = at;
		this.TYPE_GYROSCOPEX = (int) (SCALA * gr_x);
		this.TYPE_GYROSCOPEY = (int) (SCALA * gr_y);
		this.TYPE_GYROSCOPEZ = (int) (SCALA * gr_z);

		this.TYPE_MAGNETIC_FIELDX = (int) (SCALA * mg_x);
		this.TYPE_MAGNETIC_FIELDY = (int) (SCALA * mg_y);
		this.TYPE_MAGNETIC_FIELDZ = (int) (SCALA * mg_z);

		this.TYPE_LINEAR_ACCELERATIONX = (int) (SCALA * ax_x);
		this.TYPE_LINEAR_ACCELERATIONY = (int) (SCALA * ax_y);
		this.TYPE_LINEAR_ACCELERATIONZ = (int) (SCALA * ax_z);

		this.TYPE_ORIENTATIONX = (int) (SCALA * or_x);
		this.TYPE_ORIENTATIONY = (int) (SCALA * or_y);
		this.TYPE_ORIENTATIONZ = (int) (SCALA * or_z);

		this.TYPE_GRAVITYX = (int) (SCALA * gv_x);
		this.TYPE_GRAVITYY = (int) (SCALA * gv_y);
		this.TYPE_GRAVITYZ = (int) (SCALA * gv_z);

		this.TYPE_ACCELERATIONX = (int) (SCALA * alx_x);
		this.TYPE_ACCELERATIONY = (int) (SCALA * alx_y);
		this.TYPE_ACCELERATIONZ = (int) (SCALA * alx_z);

	}

	private JSONObject toJson()
	{
		JSONObject jobj = null;
		try
		{
			jobj = new JSONObject();
			jobj.put("time", ""+this.time);
			jobj.put("gr_x", "" + this.TYPE_GYROSCOPEX);
			jobj.put("gr_y", "" + this.TYPE_GYROSCOPEY);
			jobj.put("gr_z", "" + this.TYPE_GYROSCOPEZ);
			jobj.put("mg_x", "" + this.TYPE_MAGNETIC_FIELDX);
			jobj.put("mg_y", "" + this.TYPE_MAGNETIC_FIELDY);
			jobj.put("mg_z", "" + this.TYPE_MAGNETIC_FIELDZ);
			jobj.put("ax_x", "" + this.TYPE_LINEAR_ACCELERATIONX);
			jobj.put("ax_y", "" + this.TYPE_LINEAR_ACCELERATIONY);
			jobj.put("ax_z", "" + this.TYPE_LINEAR_ACCELERATIONZ);
			jobj.put("alx_x", "" + this.TYPE_ACCELERATIONX);
			jobj.put("alx_y", "" + this.TYPE_ACCELERATIONY);
			jobj.put("alx_z", "" + this.TYPE_ACCELERATIONZ);
			jobj.put("gv_x", "" + this.TYPE_GRAVITYX);
			jobj.put("gv_y", "" + this.TYPE_GRAVITYY);
			jobj.put("gv_z", "" + this.TYPE_GRAVITYZ);
			jobj.put("or_x", "" + this.TYPE_ORIENTATIONX);
			jobj.put("or_y", "" + this.TYPE_ORIENTATIONY);
			jobj.put("or_z", "" + this.TYPE_ORIENTATIONZ);
		} catch (JSONException e)
		{
			e.printStackTrace();
			jobj = null;
		}
		return jobj;
	}

	public String toString()
	{
		JSONObject jobj = toJson();
		String jstring = "";
		if(jobj == null)
			return jstring;
		return jobj.toString();
	}
}
