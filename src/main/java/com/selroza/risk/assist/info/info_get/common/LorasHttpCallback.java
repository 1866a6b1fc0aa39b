/*
 * Receives the result, or a numbered failure, of a JSON post started through LorasHttpUtil.
 */
package com.selroza.risk.assist.info.info_get.common;

public interface LorasHttpCallback {
	public void onSuccess(String result);
	
	public void onFailInCurentThread(int rc, String msg);
	
	/**
	 * Called on the background worker thread, so implementations must not touch the UI here.
	 */
	public void onFailInNetThread(int rc, String msg);
	
}
