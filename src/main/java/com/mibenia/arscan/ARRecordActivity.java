/*
 * Screen that records the AR player. onCreate puts the wrapper's PlayerView into the preview
 * container. It then has OCUtil copy the EZP package out of the app's assets, loads that package
 * into the player, and only after loading prepares the recorder. Until that chain finishes,
 * startRecord returns false, so the record button does nothing. The lifecycle callbacks forward to
 * the wrapper so the view pauses, resumes and is disposed along with the activity.
 */
package com.mibenia.arscan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.garretix.PlayerView;

import com.easy.occlient.LoaderEZPLisener;
import com.easy.occlient.OCUtil;
import com.mibenia.arscan.garretix.SamplePlayerViewWrapper;

import java.io.IOException;

/**
 * Records the AR scene for the scanned video: the first tap on the record button starts, the
 * second stops and opens VideoActivity with the recorded file and the videoID.
 */
public class ARRecordActivity extends BaseActivity {

    private SamplePlayerViewWrapper mPlayerView = null;
    private String videoID;
    /**
     * True only while a recording that actually started is running; it decides whether a tap
     * starts or stops.
     */
    private boolean recording = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ar_record);
        videoID = getIntent().getStringExtra("videoID");

        mPlayerView = new SamplePlayerViewWrapper(this);
        ViewGroup previewGroup = findViewById(R.id.preview);
        previewGroup.addView(mPlayerView.getPlayerView(),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView ivRecord = findViewById(R.id.iv_record);
        ivRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!recording) {
                    // Storing the result means a tap that could not start recording leaves the
                    // flag off, so the next tap tries to start again instead of stopping.
                    recording = mPlayerView.startRecord();
                } else {
                    recording = false;
                    Intent intent = new Intent(ARRecordActivity.this, VideoActivity.class);
                    // stopRecord also prepares a fresh recorder, so returning from VideoActivity
                    // allows another recording without reloading the package.
                    intent.putExtra("videoPath", mPlayerView.stopRecord());
                    intent.putExtra("videoID", videoID);
                    startActivity(intent);
                }
            }
        });

        try {
            // If the asset cannot be opened, the IOException is only printed and no recorder is
            // ever prepared.
            OCUtil.getInstent().loaderEZP(
                    OCUtil.getInstent().EZP_NAME,
                    getAssets().open(OCUtil.getInstent().EZP_NAME),
                    new LoaderEZPLisener() {
                        @Override
                        public void onSucess(String ezpPathAbsolute) {
                            mPlayerView.loadPackage(ezpPathAbsolute, new PlayerView.OnLoadPackageFinish() {
                                @Override
                                public void onFinish() {
                                    // The recorder reads the view's width and height at this
                                    // moment, so the video has the size the view had when loading
                                    // finished.
                                    mPlayerView.getReadyRecorder();
                                }
                            });
                        }

                        @Override
                        public void fail() {

                        }
                    });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mPlayerView != null)
            mPlayerView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mPlayerView != null)
            mPlayerView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // dispose releases the recorder before the view itself.
        if (mPlayerView != null)
            mPlayerView.dispose();
    }
}
