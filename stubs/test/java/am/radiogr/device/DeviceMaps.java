/*
 * Device stand-in: the maps module of Google Play services, which the maps library asks for
 * (zzbz.zza) to draw Google's map (Robolectric has none). It hands the library a plain map that
 * draws nothing: it keeps the camera, zoom preference, padding, map type, UI settings, markers and
 * listeners it is given, moves the camera (then reports it idle, as the renderer does), and maps
 * the view linearly onto latitude and longitude for the visible region. Map views get a plain view;
 * bitmap descriptors hold their bitmap. A test taps the map or a marker as a user's tap reaches
 * the renderer.
 */
package am.radiogr.device;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IMapViewDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.internal.zzap;
import com.google.android.gms.maps.internal.zzaj;
import com.google.android.gms.maps.internal.zzar;
import com.google.android.gms.maps.internal.zzn;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(className = "com.google.android.gms.maps.internal.zzbz", isInAndroidSdk = false)
public class DeviceMaps {
    /**
     * Fixed limits; the real map's zoom range depends on the map type and on the imagery available
     * where it looks.
     */
    private static final float MIN_ZOOM = 2, MAX_ZOOM = 21;

    /** The map last handed to a map view. */
    public static DeviceMap map;

    /** The maps module: map views, camera updates and bitmap descriptors. */
    @Implementation
    protected static com.google.android.gms.maps.internal.zze zza(Context context) {
        return new Remote() {
            @Override
            Object answer(String name, Object[] args) {
                switch (name) {
                    case "zza":
                        if (args[1] instanceof GoogleMapOptions) { // a map view's map, for its context
                            return new MapView(ObjectWrapper.unwrap((IObjectWrapper) args[0])).as(IMapViewDelegate.class);
                        }
                        return unsupported(name);
                    case "zze": return CAMERA_UPDATES.as(ICameraUpdateFactoryDelegate.class);
                    case "zzf": return BITMAPS.as(com.google.android.gms.internal.maps.zze.class);
                    default: return unsupported(name);
                }
            }
        }.as(com.google.android.gms.maps.internal.zze.class);
    }

    /** A camera update: where it takes the camera of a map. */
    private interface CameraMove {
        CameraPosition from(DeviceMap map);
    }

    private static final Remote CAMERA_UPDATES = new Remote() {
        @Override
        Object answer(String name, Object[] args) {
            switch (name) {
                case "newLatLngZoom":
                    return ObjectWrapper.wrap((CameraMove) on -> CameraPosition.fromLatLngZoom((LatLng) args[0], (float) args[1]));
                case "newLatLngBounds":
                    // Fits the bounds on a linear grid of degrees; the real map fits them on its
                    // Mercator projection, so the zoom differs at high latitudes.
                    return ObjectWrapper.wrap((CameraMove) on -> on.fit((LatLngBounds) args[0], (int) args[1]));
                default: return unsupported(name);
            }
        }
    };

    private static final Remote BITMAPS = new Remote() {
        @Override
        Object answer(String name, Object[] args) {
            if (name.equals("zza") && args[0] instanceof Bitmap) { // fromBitmap
                return ObjectWrapper.wrap(args[0]);
            }
            return unsupported(name);
        }
    };

    private static class MapView extends Remote {
        private final View view;

        MapView(Context context) {
            view = new View(context);
        }

        @Override
        Object answer(String name, Object[] args) {
            switch (name) {
                case "getView": return ObjectWrapper.wrap(view);
                case "getMapAsync":
                    map = new DeviceMap(view);
                    IGoogleMapDelegate delegate = map.as(IGoogleMapDelegate.class);
                    // The map is handed over once it is loaded, after the caller's turn
                    new Handler(Looper.getMainLooper()).post(() -> call(() -> ((zzap) args[0]).zza(delegate)));
                    return null;
                default:
                    if (name.startsWith("on")) { // lifecycle
                        return null;
                    }
                    return unsupported(name);
            }
        }
    }

    public static class DeviceMap extends Remote {
        private final View view;
        private final float density;
        public CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
        public float maxZoomPreference = MAX_ZOOM;
        public int mapType = GoogleMap.MAP_TYPE_NORMAL;
        public int[] padding = new int[4];
        public final Map<String, Boolean> uiSettings = new HashMap<>();
        public final List<Marker> markers = new ArrayList<>();
        private final Map<String, Object> listeners = new HashMap<>();

        DeviceMap(View view) {
            this.view = view;
            density = view.getResources().getDisplayMetrics().density;
        }

