/*
 * Declares the callback contract for the PDF operations. Each operation ends with done, which
 * carries a State, an optional ResultMsg holding a code and a message, and an optional PDFSignInfo
 * describing the order and its files.
 */
package com.selroza.pdf;

public interface JDJRPDFObserver {
	
	public enum State{
		OK,
		UPLOAD_FILE_FAILED,
		GENERATE_IMAGE_FAILED,
		BAD_URL,
		TIME_OUT,
		REQUEST_FAILED,
		IO_ERROR,
		PARAMETER_ERROR,
		SERVER_ERROR,
		URL_ENCODE_ERROR,
		TEXTTOIMAGE_ERROR,
		APPLYCERT_ERROR,
		PDFHASH_ERROR,
		PDFP1_ERROR,
		PDFGETCERT_ERROR,
		PDFSIGN_ERROR,
		PDFDOWNLOAD_FAILED,
		UNKNOWN
	}
	
	/**
	 * On success in the manager, the message holds a URL or a path. On upload failure it holds the
	 * server's reply text, and internal failures leave it empty.
	 */
	public class ResultMsg{
		String mResultCode ;
		String mResultMsg ;
		public ResultMsg(String resultCode, String resultMsg) {
			super();
			mResultCode = resultCode;
			mResultMsg = resultMsg;
		}
		public String getResultCode() {
			return mResultCode;
		}
		public String getResultMsg() {
			return mResultMsg;
		}
	}
	
	public class PDFSignInfo{
		String mOrderId;
		String mBizType;
		String mFileUrl;
		String mSignedFileUrl;
		String mSignedHtmlUrl;

		/**
		 * The signed html URL comes before the signed file URL in the arguments, the reverse of
		 * the field order.
		 */
		public PDFSignInfo(String orderId, String bizType, String fileUrl,
				String signedHtmlUrl,String signedFileUrl) {
			super();
			mOrderId = orderId;
			mBizType = bizType;
			mFileUrl = fileUrl;
			mSignedFileUrl = signedFileUrl;
			mSignedHtmlUrl = signedHtmlUrl;
		}
		
		public String getOrderId() {
			return mOrderId;
		}
		public String getBizType() {
			return mBizType;
		}
		public String getFileUrl() {
			return mFileUrl;
		}
		
		/**
		 * Returns the signed file url.
		 */
		public String getSignedFileUrl() {
			return mSignedFileUrl;
		}
		/**
		 * Returns the pdf html url.
		 */
		public String getSignedHtmlUrl() {
			return mSignedHtmlUrl;
		}
	}
	
	public void done(State st,ResultMsg msg,final PDFSignInfo info);
}
