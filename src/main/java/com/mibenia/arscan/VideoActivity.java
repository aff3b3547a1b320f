/*
 * Shows a recorded video whose path and id arrive as intent extras, lets the user play and pause
 * it, have the media scanner index it, and upload a video picked from the gallery. Playback is
 * prepared in onResume and toggled by the play icon and by taps on the video. Uploading runs in
 * stages: the upload icon opens an overlay, its confirm icon launches the picker with request code
 * 1, onActivityResult shows a loading state and calls post_file, and post_file's OkHttp callback
 * switches the overlay to a success or failure background. The confirm icon's listener is replaced
 * at each stage, so what it does depends on the last stage reached.
 */
package com.mibenia.arscan;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.mibenia.arscan.util.GetPathFromUri;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class VideoActivity extends BaseActivity {

    private RelativeLayout rlAnim;
    private ImageView ivAnim;
    private ImageView ivBack;
    private ImageView ivPlay;
    private ImageView ivSave;
    private ImageView ivUpload;

    private RelativeLayout rlUpload;
    private ImageView ivSure;
    private ImageView ivLoadong;
    private RelativeLayout rlLoading;


    private final String TAG = "Activity3D";

    private Button btnSure;
    private RelativeLayout rlDialog;
    private RelativeLayout rlResult;

    /**
     * Replaced in onCreate by the intent extra of the same name, then used as the last path
     * segment of the upload URL.
     */
    private String videoID = "1";

    private VideoView vvVideo;
    private RelativeLayout rlShare;

    private RelativeLayout rlUploadBg;

    /**
     * Set by the first save, so later taps only show a toast instead of broadcasting again; it
     * starts false in each new activity instance.
     */
    private boolean hasSave = false;

    /**
     * Created while the activity is constructed on the main thread, so the runnable that onResume
     * posts runs on the UI thread.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        ivBack = findViewById(R.id.iv_back);
        ivAnim = findViewById(R.id.iv_anim);

        rlAnim = findViewById(R.id.rl_anim);
        // A linear interpolator gives the animation a constant rate; the same setup is repeated
        // below for the loading indicator.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim);
        LinearInterpolator linearInterpolator = new LinearInterpolator();
        animation.setInterpolator(linearInterpolator);
        ivAnim.startAnimation(animation);

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        rlUpload = findViewById(R.id.rl_upload);
        rlUploadBg = findViewById(R.id.rl_upload_bg);


        ivSure = findViewById(R.id.iv_sure);
        rlLoading = findViewById(R.id.rl_loading_two);

        ivLoadong = findViewById(R.id.riv_loading_two);
        Animation loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
        LinearInterpolator loadingInterpolator = new LinearInterpolator();
        loadingAnimation.setInterpolator(loadingInterpolator);
        ivLoadong.startAnimation(loadingAnimation);

        // Both extras are read only here; onResume and the save handler use videoPath, and the
        // upload URL uses videoID.
        videoPath = getIntent().getStringExtra("videoPath");
        videoID = getIntent().getStringExtra("videoID");

        rlShare = findViewById(R.id.rl_share);


        ivPlay = findViewById(R.id.iv_play);
        ivSave = findViewById(R.id.iv_save);
        ivUpload = findViewById(R.id.iv_upload);
        vvVideo = findViewById(R.id.vv_video);

        // Play and pause are split across two views: the icon starts playback and hides itself, a
        // tap on the video pauses and shows the icon, and reaching the end shows it too.
        ivPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vvVideo.start();
                vvVideo.requestFocus();
                ivPlay.setVisibility(View.GONE);
            }
        });

        vvVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vvVideo.pause();
                ivPlay.setVisibility(View.VISIBLE);
            }
        });
        vvVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                ivPlay.setVisibility(View.VISIBLE);
            }
        });

        ivSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasSave) {
                    showToast("已保存！");
                } else {
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + videoPath));
                    sendBroadcast(intent);
                    showToast("保存成功！");
                    hasSave = true;
                }

            }
        });
        ivUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the overlay to its first stage and rebinds the confirm icon to the
                // picker, which is needed because a finished or failed upload leaves that icon set
                // only to close the overlay.
                rlUploadBg.setVisibility(View.VISIBLE);
                rlUpload.setBackgroundResource(R.drawable.bg_uploading);
                ivSure.setVisibility(View.VISIBLE);
                rlLoading.setVisibility(View.GONE);
                ivSure.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_PICK, null);
                        intent.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");
                        // Request code 1 is the one onActivityResult checks; the overlay stays
                        // hidden while the picker is open and reappears only if a video comes
                        // back.
                        startActivityForResult(intent, 1);
                        rlUploadBg.setVisibility(View.GONE);
                    }
                });
            }
        });
        rlShare.setVisibility(View.VISIBLE);


        rlDialog = findViewById(R.id.rl_dialog);
        rlResult = findViewById(R.id.rl_dialog_result);

        btnSure = findViewById(R.id.btn_sure);
        btnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rlDialog.setVisibility(View.GONE);
            }
        });


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a picker result with RESULT_OK is handled; after a cancelled pick the overlay stays
        // hidden, as the confirm tap left it.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            // Turns the picked content URI into a file path, because post_file uploads from a
            // File.
            String path = GetPathFromUri.getPath(this, uri);
            Log.e("UploadLog", path);
            showToast(path);

            rlUploadBg.setVisibility(View.VISIBLE);
            ivSure.setVisibility(View.GONE);
            rlLoading.setVisibility(View.VISIBLE);
            try {
                // The base address comes from the upload.server system property, or a built-in
                // default, followed by update/video/ and the video id. post_file only enqueues the
                // call, so this catch sees errors raised while building the request; network
                // results arrive in the callback.
                post_file(System.getProperty("upload.server", "https://ar-upload.example/") + "update/video/" + videoID, null, new File(path));
            } catch (Exception e) {
                e.printStackTrace();
                // Shows the same failure state as the callback's error paths, with the confirm
                // icon only closing the overlay.
                rlUpload.setBackgroundResource(R.drawable.bg_dialog_fail);
                rlLoading.setVisibility(View.GONE);
                ivSure.setVisibility(View.VISIBLE);
                ivSure.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rlUploadBg.setVisibility(View.GONE);
                    }
                });
            }

        }
    }

    /**
     * Empty until onCreate copies the videoPath extra into it.
     */
    private String videoPath = "";

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning to the activity reloads the video, starts it and 200
        // ms later pauses it with the play icon shown; playback does not continue by itself after
        // a resume.
        if (vvVideo != null) {
            vvVideo.setVideoPath(videoPath);
            vvVideo.requestFocus();
            vvVideo.start();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ivPlay.setVisibility(View.VISIBLE);
                    vvVideo.pause();
                }
            }, 200);
        }

    }

    /**
     * Builds a multipart form POST and enqueues it, returning at once; results come back on an
     * OkHttp worker thread, so every view change goes through runOnUiThread. The file goes in a
     * part named video under its own file name, and each params entry becomes a text part through
     * String.valueOf, so a null key or value is sent as the text null. Either argument may be null
     * to leave that part out.
     */
    protected void post_file(String url, Map<String, Object> params, File imgFile) {

        OkHttpClient httpclient = new OkHttpClient();
        MultipartBody.Builder multipartBody = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (imgFile != null) {
            RequestBody file = RequestBody.create(MediaType.parse("video/*"), imgFile);
            multipartBody.addFormDataPart("video", imgFile.getName(), file);

        }
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                multipartBody.addFormDataPart(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
        Request request = new Request.Builder().url(url).post(multipartBody.build()).tag(this).build();
        // Derived from the default client with a 5000 ms read timeout; a server silent for that
        // long ends in onFailure.
        OkHttpClient uploadClient = httpclient.newBuilder().readTimeout(5000, TimeUnit.MILLISECONDS).build();
        uploadClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network error or timeout shows the failure background, as an HTTP error does.
                Log.i("UploadLog", "onFailure");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rlUpload.setBackgroundResource(R.drawable.bg_dialog_fail);
                        rlLoading.setVisibility(View.GONE);
                        ivSure.setVisibility(View.VISIBLE);
                        ivSure.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                rlUploadBg.setVisibility(View.GONE);
                            }
                        });
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read for every response, before the status check, but logged only on
                // success; any status outside 200 to 299 takes the failure branch.
                String body = response.body().string();

                if (response.isSuccessful()) {
                    Log.i("UploadLog", response.message() + " , body " + body);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The success background stays shown until the confirm icon is tapped
                            // to close the overlay.
                            rlUpload.setBackgroundResource(R.drawable.bg_dialog_success);
                            rlLoading.setVisibility(View.GONE);
                            ivSure.setVisibility(View.VISIBLE);
                            ivSure.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    rlUploadBg.setVisibility(View.GONE);
                                }
                            });
                        }
                    });

                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            rlUpload.setBackgroundResource(R.drawable.bg_dialog_fail);
                            rlLoading.setVisibility(View.GONE);
                            ivSure.setVisibility(View.VISIBLE);
                            ivSure.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    rlUploadBg.setVisibility(View.GONE);
                                }
                            });
                        }
                    });
                }

            }
        });
    }
}
