/*
 * Shows the guide layout, asks for storage and camera permissions, and opens HomeActivity only
 * after both a 1.5-second delay has passed and the permission success callback has run. Whichever
 * of the two finishes first sets canEnter, and the second starts HomeActivity and finishes this
 * screen. The denial callbacks only show a toast and never set canEnter, so a refused request
 * leaves the user on this screen.
 */
package com.mibenia.arscan;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.mibenia.arscan.permission.PermissionDenied;
import com.mibenia.arscan.permission.PermissionHelper;
import com.mibenia.arscan.permission.PermissionPermanentDenied;
import com.mibenia.arscan.permission.PermissionSucceed;

public class GuideActivity extends BaseActivity {

    /**
     * Ties the permission request to the annotated callbacks below, which each declare this same
     * request code.
     */
    private final int PERMISSION_CODE = 1;
    // Set by whichever of the splash delay or the permission grant finishes first; the second one opens the home screen
    private boolean canEnter = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        // The request is sent before the timer is posted, so the permission dialog and the
        // 1.5-second delay run at the same time.
        requestPermission();

        // A no-argument Handler binds to the looper of the calling thread, so the Runnable runs on
        // the main thread, the same thread as the permission callbacks, and canEnter needs no
        // locking.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (canEnter) {
                    GuideActivity.this.startActivity(new Intent(GuideActivity.this, HomeActivity.class));
                    GuideActivity.this.finish();
                } else {
                    canEnter = true;
                }

            }
        }, 1500);
    }


    private void requestPermission() {
        PermissionHelper
                .with(GuideActivity.this).requestCode(PERMISSION_CODE)
                .requestPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
                .request();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the system result unchanged to PermissionHelper so the annotated method that
        // matches the outcome can run.
        PermissionHelper.requestPermissionsResult(GuideActivity.this, requestCode, permissions, grantResults);
    }


    @PermissionDenied(requestCode = PERMISSION_CODE)
    private void onPermissionDenied() {
        Toast.makeText(this, "您拒绝了开启权限,可去设置界面打开", Toast.LENGTH_SHORT).show();
    }

    @PermissionPermanentDenied(requestCode = PERMISSION_CODE)
    private void onPermissionPermanentDenied() {
        Toast.makeText(this, "您选择了永久拒绝,可在设置界面重新打开", Toast.LENGTH_SHORT).show();
    }

    @PermissionSucceed(requestCode = PERMISSION_CODE)
    private void onPermissionSuccess() {
        // Mirrors the timer check: if the delay already set canEnter, navigate now; otherwise flag
        // it and let the timer navigate.
        try {
            if (canEnter) {
                GuideActivity.this.startActivity(new Intent(GuideActivity.this, HomeActivity.class));
                GuideActivity.this.finish();
            } else {
                canEnter = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
