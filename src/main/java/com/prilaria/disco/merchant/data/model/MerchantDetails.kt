/*
 * Holds one merchant's profile, location, score and account balance; every property is nullable
 * with a default except id, which callers must always supply.
 */
package com.prilaria.disco.merchant.data.model

/**
 * Only tel, label, slideshow, percapita, officeHours and usableBalance are var, so they can be
 * reassigned after construction.
 */
data class MerchantDetails(
    val name: String? = "",
    val address: String? = "",
    val logo: String? = "",
    var  tel: String? = "",
    var  label: String? = "",
    var slideshow: String? = "",  //商家图片
    var percapita: Double? = 0.00,  //人均
    val classifyId: Int? = 0,
    val classify: String? = "",
    val score: Double? = 0.0,   //商户综合评分
    var officeHours: String? = "",  //营业时间
    val longitude: Double? = 0.00,
    val latitude: Double? = 0.00,
    var usableBalance: Double? = 0.00,  //账户余额
    val status: Int? = 0,
    val id: Long
)
