package com.prilaria.disco.merchant.data.model

/**
 * @Desc 首页数据类
 */
data class Index(
    val currentOrdersAmount: Int? = 0,
    val todayOrdersAmount: Int? = 0,
    val todayBrowseAmount: Int? = 0,
    val todayIncomeMoney: Float? = 0.0f,
    val thisMonthOrdersAmount: Int? = 0,
    val thisMonthBrowseAmount: Int? = 0,
    val thisMonthIncomeMoney: Float? = 0.0f,
    val totalOrdersAmount: Int? = 0,
    val totalBrowseAmount: Int? = 0,
    val totalIncomeMoney: Float? = 0.0f
)
