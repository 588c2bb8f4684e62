package com.zenvetix.android.update.http;

import com.zenvetix.android.update.bean.AdsBean;
import com.zenvetix.android.update.bean.AnnouncementBean;
import com.zenvetix.android.update.bean.AppInfoListResult;
import com.zenvetix.android.update.bean.ConsultativeBean;
import com.zenvetix.android.update.bean.ConsultativeDetailBean;
import com.zenvetix.android.update.bean.DocumentDetailBean;
import com.zenvetix.android.update.bean.DocumentListBean;
import com.zenvetix.android.update.bean.HistoryVersionBean;
import com.zenvetix.android.update.bean.InterveneConfigBean;
import com.zenvetix.android.update.bean.SplashPageBean;
import com.zenvetix.android.update.bean.VersionBean;

import java.util.List;

import kotlin.coroutines.Continuation;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * App 控制台相关网络请求
 */
public interface TerminalConsoleService {

    //====================================检测更新====================================
    /**
     * 版本检测
     */
    @POST("applicationManagement/queryApplicationVersion")
    Object versionCheck(@Body RequestBody body, Continuation<? super TerminalHttpResult<VersionBean>> continuation);

    /**
     * 查看版本历史
     */
    @POST("versionManagement/history")
    Object versionHistory(@Body RequestBody body, Continuation<? super TerminalHttpResult<TerminalHttpPageResult<HistoryVersionBean>>> continuation);



    /**
     * 获取最新版本信息
     * */
    @POST("applicationManagement/queryApplicationCodeVersion")
    Object getNewestVersion(@Body RequestBody body,Continuation<? super TerminalHttpResult<VersionBean>> continuation);


    //====================================引导页相关====================================

    /**
     * 引导页查询开始页
     */
    @POST("startPage/getStartPageInfo")
    Object getStartPageInfo(@Body RequestBody body, Continuation<? super TerminalHttpResult<SplashPageBean>> continuation);

    /**
     * 查询广告信息
     */
    @POST("advertising/getAdvertisingByCode")
    Object getAdvertisingByCode(@Body RequestBody body, Continuation<? super TerminalHttpResult<AdsBean>> continuation);

    /**
     * 获取系统公告信息
     */
    @POST("announcement/getAnnouncementInfoByCode")
    Object getAnnouncementInfoByCode(@Body RequestBody body, Continuation<? super TerminalHttpResult<List<AnnouncementBean>>> continuation);

    //====================================顾问建议====================================
    //根据产品code查询顾问建议
    @POST("consultativeManagement/queryConsultativeByProductCode")
    Object queryConsultativeByProductCode(@Body RequestBody body, Continuation<? super TerminalHttpResult<List<ConsultativeDetailBean>>> continuation);

    //根据code查询顾问建议详情
    @POST("consultativeManagement/queryConsultativeByCode")
    Object queryConsultativeByCode(@Body RequestBody body, Continuation<? super TerminalHttpResult<ConsultativeBean>> continuation);

    //保存建议操作记录
    @POST("consultativeOperationRecord/saveConsultativeOperationRecord")
    Object saveConsultativeOperationRecord(@Body RequestBody body, Continuation<? super TerminalHttpResult<Object>> continuation);


    //====================================文档管理====================================
    //查询文档列表
    @POST("document/listForSDK")
    Object queryDocumentList(@Body RequestBody body, Continuation<? super TerminalHttpResult<List<DocumentListBean>>> continuation);

    //根据code查询文档详情
    @POST("document/queryDocumentForSDK")
    Object queryDocumentDetail(@Body RequestBody body, Continuation<? super TerminalHttpResult<DocumentDetailBean>> continuation);


    //====================================查看应用市场====================================
    //列出某个产品下面的所有的应用
    @POST("applicationManagement/listApplicationVersionByProduct")
    Object queryAppList(@Body RequestBody body, Continuation<? super TerminalHttpResult<AppInfoListResult>> continuation);

    /**
     * 问题反馈
     */
    @POST("problemFeedback/saveProblemFeedback")
    Object saveProblemFeedback(@Body RequestBody body, Continuation<? super TerminalHttpResult<Boolean>> continuation);



    /**
     * 查询干预配置列表
     */
    @POST("tcsApplicationIntervene/list")
    Object queryInterveneConfigList(@Body RequestBody body, Continuation<? super TerminalHttpResult<InterveneConfigBean>> continuation);

}
