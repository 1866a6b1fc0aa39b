/*
 * Runs PDF preview and PDF signing for an Android client by chaining asynchronous steps, each of
 * which reports through a JDJRPDFObserver. Preview uploads the file, asks the viewer to render it,
 * and returns a download URL built from the viewer's image path. Signing is serialized by a static
 * one-permit semaphore. Local files are uploaded first; then both paths apply for a certificate,
 * render the signing text to a PNG and pass everything to the signer. The permit taken at the
 * start of signPDF comes back only in the parameter check or in the wrapper observers, so it is
 * returned only when the chain calls its observer.
 */
package com.selroza.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.StyleSpan;
import android.util.Base64;

import com.selroza.downloadfile.DownloadManager;
import com.selroza.mobilecert.MobileCertManager;
import com.selroza.mobilecert.MobileCertRetCallback;
import com.selroza.securehttp.JDJRResultMessage;
import com.selroza.risk.assist.info.info_get.common.LorasLogUtil;
import com.selroza.uploadfile.engine.UploaderManager;
import com.selroza.uploadfile.engine.UploaderObserver;
import com.talrinor.platform.CryptoUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.Semaphore;

public class JDJRPDFManagerImpl{
	/**
	 * Uses JDJRPDFManager's class name, so logs from both classes share one tag.
	 */
	static final String TAG = JDJRPDFManager.class.getName();
	/**
	 * Volatile so that the unsynchronized first read in newInstance sees a fully built instance.
	 */
	private static volatile JDJRPDFManagerImpl instance = null;
	private static final Object lock = new Object();
	private Context mContext = null;
	private UploaderManager mUploadMgr = null;
	private CryptoUtils mCryptoUtils = null;
	private MobileCertManager certManager = null;
    JDJRPDFSigner mPDFSinger = null;
    JDJRPDFViewer viewer = null;
    private DownloadManager mDownloadMgr = null;
    private String UPLOAD_ADDR;
    String DOWNLOAD_ADDR;
    
    /**
     * Static with one permit, so at most one signPDF chain runs at a time in the process. A second
     * call blocks its calling thread in acquire until the first chain's observer fires.
     */
    static Semaphore semp = new Semaphore(1);
   
	public JDJRPDFManagerImpl(Context ctx){
		mContext = ctx;
		mUploadMgr = new UploaderManager(mContext);
		viewer = new JDJRPDFViewer(ctx);
		mCryptoUtils = CryptoUtils.newInstance(mContext);
		mPDFSinger = new JDJRPDFSigner(mContext);
		certManager = MobileCertManager.newInstance(mContext);
		UPLOAD_ADDR = "https://files.example/pdf/uploadpdf?jdpin=";
		DOWNLOAD_ADDR = "https://files.example/pdf/downloadfile?jdpin=%s&url=%s";
	}
	
