/*
 * Carries card application values as public string fields that callers set directly; all start
 * null and nothing here validates them.
 */
package com.melnerio.android.data;

public class CPSApplyCardInformation {
	public String productCode;
	public String pan;
	public String expiryDate;
	public String verificationNumber;
	public String cardHolderID;
	public String cardHolderIDType;
	public String cardHolderName;
	public String phoneNo;
	public String verificationPin;
	public String mailBox;
	public String captureMethod;
}
