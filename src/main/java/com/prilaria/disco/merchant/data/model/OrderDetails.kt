/*
 * Holds one order's details as an immutable value class; every property has a default, so it can
 * be built with no arguments.
 */
package com.prilaria.disco.merchant.data.model

/**
 * Every property except number is nullable, so readers must handle null as well as the empty or
 * zero default.
 */
data class OrderDetails(
    val address: String? = "",
    val arrivalTime: Long? = 0L,
    val createDate: Long? = 0L,
    val fullname: String? = "",
    val goodsName: String? = "",
    val latitude: Double? = 0.0,
    val longitude: Double? = 0.0,
    val merchantName: String? = "",
    val mobile: String? = "",
    val no: String? = "",
    val ordersId: Int? = 0,
    val paymentDate: Long? = 0L,
    val qrcode: String? = "",
    val refundDate: Long? = 0L,
    val refundMoney: Int? = 0,
    val salutation: String? = "",
    val status: Int? = 0,
    val tailMoney: Double? = 0.0,
    val tel: String? = "",
    val totalMoney: Double? = 0.0,
    val number: Int = 0
)
