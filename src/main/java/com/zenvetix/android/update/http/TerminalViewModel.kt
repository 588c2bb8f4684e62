/*
 * Exposes one method per terminal-console endpoint: each builds a key-sorted parameter map and
 * hands a request lambda to launchNetObserver. That lambda turns the map into a JSON body and
 * calls the service from TerminalConsoleManager. executeHttp catches any Throwable thrown by the
 * lambda and converts it into a failed IBaseJtHttpResult carrying a local error code. parseResult
 * then routes the result to the caller's AbsTerminalHttpCallback, invoking onSuccess or onFailed
 * and then onComplete. Work is launched in viewModelScope, so pending requests are cancelled when
 * the ViewModel is cleared.
 */
package com.zenvetix.android.update.http

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.zenvetix.android.http.IBaseJtHttpResult
import com.zenvetix.android.http.ILoadingView
import com.zenvetix.android.update.AbsTerminalHttpCallback
import com.zenvetix.android.update.TerminalConsoleManager
import com.zenvetix.android.update.bean.AdsBean
import com.zenvetix.android.update.bean.AnnouncementBean
import com.zenvetix.android.update.bean.AppInfoListResult
import com.zenvetix.android.update.bean.ConsultativeBean
import com.zenvetix.android.update.bean.ConsultativeDetailBean
import com.zenvetix.android.update.bean.ConsultativeRecordReq
import com.zenvetix.android.update.bean.DocumentDetailBean
import com.zenvetix.android.update.bean.DocumentListBean
import com.zenvetix.android.update.bean.HistoryVersionBean
import com.zenvetix.android.update.bean.InterveneConfigBean
import com.zenvetix.android.update.bean.ReqVersionBean
import com.zenvetix.android.update.bean.SplashPageBean
import com.zenvetix.android.update.bean.UpdateOptionReq
import com.zenvetix.android.update.bean.VersionBean
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.SortedMap
import javax.net.ssl.SSLException
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onStart
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException

class TerminalViewModel :ViewModel() {

    /**
     * Never rethrows. Any Throwable from the block, including one raised while building the body
     * or looking up the service inside it, comes back as a failed result from handleHttpError.
     */
    suspend fun <T> executeHttp(requestBlock: suspend () -> IBaseJtHttpResult<T>): IBaseJtHttpResult<T> =
        try {
            requestBlock()
        } catch (e: Throwable) {
            handleHttpError(e)
        }

    /**
     * Builds a result with no data, isSuccess false and tokenInvalid false. The stack trace is
     * printed first.
     */
    private fun <T> handleHttpError(e: Throwable): IBaseJtHttpResult<T> {
        e.printStackTrace()
        return object : IBaseJtHttpResult<T> {
            // For example, an UnknownHostException yields code -4 and message "Network
            // error,UnknownHost". An exception not listed here yields -1001 and its own message,
            // which may be null.
            override fun code(): Int =
                when (e) {
                    is SocketTimeoutException -> -1
                    is JSONException -> -2
                    is SSLException -> -3
                    is UnknownHostException -> -4
                    else -> -1001
                }

            override fun data(): T? = null

            override fun tokenInvalid(): Boolean = false

            override fun isSuccess(): Boolean = false

            override fun msg(): String? = when (e) {
                is SocketTimeoutException -> "Time out"
                is JSONException -> "Json error"
                is SSLException -> "SSL error"
                is UnknownHostException -> "Network error,UnknownHost"
                else -> e.message
            }
        }
    }

    /**
     * The emitted flow produces exactly one value. onStart shows the optional loading view before
     * the request runs, and collect dismisses it before handing the result to resultCallback.
     * Because executeHttp does not throw, the dismiss step is reached for failed requests as well
     * as successful ones.
     */
    private fun<T>  launchNetObserver(requestBlock: suspend () -> IBaseJtHttpResult<T>, resultCallback: (result: IBaseJtHttpResult<T>) -> Unit, view: ILoadingView? = null) {
        viewModelScope.launch {
            flow { emit(executeHttp(requestBlock)) }
                .onStart { view?.show() }
                .collect {
                    view?.dismiss()
                    resultCallback(it)
                }
        }
    }

    /**
     * A new Gson instance serializes the map on each call. Because the map is a SortedMap, JSON
     * keys come out in ascending key order rather than insertion order.
     */
    private fun map2RequestBody(map: SortedMap<String, Any?>): RequestBody {
        val data = Gson().toJson(map)
        return data.toRequestBody(
            "application/json".toMediaTypeOrNull()
        )
    }

