package com.jd.jr.risk.manager;

/**
 * @Title: IEncryptCompletionBlock
 * @Description: 数据加密回调接口
 */

public interface IEncryptCompletionBlock {
    /**
     * @param code 错误码
     * @param encryptedData 经过加密后的数据
     * */
    void getEncryptedData(int code, String encryptedData);

}
