/*
 * Holds a payment status code and amount; as a plain class, instances compare by reference.
 */
package com.prilaria.disco.merchant.data.model

class PayResult(
    val status: Int,
    val amount: Double
)
