package com.zenvetix.android.sandbox.ui;

/**
 * Page-load lifecycle callbacks: started, finished, or failed with a code.
 */
public interface OnLoadPageListener {
    /**
     * 开始
     */
    void onPageStarted();

    /**
     * 完成
     */
    void onPageFinished();

    /**
     * 发生错误
     *
     * @param errorCode   错误码
     * @param description 错误消息
     */
    void onPageLoadError(Integer errorCode, String description);
}
