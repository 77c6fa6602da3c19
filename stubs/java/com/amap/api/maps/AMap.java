/* Stand-in for the map SDK's AMap: a camera, markers and one location fix taken from the
   system properties stub.location.lat / stub.location.lng (default: the place list's first place). */
package com.amap.api.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewTreeObserver;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PlaceList;
import com.autonavi.amap.mapcore.Inner_3dMap_location;

import java.util.ArrayList;
import java.util.List;

public class AMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    final List<Marker> markers = new ArrayList<>();
    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera;
    private MyLocationStyle myLocationStyle;
    private OnCameraChangeListener cameraListener;
    private OnMyLocationChangeListener locationListener;
    private Location myLocation;
    private boolean locating;

    AMap(MapView view) {
        this.view = view;
        LatLonPoint first = PlaceList.all().get(0).getLatLonPoint();
        camera = new CameraPosition(new LatLng(first.getLatitude(), first.getLongitude()), 10f);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Location getMyLocation() {
        return myLocation;
    }

    public void moveCamera(CameraUpdate update) {
        camera = new CameraPosition(update.target != null ? update.target : camera.target,
                Float.isNaN(update.zoom) ? camera.zoom : update.zoom);
        view.invalidate();
        if (cameraListener != null) {
            cameraListener.onCameraChange(camera);
            cameraListener.onCameraChangeFinish(camera);
        }
    }

    /** No renderer to animate on: the camera moves at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        locationListener = listener;
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
    }

    public void setMyLocationEnabled(boolean enabled) {
        locating = enabled;
        // Each call that turns location on posts one fix to the main looper, and no further fixes
        // follow, whereas the SDK keeps locating at the style's interval. If location is turned
        // off before the posted task runs, no fix is delivered.
        if (enabled) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (locating) {
                    deliverFix();
                }
            });
        }
    }

    private void deliverFix() {
        LatLonPoint first = PlaceList.all().get(0).getLatLonPoint();
        double lat = Double.parseDouble(System.getProperty("stub.location.lat", String.valueOf(first.getLatitude())));
        double lng = Double.parseDouble(System.getProperty("stub.location.lng", String.valueOf(first.getLongitude())));
        Inner_3dMap_location fix = new Inner_3dMap_location("stub");
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setCityCode(PlaceList.nearest(new LatLonPoint(lat, lng)).getCityCode());
        myLocation = fix;
        if (myLocationStyle != null && myLocationStyle.getMyLocationType() == MyLocationStyle.LOCATION_TYPE_LOCATE) {
            moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(lat, lng)));
        }
        if (locationListener != null) {
            locationListener.onMyLocationChange(fix);
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    /** Called once the view has been laid out (at once if it already is). */
    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        if (view.isLaidOut()) {
            listener.onMapLoaded();
            return;
        }
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                listener.onMapLoaded();
            }
        });
    }
}
