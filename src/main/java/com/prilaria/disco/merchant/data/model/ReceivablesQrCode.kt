/*
 * Holds QR content and prices as strings; only outTradeNo has no default.
 */
package com.prilaria.disco.merchant.data.model

data class ReceivablesQrCode(
    val discountPrice: String? = "",
    val originalPrice: String? = "",
    val qrcode: String? = "",
    val outTradeNo: String
)
