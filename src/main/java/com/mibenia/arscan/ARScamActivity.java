/*
 * Drives an AR camera screen that shows a player view, loads AR packages into it and talks to the
 * scene through a message client whose messages go to "TS". Setup requests storage and camera
 * permissions; once they are granted a bundled package from assets is loaded. Two seconds after
 * creation a remote client is configured and a base AR asset is fetched by id. Later messages from
 * the scene can trigger further asset loads. Snapshots of the player can be saved to external
 * storage or shared to WeChat, and the back button steps back through the share panel, the scene
 * and the scan panel in turn.
 */
package com.mibenia.arscan;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.garretix.GarreTixDictionary;
import cn.garretix.Message;
import cn.garretix.MessageClient;
import cn.garretix.PlayerView;
import cn.garretix.player.OnReceivedCallback;

import com.easy.occlient.LoaderEZPLisener;
import com.easy.occlient.OCARAsset;
import com.easy.occlient.OCARBinding;
import com.easy.occlient.OCClient;
import com.easy.occlient.OCUtil;
import com.easy.occlient.net.AsyncCallback;
import com.mibenia.arscan.garretix.MessageID;
import com.mibenia.arscan.garretix.SamplePlayerViewWrapper;
import com.mibenia.arscan.permission.PermissionDenied;
import com.mibenia.arscan.permission.PermissionHelper;
import com.mibenia.arscan.permission.PermissionPermanentDenied;
import com.mibenia.arscan.permission.PermissionSucceed;
import com.mibenia.arscan.util.DensityUtil;
import com.mibenia.arscan.util.PreferenceUtils;
import com.mibenia.arscan.util.Util;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Implements IWXAPIEventHandler so the WeChat SDK can deliver incoming requests to onReq and share
 * results to onResp.
 */
public class ARScamActivity extends BaseActivity implements IWXAPIEventHandler {

	private final String TAG = ARScamActivity.class.getSimpleName();
	private static final int THUMB_SIZE = 1;
	private IWXAPI api;
	private Bitmap mBitmap;
	/**
	 * Owns the player view; it is paused, resumed and disposed along with the activity lifecycle.
	 */
	private SamplePlayerViewWrapper mPlayerView = null;
	/**
	 * Stays null until conectionOCClient1 runs, two seconds after onCreate, so the click handlers
	 * that send messages rely on that delay having passed.
	 */
	MessageClient mTheMessageClient = null;
	private final HashMap<String, OCARBinding> mTheARBindingsDict = new HashMap<String, OCARBinding>();
	private final int PERMISSION_CODE = 1;
	private final String LOCAL_EZP_NAME = "cube.ezp";
	private ViewGroup previewGroup;
	private int mTargetScene = 0;

	private ImageView mIvSnapShot;
	private Button mButtonRecorder;
	private ImageView ivBack;
	private RelativeLayout rlOperation;
	private ImageView ivIKnow;
	private ImageView ivSwitchCamera;
	private ImageView ivMusic;
	/**
	 * True while a snapshot is shown in the share panel, so onResume does not restart the player
	 * behind it.
	 */
	private boolean notResume = false;
	private TextView tvTitle;
	private ImageView ivRecord;
	/**
	 * Tracks the music toggle; each tap flips it and sends the matching "voice" value.
	 */
	private boolean musicIsOff = false;
	private ImageView ivAnim;
	private RelativeLayout rlAnim;
	private ImageView ivLine;
	private ImageView ivTips;
	private RelativeLayout rlSacn;
	private RelativeLayout rlShare;
	private ImageView ivSave;
	private ImageView ivPYQ;
	private ImageView ivWeiChat;