    /**
     * A null result triggers no callback at all, not even onComplete. Otherwise exactly one of
     * onSuccess or onFailed runs, followed by onComplete. onSuccess may receive null when the
     * successful result carries no data.
     */
    private fun <T> parseResult(result: IBaseJtHttpResult<T>?, callback: AbsTerminalHttpCallback<T>?) {
        result?.let {
            if (it.isSuccess()) {
                callback?.onSuccess(it.data())
            } else {
                callback?.onFailed(it.code(),it.msg())
            }
            callback?.onComplete()
        }
    }

    /**
     * The parameter map comes from TerminalConsoleManager and is passed to logCallBack, if one is
     * set, before the request starts. Unlike the map built inside the lambda, an exception thrown
     * while producing it reaches the caller directly.
     */
    fun checkUpdate(bean: ReqVersionBean?,listener:AbsTerminalHttpCallback<VersionBean>) {
        val formMap = TerminalConsoleManager.getInstance().getVersionCheckReqMap(bean)
        TerminalConsoleManager.getInstance().logCallBack?.invoke("检测更新,本次请求参数,$formMap")
        launchNetObserver({TerminalConsoleManager.getInstance().getTerminalConsoleService().versionCheck(map2RequestBody(formMap))},{parseResult(it,listener)})
    }

    /**
     * The serialized key order is advertisingCode, applicationCode, productCode, which happens to
     * match the argument order.
     */
    fun getAdvertisingByCode(advertisingCode: String, applicationCode: String, productCode:String, listener:AbsTerminalHttpCallback<AdsBean>) {
        val formMap = sortedMapOf<String, Any?>("advertisingCode" to advertisingCode, "applicationCode" to applicationCode, "productCode" to productCode)
        launchNetObserver({TerminalConsoleManager.getInstance().getTerminalConsoleService().getAdvertisingByCode(map2RequestBody(formMap))},{parseResult(it,listener)})
    }

    /**
     * The result is a list, delivered to the listener as a single value.
     */
    fun getAnnouncementInfoByCode(applicationCode: String, productCode: String, listener: AbsTerminalHttpCallback<List<AnnouncementBean>>) {
        val formMap = sortedMapOf<String, Any?>("applicationCode" to applicationCode, "productCode" to productCode)
        launchNetObserver({TerminalConsoleManager.getInstance().getTerminalConsoleService().getAnnouncementInfoByCode(map2RequestBody(formMap))},{parseResult(it,listener)})
    }

    /**
     * Sends only applicationCode; the listener gets the same VersionBean type that checkUpdate
     * returns.
     */
    fun getNewestVersion(applicationCode: String, listener:AbsTerminalHttpCallback<VersionBean>) {
        val formMap = sortedMapOf<String, Any?>("applicationCode" to applicationCode)
        launchNetObserver({TerminalConsoleManager.getInstance().getTerminalConsoleService().getNewestVersion(map2RequestBody(formMap))},{parseResult(it,listener)})
    }

    /**
     * Same one-field body as getNewestVersion, but sent to the start-page endpoint.
     */
    fun getStartPageInfo(applicationCode: String, listener:AbsTerminalHttpCallback<SplashPageBean>) {
        val formMap = sortedMapOf<String, Any?>("applicationCode" to applicationCode)
        launchNetObserver({TerminalConsoleManager.getInstance().getTerminalConsoleService().getStartPageInfo(map2RequestBody(formMap))},{parseResult(it,listener)})
    }

    /**
     * Both list parameters are nullable. By default applicationCodes is null and systemTypes holds
     * the single entry "H5", so callers that omit it request only that system type.
     */
    fun queryAppList(productCode: String, applicationCodes: List<String>? = null, systemTypes: List<String>? = listOf("H5"),listener: AbsTerminalHttpCallback<AppInfoListResult>) {
        val formMap = sortedMapOf<String, Any?>("productCode" to productCode, "applicationCodes" to applicationCodes, "systemTypes" to systemTypes)
        launchNetObserver({TerminalConsoleManager.getInstance().getTerminalConsoleService().queryAppList(map2RequestBody(formMap))},{parseResult(it,listener)})
    }

    /**
     * Both codes are nullable and are put into the map unchanged, so a null argument becomes a
     * null map value.
     */
    fun queryConsultativeByCode(productCode: String?, consultativeCode: String?, listener:AbsTerminalHttpCallback<ConsultativeBean>) {
        val formMap = sortedMapOf<String, Any?>("productCode" to productCode, "consultativeCode" to consultativeCode)
        launchNetObserver({TerminalConsoleManager.getInstance().getTerminalConsoleService().queryConsultativeByCode(map2RequestBody(formMap))},{parseResult(it,listener)})
    }

