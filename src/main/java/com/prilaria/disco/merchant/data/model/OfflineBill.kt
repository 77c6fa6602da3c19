/*
 * Holds an offline bill's amount, createDate and paymentWay, each nullable with a default.
 */
package com.prilaria.disco.merchant.data.model

data class OfflineBill(
    val amount: Double? = 0.0,
    val createDate: Long? = 0,
    val paymentWay: Int? = 0
)
