/*
 * Keeps the signed-in merchant's state in two layers: per-instance LiveData that screens observe,
 * and a process-wide cache in the companion that is backed by shared preferences. Saves write
 * Base64-encoded JSON to the _merchant_info file and fill the volatile cache. Reads return the
 * cache and decode from preferences only while the cache is null. The two layers are not linked,
 * so saving a User does not push it to mUserInfo, and setting mUserInfo does not persist it.
 */
package com.prilaria.disco.merchant.data

import android.arch.lifecycle.MediatorLiveData
import android.content.Context
import android.util.Base64
import com.prilaria.core.basic.BaseViewModel
import com.prilaria.core.utils.JsonParser
import com.prilaria.disco.merchant.App
import com.prilaria.disco.merchant.data.model.MerchantDetails
import com.prilaria.disco.merchant.data.model.TokenEntity
import com.prilaria.disco.merchant.data.model.User

class UserViewModel : BaseViewModel() {
    private val mUserInfo = MediatorLiveData<User>()
    private val mMerchantDetails = MediatorLiveData<MerchantDetails>()

    /**
     * A null user is ignored, so observers keep the previous value; LiveData's setValue must run
     * on the main thread.
     */
    fun setUserInfo(user: User?) {
        if (user != null) {
            mUserInfo.value = user
        }
    }

    fun getUserInfoDetail(): MediatorLiveData<User> {
        return mUserInfo
    }

    val userInfoValue: User?
        get() = mUserInfo.value

    fun setMerchantDetails(merchantDetails: MerchantDetails) {
        mMerchantDetails.value = merchantDetails
    }

    fun getMerchantDetails(): MediatorLiveData<MerchantDetails> {
        return mMerchantDetails
    }

    fun getMerchantDetailsValue(): MerchantDetails? {
        return mMerchantDetails.value
    }

    companion object {

        /**
         * Volatile makes a value written on one thread visible to reads on other threads without
         * locking.
         */
        @Volatile
        private var mUser: User? = null
        @Volatile
        private var mToken: TokenEntity? = null

        /**
         * Removes every key in the file, the token entry included, and resets mUser and mToken so
         * the next getUser or getToken reads preferences again.
         */
        fun clear() {
            App.getApp().getSharedPreferences("_merchant_info", Context.MODE_PRIVATE).edit().clear().apply()
            mUser = null
            mToken = null
        }

        // User and token are stored as Base64-encoded JSON in shared preferences
        fun saveUserInfo(user: User?) {
            if (user != null) {
                App.getApp().getSharedPreferences("_merchant_info", Context.MODE_PRIVATE).edit().putString("_merchant", String(Base64.encode(JsonParser.serializeToJson(user).toByteArray(), Base64.DEFAULT))).apply()
                mUser = user
            }
        }

        fun getUser(): User? {
            if (null == mUser) {
                // A missing key yields an empty string to decode. If deserializing gives null,
                // mUser stays null and the next call reads preferences again.
                val json = String(Base64.decode(App.getApp().getSharedPreferences("_merchant_info", Context.MODE_PRIVATE).getString("_merchant", ""), Base64.DEFAULT))
                mUser = JsonParser.deserializeByJson(json, User::class.java)
            }
            return mUser
        }

        fun saveTokenInfo(token: TokenEntity?) {
            if (token != null) {
                App.getApp().getSharedPreferences("_merchant_info", Context.MODE_PRIVATE).edit().putString("_token", String(Base64.encode(JsonParser.serializeToJson(token).toByteArray(), Base64.DEFAULT))).apply()
                mToken = token
            }
        }

        fun getToken(): TokenEntity? {
            if (null == mToken) {
                val json = String(Base64.decode(App.getApp().getSharedPreferences("_merchant_info", Context.MODE_PRIVATE).getString("_token", ""), Base64.DEFAULT))
                mToken = JsonParser.deserializeByJson(json, TokenEntity::class.java)
            }
            return mToken
        }

        /**
         * Does the same as saveUserInfo: it writes preferences and the cache, ignores null, and
         * leaves any UserViewModel LiveData untouched.
         */
        fun refreshUser(user: User?) {
            saveUserInfo(user)
        }

        /**
         * True once getUser finds a user, which may first trigger a preferences read; the token is
         * not checked.
         */
        @Synchronized
        fun isLogin(): Boolean {
            return null != getUser()
        }
    }
}
