/*
 * Lets items carry a mutable selected state for list selection.
 */
package com.prilaria.disco.merchant.data.model

/**
 * 选择状态接口
 */
interface ISelect {
    var isSelect: Boolean
}