	private Handler handler = new Handler();
	/**
	 * Set by the back button for three seconds while an asset is downloading; an asset that
	 * arrives in that window is discarded once by loadARID.
	 */
	private boolean downloading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_arscam);
		// handleIntent passes the launch intent to onReq or onResp when it carries a WeChat
		// request or response.
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		api.handleIntent(getIntent(), this);

		previewGroup = findViewById(R.id.preview);
		mPlayerView = new SamplePlayerViewWrapper(this);

		ivBack = findViewById(R.id.iv_back);
		rlOperation = findViewById(R.id.rl_operation);
		ivIKnow = findViewById(R.id.iv_i_know);
		ivIKnow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				rlOperation.setVisibility(View.GONE);
			}
		});
		ivSwitchCamera = findViewById(R.id.iv_switch);
		ivTips = findViewById(R.id.iv_tips);

		ivSwitchCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The switch-camera message carries an empty body; only its id matters to the
				// receiver.
				GarreTixDictionary parcel = new GarreTixDictionary();
				Message msg = new Message(MessageID.SwitchCamera.getId(), parcel);
				mTheMessageClient.setDest("TS");
				mTheMessageClient.send(msg);
			}
		});

		ivMusic = findViewById(R.id.iv_music);
		ivMusic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Music on sends "voice" 1 and music off sends "voice" 0, both with the
				// SwitchMusic id, and the icon is swapped to match.
				if (musicIsOff) {
					musicIsOff = false;
					ivMusic.setBackgroundResource(R.drawable.ic_music_on);
					GarreTixDictionary parcel = new GarreTixDictionary();
					parcel.setInt32("voice", 1);
					Message msg = new Message(MessageID.SwitchMusic.getId(), parcel);
					mTheMessageClient.setDest("TS");
					mTheMessageClient.send(msg);
				} else {
					musicIsOff = true;
					ivMusic.setBackgroundResource(R.drawable.ic_music_off);
					GarreTixDictionary parcel = new GarreTixDictionary();
					parcel.setInt32("voice", 0);
					Message msg = new Message(MessageID.SwitchMusic.getId(), parcel);
					mTheMessageClient.setDest("TS");
					mTheMessageClient.send(msg);
				}
			}
		});

		tvTitle = findViewById(R.id.tv_title);


		ivAnim = findViewById(R.id.iv_anim);
		rlAnim = findViewById(R.id.rl_anim);

		// A linear interpolator keeps the loading indicator turning at a steady speed instead of
		// easing at each cycle.
		Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.anim);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		ivAnim.startAnimation(operatingAnim);


		ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// The player view is stretched to fill the preview container on both axes.
		previewGroup.addView(mPlayerView.getPlayerView(),
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		ivLine = findViewById(R.id.iv_line);
		// The scan line sweeps from 100 dp above its place to 100 dp below it every 2 s, without end.
		TranslateAnimation animation = new TranslateAnimation(0, 0, -DensityUtil.dip2px(this, 100), DensityUtil.dip2px(this, 100));
		animation.setDuration(2000);
		animation.setRepeatCount(Animation.INFINITE);
		ivLine.setAnimation(animation);
		animation.startNow();


		ivRecord = findViewById(R.id.iv_record);
		ivRecord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The snapshot result arrives through a callback, so all view changes are posted
				// to the UI thread.
				mPlayerView.getPlayerView().snapShot(new PlayerView.AsyncCallback<Bitmap>() {
					@Override
					public void onSuccess(final Bitmap bitmap) {
						// Set before the UI work is posted so a resume that happens in between
						// does not restart the player.
						notResume = true;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mBitmap = bitmap;
								ivSwitchCamera.setVisibility(View.GONE);
								ivMusic.setVisibility(View.GONE);
								rlShare.setVisibility(View.VISIBLE);
								// The player stays paused while the share panel is up;
								// onBackPressed resumes it.
								mPlayerView.onPause();
								ivPicture.setImageBitmap(bitmap);
							}
						});
					}

					@Override
					public void onFail(Throwable throwable) {

					}
				});
			}
		});

		rlSacn = findViewById(R.id.rl_scan);
		rlShare = findViewById(R.id.rl_share);
		ivSave = findViewById(R.id.iv_save);
		ivPYQ = findViewById(R.id.iv_pyq);
		ivWeiChat = findViewById(R.id.iv_wx);
		ivPicture = findViewById(R.id.iv_picture);

		ivPYQ.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Shared images are scaled to a quarter of each side, so a 1080 by 1920 snapshot
				// is sent as 270 by 480.
				Bitmap bmp = Bitmap.createScaledBitmap(mBitmap, mBitmap.getWidth() / 4, mBitmap.getHeight() / 4, true);

				WXImageObject imgObj = new WXImageObject(bmp);

				WXMediaMessage msg = new WXMediaMessage();
				msg.mediaObject = imgObj;

				// The 30 by 30 thumbnail is cut from the scaled copy before that copy is recycled.
				Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 30, 30, true);
				bmp.recycle();
				msg.thumbData = Util.bmpToByteArray(thumbBmp, true);

				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("img");
				req.message = msg;
				// Timeline scene posts to Moments; the chat button below sends the same image with
				// the session scene instead.
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
				api.sendReq(req);
			}
		});

		ivWeiChat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Bitmap bmp = Bitmap.createScaledBitmap(mBitmap, mBitmap.getWidth() / 4, mBitmap.getHeight() / 4, true);

				WXImageObject imgObj = new WXImageObject(bmp);

				WXMediaMessage msg = new WXMediaMessage();
				msg.mediaObject = imgObj;

				Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 30, 30, true);
				bmp.recycle();
				msg.thumbData = Util.bmpToByteArray(thumbBmp, true);

				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("img");
				req.message = msg;
				req.scene = SendMessageToWX.Req.WXSceneSession;
				api.sendReq(req);

			}
		});

		ivSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mBitmap is only set by a successful snapshot, so saving does nothing before one
				// is taken.
				if (mBitmap != null) {
					saveImageToGallery(mBitmap);
				}
			}
		});

		// A granted result reaches onPermissionSuccess, which starts the bundled AR package.
		requestPermission();

		// A local Handler posts the remote client setup two seconds later; errors in that setup
		// are only printed.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					conectionOCClient1();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 2000);

	}

	@Override
	public void onBackPressed() {
		// Back does nothing while canClickBack is false, which loadARID sets once an asset starts
		// loading and the canClickBack message clears.
		if (canClickBack) {
			// First level: leaving the share panel restores the camera controls and resumes the
			// player.
			if (rlShare.getVisibility() == View.VISIBLE) {
				notResume = false;
				ivSwitchCamera.setVisibility(View.VISIBLE);
				ivMusic.setVisibility(View.VISIBLE);
				rlShare.setVisibility(View.GONE);
				mPlayerView.onResume();
			} else if (rlSacn.getVisibility() == View.GONE) {
				GarreTixDictionary parcel = new GarreTixDictionary();
				Message msg = new Message(MessageID.hideMode.getId(), parcel);
				mTheMessageClient.setDest("TS");
				mTheMessageClient.send(msg);

				rlSacn.setVisibility(View.VISIBLE);
				ivRecord.setVisibility(View.GONE);
				tvTitle.setText("扫描");
				ivSwitchCamera.setVisibility(View.GONE);
				ivTips.setVisibility(View.GONE);
				ivMusic.setVisibility(View.GONE);

				// A visible loading indicator means a download is in progress; the flag makes
				// loadARID drop that result if it lands within three seconds.
				if (rlAnim.getVisibility() == View.VISIBLE) {
					rlAnim.setVisibility(View.GONE);
					downloading = true;
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							downloading = false;
						}
					}, 3000);
				}
			} else {
				finish();
			}
		}
	}

	/**
	 * Makes a transaction id from the type plus the current milliseconds, for example "img"
	 * followed by the time; a null type gives the milliseconds alone.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	/**
	 * Each save writes a new file named after the current millisecond under "mibenia" in external
	 * storage, at JPEG quality 50.
	 */
	private void saveImageToGallery(Bitmap bitmap) {
		// mkdir creates only the last folder, which is enough since the parent is the external
		// storage root.
		File appDir = new File(Environment.getExternalStorageDirectory(), "mibenia");
		if (!appDir.exists()) {
			appDir.mkdir();
		}
		String fileName = System.currentTimeMillis() + ".jpg";
		File file = new File(appDir, fileName);
		try (FileOutputStream fos = new FileOutputStream(file)) {
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
			}
			fos.flush();
			fos.close();
			// The media scanner broadcast lets the gallery index the new file.
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getAbsolutePath())));
			// The first successful save shows one message and every later save shows another.
			if (hasSave) {
				showToast("已保存！");
			} else {
				showToast("保存成功！");
				hasSave = true;
			}
		} catch (Exception e) {
			showToast("保存失败！");
			e.printStackTrace();
		}
	}

	private boolean hasSave = false;

	@Override
	protected void onResume() {
		super.onResume();
		// Skips the resume while a snapshot is on screen; the player then resumes only through
		// onBackPressed.
		if (!notResume)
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
		if (mPlayerView != null)
			mPlayerView.dispose();
	}

	/**
	 * Starts true so back works before any asset loads.
	 */
	private boolean canClickBack = true;

	@Override
	public void finish() {
		super.finish();
	}


	// 链接平台 添加消息响应
	private void conectionOCClient() {
		// Registers this side as "Native" with replies handled by OnReceivedCallbackImp, then
		// unpacks cube.ezp from assets; both outcomes of that load are ignored.
		mTheMessageClient = MessageClient.create(mPlayerView.getPlayerView(), "Native",
				new OnReceivedCallbackImp());
		mTheMessageClient.setDest("TS");

		try {
			OCUtil.getInstent().loaderEZP(LOCAL_EZP_NAME, getAssets().open(LOCAL_EZP_NAME), new LoaderEZPLisener() {
				@Override
				public void onSucess(String ezpPathAbsolute) {

				}

				@Override
				public void fail() {

				}
			});
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dispatches scene messages by comparing ids; view changes here run on whatever thread the
	 * message client calls back on.
	 */
	private class OnReceivedCallbackImp implements OnReceivedCallback {
		@Override
		public void onReceived(String s, Message message) {
			// The binding for the found target is looked up but not used further.
			if (MessageID.FoundTarget.getId() == message.getId()) {
				// scan id.
				GarreTixDictionary theBody = message.getBody();
				assert theBody != null;
				String targetId = theBody.getString("targetId");
				OCARBinding theARBinding = mTheARBindingsDict.get(targetId);
			} else if (MessageID.TestReceiveIDOne.getId() == message.getId()) {
				Log.e("yanjin", "MessageReceverOne");
			} else if (MessageID.TestReceiveIDTow.getId() == message.getId()) {
				Log.e("yanjin", "MessageReceverTow");
			} else if (MessageID.TestReceiveIDTri.getId() == message.getId()) {
				Log.e("yanjin", "MessageReceverTri");
			} else if (MessageID.testMessage.getId() == message.getId()) {
				// The "ezp" string in the body is treated as an AR id and fetched through loadARID
				// after the scan panel is replaced by the scene controls.
				GarreTixDictionary theBody = message.getBody();
				if (theBody != null) {
					Log.e("yuan", theBody.getString("ezp"));
					rlSacn.setVisibility(View.GONE);
					ivRecord.setVisibility(View.VISIBLE);
					tvTitle.setText("梦想换装秀");
					try {
						loadARID(theBody.getString("ezp"));
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				Log.e("yanjin", "MessageReceverTri");
			} else if (MessageID.scanSuccess.getId() == message.getId()) {
				rlSacn.setVisibility(View.GONE);
				ivRecord.setVisibility(View.VISIBLE);
				tvTitle.setText("梦想换装秀");
				ivSwitchCamera.setVisibility(View.VISIBLE);
				ivMusic.setVisibility(View.VISIBLE);
				Log.e("yanjin", "MessageReceverTri");
			} else if (MessageID.canClickBack.getId() == message.getId()) {
				canClickBack = true;
				Log.e("yanjin", "MessageReceverTri");
			}
		}
	}

	@Override
	public void onReq(BaseReq req) {
		// Only the get-message and show-message commands are handled; other request types are
		// ignored.
		switch (req.getType()) {
			case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
				goToGetMsg();
				break;
			case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
				goToShowMsg((ShowMessageFromWX.Req) req);
				break;
			default:
				break;
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		// Shows the response type first, then a second toast with the mapped result text.
		Toast.makeText(this, "baseresp.getType = " + resp.getType(), Toast.LENGTH_SHORT).show();
		int result = 0;
		// Each known error code maps to its own string resource; any other code falls back to the
		// unknown-error text.
		switch (resp.errCode) {

			case BaseResp.ErrCode.ERR_OK:
				result = R.string.errcode_success;
				break;

			case BaseResp.ErrCode.ERR_USER_CANCEL:
				result = R.string.errcode_cancel;
				break;

			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				result = R.string.errcode_deny;
				break;

			case BaseResp.ErrCode.ERR_UNSUPPORT:
				result = R.string.errcode_unsupported;
				break;

			default:
				result = R.string.errcode_unknown;
				break;
		}
		Toast.makeText(this, result, Toast.LENGTH_LONG).show();
	}

	private void goToGetMsg() {
		// Restarts this activity with the same extras and closes the current instance.
		Intent intent = new Intent(this, ARScamActivity.class);
		intent.putExtras(getIntent());
		startActivity(intent);
		finish();
	}

	private void goToShowMsg(ShowMessageFromWX.Req showReq) {
		WXMediaMessage wxMsg = showReq.message;
		// The media object is cast to an app-extend object, so any other kind of media here would
		// throw.
		WXAppExtendObject obj = (WXAppExtendObject) wxMsg.mediaObject;

		StringBuffer msg = new StringBuffer(); // 组织一个待显示的消息内容
		msg.append("description: ");
		msg.append(wxMsg.description);
		msg.append("\n");
		msg.append("extInfo: ");
		msg.append(obj.extInfo);
		msg.append("\n");
		msg.append("filePath: ");
		msg.append(obj.filePath);

		Intent intent = new Intent(this, ARScamActivity.class);
		intent.putExtra("showmsg_title", wxMsg.title);
		intent.putExtra("showmsg_message", msg.toString());
		intent.putExtra("showmsg_thumb_data", wxMsg.thumbData);
		startActivity(intent);
		finish();
	}

	private void requestPermission() {
		// All three permissions share PERMISSION_CODE, which matches the annotated callbacks
		// below.
		PermissionHelper.with(this)
				.requestCode(PERMISSION_CODE)
				.requestPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.CAMERA)
				.request();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The helper routes the result to the method marked with the matching request code and
		// outcome.
		PermissionHelper.requestPermissionsResult(this, requestCode, permissions, grantResults);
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
		try {
			startAR();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unpacks the package named by the loader's EZP_NAME from assets and loads it into the player
	 * once its absolute path is known.
	 */
	private void startAR() throws IOException {
		// 加载本地 EZP
		OCUtil.getInstent().loaderEZP(
				OCUtil.getInstent().EZP_NAME,
				getAssets().open(OCUtil.getInstent().EZP_NAME),
				new LoaderEZPLisener() {
					@Override
					public void onSucess(String ezpPathAbsolute) {
						loadAr(ezpPathAbsolute);
					}

					@Override
					public void fail() {

					}
				});
	}

	/**
	 * Loads an unpacked package path into the player; nothing is done when loading finishes.
	 */
	public void loadAr(String ezpPathAbsolute) {
		mPlayerView.loadPackage(ezpPathAbsolute, new PlayerView.OnLoadPackageFinish() {
			@Override
			public void onFinish() {
			}
		});
	}

	/**
	 * Same flow as startAR, but for the image-target package bundled in assets.
	 */
	private void loadARImageTarget() throws IOException {
		OCUtil.getInstent().loaderEZP(
				"Mibenia_ImageTarget.ezp",
				getAssets().open("Mibenia_ImageTarget.ezp"),
				new LoaderEZPLisener() {
					@Override
					public void onSucess(String ezpPathAbsolute) {
						loadAr(ezpPathAbsolute);
					}

					@Override
					public void fail() {

					}
				});
	}

	/**
	 * The server address can be overridden through the "oc.server" system property; otherwise the
	 * built-in default is used.
	 */
	private final String SERVER_ADDRESS = System.getProperty("oc.server", "https://aroc-cn1.garretix.com/");
	private final String OCKEY = "YOUR_OC_KEY";
	private final String OCSCRET = "YOUR_OC_SECRET";
	private final String mArID = "a4166878-aebc-48fd-90ba-dfb0f65fe014";
	private OCClient mOcClient;
	/**
	 * True only until the first asset finishes loading; it keeps that base load free of the
	 * loading indicator and the camera and music controls.
	 */
	private boolean isBase = true;
	private ImageView ivPicture;

	/**
	 * Configures the remote client with server address and access key, creates the message client,
	 * then fetches the base asset.
	 */
	private void conectionOCClient1() {
		mOcClient = new OCClient();

		mOcClient.setServerAddress(SERVER_ADDRESS);
		mOcClient.setServerAccessKey(OCKEY, OCSCRET);

		mTheMessageClient = MessageClient.create(mPlayerView.getPlayerView(), "Native",
				new OnReceivedCallbackImp());
		mTheMessageClient.setDest("TS");

		loadARID(mArID);
	}

	/**
	 * Downloads an AR asset by id, gives the file an .ezp extension, loads it into the player and
	 * updates the controls when loading finishes.
	 */
	public void loadARID(String arID) {

		// Later loads show the loading indicator; the base load does not.
		if (!isBase)
			rlAnim.setVisibility(View.VISIBLE);

		mOcClient.loadARAsset(arID,
				new AsyncCallback<OCARAsset>() {
			@Override
			public void onSuccess(OCARAsset asset) {
				// A load cancelled by the back button is consumed here once, and the flag is
				// cleared.
				if (downloading) {
					downloading = false;
					return;
				}
				// Back stays blocked until the scene sends canClickBack.
				canClickBack = false;
				String mEzpPath = asset.getLocalAbsolutePath();

				// give the downloaded asset an .ezp extension before loading it
				File ezpFile = new File(mEzpPath);
				// The player is given the renamed path, so the load depends on this rename
				// succeeding.
				ezpFile.renameTo(new File(mEzpPath + ".ezp"));
				mPlayerView.loadPackage(mEzpPath + ".ezp", new PlayerView.OnLoadPackageFinish() {
					@Override
					public void onFinish() {
						mPlayerView.getReadyRecorder();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								rlAnim.setVisibility(View.GONE);
								// After a later load, the operation hint is shown once per
								// install, tracked by the stored "isFirst" flag, and the camera
								// and music buttons appear.
								if (!isBase) {
									PreferenceUtils instance = PreferenceUtils.getInstance(ARScamActivity.this);
									final boolean isFirst = instance.getBooleanParam("isFirst", true);
									if (isFirst) {
										rlOperation.setVisibility(View.VISIBLE);
										PreferenceUtils.getInstance(ARScamActivity.this).saveParam("isFirst", false);
									}
									ivSwitchCamera.setVisibility(View.VISIBLE);
									ivMusic.setVisibility(View.VISIBLE);
								}
								// Cleared after the first finished load, so every later call to
								// loadARID behaves as a non-base load.
								isBase = false;
							}
						});
					}
				});
			}

			@Override
			public void onFail(Throwable t) {

			}

			@Override
			public void onProgress(final String taskName, final float progress) {
				// Only progress for the "download" task is logged; a null task name is skipped.
				if (taskName == null)
					return;
				if (taskName.equals("download"))
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.e("yuan", taskName + "  " + progress);
						}
					});
			}
		});
	}

}
