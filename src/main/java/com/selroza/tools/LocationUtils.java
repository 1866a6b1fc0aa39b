/*
 * Lazily created singleton that caches one device Location. updateLocation picks a provider
 * (network first, then GPS, then the best match for the criteria) and reads that provider's last
 * known fix. If there is none, it registers a listener that unregisters itself on the first
 * update. getLocation rereads the last known fix, but only after updateLocation has set provider
 * and locationManager. Once location is non-null, updateLocation returns the cached value without
 * querying again. The listener never stores the fixes it receives.
 */
package com.selroza.tools;

import com.selroza.risk.assist.info.info_get.common.LorasLogUtil;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.List;

public class LocationUtils {


    private final static String     TAGTEST    = "HTTPDNS_TEST";
    private static LocationUtils instance;
    private static final Object lock = new Object();

    /**
     * Builds the instance under lock on first use. Later calls return the same object.
     */
    public static LocationUtils newInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new LocationUtils();
                }
            }
        }
        return instance;
    }

    private Location location;
    private LocationManager locationManager;
    String provider;

    public Location updateLocation(final Context context) {
        LorasLogUtil.i(TAGTEST, "updateLocation");
        // Queries only when nothing is cached. A non-null location goes straight to the return.
        if (null == location) {
            try {
                locationManager = (LocationManager) context
                        .getSystemService(Context.LOCATION_SERVICE);
                if (null == locationManager) {
                    return null;
                }
                getProvider();
                if (null == provider) {
                    LorasLogUtil.i(TAGTEST, "provider null");
                    return null;
                }
                LorasLogUtil.i(TAGTEST, "provider =" + provider);
                // Missing location permission makes this throw a SecurityException. The catch
                // below then logs it and returns the current field, which is null here.
                location = locationManager.getLastKnownLocation(provider);
                // 定位信息为空
                if (null == location) {
                    // 让 LocationManager 周期性地通知监听器以更新当前位置
                    locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
                }
            } catch (Exception e) {
                // 发生异常返回空
                LorasLogUtil.e(TAGTEST, "updateLocation exception");
            }
        }
        return location;
    }

    /**
     * 获取最后所知的位置
     */
    public Location getLocation() {
        // Needs an earlier updateLocation call that got past the provider lookup. Otherwise both
        // fields are null.
        if (null == provider || null == locationManager) {
            LorasLogUtil.i(TAGTEST, "provider null");
            return null;
        }
        try {
            // Overwrites the cached field, so the next updateLocation returns this value,
            // including a null.
            location = locationManager.getLastKnownLocation(provider);
            if (null != location) {
                LorasLogUtil.i(TAGTEST, "getLocation not null");
            } else {
                LorasLogUtil.i(TAGTEST, "getLocation  null");
            }
        } catch (Exception e) {
            // 发生异常返回空
            LorasLogUtil.e(TAGTEST, "getLocation exception");
            return null;
        }
        return location;
    }

    /**
     * 位置提供者
     */
    private void getProvider() {
        Criteria criteria = new Criteria();
        // 获得较好的精度
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        // 不需要获取海拔方向
        criteria.setAltitudeRequired(false);
        // 不需要获取方位方向
        criteria.setBearingRequired(false);
        // 允许有花费
        criteria.setCostAllowed(true);
        // 低功耗
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        // 从可用的位置提供器中，匹配以上标准的最佳提供器
        List<String> providers = locationManager.getProviders(true);
        // Network is preferred over GPS no matter what the criteria say. The criteria are used
        // only when neither provider is enabled. getBestProvider with enabledOnly true may return
        // null, and updateLocation checks for that.
        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        } else if (providers.contains(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        } else if (locationManager != null){
            provider = locationManager.getBestProvider(criteria, true);
        }
    }

    /**
     * 位置监听器
     */
    private final LocationListener locationListener = new LocationListener() {

        @Override
        public void onStatusChanged(String p, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String p) {

        }

        @Override
        public void onProviderDisabled(String p) {
            // Stores the given provider name in the shared provider field, which getLocation reads
            // on its next call.
            provider = p;
        }

        // The first update stops all further updates. The Location passed in is discarded, so it
        // shows up only through a later getLastKnownLocation call.
        @Override
        public void onLocationChanged(Location lo) {
            // 位置发生变化
            removeUpdate();
        }
    };

    /**
     * 移除位置变化更新
     */
    final void removeUpdate() {
        // Guards against a call made before updateLocation has assigned locationManager.
        if (locationManager != null) {
            LorasLogUtil.i(TAGTEST, "removeUpdate");
            locationManager.removeUpdates(locationListener);
        }
    }

}
