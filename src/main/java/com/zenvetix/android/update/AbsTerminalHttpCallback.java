package com.zenvetix.android.update;

/**
 * Only onSuccess must be implemented; onFailed and onComplete default to no-ops.
 */
public abstract class AbsTerminalHttpCallback<T> {
    /**
     * 请求成功
     *
     * @param data 解析对象
     */
    public abstract void onSuccess(final T data);

    /**
     * 请求失败
     *
     * @param code    响应状态码 or 错误码
     * @param message 错误描述
     */
    public void onFailed(Integer code, String message) {
        //do nothing
    }

    /**
     * 请求完成
     */
    public void onComplete() {
        //do nothing
    }
}
