package com.zenvetix.android.log.upload

import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * 日志服务接口
 */
interface UploadApi {
    
    /**
     * 获取文件的上传地址（PUT）
     */
    @POST("log/upload/signedUrl")
    suspend fun getUploadSignedUrl(@Body body: RequestBody): LogHttpResult<List<UploadInfo>>?
    
    /**
     * 上传后的文件信息提交给 elk
     */
    @POST("log/upload/elk")
    suspend fun logToElk(@Body body: RequestBody): LogHttpResult<Any>?
}
