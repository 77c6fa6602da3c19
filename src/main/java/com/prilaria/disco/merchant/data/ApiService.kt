/*
 * Retrofit declaration of the merchant backend calls, each returning an RxJava Observable. Most
 * answers arrive in the ApiResponse envelope with typed data. oauthToken and getBillList return a
 * raw Gson JsonObject instead, so callers read its fields by name. POSTs marked FormUrlEncoded
 * send their @Field or @FieldMap values as a form body, while the GETs put theirs in the query
 * string.
 */
package com.prilaria.disco.merchant.data

import com.google.gson.JsonObject
import com.prilaria.core.models.ApiResponse
import com.prilaria.disco.merchant.data.model.Classify
import com.prilaria.disco.merchant.data.model.GoodsList
import com.prilaria.disco.merchant.data.model.Index
import com.prilaria.disco.merchant.data.model.MerchantDetails
import com.prilaria.disco.merchant.data.model.OfflineBill
import com.prilaria.disco.merchant.data.model.OrderDetails
import com.prilaria.disco.merchant.data.model.OrdersList
import com.prilaria.disco.merchant.data.model.PayResult
import com.prilaria.disco.merchant.data.model.ReceivablesQrCode
import com.prilaria.disco.merchant.data.model.SettlementRecord
import com.prilaria.disco.merchant.data.model.VersionModel
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap
import java.util.ArrayList

/**
 * The merchant backend's REST endpoints, relative to Configs.API_HOST.
 */
interface ApiService {

    /**
     * The grant type and user credentials go as form fields; the reply is not wrapped in
     * ApiResponse.
     */
    @FormUrlEncoded
    @POST("oauth/token")
    fun oauthToken(@Field("grant_type") grant_type: String, @Field("username") username: String, @Field("password") password: String): Observable<JsonObject>

    @GET("merchant/index")
    fun getIndex(): Observable<ApiResponse<Index>>

    /**
     * Each map entry becomes one query parameter, so the caller chooses the keys; the same applies
     * to the other QueryMap calls.
     */
    @GET("merchant/offline-bills")
    fun getOfflineBill(@QueryMap paramsMap: Map<String, Int>): Observable<ApiResponse<ArrayList<OfflineBill>>>

    @GET("merchant/settlements")
    fun getSettlementRecord(@QueryMap paramsMap: Map<String, Int>): Observable<ApiResponse<ArrayList<SettlementRecord>>>

    /**
     * year and month go as two separate query parameters.
     */
    @GET("merchant/bills")
    fun getBillList(@Query("year") year: Int, @Query("month") month: Int): Observable<JsonObject>

    /**
     * The amount is sent as text, exactly as the caller formats it.
     */
    @FormUrlEncoded
    @POST("merchant/settlements/apply")
    fun settlementApply(@Field("amount") amount: String): Observable<ApiResponse<String>>

    @GET("merchant/details")
    fun getMerchantDetails(): Observable<ApiResponse<MerchantDetails>>

    /**
     * The Kotlin parameter code is sent under the query name outTradeNo.
     */
    @GET("merchant/receivables/status")
    fun getReceivablesStatus(@Query("outTradeNo") code: String): Observable<ApiResponse<PayResult>>

    /**
     * Every map entry becomes a form field of the request body.
     */
    @FormUrlEncoded
    @POST("merchant/receivables/qrcode")
    fun getQrcode(@FieldMap paramsMap: Map<String, String>): Observable<ApiResponse<ReceivablesQrCode>>

    @GET("merchant/orders/details")
    fun getOrderDetails(@Query("ordersId") ordersId: Int): Observable<ApiResponse<OrderDetails>>

    /**
     * The app version string and a type string go as query parameters.
     */
    @GET("app/version")
    fun checkVersion(@Query("version") version: String, @Query("type") type: String): Observable<ApiResponse<VersionModel>>

    @GET("merchant/classify")
    fun getClassify(): Observable<ApiResponse<ArrayList<Classify>>>

    @GET("merchant/orders")
    fun getMerchantOrdersList(@QueryMap paramsMap: Map<String, Int>): Observable<ApiResponse<ArrayList<OrdersList>>>

    @GET("merchant/goods")
    fun getMerchantGoodsList(@QueryMap paramsMap: Map<String, Int>): Observable<ApiResponse<ArrayList<GoodsList>>>

    /**
     * All ids travel in a single goodsIds field; lowerGoods takes the same form.
     */
    @FormUrlEncoded
    @POST("merchant/goods/upper")
    fun upperGoods(@Field("goodsIds") goodsIds: String): Observable<ApiResponse<String>>

    @FormUrlEncoded
    @POST("merchant/goods/lower")
    fun lowerGoods(@Field("goodsIds") goodsIds: String): Observable<ApiResponse<String>>

    /**
     * Images travel as one text field, alongside name, price and minimumCharge, all sent as text.
     */
    @FormUrlEncoded
    @POST("merchant/goods/create")
    fun createGoods(@Field("name") name: String, @Field("images") images: String, @Field("price") price: String, @Field("minimumCharge") minimumCharge: String): Observable<ApiResponse<String>>

    @FormUrlEncoded
    @POST("sms/code")
    fun getVerifyCode(@Field("mobile") mobile: String, @Field("smsType") smsType: String): Observable<ApiResponse<String>>

    @FormUrlEncoded
    @POST("merchant/modify")
    fun modifyInfo(@FieldMap paramsMap: Map<String, String>): Observable<ApiResponse<String>>

    /**
     * Unlike most calls here, the data part is an Int.
     */
    @FormUrlEncoded
    @POST("merchant/register")
    fun registerMerchant(@Field("mobile") mobile: String, @Field("digit") digit: String, @Field("password") password: String): Observable<ApiResponse<Int>>

    @FormUrlEncoded
    @POST("merchant/apply")
    fun applyMerchant(@FieldMap paramsMap: Map<String, String>): Observable<ApiResponse<String>>

    /**
     * The data type is nullable, so a success may carry no data.
     */
    @FormUrlEncoded
    @POST("merchant/orders/confirm")
    fun confirmOrders(@Field("ordersId") ordersId: String): Observable<ApiResponse<String?>>

    @FormUrlEncoded
    @POST("merchant/password/reset")
    fun resetPassword(@Field("mobile") mobile: String, @Field("digit") digit: String, @Field("password") password: String): Observable<ApiResponse<String>>
}
