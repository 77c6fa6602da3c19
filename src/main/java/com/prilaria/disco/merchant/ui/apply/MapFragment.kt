/*
 * Lets the user pick a store position by moving a map under a fixed center pin. Each time the
 * camera stops, the center is reverse geocoded, the pin bounces, and the address label is
 * refreshed. initAmap registers three listeners: a location fix seeds mSelectLocation and
 * cityCode, a finished camera move geocodes the new center, and map load adds the pin. The search
 * button opens AddressSearchFragment, and a returned point moves the camera, which starts a new
 * geocode through the same listener. Finish packs the label text, the typed detail,
 * mSelectLocation and the city tag on tvLocation into a StorePosition and returns it as the
 * fragment result.
 */
package com.prilaria.disco.merchant.ui.apply

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.animation.Interpolator
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.maps.model.animation.TranslateAnimation
import com.amap.api.services.core.AMapException
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeAddress
import com.amap.api.services.geocoder.RegeocodeQuery
import com.amap.api.services.geocoder.RegeocodeResult
import com.autonavi.amap.mapcore.Inner_3dMap_location
import com.pelnotix.basic.ui.CommonFragment
import com.prilaria.core.ext.dp2px
import com.prilaria.disco.merchant.R
import com.prilaria.disco.merchant.data.model.StorePosition
import kotlin.math.sqrt

class MapFragment : CommonFragment() {
    /**
     * Map controller taken from mMapView in initAmap; it stays null until that runs.
     */
    private  var mAMap  : AMap? = null
    private lateinit var mMapView: MapView
    private lateinit var edtAddress: EditText
    private lateinit var tvLocation: TextView
    /**
     * Created only once the map has loaded, so startJumpAnimation does nothing before that.
     */
    private var screenMarker: Marker? = null

    /**
     * Written only by the locate button, just before it recenters the camera.
     */
    private lateinit var mLatLng: LatLng
    private var mLocation: Inner_3dMap_location? = null

    /**
     * Starting value, replaced by each location fix and by each successful reverse geocode, and
     * handed to AddressSearchFragment as the search city.
     */
    private var cityCode = "028"
    private var isNeedGeocode = false
    /**
     * Point written into the result; set by a location fix or by the query point of a successful
     * reverse geocode.
     */
    private var mSelectLocation: LatLng? = null

    override fun getRootViewLayoutId(): Int {
        return R.layout.fragment_map
    }