        @Override
        Object answer(String name, Object[] args) {
            switch (name) {
                case "getCameraPosition": return camera;
                case "moveCamera":
                // Both jump straight to the target; the real animateCamera moves there over time
                // and also reports to the move-start and move listeners, which this map stores but
                // never calls.
                case "animateCamera":
                    CameraPosition to = ObjectWrapper.<CameraMove>unwrap((IObjectWrapper) args[0]).from(this);
                    camera = CameraPosition.fromLatLngZoom(to.target, Math.max(MIN_ZOOM, Math.min(maxZoomPreference, to.zoom)));
                    // The renderer reports the camera idle once it has drawn the new view
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (listeners.get("setOnCameraIdleListener") != null) {
                            call(((zzn) listeners.get("setOnCameraIdleListener"))::onCameraIdle);
                        }
                    });
                    return null;
                case "setMaxZoomPreference":
                    maxZoomPreference = (float) args[0];
                    return null;
                case "setMapType":
                    mapType = (int) args[0];
                    return null;
                case "setPadding":
                    padding = new int[]{(int) args[0], (int) args[1], (int) args[2], (int) args[3]};
                    return null;
                case "getUiSettings":
                    return new Remote() {
                        @Override
                        Object answer(String name, Object[] args) {
                            // Only setters are answered, stored under the setter's name without
                            // "set" (setZoomControlsEnabled as ZoomControlsEnabled); reading a
                            // setting back throws, unlike the real map.
                            if (name.startsWith("set")) {
                                uiSettings.put(name.substring(3), (Boolean) args[0]);
                                return null;
                            }
                            return unsupported(name);
                        }
                    }.as(IUiSettingsDelegate.class);
                case "getProjection":
                    return new Remote() {
                        @Override
                        Object answer(String name, Object[] args) {
                            return name.equals("getVisibleRegion") ? visibleRegion() : unsupported(name);
                        }
                    }.as(IProjectionDelegate.class);
                case "addMarker":
                    Marker marker = new Marker((MarkerOptions) args[0]);
                    markers.add(marker);
                    return marker.delegate;
                default:
                    if (name.startsWith("setOn") || name.equals("setInfoWindowAdapter")) {
                        listeners.put(name, args[0]);
                        return null;
                    }
                    return unsupported(name);
            }
        }

        /** View pixels per degree of latitude and longitude at the camera's zoom (256 dp span 360°). */
        private double pixelsPerDegree(float zoom) {
            // At zoom 0 the world's 360° of longitude span 256 dp, as on the real map, but
            // latitude uses the same linear scale instead of Mercator; density 2 at zoom 10 gives
            // 256·2·1024/360 ≈ 1456 px per degree.
            return 256 * density * Math.pow(2, zoom) / 360;
        }

        /** The region in view: the camera's target sits at the centre of the view within the padding. */
        private VisibleRegion visibleRegion() {
            double scale = pixelsPerDegree(camera.zoom);
            double x = padding[0] + (view.getWidth() - padding[0] - padding[2]) / 2.0;
            double y = padding[1] + (view.getHeight() - padding[1] - padding[3]) / 2.0;
            double west = camera.target.longitude - x / scale, east = camera.target.longitude + (view.getWidth() - x) / scale;
            // A view wider than the world reports the whole longitude range, and latitudes are not
            // held to the real map's limit of about ±85°.
            if (east - west >= 360) {
                west = -180;
                east = 180;
            }
            LatLng southWest = new LatLng(camera.target.latitude - (view.getHeight() - y) / scale, west);
            LatLng northEast = new LatLng(camera.target.latitude + y / scale, east);
            return new VisibleRegion(southWest, new LatLng(southWest.latitude, northEast.longitude),
                    new LatLng(northEast.latitude, southWest.longitude), northEast, new LatLngBounds(southWest, northEast));
        }

        /** The camera that shows the bounds as large as they fit within the padding and the margin. */
        private CameraPosition fit(LatLngBounds bounds, int margin) {
            int width = view.getWidth() - padding[0] - padding[2] - 2 * margin;
            int height = view.getHeight() - padding[1] - padding[3] - 2 * margin;
            if (width <= 0 || height <= 0) {
                throw new IllegalStateException("View size is too small after padding is applied");
            }
            double longitudes = (bounds.northeast.longitude - bounds.southwest.longitude + 360) % 360;
            double latitudes = bounds.northeast.latitude - bounds.southwest.latitude;
            double scale = Math.min(width / longitudes, height / latitudes);
            return CameraPosition.fromLatLngZoom(bounds.getCenter(), (float) (Math.log(scale / pixelsPerDegree(0)) / Math.log(2)));
        }

        /** A user's tap on the map where no marker is. */
        public void tap(LatLng position) {
            // Calls the click listener directly, without the real map's check for a marker under
            // the point; with no listener set it throws instead of ignoring the tap.
            call(() -> ((zzaj) listeners.get("setOnMapClickListener")).onMapClick(position));
        }

        /** A user's tap on a marker. */
        public void tap(Marker marker) {
            // The listener's answer is ignored, so the real default of centring on the marker and
            // opening its info window never happens; with no listener set it throws.
            call(() -> ((zzar) listeners.get("setOnMarkerClickListener")).zza(marker.delegate));
        }

        public class Marker extends Remote {
            private final zzt delegate = as(zzt.class);
            public LatLng position;
            public String title;
            public Object icon;
            private Object tag;

            Marker(MarkerOptions options) {
                position = options.getPosition();
                title = options.getTitle();
                icon = options.getIcon() == null ? null : ObjectWrapper.unwrap(options.getIcon().zzb());
            }

            @Override
            Object answer(String name, Object[] args) {
                switch (name) {
                    case "remove":
                        markers.remove(this);
                        return null;
                    case "getPosition": return position;
                    case "setPosition":
                        position = (LatLng) args[0];
                        return null;
                    case "zzg": // setIcon
                        icon = ObjectWrapper.unwrap((IObjectWrapper) args[0]);
                        return null;
                    case "zze": // setTag
                        tag = ObjectWrapper.unwrap((IObjectWrapper) args[0]);
                        return null;
                    case "zzk": return ObjectWrapper.wrap(tag); // getTag
                    case "zzj": // equals (another marker), hashCode
                        return args.length == 1 ? (Object) (args[0] == delegate) : System.identityHashCode(this);
                    default: return unsupported(name);
                }
            }
        }
    }

    /** A library interface implemented by answer(name, args). */
    private abstract static class Remote implements InvocationHandler {
        abstract Object answer(String name, Object[] args);

        <T> T as(Class<T> type) {
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this));
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
            if (method.getDeclaringClass() == Object.class) { // equals, hashCode, toString
                return method.invoke(this, args);
            }
            return answer(method.getName(), args == null ? new Object[0] : args);
        }

        static Object unsupported(String name) {
            throw new UnsupportedOperationException(name);
        }
    }

    private interface RemoteCall {
        void run() throws Exception;
    }

    private static void call(RemoteCall call) {
        try {
            call.run();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