    /**
     * Sends only productCode; the result is a list of ConsultativeDetailBean rather than a single
     * bean.
     */
    fun queryConsultativeByProductCode(productCode: String, listener:AbsTerminalHttpCallback<List<ConsultativeDetailBean>>) {
        val formMap = sortedMapOf<String, Any?>("productCode" to productCode)
        launchNetObserver({TerminalConsoleManager.getInstance().getTerminalConsoleService().queryConsultativeByProductCode(map2RequestBody(formMap))},{parseResult(it,listener)})
    }

    /**
     * Sends productCode together with documentCode to fetch the details of one document.
     */
    fun queryDocumentDetail(productCode: String, documentCode:String, listener: AbsTerminalHttpCallback<DocumentDetailBean>) {
        val formMap = sortedMapOf<String, Any?>("productCode" to productCode, "documentCode" to documentCode)
        launchNetObserver({TerminalConsoleManager.getInstance().getTerminalConsoleService().queryDocumentDetail(map2RequestBody(formMap))},{parseResult(it,listener)})
    }

    /**
     * Sends only productCode and receives the document list.
     */
    fun queryDocumentList(productCode: String,listener: AbsTerminalHttpCallback<List<DocumentListBean>>) {
        val formMap = sortedMapOf<String, Any?>("productCode" to productCode)
        launchNetObserver({TerminalConsoleManager.getInstance().getTerminalConsoleService().queryDocumentList(map2RequestBody(formMap))},{parseResult(it,listener)})
    }

    /**
     * interveneVersion is stored as an Int value, so it is serialized as a JSON number rather than
     * a string.
     */
    fun queryInterveneConfigList(applicationCode: String, interveneVersion:Int, listener:AbsTerminalHttpCallback<InterveneConfigBean>) {
        val formMap = sortedMapOf<String, Any?>("applicationCode" to applicationCode, "interveneVersion" to interveneVersion)
        launchNetObserver({TerminalConsoleManager.getInstance().getTerminalConsoleService().queryInterveneConfigList(map2RequestBody(formMap))},{parseResult(it,listener)})
    }

    /**
     * The callback may be null; parseResult's safe calls then make the request fire-and-forget.
     * The record list is serialized by Gson as a nested JSON array.
     */
    fun saveConsultativeOperationRecord(productCode: String, list:List<ConsultativeRecordReq>, callback: AbsTerminalHttpCallback<Any?>?) {
        val formMap = sortedMapOf<String, Any?>("productCode" to productCode, "list" to list)
        launchNetObserver({TerminalConsoleManager.getInstance().getTerminalConsoleService().saveConsultativeOperationRecord(map2RequestBody(formMap))},{parseResult(it,callback)})
    }

    fun saveProblemFeedback(
        applicationCode: String,
        productCode: String,
        problemType:String,
        respondentsId:String,
        respondentsTime: String,
        problemTitle: String,
        problemDetail: String,
        listener:AbsTerminalHttpCallback<Boolean>
    ) {
        // After sorting, the body's keys are ordered applicationCode, problemDetail, problemTitle,
        // problemType, productCode, respondentsId, respondentsTime, regardless of the order
        // written here.
        val formMap = sortedMapOf<String, Any?>("applicationCode" to applicationCode, "problemType" to problemType, "productCode" to productCode, "respondentsId" to respondentsId, "respondentsTime" to respondentsTime, "problemTitle" to problemTitle, "problemDetail" to problemDetail)
        launchNetObserver({TerminalConsoleManager.getInstance().getTerminalConsoleService().saveProblemFeedback(map2RequestBody(formMap))},{parseResult(it,listener)})
    }

    /**
     * current and size are sent as numbers for paging. The result is wrapped in
     * TerminalHttpPageResult.
     */
    fun versionHistory(applicationCode: String, current:Int, size: Int, req: UpdateOptionReq? = null, listener: AbsTerminalHttpCallback<TerminalHttpPageResult<HistoryVersionBean>>) {
        val formMap = sortedMapOf<String, Any?>("applicationCode" to applicationCode, "current" to current, "size" to size)
        // The four filter keys are added only when req is present. Without it, the body holds just
        // applicationCode, current and size.
        req?.let {
            formMap.put("upgradeStatus", it.upgradeStatus)
            formMap.put("updateStrategy", it.updateStrategy)
            formMap.put("grayLevelStrategy", it.grayLevelStrategy)
            formMap.put("grayScopeStrategy", it.grayScopeStrategy)
        }
        // formMap is captured by the lambda and is serialized only when the request block runs
        // inside the launched coroutine.
        launchNetObserver({TerminalConsoleManager.getInstance().getTerminalConsoleService().versionHistory(map2RequestBody(formMap))},{parseResult(it,listener)})
    }
}
