/*
 * Keeps a goods list in a MediatorLiveData together with an edit-mode flag and a selection mark on
 * each item. fetchData fills the list with twenty default items, setData replaces it and addData
 * appends to the current list in place. Selection changes are made on the items themselves, and
 * then the same list is assigned again so that observers are notified. Turning edit mode on or off
 * clears every selection.
 */
package com.prilaria.disco.merchant.ui.goods

import android.arch.lifecycle.MediatorLiveData

import com.prilaria.core.basic.BaseViewModel
import com.prilaria.disco.merchant.data.model.GoodsList

class GoodsMainViewModel2 : BaseViewModel() {
    private var mEditModel = false
    private val mGoodsData = MediatorLiveData<ArrayList<GoodsList>>()

    fun setEdit(edit: Boolean) {
        mEditModel = edit
        updateSelectStatus(false)
    }

    fun isEdit(): Boolean = mEditModel

    fun fetchData(): MediatorLiveData<ArrayList<GoodsList>> {
        // The range 1..20 includes both ends, so the list holds twenty items.
        val goodsArray = ArrayList<GoodsList>().apply {
            for (index in 1..20) {
                add(GoodsList())
            }
        }
        mGoodsData.value = goodsArray
        return mGoodsData
    }

    fun setData(goodsList: ArrayList<GoodsList>): MediatorLiveData<ArrayList<GoodsList>> {
        mGoodsData.value = goodsList
        return mGoodsData
    }

    fun addData(goodsList: ArrayList<GoodsList>): MediatorLiveData<ArrayList<GoodsList>> {
        val data = mGoodsData.value
        // If no list has been set yet, data is null, nothing is appended and the value stays null.
        data?.addAll(goodsList)
        mGoodsData.value = data
        return mGoodsData
    }

    fun selectAll(all: Boolean) {
        updateSelectStatus(all)
    }

    private fun updateSelectStatus(select: Boolean) {
        mGoodsData.value?.onEach { it.isSelect = select }
        // The items were changed in place, so assigning the same list again is what notifies
        // observers.
        mGoodsData.value = mGoodsData.value
    }

    /**
     * This returns null until a list has been set; after that it returns the items with isSelect
     * true, in list order.
     */
    fun getSelect(): List<GoodsList>? = mGoodsData.value?.filter {
        it.isSelect
    }
}
