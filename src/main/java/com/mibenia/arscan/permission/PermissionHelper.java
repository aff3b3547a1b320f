/*
 * Runs permission requests configured builder-style. with, requestCode and requestPermissions only
 * set fields. request checks each permission and either calls the success method at once or asks
 * the system for the missing ones. The activity's permission-result arguments must then be handed
 * to requestPermissionsResult. That method picks one of the three annotations, and invoke calls
 * the activity's methods that carry it with the same request code.
 */
package com.mibenia.arscan.permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the permissions not yet granted and reports the outcome to the activity's method
 * annotated with PermissionSucceed, PermissionDenied or PermissionPermanentDenied for the same
 * request code.
 */
public class PermissionHelper {
    private final Activity mActivity;
    private int mRequestCode;
    /**
     * Empty by default, so request without permissions goes straight to the success method.
     */
    private String[] mPermissions = new String[0];

    private PermissionHelper(Activity activity) {
        mActivity = activity;
    }

    public static PermissionHelper with(Activity activity) {
        return new PermissionHelper(activity);
    }

    public PermissionHelper requestCode(int requestCode) {
        mRequestCode = requestCode;
        return this;
    }

    public PermissionHelper requestPermissions(String... permissions) {
        mPermissions = permissions;
        return this;
    }

    /**
     * When everything is granted already, the success method runs at once.
     */
    public void request() {
        List<String> missing = new ArrayList<String>();
        for (String permission : mPermissions) {
            if (mActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            invoke(mActivity, PermissionSucceed.class, mRequestCode);
        } else {
            // Only the permissions that are still missing are asked for.
            mActivity.requestPermissions(missing.toArray(new String[0]), mRequestCode);
        }
    }

    /**
     * A denied permission whose rationale the system no longer shows was denied for good.
     */
    public static void requestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array leaves both flags false, which leads to the denied method.
        boolean granted = grantResults.length > 0;
        boolean permanent = false;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                // One permanent refusal wins over ordinary refusals. For example, with one
                // permission granted and one denied without a rationale, the permanent-denied
                // method runs.
                if (!activity.shouldShowRequestPermissionRationale(permissions[i])) {
                    permanent = true;
                }
            }
        }
        if (granted) {
            invoke(activity, PermissionSucceed.class, requestCode);
        } else if (permanent) {
            invoke(activity, PermissionPermanentDenied.class, requestCode);
        } else {
            invoke(activity, PermissionDenied.class, requestCode);
        }
    }

    private static void invoke(Object target, Class<? extends Annotation> type, int requestCode) {
        // getDeclaredMethods sees methods of any visibility, but only those declared in the
        // activity's own class. Every matching method runs, not just the first.
        for (Method method : target.getClass().getDeclaredMethods()) {
            Annotation annotation = method.getAnnotation(type);
            if (annotation == null) {
                continue;
            }
            try {
                // The code is read reflectively because the three annotation types share no common
                // interface. Methods are invoked without arguments, so a method that takes
                // parameters throws here and the exception is only printed.
                if ((Integer) type.getMethod("requestCode").invoke(annotation) == requestCode) {
                    method.setAccessible(true);
                    method.invoke(target);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
