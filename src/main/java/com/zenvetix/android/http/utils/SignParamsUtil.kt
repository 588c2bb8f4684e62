/*
 * Computes request signatures as uppercase MD5 hex digests. Each sign method turns the request's
 * parameters into a JSON-style string (the POST body, or GET query pairs gathered into a
 * key-sorted map), appends "ts=<timestamp>&signKey=<key>" and hashes the result through the shared
 * md5 helper. signTypeOne adds no parameter part when none are found, URL-encodes GET values and
 * rebuilds form bodies through JSONObject. signTypeTwo writes "{}" when there are no parameters,
 * keeps values as sent, and strips every double quote before hashing.
 */
package com.zenvetix.android.http.utils

import android.net.Uri
import android.text.TextUtils
import com.google.gson.GsonBuilder
import com.zenvetix.android.http.log.LogHelper
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.internal.and
import okio.Buffer
import org.json.JSONObject
import java.io.IOException
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

/**
 *  验签工具
 */
object SignParamsUtil {

    /**
     * 获取 md5 值
     */
    private fun md5(value: String?): String {
        // Null or empty input gives an empty string instead of a digest.
        if (TextUtils.isEmpty(value)) return ""
        try {
            val instance = MessageDigest.getInstance("MD5")
            val digest = instance.digest(value!!.toByteArray())
            val sb = StringBuilder()
            for (b in digest) {
                // Masking turns the signed byte into 0..255, so byte -1 becomes 255 and prints
                // "ff" rather than "ffffffff".
                var i: Int = b and 0xFF
                var str: String? = Integer.toHexString(i)
                // Single-digit values get a leading zero so each byte adds exactly two characters,
                // e.g. 10 gives "a" and then "0a", for 32 characters over the 16-byte digest.
                if (str!!.length == 1) {
                    str = "0$str"
                }
                sb.append(str)
            }
            return sb.toString()
        }
        catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
        // Reached only when MD5 is unavailable, and callers then use the empty string as the
        // signature.
        return ""
    }


    /**
     * 验签方式1
     *
     * @param request 验签的对象
     * @param currentTimeMillis 签名时间戳
     * @param signKey 签名 Key
     * @return 签名后的结果 String
     */
    fun signTypeOne(request: Request?, currentTimeMillis: String, signKey: String): String {
        val sb = StringBuffer()
        var paramsStr = ""
        // With a null request only the timestamp and key are signed.
        if (request != null) {
            val method = request.method
            if ("POST" == method) {
                val body = request.body
                if (body != null) {
                    val buffer = Buffer()
                    try {
                        // The body is copied into a local buffer so its text can be read; on
                        // IOException the buffer holds whatever was written before the failure.
                        body.writeTo(buffer)
                    }
                    catch (e: IOException) {
                        e.printStackTrace()
                    }
                    // 这里默认是 UTF-8 编码格式
                    var charset: Charset? = Charset.forName("UTF-8")
                    val contentType: MediaType? = body.contentType()
                    if (contentType != null) {
                        // charset(default) returns the declared charset, or UTF-8 when none is
                        // given.
                        charset = contentType.charset(charset)
                    }
                    // The whole content-type string is compared, so a type carrying parameters
                    // such as "; charset=utf-8", or a null type (which prints as "null"), takes
                    // the JSON branch.
                    if (TextUtils.equals(
                                    "application/x-www-form-urlencoded",
                                    contentType.toString()
                            )
                    ) {
                        // 表单提交
                        val replaceStr = charset?.let { buffer.readString(it) }.toString().replace("&", ",").replace("=", ":")
                        val jsonStr = "{$replaceStr}"
                        paramsStr = JSONObject(jsonStr).toString()
                    }
                    else {
                        // json提交
                        paramsStr = charset?.let { buffer.readString(it) }.toString()
                    }
                    LogHelper.d("POST:$paramsStr")
                }
            }
            else if ("GET" == method) {
                var paramsUrl: String? = request.url.query
                if (paramsUrl != null) {
                    // Query pairs without "=" are skipped, and the sorted map feeds keys in
                    // ascending order, so "b=2&a=1" is signed as a then b.
                    val split = paramsUrl.split("&")
                    // 为了计算图方便
                    val map: MutableMap<String, String> = sortedMapOf()
                    for (str in split) {
                        val strings = str.split("=")
                        if (strings.size < 2) {
                            continue
                        }
                        // url.query is already decoded, so values are encoded again here: "a b"
                        // becomes "a%20b".
                        map[strings[0]] = Uri.encode(strings[1])
                    }
                    // If no pair is valid, paramsStr stays empty and only ts and key are signed.
                    if (!map.isEmpty()) paramsStr = JSONObject(map).toString()
                    paramsUrl = paramsStr
                    LogHelper.d("GET:$paramsUrl")
                }
            }
        }
        // The "&" separator is added only when parameters exist, e.g. {"a":"1"}&ts=100&signKey=k
        // against ts=100&signKey=k.
        if (!TextUtils.isEmpty(paramsStr)) {
            sb.append(paramsStr)
            sb.append("&")
        }

        sb.append("ts=$currentTimeMillis&")
                .append("signKey=$signKey")
        val md5 = md5(sb.toString()).uppercase(Locale.getDefault())
        LogHelper.d("MD5:$md5")
        return md5
    }

