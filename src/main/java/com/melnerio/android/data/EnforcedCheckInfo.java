/*
 * Holds the counters, serial number and phone number of an enforced check as strings behind
 * getters and setters, and publishes the key name for each value.
 */
package com.melnerio.android.data;

public class EnforcedCheckInfo {
	
	/**
	 * Each key constant equals the name of the field it labels, so code that reads or writes these
	 * values by name must keep the two in step.
	 */
	public static final String ENFORCED_CHECKE_DICTIONARY = "enforcedCheckDictionary";
	public static final String REST_SMS_QURY_TIMES = "restSMSQuryTimes";
	public static final String REST_VERIFY_TIMES = "restVerifyTimes";
	public static final String SMS_SERIAL_NUM = "smsSerialNum";
	public static final String PHONE_NUM = "phoneNum";
	
	/**
	 * Every field starts as an empty string, so getters return "" rather than null until set,
	 * though the setters accept null without a check.
	 */
	private String enforcedCheckDictionary = "";
	private String restSMSQuryTimes = "";
	private String restVerifyTimes = "";
	private String smsSerialNum = "";
	private String phoneNum = "";	
	
	public String getEnforcedCheckDictionary() {
		return enforcedCheckDictionary;
	}
	
	public void setEnforcedCheckDictionary(String enforcedCheckDictionary) {
		this.enforcedCheckDictionary = enforcedCheckDictionary;
	}
	
	public String getRestSMSQuryTimes() {
		return restSMSQuryTimes;
	}
	
	public void setRestSMSQuryTimes(String restSMSQuryTimes) {
		this.restSMSQuryTimes = restSMSQuryTimes;
	}
	
	public String getRestVerifyTimes() {
		return restVerifyTimes;
	}
	
	public void setRestVerifyTimes(String restVerifyTimes) {
		this.restVerifyTimes = restVerifyTimes;
	}
	
	public String getSmsSerialNum() {
		return smsSerialNum;
	}
	
	public void setSmsSerialNum(String smsSerialNum) {
		this.smsSerialNum = smsSerialNum;
	}
	
	public String getPhoneNum() {
		return phoneNum;
	}
	
	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}
	
}
