/*
 * Signs a PDF for a user in one or more rounds against a remote service. pdfSign gets the document
 * hash, the user's certificate and a local signature over that hash, then posts them as JSON; the
 * shared callback reads the reply. While the reply still reports pending signatures, the callback
 * calls pdfSign again with the hash and file location the server returned, so one chain can loop
 * several times before the observer gets OK with a download link. Request values live in instance
 * fields between pdfSign and callback, so an instance carries one signing chain at a time.
 */
package com.selroza.pdf;

import android.content.Context;
import android.util.Base64;

import com.selroza.downloadfile.DownloadManager;
import com.selroza.downloadfile.DownloadObserver;
import com.selroza.pdf.JDJRPDFObserver.PDFSignInfo;
import com.selroza.pdf.JDJRPDFObserver.ResultMsg;
import com.selroza.securehttp.JDJRResultMessage;
import com.selroza.securehttp.SecureHttpHandler;
import com.selroza.risk.assist.info.info_get.common.LorasLogUtil;
import com.selroza.tools.JDJRSecureUtils;
import com.selroza.tools.StringTools;
import com.talrinor.platform.CryptoUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class JDJRPDFSigner {

	static final String TAG = JDJRPDFSigner.class.getName();

	/**
	 * JSON keys shared by the request built in pdfSign and the reply parsed in callback; NFSURL,
	 * SIGNEDNAME and NUM are both sent and read back.
	 */
	private final static String KEYWORD = "keyword";
	private final static String JDPIN = "jdpin";
	private final static String URL = "url";
	private final static String PNG = "png";
	private final static String PH = "ph";
	private final static String PUBLICCERT = "publiccert";
	private final static String PDFHASH = "pdfhash";
	private final static String SIGNHASH = "signhash";
	private final static String ORDERID = "orderid";
	private final static String BIZTYPE = "biztype";
	private final static String HTMLURL = "htmlurl";
	private final static String SIGNEDNAME = "signedname";
	private final static String ITRUSNAME = "itrusname";
	private final static String NFSURL = "nfsurl";
	private final static String JCLOUDURL = "jdcloudurl";
	private final static String SIZE = "size";
	private final static String NUM = "num";
	private final static String STATUS = "status";

	/**
	 * Endpoint that receives the signing JSON; set in the constructor.
	 */
	private String PDF_SIGN_ADDR;

	/**
	 * Format with two %s slots, filled with the URL-encoded Base64 pin and the URL-encoded html
	 * link once every signature is finished.
	 */
	String DOWNLOAD_ADDR;

	JDJRPDFObserver mObserver;
	/**
	 * Copies of the latest accepted pdfSign arguments; callback reads them to build PDFSignInfo
	 * and to start the next round, so another pdfSign call before the reply arrives changes what
	 * that reply uses.
	 */
	String mJDPin = null;
	String mFileUrl = null;
	String mTextSeek = null;
	String mImagePath = null;
	String mDestFileUrl = null;
	String mBizType = null;
	String mOrderId = null;
	byte[] mPngData = new byte[] { 0 };

	private SecureHttpHandler httpHandler;
	private CryptoUtils mCryptoUtils;
	private DownloadManager mDownloadMgr = null;
	private Context mContext;

	/**
	 * Every helper is bound to the same context, and both endpoints are fixed here.
	 */
	public JDJRPDFSigner(Context context) {
		mContext = context;
		httpHandler = new SecureHttpHandler(mContext);
		mCryptoUtils = CryptoUtils.newInstance(mContext);
		mDownloadMgr = new DownloadManager(mContext);
		PDF_SIGN_ADDR = "https://pdf-sign.example/pdf/signpdf";
		DOWNLOAD_ADDR = "https://pdf-sign.example/pdf/downloadfile?jdpin=%s&url=%s";
	}

	/**
	 * num counts the signing round and status is sent as given; hash, a Base64 string, is decoded
	 * only when hasPdfHash is true and num is not 1. Each failure before the request ends the call
	 * with exactly one observer.done carrying a specific error State; success continues in
	 * callback.
	 */
	public void pdfSign(String jdpin, String url, String nfsurl, String orderid,
			String biztype, String textseek, String pngpath, int num,
			String status, String hash, byte[] png, boolean hasPdfHash, JDJRPDFObserver observer) {
		mObserver = observer;
		// observer must be non-null, since even this parameter error goes through it; nfsurl,
		// pngpath and png are not checked.
		if (null == jdpin || 0 == jdpin.length() || null == url
				|| 0 == url.length() || null == textseek
				|| 0 == textseek.length()) {
			mObserver.done(JDJRPDFObserver.State.PARAMETER_ERROR, null, null);
			return;
		}
		// For example "dir/test_noSign.pdf" becomes "dir/test_signed.pdf", which is sent as
		// signedname.
		String destUrl = reNameSignedPDF(url);
		LorasLogUtil.i(TAG, "destFileUrl =" + destUrl);

		// NO_WRAP keeps line breaks out of the Base64 value placed in the JSON.
		String encodeJdpin = new String(Base64.encode(jdpin.getBytes(),
				Base64.NO_WRAP));
		PDFSignInfo signInfo = new PDFSignInfo(orderid, biztype, url, null,
				null);
		ResultMsg resultMsg = new ResultMsg("", "");
		mJDPin = jdpin;
		mFileUrl = url;
		mTextSeek = textseek;
		mImagePath = pngpath;
		mPngData = png;
		mBizType = biztype;
		mOrderId = orderid;
		mDestFileUrl = destUrl;

		byte[] pdfHash = null;
		// Round 1 with hasPdfHash hashes the file at url locally; any other round with hasPdfHash
		// decodes the server-supplied hash; without hasPdfHash an empty array is signed and sent.
		if(num == 1 && hasPdfHash){
			// calculate pdf hash
			pdfHash = mCryptoUtils.getPDFHash(url, 64);
			// CryptoUtils results come as one byte array that JDJRSecureUtils splits into a status
			// code and data; "00000" is the only code treated as success here and in the checks
			// below.
			byte[] bCode = JDJRSecureUtils.getErrorCode(pdfHash);
			pdfHash = JDJRSecureUtils.getRetData(pdfHash);
			String resCode = new String(bCode);
			if (!resCode.equals("00000")) {
				// return error
				LorasLogUtil.i(TAG, "pdfSign getPDFHash error");
				mObserver.done(JDJRPDFObserver.State.PDFHASH_ERROR, resultMsg, signInfo);
				return;
			}
		}else{
			if(hasPdfHash)
				pdfHash = Base64.decode(hash, Base64.NO_WRAP);
			else
				pdfHash = "".getBytes();
		}

		// get cert
		byte[] retCert = mCryptoUtils.getCertificate(jdpin,
				StringTools.getMD5(jdpin), null);
		String resCert = new String(JDJRSecureUtils.getErrorCode(retCert));
		byte[] cert = JDJRSecureUtils.getRetData(retCert);
		if (!resCert.equals("00000")) {
			// return error
			LorasLogUtil.i(TAG, "pdfSign getCertificate error");
			mObserver.done(JDJRPDFObserver.State.PDFGETCERT_ERROR, resultMsg, signInfo);
			return;
		}

		// pdf sign
		byte[] res = mCryptoUtils.getPDFP1Sign(pdfHash, 64, jdpin,
				StringTools.getMD5(jdpin), null);
		String resCode = new String(JDJRSecureUtils.getErrorCode(res));
		byte[] p1Value = JDJRSecureUtils.getRetData(res);
		LorasLogUtil.i(TAG, "p1Value = " + Base64.encodeToString(p1Value, Base64.NO_WRAP));

		if (!resCode.equals("00000")) {
			// return error
			LorasLogUtil.i(TAG, "pdfSign getPDFP1Sign error");
			mObserver.done(JDJRPDFObserver.State.PDFP1_ERROR, resultMsg, signInfo);
			return;
		}

		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put(JDPIN, encodeJdpin);
			jsonObj.put(STATUS, status);
			jsonObj.put(PUBLICCERT, new String(cert));
			// Only a first round without a hash sends the location under jdcloudurl; every other
			// round uses nfsurl, which in later rounds holds the url the server returned.
			if(num == 1 && !hasPdfHash)
				jsonObj.put(JCLOUDURL, nfsurl);
			else 
				jsonObj.put(NFSURL, nfsurl);
			jsonObj.put(PDFHASH,
					Base64.encodeToString(pdfHash, Base64.NO_WRAP));
			jsonObj.put(KEYWORD,
					Base64.encodeToString(textseek.getBytes(), Base64.NO_WRAP));
			jsonObj.put(NUM, num);
			jsonObj.put(PNG, Base64.encodeToString(png, Base64.NO_WRAP));
			jsonObj.put(PH, Base64.encodeToString(p1Value, Base64.NO_WRAP));
			jsonObj.put(SIGNEDNAME, destUrl);
			jsonObj.put(BIZTYPE, biztype);
			jsonObj.put(ORDERID, orderid);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// send request to server
		httpHandler.secureSendDataToServer(jsonObj.toString(), PDF_SIGN_ADDR,
				callback);
	}

	/**
	 * Handles every signing reply: a transport failure, empty body, respcode other than "0",
	 * missing key or encoding failure all end in SERVER_ERROR, with a PDFSignInfo holding only
	 * order id, biz type and source url.
	 */
	SecureHttpHandler.secureHttpRetCallback callback = new SecureHttpHandler.secureHttpRetCallback() {

		@Override
		public void getResultMessage(JDJRResultMessage msg) {
			LorasLogUtil.i(TAG, "secureHttpRetCallback==" + msg.getErrorCode());
			ResultMsg resultMsg = new ResultMsg("", "");
			if (msg.getErrorCode().equals("00000")) {
				String receiveData = new String(msg.getResult());
				LorasLogUtil.i(TAG, "secureHttpRetCallback receiveData==" + receiveData);
				try {
					if (receiveData.length() == 0) {
						PDFSignInfo signInfo = new PDFSignInfo(mOrderId,
								mBizType, mFileUrl, null, null);
						mObserver.done(JDJRPDFObserver.State.SERVER_ERROR, resultMsg,
								signInfo);
						return;
					}
					JSONObject response = new JSONObject(receiveData);
					String respCode = response.getString("respcode");
					if (respCode == null || 0 == respCode.length()
							|| !respCode.equals("0")) {
						PDFSignInfo signInfo = new PDFSignInfo(mOrderId,
								mBizType, mFileUrl, null, null);
						mObserver.done(JDJRPDFObserver.State.SERVER_ERROR, resultMsg,
								signInfo);
						return;
					}
					String pdfUrl = response.getString(JDJRPDFSigner.NFSURL);
					LorasLogUtil.i(TAG, "pdf...." + pdfUrl);
					String signhash = response
							.getString(JDJRPDFSigner.SIGNHASH);
					String htmlUrl = response.getString(JDJRPDFSigner.HTMLURL);
					String destUrl = response
							.getString(JDJRPDFSigner.SIGNEDNAME);
					String httpUrl = response
							.getString(JDJRPDFSigner.ITRUSNAME);
					// num and size both 0 mean the server has no signatures left; any other pair
					// starts another round.
					int signNum = response.getInt(JDJRPDFSigner.NUM);
					int signTotal = response.getInt(JDJRPDFSigner.SIZE);
					if (signNum == 0 && signTotal == 0) {
						// all signatures finished
						LorasLogUtil.i(TAG, "all signature finished");
						String encodeJdpin = new String(Base64.encode(mJDPin.getBytes(), Base64.NO_WRAP));
						// Base64 can contain '+', '/' and '=', so it is URL-encoded before going
						// into the query; for example "ab+c=" becomes "ab%2Bc%3D".
						encodeJdpin = URLEncoder.encode(encodeJdpin, "utf-8");
						String sharePdfUrl = URLEncoder.encode(htmlUrl, "utf-8");
						String pathPdf = String.format(DOWNLOAD_ADDR,
								encodeJdpin, sharePdfUrl);
						PDFSignInfo pdfSignInfo = new PDFSignInfo(mOrderId,
								mBizType, mFileUrl, pathPdf, httpUrl);
						mObserver.done(JDJRPDFObserver.State.OK, new ResultMsg(
								respCode, null), pdfSignInfo);
						LorasLogUtil.i(TAG, "htmlpath: " + pathPdf);
					} else {
						LorasLogUtil.i(TAG, "not only one signature, middle status...");
						String sign = "M";
						//status: E结束；M中间状态
						if(signNum == signTotal)
							sign = "E";
						// The next round uses the server's nfsurl as the location and signhash as
						// the hash, with hasPdfHash true; if the reply had num 0 and a non-zero
						// size, the round becomes 1 and the hash is computed locally from mFileUrl
						// instead.
						pdfSign(mJDPin, mFileUrl, pdfUrl, mOrderId, mBizType,
								mTextSeek, mImagePath, ++signNum, sign, signhash,
								mPngData, true, mObserver);
					}
				} catch (JSONException e) {
					LorasLogUtil.i(TAG, "JDJRPDFSigner exception :"+e.getMessage());
					PDFSignInfo signInfo = new PDFSignInfo(mOrderId, mBizType,
							mFileUrl, null, null);
					mObserver.done(JDJRPDFObserver.State.SERVER_ERROR, resultMsg,
							signInfo);
					return;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					LorasLogUtil.i(TAG, "JDJRPDFSigner exception :"+e.getMessage());
					PDFSignInfo signInfo = new PDFSignInfo(mOrderId, mBizType,
							mFileUrl, null, null);
					mObserver.done(JDJRPDFObserver.State.SERVER_ERROR, resultMsg,
							signInfo);
					return;
				}
			} else {
				LorasLogUtil.e(TAG, "SecureHttpHandler failed:");
				PDFSignInfo signInfo = new PDFSignInfo(mOrderId, mBizType,
						mFileUrl, null, null);
				mObserver.done(JDJRPDFObserver.State.SERVER_ERROR, resultMsg, signInfo);
				return;
			}
		}
	};

	//file rename in format: test_merge_noSign.pdf --> test_merge_signed.pdf
	private String reNameSignedPDF(String srcFileUrl) {
		String ret = "";
		if (srcFileUrl.contains("noSign.pdf")) {
			String destFileUrl[] = srcFileUrl.split("noSign.pdf");
			if (destFileUrl != null && null != destFileUrl[0]) {
				ret = destFileUrl[0] + "signed.pdf";
			}
		}
		if (ret.length() == 0 && srcFileUrl.contains(".pdf")) {
			String file[] = srcFileUrl.split("/");
			String fileUrl = null;
			if (file != null && null != file[file.length - 1]) {
				fileUrl = file[file.length - 1];
			}
			file = fileUrl.split("\\.pdf");
			if (file != null && null != file[0]) {
				ret = file[0] + "signed.pdf";
			}
		}
		if (ret.length() == 0)
			ret = srcFileUrl + "signed.pdf";
		return ret;
	}

	/**
	 * Hands the request to DownloadManager and returns at once; the inner observer only logs when
	 * a download ends successfully.
	 */
	public void downloadPDF(String secureUrl, String path, JDJRPDFObserver observer) {
		mDownloadMgr.requestFile(secureUrl, path, new DownloadObserver() {
			@Override
			public void done(boolean successful, int progress, DownloadState state) {
				if (successful && state == DownloadState.END) {
					LorasLogUtil.i(TAG, "downloadPDF isok=" + successful + ", state = " + state);
				}
			}
		});
	}

}
