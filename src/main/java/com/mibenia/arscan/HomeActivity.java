/*
 * Runs a two-tab home screen (scan and introduce) whose one click listener swaps the detail panels
 * and highlight styling, starts a QR scanner for a result, and opens ARScamActivity. A scan result
 * whose text contains a fixed URL prefix is cut at its last slash, and the final segment goes to
 * ARRecordActivity as "videoID". Any other result shows a toast. post_file builds a multipart POST
 * with an optional video file and string form fields and sends it asynchronously with OkHttp.
 */
package com.mibenia.arscan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.yzq.zxinglibrary.android.CaptureActivity;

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

public class HomeActivity extends BaseActivity {
    private RelativeLayout rlScan;
    private RelativeLayout rlIntroduce;
    private RelativeLayout rlScanDatail;
    private ImageView ivScan;
    private ImageView ivIntroduce;
    private RelativeLayout rlIntroduceDatail;
    private TextView tvScan;
    private TextView tvIntroduce;
    private ImageView ivVideo;
    private ImageView ivBack;
    /**
     * Request code matched in onActivityResult to recognise results coming back from the scanner.
     */
    private int REQUEST_CODE_SCAN = 111;
    private ImageView ivReloadShow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        ivVideo = findViewById(R.id.iv_video);
        ivVideo.setOnClickListener(clickListener);
        ivReloadShow = findViewById(R.id.iv_reload);
        ivReloadShow.setOnClickListener(clickListener);

        ivScan = findViewById(R.id.iv_scan);
        ivIntroduce = findViewById(R.id.iv_introduce);
        tvScan = findViewById(R.id.tv_scan);
        tvIntroduce = findViewById(R.id.tv_introduce);
        rlScan = findViewById(R.id.rl_scan);
        rlScan.setOnClickListener(clickListener);
        rlIntroduce = findViewById(R.id.rl_introduce);
        rlIntroduce.setOnClickListener(clickListener);
        rlScanDatail = findViewById(R.id.rl_scan_detail);
        rlIntroduceDatail = findViewById(R.id.rl_introduce_detail);
        ivBack = findViewById(R.id.iv_back);
        ivBack.setOnClickListener(clickListener);


    }

    /**
     * One listener is shared by every clickable view and dispatches on view id, so a newly
     * registered view does nothing until it gets a case here.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Selecting the scan tab shows its detail panel, hides the other one, gives the
                // selected tab the grey background and yellow label, and resets the other tab to
                // white with a grey label.
                case R.id.rl_scan:
                    rlIntroduceDatail.setVisibility(View.GONE);
                    rlScanDatail.setVisibility(View.VISIBLE);
                    rlIntroduce.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    rlScan.setBackgroundColor(Color.parseColor("#ECECEC"));
                    ivIntroduce.setBackgroundResource(R.drawable.ic_introduce);
                    ivScan.setBackgroundResource(R.drawable.ic_scan);
                    tvIntroduce.setTextColor(Color.parseColor("#747474"));
                    tvScan.setTextColor(Color.parseColor("#FFC41E"));
                    break;
                // Exact mirror of the scan case, with the introduce tab selected and its pressed
                // icon shown.
                case R.id.rl_introduce:
                    rlIntroduceDatail.setVisibility(View.VISIBLE);
                    rlScanDatail.setVisibility(View.GONE);
                    rlIntroduce.setBackgroundColor(Color.parseColor("#ECECEC"));
                    rlScan.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    ivIntroduce.setBackgroundResource(R.drawable.ic_introduce_pressed);
                    ivScan.setBackgroundResource(R.drawable.ic_scan_normal);
                    tvIntroduce.setTextColor(Color.parseColor("#FFC41E"));
                    tvScan.setTextColor(Color.parseColor("#747474"));
                    break;
                case R.id.iv_video://跳转二维码扫描界面
                    startActivityForResult(new Intent(HomeActivity.this, CaptureActivity.class), REQUEST_CODE_SCAN);
                    break;
                case R.id.iv_back:
                    // Back reuses the scan-tab click, so the reset styling stays defined in one
                    // place.
                    rlScan.performClick();
                    break;
                case R.id.iv_reload:
                    startActivity(new Intent(HomeActivity.this, ARScamActivity.class));
                    break;

            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results from other request codes, and cancelled scans, are ignored.
        if (requestCode == REQUEST_CODE_SCAN && resultCode == Activity.RESULT_OK) {
            if (null != data) {
                String content = data.getStringExtra("codedContent");
                if (content.contains("https://qrvideo.example")) {
                    Intent intent = new Intent(HomeActivity.this, ARRecordActivity.class);
                    // Splitting on "/" keeps the last path segment: content ending in /v/abc123
                    // yields "abc123". Java's split drops trailing empty strings, so a trailing
                    // slash still yields "abc123".
                    String[] strings = content.split("\\/");
                    intent.putExtra("videoID", strings[strings.length - 1]);
                    startActivity(intent);
                } else
                    Toast.makeText(HomeActivity.this, "请扫描正确的二维码！", Toast.LENGTH_SHORT).show();
            }
        }
    }

    //上传文件
    protected void post_file(String url, Map<String, Object> map, File file) {
        // A fresh client is created on every call.
        OkHttpClient client = new OkHttpClient();


        // 构造请求体(使用 MultipartBody 来构造 RequestBody )
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);

        if (null != file) {
            RequestBody pic = RequestBody.create(MediaType.parse("video/*"), file);
            builder.addFormDataPart("video", file.getName(), pic);
        }
        if (null != map) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                // String.valueOf turns null keys or values into the text "null" rather than
                // failing.
                builder.addFormDataPart(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }

        // The activity is attached as the request tag.
        Request request = new Request.Builder().url(url).post(builder.build()).tag(this).build();

        // newBuilder keeps the base client's settings and only overrides the read timeout (5 s).
        // enqueue delivers the callbacks on an OkHttp background thread.
        client.newBuilder().readTimeout(5000, TimeUnit.MILLISECONDS).build().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed upload is only logged, and the user is not told.
                Log.i("uploader", "onFailure");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The body can be read only once, so it is stored before logging.
                    String str = response.body().string();
                    Log.i("uploader", response.message() + " , body " + str);
                    // Toasts must be shown from the main thread, hence the hop from the callback
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(HomeActivity.this, "上传成功", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    Log.i("uploader", response.message() + " error : body " + response.body().string());
                }
            }
        });
    }
}
