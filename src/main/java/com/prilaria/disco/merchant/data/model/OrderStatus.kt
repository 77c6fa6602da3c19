/*
 * Maps order status codes 1 to 6 to constants, each holding its code and a display label that its
 * getTypeName override also returns.
 */
package com.prilaria.disco.merchant.data.model

/**
 * type and typeName are var, so assigning them changes the shared constant for the whole process.
 */
enum class OrderStatus(var type: Int, var typeName: String){

    /**
     * 待支付
     */
    WAIT_PAYMENT(1, "待支付") {
        override fun getTypeName(type: Int): String {
            return "待支付"
        }
    },

    /**
     * 待消费
     */
    WAIT_CONSUMPTION(2, "待消费") {
        override fun getTypeName(type: Int): String {
            return "待消费"
        }
    },

    /**
     * 待评价
     */
    WAIT_EVALUATE(3, "待评价") {
        override fun getTypeName(type: Int): String {
            return "待评价"
        }
    },

    /**
     * 完成
     */
    COMPLETE(4, "完成") {
        override fun getTypeName(type: Int): String {
            return "完成"
        }
    },

    /**
     * 退款
     */
    REFUND(5, "退款"){
        override fun getTypeName(type: Int): String {
            return "退款"
        }
    },

    /**
     * 支付超时
     */
    PAYMENT_TIMEOUT(6, "支付超时"){
        override fun getTypeName(type: Int): String {
            return "支付超时"
        }
    };

    /**
     * Every override ignores its type argument and returns its own label.
     */
    abstract fun getTypeName(type: Int): String
}
