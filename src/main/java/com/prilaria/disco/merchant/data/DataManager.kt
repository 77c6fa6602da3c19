/*
 * Sends every merchant-side remote request through one shared object. Each method hands its
 * arguments unchanged to the ApiService held in remoteDataSource and returns that service's
 * Observable as is. Nothing here subscribes, picks threads, caches or handles errors, so callers
 * choose schedulers and deal with failures themselves. The instance is built once, on the first
 * read of ins, from the ApiService that HttpManager.ins.create returns. DataManager itself
 * implements ApiService, so code written against that interface can take either this object or the
 * raw service.
 */
package com.prilaria.disco.merchant.data

import com.prilaria.core.models.ApiResponse
import com.prilaria.disco.merchant.data.net.HttpManager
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
import com.google.gson.JsonObject
import io.reactivex.Observable
import java.util.ArrayList

/**
 * The constructor is private, so the only instance is the one SingletonHolder builds, and
 * remoteDataSource stays fixed for the life of the process.
 */
class DataManager private constructor(private val remoteDataSource: ApiService) : ApiService {

    /**
     * Unlike most calls here, the token request yields a raw JsonObject instead of an ApiResponse
     * wrapper, so the caller must pick the fields out of the JSON itself.
     */
    override fun oauthToken(grant_type: String, username: String, password: String): Observable<JsonObject> {
        return remoteDataSource.oauthToken(grant_type, username, password)
    }

    override fun getIndex(): Observable<ApiResponse<Index>> {
        return remoteDataSource.getIndex()
    }

    /**
     * Query parameters arrive as a map with Int values and are forwarded without checks or
     * defaults; an empty map is passed on empty.
     */
    override fun getOfflineBill(paramsMap: Map<String, Int>): Observable<ApiResponse<ArrayList<OfflineBill>>> {
        return remoteDataSource.getOfflineBill(paramsMap)
    }

    override fun getSettlementRecord(paramsMap: Map<String, Int>): Observable<ApiResponse<ArrayList<SettlementRecord>>> {
        return remoteDataSource.getSettlementRecord(paramsMap)
    }

    /**
     * This call also returns an untyped JsonObject; year and month go through unvalidated, so
     * out-of-range values are left to the service.
     */
    override fun getBillList(year: Int, month: Int): Observable<JsonObject> {
        return remoteDataSource.getBillList(year, month)
    }

    override fun settlementApply(amount: String): Observable<ApiResponse<String>> {
        return remoteDataSource.settlementApply(amount)
    }

    override fun getMerchantDetails(): Observable<ApiResponse<MerchantDetails>> {
        return remoteDataSource.getMerchantDetails()
    }

    override fun getReceivablesStatus(code: String): Observable<ApiResponse<PayResult>> {
        return remoteDataSource.getReceivablesStatus(code)
    }

    override fun getQrcode(paramsMap: Map<String, String>): Observable<ApiResponse<ReceivablesQrCode>> {
        return remoteDataSource.getQrcode(paramsMap)
    }

    override fun getOrderDetails(ordersId: Int): Observable<ApiResponse<OrderDetails>> {
        return remoteDataSource.getOrderDetails(ordersId)
    }

    override fun checkVersion(version: String, type: String): Observable<ApiResponse<VersionModel>> {
        return remoteDataSource.checkVersion(version, type)
    }

    override fun getClassify(): Observable<ApiResponse<ArrayList<Classify>>> {
        return remoteDataSource.getClassify()
    }

    override fun getMerchantOrdersList(paramsMap: Map<String, Int>): Observable<ApiResponse<ArrayList<OrdersList>>> {
        return remoteDataSource.getMerchantOrdersList(paramsMap)
    }

    override fun getMerchantGoodsList(paramsMap: Map<String, Int>): Observable<ApiResponse<ArrayList<GoodsList>>> {
        return remoteDataSource.getMerchantGoodsList(paramsMap)
    }

    /**
     * goodsIds is a single String, not a list, so any joining of several ids has to happen in the
     * caller before this call.
     */
    override fun upperGoods(goodsIds: String): Observable<ApiResponse<String>> {
        return remoteDataSource.upperGoods(goodsIds)
    }

    override fun lowerGoods(goodsIds: String): Observable<ApiResponse<String>> {
        return remoteDataSource.lowerGoods(goodsIds)
    }

    override fun createGoods(name: String, images: String, price: String, minimumCharge: String): Observable<ApiResponse<String>> {
        return remoteDataSource.createGoods(name, images, price, minimumCharge)
    }

    override fun getVerifyCode(mobile: String, smsType: String): Observable<ApiResponse<String>> {
        return remoteDataSource.getVerifyCode(mobile, smsType)
    }

    override fun modifyInfo(paramsMap: Map<String, String>): Observable<ApiResponse<String>> {
        return remoteDataSource.modifyInfo(paramsMap)
    }

    /**
     * Registration returns an Int payload inside ApiResponse, while the other write calls return
     * String or, for confirmOrders, String?.
     */
    override fun registerMerchant(mobile: String, digit: String, password: String): Observable<ApiResponse<Int>> {
        return remoteDataSource.registerMerchant(mobile, digit, password)
    }

    override fun applyMerchant(paramsMap: Map<String, String>): Observable<ApiResponse<String>> {
        return remoteDataSource.applyMerchant(paramsMap)
    }

    /**
     * The payload type is String?, so the data inside a successful response may be null and
     * callers must allow for that.
     */
    override fun confirmOrders(ordersId: String): Observable<ApiResponse<String?>> {
        return remoteDataSource.confirmOrders(ordersId)
    }

    override fun resetPassword(mobile: String, digit: String, password: String): Observable<ApiResponse<String>> {
        return remoteDataSource.resetPassword(mobile, digit, password)
    }

    /**
     * Holding the instance in a nested object delays construction until ins is first read. The JVM
     * initializes the object once, under its class-initialization lock, so several threads reading
     * it for the first time at once still get a single DataManager.
     */
    private object SingletonHolder {
        val INS = DataManager(HttpManager.ins.create(ApiService::class.java))
    }

    companion object {

        val ins: DataManager
            get() = SingletonHolder.INS
    }
}
