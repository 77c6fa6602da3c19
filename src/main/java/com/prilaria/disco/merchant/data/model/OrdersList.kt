package com.prilaria.disco.merchant.data.model

/**
 * Every field has a default, so missing values read as zero or empty; only number may be null.
 */
data class OrdersList(
    val no: Long = 0, // 编号
    val arrivalTime: Long = 0, // 到店时间
    val createDate: Long =0, // 订单创建时间
    val fullname: String = "", // 消费者姓名
    val goodsName: String = "", // 商品名称
    val merchantName: String = "", // 商家名称
    val mobile: String = "", // 手机号
    val ordersId: Int = 0, // 订单id
    val paymentDate: Long = 0, // 支付时间
    val salutation: String = "", // 称呼
    val totalMoney: Float = 0f, // 消费总额
    val number: Int? = 0 // 次序号
)
