/*
 * Stand-in for Google Play services, which draws the map behind play-services-maps: a Robolectric
 * shadow of SupportMapFragment (registered in robolectric.properties) that shows a plain empty
 * view where the map would be and answers getMapAsync with a GoogleMap over a stand-in map
 * delegate. The delegate keeps the markers added (position, title) and where the camera was
 * moved; it draws nothing.
 */
package com.dalverio.afm.United.host;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@Implements(SupportMapFragment.class)
public class PlayServicesMap {
    /** The markers added to the map, in order. */
    public final List<MarkerOptions> markers = new ArrayList<>();
    /** Where the camera was last moved, or null. */
    public CameraPosition camera;

    @Implementation
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }

    /** The map is ready once the main looper runs on, as Play services answers. */
    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        CameraUpdateFactory.zza(delegate(ICameraUpdateFactoryDelegate.class));
        GoogleMap map = new GoogleMap(delegate(IGoogleMapDelegate.class));
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    private <T> T delegate(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> answer(method, args)));
    }

    private Object answer(Method method, Object[] args) {
        switch (method.getName()) {
            case "addMarker":
                markers.add((MarkerOptions) args[0]);
                return null;
            case "newLatLngZoom":
                return ObjectWrapper.wrap(new CameraPosition((LatLng) args[0], (Float) args[1], 0, 0));
            case "moveCamera":
                camera = ObjectWrapper.unwrap((IObjectWrapper) args[0]);
                return null;
            default:
                throw new UnsupportedOperationException(method.getName());
        }
    }
}
