package com.selroza.pdf;

import android.content.Context;

/**
 * Thin public entry point. Every instance shares one process-wide implementation, so the Context
 * passed after the first construction is ignored.
 */
public class JDJRPDFManager {
	JDJRPDFManagerImpl jdjrpdfManagerImpl = null;
	
	public JDJRPDFManager(Context ctx){
		jdjrpdfManagerImpl = JDJRPDFManagerImpl.newInstance(ctx);
	}
	
	/**
	 * 传入pdf的地址或者本地路径，对文件进行电子签名
	 * @param jdPin  非空，用户账号unicode
	 * @param fileUrl  非空，http 或者本地路径
	 * @param extra  接入方自定义数据
	 * @param orderId  非空，PDF对应的订单号/交易流水号
	 * @param bizType  非空，业务类型，接入方自定义，同一业务模块保持唯一
	 * @param userInfoJson  非空，用户基本信息
	 * @param commonJson  非空，接入方所需用户认证信息，但是用户认证类型确定，由接入方提供固定值
	 * @param refer  非空，接入方所需用户认证信息，但是用户认证类型不确定，由接入方提供参考值
	 * @param imgInfoJson  非空，签章图片信息
	 * @param pdfInfoJson  非空，PDF签章信息说明
	 * @param observer  非空，签名回调
	 */
	public void signPDF(String jdPin,String fileUrl,String extra,String orderId,String bizType,String userInfoJson
			,String commonJson,String refer,String imgInfoJson,String pdfInfoJson,JDJRPDFObserver observer){
		// Delegates unchanged. The implementation validates the arguments and reports the outcome
		// through the observer.
		jdjrpdfManagerImpl.signPDF(jdPin, fileUrl, extra, orderId, bizType, userInfoJson, commonJson, refer, imgInfoJson, pdfInfoJson, observer);
	}
}
