/*
 * One goods list entry, with nullable fields defaulting to zero or empty, plus a mutable selection
 * flag.
 */
package com.prilaria.disco.merchant.data.model

import com.chad.library.adapter.base.entity.MultiItemEntity

/**
 * @Desc 商品列表
 */
data class GoodsList(
    val goodsId: Int? = 0,
    val name: String? = "",
    val price: Float? = 0.0F,
    val minimumCharge: Float? = 0.0F,
    val images: String? = "",
    val status: Int? = 0,
    val salesVolume: Int? = 0
) : ISelect, MultiItemEntity {
    /**
     * Declared in the body, so data-class equals, hashCode and copy ignore it.
     */
    override var isSelect: Boolean = false
    override fun getItemType(): Int {
        TODO("not implemented")
    }
}
