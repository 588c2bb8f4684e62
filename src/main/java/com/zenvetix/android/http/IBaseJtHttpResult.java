/*
 * Contract for a network result: code, message, payload and two status checks.
 */
package com.zenvetix.android.http;

/**
 * 网络请求结果
 */
public interface IBaseJtHttpResult<T> {
    int code();

    String msg();

    T data();

    boolean isSuccess();

    boolean tokenInvalid();
}
