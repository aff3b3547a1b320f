package com.mibenia.arscan.garretix;

import android.app.Activity;
import android.media.MediaRecorder;
import android.util.Log;

import cn.garretix.PlayerView;

import java.io.File;

/**
 * Owns the screen's PlayerView and the recorder that films it.
 */
public class SamplePlayerViewWrapper {
    private static final String TAG = "SamplePlayerViewWrapper";
    private final Activity mActivity;
    private final PlayerView mPlayerView;
    private MediaRecorder mRecorder = null;
    private File mRecordFile = null;

    public SamplePlayerViewWrapper(Activity activity) {
        mActivity = activity;
        mPlayerView = new PlayerView(activity);
    }

    public PlayerView getPlayerView() {
        return mPlayerView;
    }

    public void onResume() {
        mPlayerView.onResume();
    }

    public void onPause() {
        mPlayerView.onPause();
    }

    public void dispose() {
        releaseRecorder();
        mPlayerView.dispose();
    }

    public boolean loadPackage(String localPath, PlayerView.OnLoadPackageFinish callback) {
        return mPlayerView.loadPackage(localPath, callback);
    }

    /**
     * Prepares a recorder of the view's size into a new .mp4 in the app's external files folder.
     */
    public void getReadyRecorder() {
        releaseRecorder();
        mRecordFile = new File(mActivity.getExternalFilesDir(null), System.currentTimeMillis() + ".mp4");
        MediaRecorder recorder = new MediaRecorder();
        try {
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setVideoSize(Math.max(mPlayerView.getWidth(), 2), Math.max(mPlayerView.getHeight(), 2));
            recorder.setOutputFile(mRecordFile.getAbsolutePath());
            recorder.prepare();
            mRecorder = recorder;
        } catch (Exception e) {
            Log.e(TAG, "recorder not ready: " + e);
            recorder.release();
        }
    }

    /**
     * False when no recorder is ready.
     */
    public boolean startRecord() {
        if (mRecorder == null) {
            return false;
        }
        mRecorder.start();
        return true;
    }

    /**
     * Ends the recording and gives the path of the recorded file.
     */
    public String stopRecord() {
        if (mRecorder != null) {
            mRecorder.stop();
            releaseRecorder();
        }
        return mRecordFile == null ? null : mRecordFile.getAbsolutePath();
    }

    private void releaseRecorder() {
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
    }
}
