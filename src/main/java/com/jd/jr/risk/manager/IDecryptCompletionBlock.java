package com.jd.jr.risk.manager;

/**
 * @Title: IDecryptCompletionBlock
 * @Description: 数据解密回调接口
 */

public interface IDecryptCompletionBlock {
    /**
     * @param code 错误码
     * @param jsonData 经过解密后的数据
     * */
    void getDecryptedData(int code, String jsonData);
}