    /**
     * 验签方式2
     *
     * @param request 验签的对象
     * @param currentTimeMillis 签名时间戳
     * @param signKey 签名 Key
     * @return 签名后的结果 String
     */
    fun signTypeTwo(request: Request?, currentTimeMillis: String, signKey: String): String {
        val sb = StringBuffer()
        var paramsStr = ""
        if (request != null) {
            val method = request.method
            if ("POST" == method) {
                val body = request.body
                if (body != null) {
                    val buffer = Buffer()
                    try {
                        body.writeTo(buffer)
                    }
                    catch (e: IOException) {
                        e.printStackTrace()
                    }
                    // 这里默认是 UTF-8 编码格式
                    var charset: Charset? = Charset.forName("UTF-8")
                    val contentType = body.contentType()
                    if (contentType != null) {
                        charset = contentType.charset(charset)
                    }
                    if (TextUtils.equals(
                                    "application/x-www-form-urlencoded",
                                    contentType.toString()
                            )
                    ) {
                        // 表单提交
                        val formBody = charset?.let { buffer.readString(it) }.toString()
                        LogHelper.d("表单提交：$formBody")
                        // Unlike signTypeOne, form values are kept exactly as they appear in the
                        // body, while keys are still sorted.
                        val params = formBody.split("&")
                        // 为了计算图方便
                        val map: MutableMap<String, String> = sortedMapOf()
                        for (str in params) {
                            val strings = str.split("=")

                            if (strings.size < 2) {
                                continue
                            }
                            map[strings[0]] = strings[1]
                        }
                        if (!map.isEmpty()) {
                            paramsStr = JSONObject(map).toString()
                        }
                    }
                    else {
                        // json提交
                        paramsStr = charset?.let { buffer.readString(it) }.toString()
                    }
                    LogHelper.d("POST:$paramsStr")
                }
            }
            else if ("GET" == method) {
                var params: String? = request.url.query
                if (params != null) {
                    val strings = params.split("&")
                    // 为了计算图方便
                    val map: MutableMap<String, String> = sortedMapOf()
                    for (str in strings) {
                        val split = str.split("=")
                        if (split.size < 2) {
                            continue
                        }
                        map[split[0]] = split[1]
                    }
                    if (!map.isEmpty()) {
                        paramsStr = GsonBuilder().disableHtmlEscaping().create().toJson(map)
                    }
                    params = paramsStr
                    LogHelper.d("GET:$params")
                }
            }
        }
        if (!TextUtils.isEmpty(paramsStr)) {
            sb.append(paramsStr)
        }
        else {
            // Missing parameters become "{}", so the signed string always starts with a JSON part,
            // e.g. "{}&ts=100&signKey=k".
            sb.append("{}")
        }

        sb.append("&")
                .append("ts=$currentTimeMillis&")
                .append("signKey=$signKey")
        // All double quotes are removed, so {"a":"1"}&ts=100&signKey=k is hashed as
        // {a:1}&ts=100&signKey=k.
        val relSB = sb.toString().replace("\"", "") // 去除有引号的问题，为了计算图方便
        val md5 = md5(relSB).uppercase(Locale.getDefault())
        LogHelper.d("MD5:$md5")
        return md5
    }
}