	/**
	 * Double-checked locking: the outer check skips the lock once the instance exists, and the
	 * inner check stops two threads that both saw null from building two instances. Later calls
	 * return the first instance and ignore their own context.
	 */
	public static JDJRPDFManagerImpl newInstance(Context context) {
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					instance = new JDJRPDFManagerImpl(context);
				}
			}
		}
		return instance;
	}
	
    /**
     * 传入pdf的http 地址或者本地路径，上传文件并生成PDF预览
     * @param fileUrl  非空，http 或者本地路径
     * @param jdPin 非空，用户账号jdPin
     * @param observer 非空，回调接口
     */
	public void viewPDF(String jdPin,String fileUrl,final JDJRPDFObserver observer){
		// Missing input is reported as PARAMETER_ERROR at once, before any network work.
		if(jdPin == null || jdPin.length() == 0 || fileUrl == null || fileUrl.length() == 0){
			observer.done(JDJRPDFObserver.State.PARAMETER_ERROR, null, null);
			return;
		}
		// The pin is sent as Base64 without line breaks, then URL-encoded because Base64 output
		// can contain '+', '/' and '=', which change meaning in a query value.
		final String jdPinBase64 = new String(Base64.encode(jdPin.getBytes(), Base64.NO_WRAP));
		
		String jdPinEncode;
		try {
			jdPinEncode = URLEncoder.encode(jdPinBase64, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			observer.done(JDJRPDFObserver.State.URL_ENCODE_ERROR, null, null);
			return;
		}
		
		final String JDPIN = jdPinEncode;
		final String uploadUrl = UPLOAD_ADDR+JDPIN;
		mUploadMgr.uploadFile(fileUrl,uploadUrl,new UploaderObserver() {
			@Override
			public void done(RetState st) {
			    showToast("文件上传成功");
				//check upload success or not 
				LorasLogUtil.i(TAG, "respcode="+st.getRespCode()+";;respmsg="+st.getRespMsg());  
				// Success needs all three: state OK, a non-null response code, and that code equal
				// to "0". A null code takes the failure branch instead of throwing.
				if(st.getState() == State.OK && st.getRespCode() != null && st.getRespCode().equals("0")){
					// An OK upload with an empty message still fails, because the message is the
					// server-side URL that the viewer needs.
					if(st.getRespMsg() == null || st.getRespMsg().length() == 0){
						observer.done(JDJRPDFObserver.State.UPLOAD_FILE_FAILED, new JDJRPDFObserver.ResultMsg(st.getRespCode(), st.getRespMsg()), null);
						return;
					}
					String allUrl = st.getRespMsg();
					//显示pdf缩略图
					viewer.pdfViewer(jdPinBase64, allUrl, new JDJRPDFObserver() {
						@Override
						public void done(State st, ResultMsg msg,PDFSignInfo signInfo) {
							// The viewer puts the image path in msg; signInfo is null.
							if(st == State.OK && msg != null && msg.getResultCode().equals("0")){
								String imagePath = msg.getResultMsg();
								String path = null;
								try {
									// DOWNLOAD_ADDR takes two %s slots: the encoded pin, then the
									// URL-encoded image path.
									path = String.format(DOWNLOAD_ADDR,JDPIN,URLEncoder.encode(imagePath,"utf-8"));
									LorasLogUtil.i(TAG, "htmlpath: " + path);
									observer.done(State.OK, new ResultMsg(msg.getResultCode(), path), null);
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
									//pdf html url encode failed 
									observer.done(State.URL_ENCODE_ERROR, null, null);
								}
							}else{
								// Any other viewer outcome is reported as GENERATE_IMAGE_FAILED,
								// and the viewer's own msg is passed through.
								observer.done(State.GENERATE_IMAGE_FAILED, msg,null);
							}
						}
					});
				}else {
					observer.done(JDJRPDFObserver.State.UPLOAD_FILE_FAILED, new JDJRPDFObserver.ResultMsg(st.getRespCode(), st.getRespMsg()), null); 
				}
			}
		});
	}
	
    /**
     * @param fileUrl  非空，http 或者本地路径
     * @param jdPin 非空，用户账号jdPin
     * @param extra 业务参数,业务方自定义数据，必须set
     * @param orderId  非空，PDF对应的订单号/交易流水号
     * @param bizType  非空，业务类型，接入方自定义，同一业务模块保持唯一
     * @param userInfoJson 非空，用户基本信息
     * @param commonJson 非空，接入方所需用户认证信息，但是用户认证类型确定，由接入方提供固定值
     * @param refer 非空，接入方所需用户认证信息，但是用户认证类型不确定，由接入方提供参考值
     * @param imgInfoJson 非空，签章图片信息
     * @param pdfInfoJson 非空，PDF签章信息说明
     * @param observer 非空，回调接口
     */
	public void signPDF(String jdPin, String fileUrl, String extra,
			String orderId, String bizType, String userInfoJson,
			String commonJson, String refer, String imgInfoJson,
			String pdfInfoJson, final JDJRPDFObserver observer) {
		try {
			// Blocks until the previous signing chain releases the permit. An interrupt while
			// waiting reports UNKNOWN without holding the permit.
			semp.acquire();
		} catch (InterruptedException e) {
			observer.done(JDJRPDFObserver.State.UNKNOWN, null, null);
			return;
		}
		boolean blocal = false;
		if(jdPin == null || jdPin.length() == 0 || fileUrl == null 
				|| fileUrl.length() == 0 || orderId == null ||orderId.length() == 0
				|| bizType == null ||bizType.length() == 0 || userInfoJson  == null 
				|| userInfoJson.length() == 0 || commonJson == null || commonJson.length() == 0
				|| refer == null || refer .length() == 0 || imgInfoJson == null ||imgInfoJson.length() == 0
				|| pdfInfoJson == null || pdfInfoJson.length() == 0){
			// Released here because no callback chain has started that could release it later.
			semp.release();
			observer.done(JDJRPDFObserver.State.PARAMETER_ERROR, null, null);
			return ;
		}
       // Only a string containing "/" that names an existing file counts as local. Anything else,
       // including a local path that does not exist, leaves blocal false and goes to the remote
       // branch.
       if(fileUrl.contains("/")){
			File file = new File(fileUrl);
			if(file.exists()){
				LorasLogUtil.i(TAG, "local dir=="+fileUrl);
				// 本地pdf文件先上传再签名
				uploadPdfToSign(jdPin, fileUrl, orderId, bizType, userInfoJson, commonJson, refer, imgInfoJson, pdfInfoJson, new JDJRPDFObserver() {
					@Override
					public void done(State st,ResultMsg msg,final PDFSignInfo signInfo) {
						semp.release();
						observer.done(st, msg, signInfo);
					}
				});
				blocal = true;
			}else{
				blocal = false;
			}
       }

		if (!blocal){
			//此部分针对http pdf文件进行签名
			LorasLogUtil.i(TAG, "not local dir=="+fileUrl);
			// A remote file is signed in place: fileUrl serves as both the original and the server
			// URL, and isLocalUrl is false.
			signLocalPDFByText(jdPin, fileUrl, fileUrl, orderId, bizType, userInfoJson, commonJson, refer, imgInfoJson, pdfInfoJson,false,new JDJRPDFObserver() {
				@Override
				public void done(State st,ResultMsg msg,PDFSignInfo signInfo) {
					semp.release();
					observer.done(st, msg, signInfo);
				}
			});
		}
	}

	private void uploadPdfToSign(final String jdPin, final String fileUrl,
			final String orderId, final String bizType,
			final String userInfoJson, final String commonJson,
			final String refer, final String imgInfoJson,
			final String pdfInfoJson, final JDJRPDFObserver observer) {
		// Carries only the order, business type and original path; both signed URLs stay null in
		// upload-failure reports.
		final JDJRPDFObserver.PDFSignInfo signInfo = new JDJRPDFObserver.PDFSignInfo(orderId, bizType, fileUrl,null,null);
		final String jdPinBase64 = new String(Base64.encode(jdPin.getBytes(), Base64.NO_WRAP));
		String jdPinEncode;
		try {
			jdPinEncode = URLEncoder.encode(jdPinBase64, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			observer.done(JDJRPDFObserver.State.URL_ENCODE_ERROR, null, null);
			return;
		}
		
		final String JDPIN = jdPinEncode;
		final String uploadUrl = UPLOAD_ADDR+JDPIN;
		mUploadMgr.uploadFile(fileUrl,uploadUrl,new UploaderObserver() {
			@Override
			public void done(RetState st) {
				if(st.getState() == State.OK && st.getRespCode() != null && st.getRespCode().equals("0")){
				    showToast("文件上传成功");
					if(st.getRespMsg() == null || st.getRespMsg().length() == 0){
						showToast("文件上传失败");
						observer.done(JDJRPDFObserver.State.UPLOAD_FILE_FAILED, new JDJRPDFObserver.ResultMsg(st.getRespCode(), st.getRespMsg()), signInfo);
						return;
					}
					String allUrl = st.getRespMsg();
					// Passes both the original local path and the server URL returned by the
					// upload, with isLocalUrl true, and hands the outer observer straight through.
					signLocalPDFByText(jdPin, fileUrl,allUrl,orderId,bizType,userInfoJson,commonJson,refer,imgInfoJson,pdfInfoJson,true,observer);
				}else{
					showToast("文件上传失败");
					observer.done(JDJRPDFObserver.State.UPLOAD_FILE_FAILED, new JDJRPDFObserver.ResultMsg(st.getRespCode(), st.getRespMsg()), signInfo);
				}
			}
		});
	}
	
	final void signLocalPDFByText(final String jdPin, final String fileUrl, final String serverFileUrl,
			final String orderId, final String bizType, String userInfoJson,
			String commonJson, String refer, final String imgInfoJson,
			final String pdfInfoJson, final boolean isLocalUrl, final JDJRPDFObserver observer) {
		final JDJRPDFObserver.PDFSignInfo signInfo = new JDJRPDFObserver.PDFSignInfo(orderId, bizType, fileUrl,null,null);
		// An empty code and message mark failures raised by this class rather than by a server
		// reply.
		final JDJRPDFObserver.ResultMsg  failMsg = new JDJRPDFObserver.ResultMsg("", "");
		
		LorasLogUtil.i(TAG, "jdPin signLocalPDFByText="+jdPin);
		// Certificate application runs first, and only the error code in its callback decides
		// whether signing goes ahead.
		certManager.checkApplyCertWithA2(bizType, userInfoJson, commonJson, jdPin, refer, new MobileCertRetCallback() {
			@Override
			public String getMobileCertResultMessage(JDJRResultMessage result) {
				String retCode = result.getErrorCode();
				// Only the code "00000" counts as success; a null code takes the failure branch.
				if(retCode == null || !retCode.equals("00000")){
					showToast("申请证书失败");
					LorasLogUtil.e(TAG, "APPLYCERT_ERROR FAILED");
					observer.done(JDJRPDFObserver.State.APPLYCERT_ERROR, failMsg, signInfo);
				}else{
					showToast("申请证书成功");
					//generate image using text
					ByteArrayOutputStream baos = new ByteArrayOutputStream();  
					// The PDF info text is drawn into a bitmap, and its PNG bytes become the
					// signature image handed to the signer.
					Bitmap bmp = textToImage(pdfInfoJson);
					if(bmp != null){
						bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);  
						// The signer receives the caller's observer and reports the final state
						// itself, which is where the wrapper in signPDF releases the permit.
						mPDFSinger.pdfSign(jdPin,fileUrl,serverFileUrl,orderId,bizType,imgInfoJson,null,1,"S",null,baos.toByteArray(),isLocalUrl,observer);
					}else{
						observer.done(JDJRPDFObserver.State.PDFSIGN_ERROR, failMsg, signInfo);
					}
				}
				// Returns null on every path; the outcome reaches the caller only through the
				// observer.
				return null;
			}
		});
	}
	
	final void showToast(String text){
	}
	
	/**
	 * Lays the text out with a 24 px font in a width of text length × 24 + 10, so 10 characters
	 * give 250 px. The bitmap takes that width and a fixed 60 px height, and drawing starts 10 px
	 * in from the left and top, so wrapped lines beyond that height fall outside the bitmap.
	 */
	final Bitmap textToImage(String text){
	    int textSize;
	    textSize = 24;
		TextPaint textPaint = new TextPaint();  
	    textPaint.setAntiAlias(true);  
	    textPaint.setTypeface(Typeface.create("宋体", Typeface.NORMAL));
	    textPaint.setColor(Color.BLACK);  
	    textPaint.setTextSize(textSize); 

        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new StyleSpan(Typeface.NORMAL),
	                0, text.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        StaticLayout layout = new StaticLayout(spannable,
                textPaint, (text.length() * textSize) + 10,
                Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F,
                true);
	    Bitmap bitmap = Bitmap.createBitmap(layout.getWidth(), 60, Bitmap.Config.ARGB_8888);  

	    Canvas canvas = new Canvas(bitmap);  
	    canvas.translate(10, 10); 
	    layout.draw(canvas);  
	    return bitmap;  
	}
}
