/*
 * Holds one file string and two integer fields, all required.
 */
package com.prilaria.disco.merchant.data.model

class VersionModel(val file: String, val upgrade: Int, val compulsion: Int)
