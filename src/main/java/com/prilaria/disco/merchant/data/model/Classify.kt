package com.prilaria.disco.merchant.data.model

/**
 * @Desc 商品分类列表
 */
data class Classify(
    val id: Int? = 0,
    val name: String? = ""
)
