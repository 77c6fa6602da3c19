/*
 * Holds token fields, expiry, scope and merchant id, with mutable status and login flag; every
 * field defaults to empty or zero.
 */
package com.prilaria.disco.merchant.data.model

data class User(val access_token: String = "",
                val token_type: String = "",
                val refresh_token: String = "",
                val expires_in: Int = 0,
                val scope: String = "",
                var status: Int = 0,
                val mchId: Int = 0,
                var is_login: Boolean = false)
