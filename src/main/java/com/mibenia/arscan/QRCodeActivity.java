/*
 * Shows a two-tab screen (scan and introduce) with a scan-line image that slides vertically in an
 * endless loop. A shared click listener switches which detail panel is visible and which tab is
 * highlighted, and back reselects the scan tab.
 */
package com.mibenia.arscan;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibenia.arscan.util.DensityUtil;

public class QRCodeActivity extends BaseActivity {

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
    private ImageView ivLine;
    private ImageView ivReloadShow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);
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

        ivLine = findViewById(R.id.iv_line);
        // This constructor takes absolute pixel deltas from the view's laid-out position, so the
        // line moves from dip2px(100) above to dip2px(100) below it. If dip2px returns 200, each
        // pass covers 400 px.
        TranslateAnimation translateAnimation = new TranslateAnimation(
                0, 0,
                -DensityUtil.dip2px(this, 100), DensityUtil.dip2px(this, 100)
        );
        // Each top-to-bottom sweep lasts 2 seconds.
        translateAnimation.setDuration(2000);
        // The default repeat mode is restart, so the line jumps back to the top after every sweep
        // instead of reversing.
        translateAnimation.setRepeatCount(Animation.INFINITE);
        // Attaching the animation alone does not start it. startNow sets its start time to the
        // current moment so it runs from the first frame drawn.
        ivLine.setAnimation(translateAnimation);
        translateAnimation.startNow();


    }

    /**
     * Dispatches on view id. Only the two tabs and back have cases, so clicks on other registered
     * views fall through without effect.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Highlights the scan tab with a grey background and yellow label, shows its
                // detail panel, and resets the introduce tab to white with a grey label.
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
                // Mirror of the scan case, with the introduce tab selected and its pressed icon
                // shown.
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
                case R.id.iv_back:
                    // Back simulates a scan-tab click, so the reset styling stays defined in one
                    // place.
                    rlScan.performClick();
                    break;
            }
        }
    };
}
