/*
 * Exception with an integer code (default zero) and a nullable message passed to Exception.
 */
package com.prilaria.disco.merchant.data.net

data class AppException(val code: Int = 0, val msg: String?) : Exception(msg)
