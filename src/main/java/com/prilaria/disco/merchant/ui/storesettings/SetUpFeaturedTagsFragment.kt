/*
 * Lets a merchant view, add and delete featured tags, which are kept as a JSON array string in the
 * label field of the merchant details held by a UserViewModel shared with the host activity.
 * initializedData observes those details, parses the label and rebuilds the flow-layout adapter,
 * copying the tags into mLabels. addTag and deleteTag send the whole new array through
 * DataManager.modifyInfo. On success they write the updated JSON back into the view model, which
 * fires the observer again and redraws the chips. initializedView must run before any
 * merchant-details update reaches the observer, because the observer writes to recyclerView.
 */
package com.prilaria.disco.merchant.ui.storesettings

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.pelnotix.basic.ui.CommonFragment
import com.prilaria.core.ext.isEmpty
import com.prilaria.core.ext.showToast
import com.prilaria.core.models.ApiResponse
import com.prilaria.core.rx.SimpleResourceObserver
import com.prilaria.disco.merchant.R
import com.prilaria.disco.merchant.data.DataManager
import com.prilaria.disco.merchant.data.UserViewModel
import com.google.gson.Gson
import com.library.flowlayout.FlowLayoutManager
import com.library.flowlayout.SpaceItemDecoration
import com.ruffian.library.widget.RTextView
import io.reactivex.android.schedulers.AndroidSchedulers

class SetUpFeaturedTagsFragment: CommonFragment() {

    /**
     * Assigned in initializedView; the observer and deleteTag replace its adapter.
     */
    private lateinit var recyclerView:RecyclerView
    /**
     * Holds the tags from the last non-empty label the observer parsed; addTag builds its request
     * from it.
     */
    private var mLabels:ArrayList<String> = arrayListOf()

    companion object {
        fun newInstance(): SetUpFeaturedTagsFragment {
            return SetUpFeaturedTagsFragment()
        }
    }

    override fun getRootViewLayoutId(): Int {
        return R.layout.fragment_set_up_featured_tags
    }

    override fun isStatusBarDarkFont(): Boolean {
        return true
    }

    override fun parseArguments(arg: Bundle?) {

    }

    override fun initializedView(arg: Bundle?) {
        // The back button goes through onClick, which pops this fragment.
        findViewById<ImageView>(R.id.back_btn).setOnClickListener(this)
        findViewById<TextView>(R.id.save).setOnClickListener {
            addTag()
        }
        recyclerView = findViewById(R.id.flow)
        val layout = FlowLayoutManager()
        // The 10dp gap between chips is converted to pixels by dp2px.
        recyclerView.addItemDecoration(SpaceItemDecoration(dp2px(10f)))
        recyclerView.layoutManager = layout
    }


    override fun initializedData() {
        val userViewModel = ViewModelProviders.of(hostActivity).get(UserViewModel::class.java)
        // The fragment owns this observer, so it fires on each setMerchantDetails call while the
        // fragment is active, including the calls from addTag and deleteTag.
        userViewModel.getMerchantDetails().observe(this, Observer {
            if (it != null) {
                // A null or empty label clears the stored tags and shows an empty adapter.
                if (TextUtils.isEmpty(it.label)){
                    mLabels.clear()
                    recyclerView.adapter = FlowAdapter(listOf())
                }else{
                    val label = it.label
                    if (label != null) {
                        if (TextUtils.isEmpty(label)){
                            mLabels.clear()
                            recyclerView.adapter = FlowAdapter(listOf())
                        }else{
                            val gson = Gson()
                            // Gson reads the JSON array as a raw List, and the cast to String
                            // elements is not checked; for example "[\"a\",\"b\"]" gives
                            // ["a","b"].
                            val list = gson.fromJson(label, List::class.java) as MutableList<String>
                            // For "[]" only mLabels is cleared, and the current adapter stays;
                            // deleteTag sets the empty adapter itself in that case.
                            if (list.isEmpty()){
                                mLabels.clear()
                            }else{
                                mLabels.clear()
                                mLabels.addAll(list)
                                // A new adapter is built on every update, so chip positions match
                                // the order of the stored label array, and deleteTag uses that
                                // order.
                                recyclerView.adapter = FlowAdapter(list)
                            }

                        }
                    }

                }
            }
        })

    }

    override fun onClick(v: View?) {
        // The back button is the only view this fragment registers for onClick.
        when(v!!.id){
            R.id.back_btn ->{
                pop()
            }
        }
    }


