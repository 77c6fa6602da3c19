/*
 * Holds access and refresh tokens with the invite code and user id; omitted values default to
 * empty or zero.
 */
package com.prilaria.disco.merchant.data.model

data class TokenEntity(
    val accessToken: String = "",
    val refreshToken: String = "",
    val inviteCode: String = "", // 邀请码
    val userId: Int = 0
)
