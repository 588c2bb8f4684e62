/*
 * Two calls a request uses to show and later hide loading.
 */
package com.zenvetix.android.http;

/**
 * 网络请求时的加载框
 */
public interface ILoadingView {
    void show();

    void dismiss();
}
