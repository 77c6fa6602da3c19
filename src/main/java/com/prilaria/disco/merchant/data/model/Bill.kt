/*
 * Holds one withdrawal fund-flow record; every field defaults to zero or empty.
 */
package com.prilaria.disco.merchant.data.model

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.prilaria.disco.merchant.ui.fund.FundFragment

/**
 * @Desc 提现资金流水
 */
data class Bill(
    val amount: Double? = 0.00,
    val createDate: Long? = 0,
    val remark: String? = "",
    val sourceId: Int? = 0,
    val tradeType: Int? = 0,
    val type: Int? = 0
) : MultiItemEntity {
    /**
     * Each bill reports FundFragment's content row type to the multi-item adapter.
     */
    override fun getItemType(): Int = FundFragment.TYPE_CONTENT
}
