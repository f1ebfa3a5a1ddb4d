/*
 * Works out whether the screen has a notch and keeps a notch height in pixels in static state that
 * the getters read. detectNotch must be called first. On Android P and above it checks the decor
 * view's display cutout and uses the status bar height as the notch height. Below P it lowercases
 * Build.MANUFACTURER and runs a matching vendor check, mostly by reflection into vendor classes or
 * system properties. Each check returns whether a notch was found and sets notchHeight only in
 * that case.
 */
package com.up.ads.unity;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.DisplayCutout;

import com.up.ads.tool.LogHelper;

import java.lang.reflect.Method;

/**
 * 刘海屏相关信息查询
 */
public class NotchHelper {
    /**
     * Set to true on every detectNotch call, even when no notch is found. It tells whether
     * detection ran, not whether a notch exists.
     */
    private static boolean initialized = false;
    // 刘海高度
    private static int notchHeight = 0;

    public static int getNotchHeight() {
        return notchHeight;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean detectNotch(Activity activity) {
        initialized = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutout cutout = activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
            if (cutout != null) {
                // The height comes from the status bar dimension, not from the cutout's bounds.
                notchHeight = getStatusBarHeight(activity);
                return true;
            }
        } else {
            String brand = Build.MANUFACTURER;
            // An empty manufacturer string means no vendor check can be chosen.
            if (TextUtils.isEmpty(brand)) {
                return false;
            }
            LogHelper.i("MANUFACTURER :" + brand);
            //适配华为刘海屏
            brand = brand.toLowerCase();
            if ("huawei".equals(brand)) {
                return checkHuawei(activity);
            } else if ("vivo".equals(brand)) {
                return checkVivo(activity);
            } else if ("oppo".equals(brand)) {
                return checkOppo(activity);
            } else if ("xiaomi".equals(brand)) {
                return checkXiaomi(activity);
            }
        }
        return false;
    }

    /**
     * Any reflection failure, such as a missing class or method, is swallowed and leaves the
     * result false. If the size array does not have exactly two entries, the height falls back to
     * a fixed 80.
     */
    private static boolean checkHuawei(Activity activity) {
        boolean ret = false;
        try {
            ClassLoader cl = activity.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            // The method is static, so the receiver passed to invoke is ignored.
            ret = (Boolean) get.invoke(HwNotchSizeUtil);
            if (ret) {
                get = HwNotchSizeUtil.getMethod("getNotchSize");
                int[] notchSize = (int[]) get.invoke(HwNotchSizeUtil);
                if (notchSize != null && notchSize.length == 2) {
                    notchHeight = notchSize[1];
                } else {
                    notchHeight = 80;
                }
            }
        } catch (Exception e) {
            // ignored
        }
        return ret;
    }

    private static boolean checkVivo(Activity activity) {
        boolean ret = false;
        try {
            ClassLoader cl = activity.getClassLoader();
            Class FtFeature = cl.loadClass("android.util.FtFeature");
            Method method = FtFeature.getMethod("isFeatureSupport", int.class);
            int vivo = 0x00000020;
            ret = (Boolean) method.invoke(FtFeature, vivo);
            if (ret) {
                // The notch height is inferred from the gap between the full screen height and the
                // decor view height. For example, screen 2280 and decor 2200 with a status bar of
                // 80 gives a gap of 80, equal to the status bar, so the height is 0. A decor of
                // 2180 gives a gap of 100, so the height is min(80, 100) = 80.
                int decorHeight = activity.getWindow().getDecorView().getHeight();
                Display display = activity.getWindowManager().getDefaultDisplay();
                Point size = new Point();
                // getRealSize, available from API 17, includes system decorations; older versions
                // fall back to getSize.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    display.getRealSize(size);
                } else {
                    display.getSize(size);
                }
                int screenHeight = size.y;
                int statusBarHeight = getStatusBarHeight(activity);
                if (screenHeight - decorHeight == statusBarHeight) {
                    notchHeight = 0;
                } else {
                    notchHeight = Math.min(statusBarHeight, screenHeight - decorHeight);
                }
            }
        } catch (Exception e) {
            // ignored
        }
        return ret;
    }

    private static boolean checkOppo(Activity activity) {
        // Only a package-manager feature query is used here, and a found notch gets a fixed height
        // of 80.
        boolean ret = activity.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
        if (ret) {
            notchHeight = 80;
        }
        return ret;
    }

    /**
     * Reads an integer system property by reflection, with a default of 0. A failure leaves ret at
     * 0, so the result is false.
     */
    private static boolean checkXiaomi(Activity activity) {
        int ret = 0;
        try {
            ClassLoader cl = activity.getClassLoader();
            @SuppressWarnings("rawtypes")
            Class SystemProperties = cl.loadClass("android.os.SystemProperties");
            //参数类型
            @SuppressWarnings("rawtypes")
            Class[] typeArgs = new Class[2];
            typeArgs[0] = String.class;
            typeArgs[1] = int.class;
            Method getInt = SystemProperties.getMethod("getInt", typeArgs);
            //参数
            Object[] valueArgs = new Object[2];
            valueArgs[0] = "ro.miui.notch";
            valueArgs[1] = 0;
            ret = (Integer) getInt.invoke(SystemProperties, valueArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ret == 1) {
            notchHeight = getStatusBarHeight(activity);
            // Heights below 89 are raised. A status bar of 60 gives max(65, 89) = 89, and one of
            // 86 gives max(91, 89) = 91. Heights of 89 or more are kept unchanged.
            if (notchHeight < 89) {
                notchHeight = Math.max(notchHeight + 5, 89);
            }
        }
        return ret == 1;
    }

    private static int getStatusBarHeight(Activity activity) {
        int statusBarHeight = 0;
        // getIdentifier returns 0 when the resource is missing, so the height stays 0.
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }
}
