/*
 * Handles the first step of the entry application: the user enters a store name and picks a store
 * category. initializedData shows a loading dialog and fetches the category list. onClick later
 * turns that list into an action sheet of names, and the chosen category's id is stored in the
 * category text view's tag. The next button checks both inputs and opens ApplyStepTwoFragment with
 * the user id, the trimmed name and the category id.
 */
package com.prilaria.disco.merchant.ui.apply

import android.os.Bundle
import android.text.TextUtils
import android.view.View

import com.aries.ui.widget.BasisDialog
import com.aries.ui.widget.action.sheet.UIActionSheetDialog
import com.pelnotix.basic.ui.CommonFragment
import com.prilaria.core.ext.showToast
import com.prilaria.core.models.ApiResponse
import com.prilaria.core.rx.SimpleResourceObserver
import com.prilaria.disco.merchant.R
import com.prilaria.disco.merchant.data.DataManager
import com.prilaria.disco.merchant.data.model.Classify
import com.prilaria.disco.merchant.utils.SizeUtil

import io.reactivex.android.schedulers.AndroidSchedulers

import kotlinx.android.synthetic.main.fragment_apply_for_entry_one.*

class ApplyStepOneFragment : CommonFragment() {
    private var userId = 0
    // Stays uninitialised if the request fails or returns no data, which is why the category click
    // checks isInitialized.
    private lateinit var mClassifyList: ArrayList<Classify>

    override fun getRootViewLayoutId(): Int {
        return R.layout.fragment_apply_for_entry_one
    }

    override fun isStatusBarDarkFont(): Boolean {
        return true
    }

    companion object {
        fun newInstance(userId: Int): ApplyStepOneFragment {
            val fragment = ApplyStepOneFragment()
            val bundle = Bundle()
            bundle.putInt("userId", userId)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun parseArguments(extras: Bundle?) {
        userId = extras!!.getInt("userId")
    }

    override fun initializedView(savedInstanceState: Bundle?) {
        back_btn.setOnClickListener(this)
        tv_select_category.setOnClickListener(this)
        next_btn1.setOnClickListener(this)
    }

    override fun initializedData() {
        showLoadingDialog()
        getData();
    }

    private fun getData() {
        addDisposable(DataManager.ins.getClassify()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : SimpleResourceObserver<ApiResponse<ArrayList<Classify>>>(this) {

                    override fun onSuccess(t: ApiResponse<ArrayList<Classify>>) {
                        // An unsuccessful response only shows its message and leaves the category
                        // list unset.
                        if (t.isSuccessful) {
                            t.data?.run {
                                mClassifyList = this
                            }
                        } else {
                            showToast(message = t.message)
                        }
                    }
                })
        )
    }

    override fun onClick(view: View?) {
        // Throws if called with a null view.
        when (view!!.id) {
            R.id.back_btn -> {
                pop()
            }
            R.id.tv_select_category -> {
                // Before the list has loaded, or when it is empty, tapping the category field does
                // nothing.
                if (!::mClassifyList.isInitialized || mClassifyList.size <= 0) return;
                // Names are added in the same order as mClassifyList, so a sheet position indexes
                // both lists.
                val list = ArrayList<String>()
                for (classify in mClassifyList) {
                    list.add(classify.name!!)
                }
                UIActionSheetDialog.ListSheetBuilder(_mActivity)
                        .addItems(list)
                        .setItemsTextColorResource(R.color.colorActionSheetNormalItemText)
                        .setCancel(R.string.cancel)
                        .setItemsMinHeight(120)
                        .setCancelMarginTop(SizeUtil.dp2px(8))
                        .setCancelTextColorResource(android.R.color.darker_gray)
                        .setOnItemClickListener(object : UIActionSheetDialog.OnItemClickListener {
                            override fun onClick(dialog: BasisDialog<*>?, itemView: View?, position: Int) {
                                tv_select_category.text = list.get(position)
                                // The tag holds the category id; the next button reads it back as
                                // the selected category.
                                tv_select_category.tag = mClassifyList.get(position).id
                            }

                        })
                        .create()
                        .setDimAmount(0.6f)
                        .show()
            }
            R.id.next_btn1 -> {
                if (store_name_edt.text.trim().isEmpty()) {
                    showToast(message = "请输入您的店铺名称")
                    return
                }
                // The tag is null until a category is picked from the sheet.
                if (tv_select_category.tag == null || TextUtils.isEmpty(tv_select_category.tag.toString())) {
                    showToast(message = "请选择您的店铺种类")
                    return
                }

                // The tag is cast to Int, so the stored id must be an Int for this cast to
                // succeed.
                jump2Page(ApplyStepTwoFragment.newInstance(userId, store_name_edt.text.toString().trim(), tv_select_category.tag as Int))
            }
        }

    }
}
