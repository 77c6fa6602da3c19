/*
 * Lets the user search for places near a given point and returns the chosen place's coordinates to
 * the fragment that opened it. The city and centre point arrive in the arguments bundle. Each edit
 * of the search box starts a new AMap POI query around that point. The asynchronous reply arrives
 * in onPoiSearched, which fills the list adapter. The query, isRefresh and page fields are set by
 * searchPOIS and read in onPoiSearched, so the order of search call and callback matters.
 */
package com.prilaria.disco.merchant.ui.apply

import android.app.Activity
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import com.amap.api.maps.model.LatLng
import com.amap.api.services.core.AMapException
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.geocoder.GeocodeQuery
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeResult
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.pelnotix.basic.ui.CommonFragment
import com.prilaria.core.ext.showToast
import com.prilaria.core.ext.textChangedObservable
import com.prilaria.disco.merchant.R

import kotlinx.android.synthetic.main.fragment_search_address.*

class AddressSearchFragment : CommonFragment(), PoiSearch.OnPoiSearchListener {
    // Filled by parseArguments; mLatLng is dereferenced with !! on every search, so the fragment
    // has to be built through newInstance with a non-null point.
    private var cityName = ""
    private var mLatLng: LatLng? = null
    private var keyWords = ""
    // The initial 1 is never sent: searchPOIS resets it to 0 on refresh or increments it before
    // building the query.
    private var currentPage = 1
    private var mTotalPageCount = 0
    private lateinit var mAdapter: BaseQuickAdapter<PoiItem, BaseViewHolder>

    companion object {
        // The bundle keys "cityName" and "latLng" must match the ones read in parseArguments.
        fun newInstance(cityName: String, latLng: LatLng): AddressSearchFragment {
            val fragment = AddressSearchFragment()
            val bundle = Bundle()
            bundle.putString("cityName", cityName)
            bundle.putParcelable("latLng", latLng)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun parseArguments(extras: Bundle?) {
        // Throws if the fragment was created without arguments.
        cityName = extras!!.getString("cityName")
        mLatLng = extras.getParcelable("latLng")

    }

    override fun getRootViewLayoutId(): Int {
        return R.layout.fragment_search_address
    }

    override fun isStatusBarDarkFont(): Boolean {
        return true
    }

    override fun initializedView(savedInstanceState: Bundle?) {
        finish.setOnClickListener(this)

        mRecyclerView.layoutManager = LinearLayoutManager(getHostActivity())
        mRecyclerView.setHasFixedSize(true)

        // Each row shows the POI title, then province, city and snippet joined with no separator.
        mAdapter = object : BaseQuickAdapter<PoiItem, BaseViewHolder>(R.layout.message_location_list_item) {
            override fun convert(helper: BaseViewHolder, item: PoiItem) {
                helper.setText(R.id.name_tv, item.title)
                        .setText(R.id.address_tv, item.provinceName + item.cityName + item.snippet)
            }
        }
        mRecyclerView.adapter = mAdapter
        mAdapter.bindToRecyclerView(mRecyclerView)
        // Hides the load-more footer when the first page does not fill the screen.
        mAdapter.disableLoadMoreIfNotFullPage()

        // Every text change stores the new keywords and starts a refresh search, so the list
        // restarts at page 0 for each edit. addDisposable ties the subscription to the fragment.
        addDisposable(search_box_et.textChangedObservable().subscribe {
            keyWords = it.toString()
            searchPOIS(true, mLatLng!!, cityName, keyWords)
        })

        mAdapter.setOnItemClickListener { _, _, position ->
            val item = mAdapter.getItem(position)
            // getItem yields null for a position outside the data, in which case nothing is
            // returned.
            item?.run {
                val bundle = Bundle()
                bundle.putDouble("lat", latLonPoint.latitude)
                bundle.putDouble("lng", latLonPoint.longitude)
                // The result is set before pop so the opener receives RESULT_OK with the "lat" and
                // "lng" doubles of the tapped POI.
                setFragmentResult(Activity.RESULT_OK, bundle)
                pop()
            }
        }
    }

    override fun initializedData() {
        // First search uses the empty keyword string around the passed point.
        searchPOIS(true, mLatLng!!, cityName, keyWords)
    }

    override fun onClick(view: View?) {
        when (view) {
            finish -> {
                pop()
            }
        }
    }

    // These fields are shared with onPoiSearched, which uses query to recognise the latest request
    // and isRefresh to choose between replacing and appending.
    private var query: PoiSearch.Query? = null;
    private lateinit var poiSearch: PoiSearch;
    private var isRefresh: Boolean = true;

    private fun searchPOIS(refresh: Boolean, latLng: LatLng, city: String, keyWord: String) {
        isRefresh = refresh;
        query = PoiSearch.Query(keyWord, "", city);

        // Refresh sends page 0. Later non-refresh calls send 1, 2 and so on.
        if (refresh) {
            currentPage = 0;
        } else {
            currentPage++;
        }
        query!!.pageNum = currentPage;
        query!!.pageSize = 50;
        poiSearch = PoiSearch(getHostActivity(), query);
        if (latLng != null) {
            // Limits results to a 1000-metre circle around the point, sorted by distance.
            poiSearch.setBound(PoiSearch.SearchBound(LatLonPoint(latLng.latitude, latLng.longitude), 1000, true))
        }
        poiSearch.setOnPoiSearchListener(this);
        poiSearch.searchPOIAsyn();
        //查询POI

    }


    override fun onPoiItemSearched(item: PoiItem?, rCode: Int) {
    }

    override fun onPoiSearched(result: PoiResult?, rCode: Int) {
        if (rCode == AMapException.CODE_AMAP_SUCCESS) {
            if (result?.query != null) {// 搜索poi的结果
                println("*************:" + result?.query!!.pageNum);
                mTotalPageCount = result!!.getPageCount();
                // A reply is applied only when its query matches the most recently built one, so
                // replies to superseded keystrokes are ignored.
                if (result?.query == query) {

                    if (isRefresh) {
                        // A refresh replaces the list; otherwise the page is appended to the
                        // existing rows.
                        mAdapter?.setNewData(result.pois);
                    } else {
                        mAdapter?.addData(result.pois);
                    }
                    mAdapter?.loadMoreComplete();
                }


            } else {
                mAdapter?.loadMoreEnd();
                showToast("暂无数据")
            }
        } else {
            mAdapter?.loadMoreEnd();
            showToast("暂无数据")
        }
    }

    //根据城市和关键字查询坐标
    private fun doGeocodeSearch(keywords: String, cityCode: String) {
        var mGeocoderSearch = GeocodeSearch(getHostActivity().getApplicationContext());
        val geocodeQuery = GeocodeQuery(keywords, cityCode)
        mGeocoderSearch.getFromLocationNameAsyn(geocodeQuery)
        mGeocoderSearch.setOnGeocodeSearchListener(object : GeocodeSearch.OnGeocodeSearchListener {
            override fun onRegeocodeSearched(result: RegeocodeResult?, rCode: Int) {
                println("***:" + result);
            }

            override fun onGeocodeSearched(result: GeocodeResult?, rCode: Int) {
                println("***:" + result?.geocodeAddressList);
            }
        })
    }
}