    /**
     * Rejects blank input and enforces the four-tag cap using the stored label, not mLabels. It
     * sends the request and, on success, appends the same trimmed text to the stored label and
     * publishes it.
     */
    private fun addTag() {
        val labelTv = findViewById<EditText>(R.id.featured_label)
        if (labelTv.isEmpty()){
            showToast("特色标签不能为空")
            return
        }
        val gson = Gson()
        val userViewModel = ViewModelProviders.of(hostActivity).get(UserViewModel::class.java)
        val merchantDetails = userViewModel.getMerchantDetailsValue()
        if (merchantDetails != null) {
            if (!TextUtils.isEmpty(merchantDetails.label)){
                val list = gson.fromJson(merchantDetails.label!!, List::class.java)
                // With three stored tags the add goes ahead and the result has four; with four or
                // more it stops here.
                if (list.size>=4){
                    showToast("最多创建4个特色标签")
                    return
                }

            }
        }

        // The request sends mLabels plus the new tag, while mLabels itself gains the tag only when
        // the accepted label reaches the observer. For example, ["a","b"] plus "c" sends
        // "[\"a\",\"b\",\"c\"]".
        val map = mapOf("label" to gson.toJson(mLabels + findViewById<EditText>(R.id.featured_label).text.toString().trim()))
        showLoadingDialog()
        addDisposable(DataManager.ins.modifyInfo(map)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object :SimpleResourceObserver<ApiResponse<String>>(this){
                    override fun onSuccess(t: ApiResponse<String>) {
                       showToast(t.message)
                        // The server message is shown as a toast whether or not the request
                        // succeeded; the stored label changes only on success.
                        if (t.isSuccessful){
                            val userViewModel = ViewModelProviders.of(hostActivity).get(UserViewModel::class.java)
                            val merchantDetails = userViewModel.getMerchantDetailsValue()
                            if (merchantDetails != null) {
                                // With no stored label, a single-element array is stored; for
                                // example "c" gives "[\"c\"]". Otherwise the text is appended to
                                // the parsed array. The EditText is read again when the response
                                // arrives.
                                if (merchantDetails.label == null || TextUtils.isEmpty(merchantDetails.label)){
                                    merchantDetails.label = gson.toJson(arrayListOf(findViewById<EditText>(R.id.featured_label).text.toString().trim()))

                                }else{
                                    val list = gson.fromJson(merchantDetails.label!!, List::class.java) as MutableList<Any>
                                    list.add(findViewById<EditText>(R.id.featured_label).text.toString().trim())
                                    merchantDetails.label = gson.toJson(list)
                                }
                                // Publishing the details triggers the observer, which refreshes
                                // mLabels and the chips.
                                userViewModel.setMerchantDetails(merchantDetails)
                            }

                        }
                    }
                })
        )
    }


    /**
     * Shows a fixed snapshot of tags as chips; tapping a chip deletes the tag at that position.
     */
    inner class FlowAdapter(private val list:List<String>):RecyclerView.Adapter<RecyclerView.ViewHolder>(){
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val itemView = View.inflate(context, R.layout.layout_label,null)
            return MyHolder(itemView)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder as MyHolder
            holder.text.text = list[position]
            // The bound position is passed to deleteTag as the index into the stored label array.
            holder.itemView.setOnClickListener {
                //删除
                deleteTag(position)
            }
        }

        override fun getItemCount(): Int {
            return list.size
        }

        inner class MyHolder(itemView: View) :RecyclerView.ViewHolder(itemView){
            val text = itemView.findViewById<RTextView>(R.id.label_tv)
        }

    }

    /**
     * Removes the tag at index from the stored label and sends the remaining array. On success it
     * writes that same list back into the view model. For example, ["a","b","c"] with index 1
     * sends "[\"a\",\"c\"]". The label must be non-null here, since the !! throws otherwise.
     */
    fun deleteTag(index: Int){
        val userViewModel = ViewModelProviders.of(hostActivity).get(UserViewModel::class.java)
        userViewModel.getMerchantDetailsValue().let {
            if (it != null) {
                val gson = Gson()
                val json = it.label!!
                val list = gson.fromJson(json, List::class.java) as MutableList<Any>
                // An index past the end of the array does nothing: no request and no message.
                if ( index< list.size){
                    list.removeAt(index)
                    val map = mapOf("label" to gson.toJson(list))
                    showLoadingDialog()
                    addDisposable(DataManager.ins.modifyInfo(map)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeWith(object : SimpleResourceObserver<ApiResponse<String>>(this) {
                                override fun onSuccess(t: ApiResponse<String>) {
                                    if (t.isSuccessful){
                                        val userViewModel = ViewModelProviders.of(hostActivity).get(UserViewModel::class.java)

                                        val merchantDetails = userViewModel.getMerchantDetailsValue()
                                        merchantDetails!!.label = gson.toJson(list)
                                        userViewModel.setMerchantDetails(merchantDetails)
                                        // When the last tag is removed, the observer's "[]" branch
                                        // leaves the old chips in place, so they are cleared here.
                                        if (list.isEmpty()) recyclerView.adapter = FlowAdapter(listOf())
                                    }
                                    showToast(t.message)
                                }
                            })
                    )
                }
            }
        }
    }


    /**
     * Truncates the converted value toward zero; for example, 10dp at density 2.75 gives 27.5,
     * returned as 27.
     */
    private fun dp2px(dpValue:Float): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dpValue,resources.displayMetrics).toInt()
    }

}