    companion object {
        fun newInstance(): MapFragment {
            return MapFragment()
        }
    }
    override fun initializedView(savedInstanceState: Bundle?) {
        requireView().findViewById<ImageView>(R.id.back_btn).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.finish).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.iv_locate).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.edit_btn).setOnClickListener(this)
        edtAddress = findViewById(R.id.edt_address)
        tvLocation = findViewById(R.id.tv_location)
        mMapView = findViewById(R.id.mapView)
        // MapView.onCreate has to receive the saved state before initAmap fetches the map from
        // this view.
        mMapView.onCreate(savedInstanceState)
        initAmap()
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.back_btn -> pop()
            // Recenters on the last known position; the finished camera move then geocodes it
            // through the camera listener.
            R.id.iv_locate -> {
                val myLocation = mAMap!!.myLocation
                if (myLocation != null) {
                    mLatLng = LatLng(myLocation.latitude, myLocation.longitude);
                    val update = CameraUpdateFactory.changeLatLng(mLatLng);
                    mAMap?.animateCamera(update);
                }
                // 地图视图跳转到我的当前位置
            }
            // Request code 200 is the one onFragmentResult checks before moving the camera to the
            // picked point.
            R.id.edit_btn -> if(mSelectLocation != null){
                jump2Page(AddressSearchFragment.newInstance(cityCode, mSelectLocation!!), false, 200);
            }
            R.id.finish -> {
                // The trim predicate strips spaces and ASCII control characters at both ends.
                val input = edtAddress.text.toString().trim { it <= ' ' }
                val storePosition = StorePosition()
                if (TextUtils.isEmpty(input)) {
                    storePosition.address = tvLocation.text.toString()
                } else {
                    // The label and the typed detail are joined with no separator, so "North Road"
                    // and "No. 5" give "North RoadNo. 5".
                    storePosition.address = tvLocation.text.toString() + input
                }
                // Finishing needs mSelectLocation, set by the first location fix or by a
                // successful reverse geocode; until then a tap does nothing.
                if (mSelectLocation == null) return
                storePosition.latitude = mSelectLocation!!.latitude
                storePosition.longitude = mSelectLocation!!.longitude
                // The city stays empty until a reverse geocode has set the tag.
                storePosition.city = tvLocation.tag?.toString() ?: ""
                val bundle = Bundle()
                bundle.putParcelable("data",storePosition)
                // The StorePosition travels under the key "data" with RESULT_OK.
                setFragmentResult(Activity.RESULT_OK, bundle)
                pop()
            }
            else -> {
            }
        }
    }

    override fun onSupportVisible() {
        super.onSupportVisible()
        // Resumes the map each time the fragment becomes visible in the fragment stack, not only
        // on the lifecycle resume.
        requireView().findViewById<MapView>(R.id.mapView)?.onResume()
    }

    override fun onPause() {
        super.onPause()
        requireView().findViewById<MapView>(R.id.mapView)?.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        requireView().findViewById<MapView>(R.id.mapView)?.onDestroy()
    }

    override fun initializedData() {

    }

    override fun isStatusBarDarkFont(): Boolean {
        return true
    }

    // Amap设置
    private fun initAmap() {
        if (mAMap == null) {
            mAMap = requireView().findViewById<MapView>(R.id.mapView).map
        }
        // UI配置
        //自定义系统定位小蓝点
        val myLocationStyle = MyLocationStyle()
        // In locate mode the map locates once and moves the camera to the fix.
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATE) // 放大至定位
        myLocationStyle.interval(2000) // 设置连续定位模式下的定位间隔，只在连续定位模式下生效，单次定位模式下不会生效。单位为毫秒。
        myLocationStyle.radiusFillColor(Color.TRANSPARENT) //设置圆形的填充颜色
        myLocationStyle.strokeColor(Color.TRANSPARENT) //设置圆形的边框颜色
        myLocationStyle.myLocationIcon(
            BitmapDescriptorFactory.fromBitmap(
                BitmapFactory.decodeResource(
                    resources,
                    R.drawable.message_gps_point
                )
            )
        )

        mAMap!!.setMyLocationStyle(myLocationStyle)//设置定位蓝点的Style
        mAMap!!.uiSettings.isMyLocationButtonEnabled = true//设置默认定位按钮是否显示，非必需设置。
        mAMap!!.uiSettings.isZoomControlsEnabled = false
        mAMap!!.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
            override fun onCameraChange(cameraPosition: CameraPosition?) {
            }
            // Fires after a drag, after the locate button, and after a search result, so every new
            // center is geocoded and the pin bounces.
            override fun onCameraChangeFinish(cameraPosition: CameraPosition) {
                if (!isNeedGeocode) {
                    isNeedGeocode = true
                }
                doGeocodeSearch(cameraPosition.target)
                startJumpAnimation()
            }
        })
        // customize location point
        mAMap!!.setOnMyLocationChangeListener(object : AMap.OnMyLocationChangeListener {
            override fun onMyLocationChange(location: Location?) {
                println("**** address:$location")
                // Only Inner_3dMap_location carries a city code, so fixes of any other Location
                // type are ignored.
                if (location is Inner_3dMap_location) {
                    mLocation = location
                    mSelectLocation = LatLng(location.latitude, location.longitude)//初始作为地图中心点
                    cityCode = location.cityCode
                    doGeocodeSearch(LatLng(location.latitude, location.longitude));// 默认位置更新
                    startJumpAnimation()
                }
            }
        })
        mAMap!!.moveCamera(CameraUpdateFactory.zoomTo(17f))//缩放比例
        mAMap!!.setMyLocationEnabled(true);//可触发定位并显示当前位置
        mAMap!!.setOnMapLoadedListener(object : AMap.OnMapLoadedListener {
            // The projection needs a laid-out map, so the pin is placed only after load.
            override fun onMapLoaded() {
                addCenterMark()
            }
        })
    }

    override fun parseArguments(extras: Bundle?) {}

    override fun onResume() {
        super.onResume()
        mMapView.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    //添加屏幕中心图标
    private fun addCenterMark() {
        // setPositionByPixels pins the marker to a screen point, so it stays put while the map
        // pans. Its icon center sits 50 px above the map center.
        val cameraTarget = mAMap!!.cameraPosition.target
        val mapPoint = mAMap!!.projection.toScreenLocation(cameraTarget)
        screenMarker = mAMap?.addMarker(
            MarkerOptions().anchor(0.5f, 0.5f).icon(
                BitmapDescriptorFactory.fromBitmap(
                    BitmapFactory.decodeResource(
                        resources,
                        R.mipmap.message_arp
                    )
                )
            )
        )
        screenMarker?.setPositionByPixels(mapPoint.x, mapPoint.y - 50)
    }

    // 标点跳跃动画
    private fun startJumpAnimation() {
        if (screenMarker != null) {
            //根据屏幕距离计算需要移动的目标点
            val latLng = screenMarker!!.position
            val point = mAMap!!.projection.toScreenLocation(latLng)
            point.y -= dp2px(hostActivity, 125)
            val target = mAMap!!.projection.fromScreenLocation(point)
            //使用TranslateAnimation,填写一个需要移动的目标点
            val animation = TranslateAnimation(target)
            animation.setInterpolator(Interpolator { t ->
                // 模拟重加速度的interpolator
                if (t <= 0.5) {
                    (0.5f - 2 * (0.5 - t) * (0.5 - t)).toFloat()
                } else {
                    (0.5f - sqrt(((t - 0.5f) * (1.5f - t)).toDouble())).toFloat()
                }
            })
            //整个移动所需要的时间
            animation.setDuration(600)
            //设置动画
            screenMarker!!.setAnimation(animation)
            //开始动画
            screenMarker!!.startAnimation()
        }
    }

    // 移动到指定位置
    private fun moveMapCamera(lat: Double, lng: Double) {
        // Keeps the current zoom. When the animation ends, onCameraChangeFinish geocodes the new
        // center.
        if (mAMap != null) {
            mAMap!!.animateCamera(
                CameraUpdateFactory.newLatLngZoom(
                    LatLng(lat, lng),
                    mAMap!!.cameraPosition.zoom
                )
            )
        }
    }

    private fun doGeocodeSearch(latLng: LatLng) {
        // Each call builds its own searcher, so results of overlapping searches can arrive in any
        // order, and the last one to arrive sets the label and selection.
        val geocodeSearch = GeocodeSearch(hostActivity.applicationContext)
        geocodeSearch.getFromLocationAsyn(
            RegeocodeQuery(
                LatLonPoint(
                    latLng.latitude,
                    latLng.longitude
                ), 1000f, GeocodeSearch.AMAP
            )
        )
        geocodeSearch.setOnGeocodeSearchListener(object : GeocodeSearch.OnGeocodeSearchListener {
            override fun onRegeocodeSearched(result: RegeocodeResult?, rCode: Int) {
                // Only AMapException.CODE_AMAP_SUCCESS counts as success; any other code leaves the
                // city code, selected location and address labels as they were.
                if (rCode == AMapException.CODE_AMAP_SUCCESS) {
                    // A result counts only when it has a formatted address; that text fills the
                    // label, and the city goes into the tag that finish reads.
                    if (result?.regeocodeAddress != null && result.regeocodeAddress.formatAddress != null) {
                        val address: RegeocodeAddress? = result.regeocodeAddress
                        if(address != null){
                            cityCode = address.getCityCode()
                            mSelectLocation = latLng
                            tvLocation.setText(address.getFormatAddress())
                            tvLocation.setTag(address.getCity())
                        }
                    }
                }
            }

            // Forward geocoding is never requested here, so this callback does nothing.
            override fun onGeocodeSearched(geocodeResult: GeocodeResult?, rcode: Int) {}
        })
    }

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            // The keys "lat" and "lng" must match the bundle AddressSearchFragment returns.
            moveMapCamera(data!!.getDouble("lat"), data.getDouble("lng"))
        }
    }
}
