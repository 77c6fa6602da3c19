/*
 * Holds an edit-mode flag and a LiveData list of selectable rows. fetchData fills the list with 20
 * default TestModel rows, and setEdit, selectAll and getSelect read or rewrite each row's select
 * flag.
 */
package com.prilaria.disco.merchant.ui.goods

import android.arch.lifecycle.MediatorLiveData

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.prilaria.core.basic.BaseViewModel
import com.prilaria.disco.merchant.data.model.ISelect

class GoodsMainViewModel : BaseViewModel() {
    private var mEditModel = false
    private val mGoodsData = MediatorLiveData<ArrayList<TestModel>>()

    fun setEdit(edit: Boolean) {
        mEditModel = edit
        // Every switch of mode, on or off, clears all ticks.
        updateSelectStatus(false)
    }

    fun isEdit(): Boolean {
        return mEditModel
    }

    fun fetchData(): MediatorLiveData<ArrayList<TestModel>> {
        val dataList = arrayListOf<TestModel>()
        for (i in 1..20) {
            dataList.add(TestModel())
        }
        mGoodsData.value = dataList
        return mGoodsData
    }

    fun selectAll(all: Boolean) {
        updateSelectStatus(all)
    }

    private fun updateSelectStatus(select: Boolean) {
        mGoodsData.value?.forEach {
            it.isSelect = select
        }
        // Flags are changed inside the existing list, so the same list is reassigned to make the
        // LiveData notify its observers.
        mGoodsData.value = mGoodsData.value
    }

    /**
     * Returns null until fetchData has set a list.
     */
    fun getSelect(): List<TestModel>? {
        return mGoodsData.value?.filter {
            it.isSelect
        }
    }

    class TestModel(val type: Int = 2) : ISelect, MultiItemEntity {
        private var select = false

        override var isSelect: Boolean
            get() = select
            set(edit) {
                select = edit
            }

        override fun getItemType(): Int {
            return type
        }

    }
}
