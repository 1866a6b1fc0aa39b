/*
 * Collects the string names used for event tracking: an ID for each card step, the keys of the
 * values reported with an event, and the two values of the result key. Nothing here sends events;
 * callers pass these constants to whatever records them.
 */
package com.melnerio.android.data;

public class UPTalkingDataInfo {
	
	/*****************talking data ID********************/
	public static final String EVENT_CPS_INIT = "cps_init";	
	/**
	 * Each action has a pair of IDs, one for the attempt and one with a _result suffix for its
	 * outcome, so adding an action means adding both.
	 */
	public static final String EVENT_CPS_INIT_RESULT = "cps_init_result";
	
	public static final String EVENT_CARD_ACTCODE_APPLY = "hce_cardActcodeApply";
	public static final String EVENT_CARD_ACTCODE_APPLY_RESULT = "hce_cardActcodeApply_result";
	
	public static final String EVENT_CARD_APPLY = "hce_cardApply";
	public static final String EVENT_CARD_APPLY_RESULT = "hce_cardApply_result";
	
	public static final String EVENT_CARD_ACTIVATION = "hce_cardActivation";
	public static final String EVENT_CARD_ACTIVATION_RESULT = "hce_cardActivation_result";
	
	public static final String EVENT_CARD_SUSPEND = "hce_cardSuspend";	
	public static final String EVENT_CARD_SUSPEND_RESULT = "hce_cardSuspend_result";
	
	public static final String EVENT_CARD_RESUME = "hce_cardResume";
	public static final String EVENT_CARD_RESUME_RESULT = "hce_cardResume_result";
	
	public static final String EVENT_CARD_REVOKE = "hce_cardRevoke";
	public static final String EVENT_CARD_REVOKE_RESULT = "hce_cardRevoke_result";
	
	public static final String EVENT_CARD_TRANSACTION = "hce_cardTransaction";
	public static final String EVENT_CARD_TRANSACTION_RESULT = "hce_cardTransaction_result";
	
	public static final String EVENT_CARD_DATA_DOWNLOAD = "hce_cardDataDownload";
	public static final String EVENT_CARD_DATA_DOWNLOAD_RESULT = "hce_cardDataDownload_result";
	
	public static final String EVENT_CARD_LUK_DOWNLOAD = "hce_cardLUKDownload";
	public static final String EVENT_CARD_LUK_DOWNLOAD_RESULT = "hce_cardLUKDownload_result";
	
	public static final String EVENT_CARD_ODA_UPDATE = "hce_cardODAUpdate";
	public static final String EVENT_CARD_ODA_UPDATE_RESULT = "hce_cardODAUpdate_result";
	
	public static final String EVENT_CARD_ENFORCED_CHECK_INFO_APPLY = "hce_cardEnforcedCheckInfoApply";
	/**
	 * The three enforced check result constants drop APPLY from their Java names, but their string
	 * values still end in Apply_result.
	 */
	public static final String EVENT_CARD_ENFORCED_CHECK_INFO_RESULT = "hce_cardEnforcedCheckInfoApply_result";
	
	public static final String EVENT_CARD_ENFORCED_CHECK_MSG_APPLY = "hce_cardEnforcedCheckMsgApply";
	public static final String EVENT_CARD_ENFORCED_CHECK_MSG_RESULT = "hce_cardEnforcedCheckMsgApply_result";
	
	public static final String EVENT_CARD_ENFORCED_CHECK_VERIFY_APPLY = "hce_cardEnforcedCheckVerifyApply";
	public static final String EVENT_CARD_ENFORCED_CHECK_VERIFY_RESULT = "hce_cardEnforcedCheckVerifyApply_result";
	
	/*****************talking data event element********************/
	
	public static final String EVENT_ELEMENT_CPSID = "cpsId";
	/**
	 * Element keys name the fields inside an event, and the result key takes one of the two values
	 * defined below.
	 */
	public static final String EVENT_ELEMENT_USERID = "userId";
	public static final String EVENT_ELEMENT_PUSHID = "pushId";
	public static final String EVENT_ELEMENT_LUKCOUNT = "lukCount";
	public static final String EVENT_ELEMENT_ERRORCODE = "errorCode";
	public static final String EVENT_ELEMENT_ERRORDESC = "errorDesc";
	public static final String EVENT_ELEMENT_RESULT = "result";
	
	/*****************Event Result********************/
	public static final String EVENT_RESULT_SUCCESS = "success";
	/**
	 * Only success and fail are defined for the result element, so any other outcome has no
	 * matching value here.
	 */
	public static final String EVENT_RESULT_FAIL = "fail";

}
