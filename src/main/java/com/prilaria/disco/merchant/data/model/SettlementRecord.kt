/*
 * Each field is nullable yet defaults to zero, so an omitted argument reads as 0, not null.
 */
package com.prilaria.disco.merchant.data.model

data class SettlementRecord(
    val amount: Double? = 0.0, // 提现金额
    val createDate: Long? = 0, // 申请时间
    val status: Int? = 0 // 状态
)
