/*
 * Wraps one PlayerView and records what it renders into an MP4 file. getReadyRecorder prepares a
 * MediaRecorder fed from a Surface. startRecord starts that recorder and adds a RecordNode as a
 * post-render node, which copies each finished frame into the surface. stopRecord removes the
 * node, has its EGL surface destroyed through queueEvent, stops the recorder and prepares the next
 * one. The calls therefore go ready, start, stop, ready again. dispose releases the recorder
 * before the view.
 */
package com.mibenia.arscan.garretix;

import android.app.Activity;
import android.media.MediaRecorder;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES30;
import android.util.Log;
import android.view.Surface;

import cn.garretix.IRenderNode;
import cn.garretix.PlayerView;

import java.io.File;

/**
 * Owns the screen's PlayerView and the recorder that films it.
 */
public class SamplePlayerViewWrapper {
    private static final String TAG = "SamplePlayerViewWrapper";
    private final Activity mActivity;
    private final PlayerView mPlayerView;
    /**
     * Non-null only when a recorder was prepared without error.
     */
    private MediaRecorder mRecorder = null;
    /**
     * The file of the current or next recording. It is replaced every time getReadyRecorder runs.
     */
    private File mRecordFile = null;
    /**
     * Non-null only between startRecord and stopRecord.
     */
    private RecordNode mRecordNode = null;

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
        // The previous recorder, which may already be stopped by stopRecord, is released so that
        // only one recorder is held at a time.
        releaseRecorder();
        // The name comes from the current time in milliseconds, so each recording gets its own
        // file.
        mRecordFile = new File(mActivity.getExternalFilesDir(null), System.currentTimeMillis() + ".mp4");
        MediaRecorder recorder = new MediaRecorder();
        try {
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            // The size is kept at least 2 on each side, so a view with no layout yet (0 by 0) asks
            // for 2 by 2 instead of 0.
            recorder.setVideoSize(Math.max(mPlayerView.getWidth(), 2), Math.max(mPlayerView.getHeight(), 2));
            recorder.setOutputFile(mRecordFile.getAbsolutePath());
            recorder.prepare();
            // Assigned only after prepare succeeds, so after a failure startRecord sees null and
            // returns false.
            mRecorder = recorder;
        } catch (Exception e) {
            Log.e(TAG, "recorder not ready: " + e);
            // The half-configured recorder is freed; mRecorder stays null because releaseRecorder
            // already cleared it.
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
        // With a SURFACE video source, the recorder's input surface exists once it is prepared;
        // the node draws into it.
        mRecordNode = new RecordNode(mRecorder.getSurface());
        mPlayerView.addPostRenderNode(mRecordNode);
        return true;
    }

    /**
     * Ends the recording, gives the path of the recorded file and prepares the next recorder.
     */
    public String stopRecord() {
        // The path is read before getReadyRecorder below replaces mRecordFile with the next file's
        // name.
        String path = mRecordFile == null ? null : mRecordFile.getAbsolutePath();
        if (mRecordNode != null) {
            final RecordNode node = mRecordNode;
            mRecordNode = null;
            // The node is taken out of the view before its surface is destroyed. The destruction
            // goes through queueEvent instead of running on this thread.
            mPlayerView.removePostRenderNode(node);
            mPlayerView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    node.release();
                }
            });
        }
        if (mRecorder != null) {
            // stop finishes the file. getReadyRecorder then releases this recorder and prepares a
            // new one.
            mRecorder.stop();
            getReadyRecorder();
        }
        return path;
    }

    private void releaseRecorder() {
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
    }

    /**
     * Copies each frame the engine drew into the recorder's input surface, on the GL thread: an EGL
     * window surface on it with the view's display, config and context is made the draw surface,
     * the view's frame is blitted into it, and the view's own surfaces are made current again.
     */
    private static class RecordNode extends IRenderNode {
        private final Surface mInput;
        /**
         * Kept so that release can destroy the surface outside onRender, when no display is
         * current.
         */
        private EGLDisplay mDisplay = null;
        private EGLSurface mSurface = null;

        RecordNode(Surface input) {
            mInput = input;
        }

        @Override
        public void onRender(int width, int height, int type) {
            EGLDisplay display = EGL14.eglGetCurrentDisplay();
            EGLContext context = EGL14.eglGetCurrentContext();
            EGLSurface draw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
            // The view's current surfaces are saved so they can be made current again after the
            // copy.
            EGLSurface read = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
            // The window surface is made lazily on the first frame, because the display and
            // context it must match are only current here.
            if (mSurface == null) {
                int[] configId = new int[1];
                // The config is looked up by the context's own config id, so the new surface is
                // compatible with the context.
                EGL14.eglQueryContext(display, context, EGL14.EGL_CONFIG_ID, configId, 0);
                EGLConfig[] configs = new EGLConfig[1];
                EGL14.eglChooseConfig(display, new int[]{EGL14.EGL_CONFIG_ID, configId[0], EGL14.EGL_NONE}, 0,
                        configs, 0, 1, new int[1], 0);
                mDisplay = display;
                mSurface = EGL14.eglCreateWindowSurface(display, configs[0], mInput, new int[]{EGL14.EGL_NONE}, 0);
            }
            // Drawing goes to the recorder's surface while reading stays on the view's surface, so
            // the blit copies the view's frame across.
            EGL14.eglMakeCurrent(display, mSurface, read, context);
            // Source and destination rectangles are equal, so there is no scaling; the recorder
            // was sized to the view.
            GLES30.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height,
                    GLES30.GL_COLOR_BUFFER_BIT, GLES30.GL_NEAREST);
            // Each frame is stamped with the current time in nanoseconds for the encoder.
            EGLExt.eglPresentationTimeANDROID(display, mSurface, System.nanoTime());
            EGL14.eglSwapBuffers(display, mSurface);
            EGL14.eglMakeCurrent(display, draw, read, context);
        }

        void release() {
            // A node that never rendered has no surface to destroy.
            if (mSurface != null) {
                EGL14.eglDestroySurface(mDisplay, mSurface);
                mSurface = null;
            }
        }
    }
}
