/*
 * Hosts a native game inside one Android activity and bridges the platform to it through MTFPJNI.
 * Lifecycle steps, touch gestures, game-pad keys and axes, sensor-based orientation, shake and
 * rotate actions, headset changes and activity results are packed into MTFPEvent objects or direct
 * callbacks and sent to native code. onCreate builds a RelativeLayout whose first child is the GL
 * texture view, sets up gesture detectors, audio, sign-in clients and push and analytics
 * libraries, then passes the native library path and asset manager to native code; many later
 * methods assume that setup has run. The remaining public methods read device data, show or close
 * a web view, render text into bitmaps for textures, schedule local notifications, handle sign-in
 * and share images. UI work is posted with runOnUiThread, and the static rootLayout is cleared in
 * onDestroy, so view changes posted after that do nothing.
 */
package com.galnetra.gb_jp;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.growthpush.GrowthPush;
import com.growthpush.model.Environment;
import com.scottyab.rootbeer.RootBeer;
import com.smrtbeat.SmartBeat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class MTFPActivity extends Activity implements SensorEventListener {
	/**
	 * Bit flags that can be ORed together; clientMode holds such a mask and is handed to
	 * GameHelper when getGameHelper first builds it. CLIENT_ALL is 0x01|0x02|0x04|0x08 = 0x0F.
	 */
	public static final int CLIENT_NONE     = 0;
	public static final int CLIENT_GAMES    = 0x01;
	public static final int CLIENT_PLUS     = 0x02;
	public static final int CLIENT_APPSTATE = 0x04;
	public static final int CLIENT_SNAPSHOT = 0x08;
	public static final int CLIENT_ALL      = CLIENT_GAMES | CLIENT_PLUS | CLIENT_APPSTATE | CLIENT_SNAPSHOT;

	/**
	 * Static so getFileName can list assets; it is only set in onCreate, so getFileName needs
	 * onCreate to have run first.
	 */
	private static AssetManager assetManager;

	/**
	 * Static container for every view this class adds. Child 0 is always the GL texture view added
	 * in onCreate, which removeAllLabels relies on. onDestroy nulls it so later posted add or
	 * remove runnables become no-ops.
	 */
	private static RelativeLayout rootLayout = null;
	/**
	 * Holds text rendered off screen by addViewInVisible. The getters below index it by list
	 * position, not by the id stored in each entry.
	 */
	private ArrayList<SystemFontData> systemFontDataList;
	private Context appContext;
	private MTFPGLTextureView glTextureView;
	private MTFPWebView webView;
	private int screenWidthDp;
	private int screenHeightDp;
	/**
	 * Visible window frame in pixels; its left and its adjusted top are subtracted from every
	 * touch coordinate before it is sent to native code.
	 */
	private Rect visibleFrame;
	/**
	 * Height of the top display cutout in pixels. From API P it comes from the insets listener;
	 * below P it is derived per brand in onChangeScreenSize.
	 */
	private int notchTopInset;
	private boolean notchEnabled;
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleGestureDetector;

	private String libraryName;

	private SensorManager sensorManager;
	private boolean magneticRegistered;
	private boolean accelerometerRegistered;
	private boolean orientationRegistered;

	private AudioManager audioManager;

	private GameHelper mGameHelper;

	public MTFPInAppBilling mMTFPInAppBilling;

	/**
	 * Scratch arrays reused on every sensor event so no matrices are allocated per reading. The
	 * rotation and inclination matrices use the 16-element (4x4) form that SensorManager accepts.
	 */
	private float[] rotationMatrix      = new float[16];
	private float[] remappedRotationMatrix = new float[16];
	private float[] inclinationMatrix   = new float[16];
	private float[] orientationAngles   = new float[3];
	private float[] gravityValues       = new float[3];
	private float[] geomagneticValues   = new float[3];

	/**
	 * Last orientation accepted after the 100 ms debounce in onSensorChanged; it starts as
	 * DeviceOrientationUnknown.
	 */
	private int deviceOrientation;

	/**
	 * Set by onLongPress and cleared on ACTION_UP or ACTION_CANCEL; while set, onTouchEvent
	 * forwards moves as scroll gestures itself.
	 */
	private boolean longPressActive = false;
	/**
	 * One flag per accepted orientation, indexed by the MTFPJNI orientation constants, so those
	 * constants must be valid indices 0 to 3. When all four are true inside the 2000 ms window, a
	 * rotate action is sent.
	 */
	private boolean orientationSeen[] = {false, false, false, false};
	/**
	 * Zero means no window is open. Otherwise it is the time in milliseconds when a differing
	 * orientation was first seen; it serves both the 100 ms debounce and the 2000 ms rotate
	 * window.
	 */
	private long orientationChangeTime;

	/**
	 * Checked in onCreate; any that are not granted are requested together on API M and later.
	 */
	private static String requiredPermissions[] = {
		Manifest.permission.READ_EXTERNAL_STORAGE,
		Manifest.permission.WRITE_EXTERNAL_STORAGE,
		Manifest.permission.READ_PHONE_STATE,
	};

	private GoogleSignInClient googleSignInClient;
	private AccessTokenTracker facebookAccessTokenTracker;
	private CallbackManager facebookCallbackManager;
	private SafetyNetClient safetyNetChecker;

	protected int clientMode = CLIENT_NONE;
	protected boolean connectOnStart = false;

	private AudioAttributes audioAttributes;
	private AudioFocusRequest audioFocusRequest;

	/**
	 * With this constructor no library name is set, so a subclass must call setLibraryName before
	 * onCreate, which builds the native library path from it.
	 */
	protected MTFPActivity() {
		MTFPLog.d("MTFPActivity", "[MTFPActivity] Constructor");
	}

	public MTFPActivity(String libraryName) {
		MTFPLog.d("MTFPActivity", "[MTFPActivity] Constructor(" + libraryName + ")");
		setLibraryName(libraryName);
	}

	/**
	 * A successful task sends the ID token to native code, and a failed task sends an empty
	 * string. A successful task with a null account sends nothing.
	 */
	private void handleGoogleSignInResult(Task<GoogleSignInAccount> task) {
		try {
			GoogleSignInAccount account = task.getResult(ApiException.class);
			if(account != null) {
				MTFPJNI.googleSignInCallback(account.getIdToken());
			}
		} catch(ApiException e) {
			MTFPLog.e("MTFPActivity", "signInResult:failed code=" + e.getStatusCode());
			MTFPJNI.googleSignInCallback("");
		}
	}

	/**
	 * On API P and later, a frame top that lies inside the cutout is treated as 0, so touches are
	 * not shifted by the cutout. Example: top 80 with inset 80 gives 0; top 120 with inset 80
	 * stays 120.
	 */
	private int getVisibleTop()
	{
		int result = visibleFrame.top;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && notchTopInset > 0 && visibleFrame.top <= notchTopInset) {
			result = 0;
		}
		return result;
	}

	/**
	 * Any headset-plug broadcast simply re-reads the wired headset state from AudioManager, so the
	 * intent's own extras are never parsed.
	 */
	public BroadcastReceiver mReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			updateHeadsetState();
		}
	};

	/**
	 * ACTION_HEADSET_PLUG is a sticky broadcast, so registering also delivers the last state
	 * straight away.
	 */
	private void registerHeadsetReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		registerReceiver(mReceiver, filter);
	}

	private void updateHeadsetState() {
		notifyHeadPhoneConnectStatus(audioManager.isWiredHeadsetOn());
	}

	/**
	 * Sends whether other audio is currently playing as a one-parameter event. onCreate and
	 * onResume call it, so native code learns this at start and on each resume.
	 */
	public void isMusicActive() {
		MTFPEvent event = new MTFPEvent("isMusicActive", 1);
		boolean musicActive = audioManager.isMusicActive();
		event.setParameter(0, event.new BooleanParameter(musicActive));
		MTFPJNI.notifyEvent(event);
	}

	/**
	 * Packs one gesture into a six-slot event in the fixed order type, x, y, pointer count,
	 * pointer index and pointer id. Some callers put velocities or scale spans in the x and y
	 * slots.
	 */
	public static void notifyGesture(int type, float x, float y, int pointerCount,
		int pointerIndex, int pointerId) {
		MTFPEvent event = new MTFPEvent("ActivityGesture", 6);

		event.setParameter(0, event.new IntParameter(type));
		event.setParameter(1, event.new FloatParameter(x));
		event.setParameter(2, event.new FloatParameter(y));
		event.setParameter(3, event.new IntParameter(pointerCount));
		event.setParameter(4, event.new IntParameter(pointerIndex));
		event.setParameter(5, event.new IntParameter(pointerId));

		MTFPJNI.notifyEvent(event);
	}

	public static void notifyHeadPhoneConnectStatus(boolean isConnect) {
		MTFPEvent event = new MTFPEvent("ActivityHeadPhoneStatus", 1);

		event.setParameter(0, event.new BooleanParameter(isConnect));

		MTFPJNI.notifyEvent(event);
	}

	/**
	 * Both a system UI visibility change and a decor view focus change put the immersive flags
	 * back, so bars revealed by the user are hidden again.
	 */
	protected void installImmersiveListeners() {
		View decorView = getWindow().getDecorView();
		decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
			{
				@Override
				public void onSystemUiVisibilityChange(int visibility)
				{
					restoreImmersiveMode();
				}
			}
			);

		decorView.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View view, boolean hasFocus)
				{
					restoreImmersiveMode();
				}
			}
			);
	}

	protected void setClientMode(int mode) {
		clientMode = mode;
	}

	protected void setLibraryName(String filename) {
		libraryName = filename;
	}

	/**
	 * The ignoreFocus argument chooses whether the sticky flag is added. Above
	 * ICE_CREAM_SANDWICH_MR1 the layout is stable and full screen with navigation and status bars
	 * hidden; at or below it, only navigation is hidden. The sticky flag needs API above
	 * JELLY_BEAN_MR2, and nothing is applied at or below HONEYCOMB_MR2.
	 */
	protected void applyImmersiveFlags(boolean ignoreFocus) {
		View decorView = getWindow().getDecorView();
		int flags;
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
		}
		else {
			flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}
		if(ignoreFocus && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
			flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}

		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			decorView.setSystemUiVisibility(flags);
		}
	}

	/**
	 * These helpers may be called from any thread; the change is posted to the UI thread and
	 * skipped if rootLayout was cleared in onDestroy.
	 */
	public void addView(final View v) {
		runOnUiThread(new Runnable() {
			public void run() {
				if(rootLayout != null) {
					rootLayout.addView(v);
				}
			}
		});
	}

	public void addView(final View v, final int w, final int h) {
		runOnUiThread(new Runnable() {
			public void run() {
				if(rootLayout != null) {
					rootLayout.addView(v, new RelativeLayout.LayoutParams(w, h));
				}
			}
		});
	}

	public void addView(final TextView v, final int w, final int h) {
		runOnUiThread(new Runnable() {
			public void run() {
				if(rootLayout != null) {
					rootLayout.addView(v, new RelativeLayout.LayoutParams(w, h));
				}
			}
		});
	}

	/**
	 * Renders a TextView into a bitmap for use as a texture. It adds the view, measures it
	 * (EXACTLY for positive sizes, UNSPECIFIED otherwise), lays it out at power-of-two size,
	 * copies the drawing cache into a byte buffer, stores the entry in systemFontDataList and
	 * removes the view. The work runs later on the UI thread, so the entry is not in the list when
	 * this method returns.
	 */
	public void addViewInVisible(final TextView textView, final int width, final int height, final int id) {
		runOnUiThread(new Runnable() {
			public void run() {
				if(rootLayout != null)
				{
					rootLayout.addView(textView, new RelativeLayout.LayoutParams(width, height));

					textView.measure(
						View.MeasureSpec.makeMeasureSpec(width, width > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED),
						View.MeasureSpec.makeMeasureSpec(height, height > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED));

					int cw = textView.getMeasuredWidth();
					int ch = textView.getMeasuredHeight();

					// Texture size is rounded up to powers of two
					int mw = 1;
					int mh = 1;
					// Example: a measured 300x40 gives a 512x64 layout. A measured size of 0
					// leaves the side at 1.
					while (mw < cw) {
						mw *= 2;
					}
					while (mh < ch) {
						mh *= 2;
					}
					textView.layout(0, 0, mw, mh);
					textView.buildDrawingCache();

					Bitmap bitmap;
					ByteBuffer buffer;
					SystemFontData data = new SystemFontData();

					bitmap = textView.getDrawingCache();
					// With no drawing cache the view stays attached to rootLayout and no entry is
					// added.
					if (bitmap == null)return;
					data.bitmap = bitmap;

					// Allocates four bytes per pixel over the full bitmap, so the buffer covers
					// the power-of-two area, not just the measured text.
					buffer = ByteBuffer.allocate(4 * bitmap.getHeight() * bitmap.getWidth());
					data.bitmap.copyPixelsToBuffer(buffer);
					data.pixelBuffer = buffer;

					// The stored width and height are the measured text size; the texture size
					// getters read the bitmap's own dimensions instead.
					data.width		= cw;
					data.height		= ch;
					data.id			= id;

					bitmap.recycle();

					systemFontDataList.add(data);

					rootLayout.removeView(textView);
					return;
				}
			}
		});
	}

	public void removeView(final View v) {
		runOnUiThread(new Runnable() {
			public void run() {
				if(rootLayout != null) {
					rootLayout.removeView(v);
				}
			}
		});
	}

	/**
	 * Only clears the stored pixel data; views are removed elsewhere.
	 */
	public void removeSystemFontDataAll() {
		systemFontDataList.clear();
	}

	/**
	 * Finds the view by its tag, not by identity, so another view with an equal tag also counts.
	 */
	public boolean hasView(View v) {
		return ((rootLayout != null) && (rootLayout.findViewWithTag(v.getTag()) != null));
	}

	/**
	 * Removes every child except index 0, the GL texture view, so labels and a shown web view are
	 * removed while the game surface stays.
	 */
	public void removeAllLabels() {
		runOnUiThread(new Runnable() {
			public void run() {
				if(rootLayout != null) {
					while(rootLayout.getChildCount() > 1) {
						rootLayout.removeView(rootLayout.getChildAt(1));
					}
				}
			}
		});
	}

	/**
	 * Returns the backing array of the buffer at list position id; an index out of range throws
	 * from ArrayList.get.
	 */
	public byte[] getByteArray(int id) {
		return systemFontDataList.get(id).pixelBuffer.array();
	}

	/**
	 * Each detector is built only once. Position callbacks subtract visibleFrame.left and
	 * getVisibleTop(), so coordinates are relative to the visible frame; visibleFrame must
	 * therefore exist before touches arrive.
	 */
	protected void setupGestureDetectors() {
		if(gestureDetector == null) {
			gestureDetector = new GestureDetector(appContext,
				new GestureDetector.SimpleOnGestureListener() {

					@Override
					public boolean onDoubleTap(MotionEvent event) {
						notifyGesture(MTFPJNI.GestureOnDoubleTap, event.getX() -visibleFrame.left, event.getY()-getVisibleTop(), 1, 0, event.getPointerId(0));
						return true;
					}

					@Override
					public boolean onDoubleTapEvent(MotionEvent event) {
						notifyGesture(MTFPJNI.GestureOnDoubleTapEvent, event.getX() -visibleFrame.left, event.getY()-getVisibleTop(), 1, 0, event.getPointerId(0));
						return true;
					}

					@Override
					public boolean onDown(MotionEvent event) {
						// One notification per pointer, each carrying the total count and its own
						// index and id, so native code can rebuild multi-touch state.
						int pointerCount = event.getPointerCount();
						for(int i=0; i < pointerCount; i++) {
							notifyGesture(MTFPJNI.GestureOnDown, event.getX(i) -visibleFrame.left, event.getY(i)-getVisibleTop(), pointerCount, i, event.getPointerId(i));
						}
						return true;
					}

					@Override
					public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
						// Sends velocities in pixels per second in the x and y slots, not a
						// position.
						notifyGesture(MTFPJNI.GestureOnFling, velocityX, velocityY, 1, 0, event2.getPointerId(0));
						return true;
					}

					@Override
					public void onLongPress(MotionEvent event) {
						// After a long press the platform GestureDetector stops reporting scrolls,
						// so this flag lets onTouchEvent forward moves itself.
						longPressActive = true;
						notifyGesture(MTFPJNI.GestureOnLongPress, event.getX() -visibleFrame.left, event.getY()-getVisibleTop(), 1, 0, event.getPointerId(0));
					}

					@Override
					public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
						int pointerCount = event2.getPointerCount();
						for(int i=0; i < pointerCount; i++) {
							notifyGesture(MTFPJNI.GestureOnScroll, event2.getX(i) -visibleFrame.left, event2.getY(i)-getVisibleTop(), pointerCount, i, event2.getPointerId(i));
						}
						return true;
					}

					@Override
					public void onShowPress(MotionEvent event) {
						notifyGesture(MTFPJNI.GestureOnShowPress, event.getX() -visibleFrame.left, event.getY()-getVisibleTop(), 1, 0, event.getPointerId(0));
					}

					@Override
					public boolean onSingleTapConfirmed (MotionEvent event) {
						notifyGesture(MTFPJNI.GestureOnSingleTapConfirmed, event.getX() -visibleFrame.left, event.getY()-getVisibleTop(), 1, 0, event.getPointerId(0));
						return true;
					}

					@Override
					public boolean onSingleTapUp(MotionEvent event) {
						int pointerCount = event.getPointerCount();
						for(int i=0; i < pointerCount; i++) {
							notifyGesture(MTFPJNI.GestureOnSingleTapUp, event.getX(i) -visibleFrame.left, event.getY(i)-getVisibleTop(), pointerCount, i, event.getPointerId(i));
						}
						return true;
					}
				}
			);
		}

		if(scaleGestureDetector == null) {
			scaleGestureDetector = new ScaleGestureDetector(appContext,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					public boolean onScale(ScaleGestureDetector detector) {
						// Scale events carry the current span along X and Y in the position slots,
						// with fixed pointer values 1, 0 and 0.
						notifyGesture(MTFPJNI.GestureOnScale, detector.getCurrentSpanX(), detector.getCurrentSpanY(), 1, 0, 0);
						return true;
					}

					public boolean onScaleBegin(ScaleGestureDetector detector) {
						notifyGesture(MTFPJNI.GestureOnScaleBegin, detector.getCurrentSpanX(), detector.getCurrentSpanY(), 1, 0, 0);
						return true;
					}
					public void onScaleEnd(ScaleGestureDetector detector) {
						notifyGesture(MTFPJNI.GestureOnScaleEnd, detector.getCurrentSpanX(), detector.getCurrentSpanY(), 1, 0, 0);
					}
				}
			);
		}
	}

	/**
	 * Builds the helper through getGameHelper, so clientMode and connectOnStart must be set before
	 * this. Automatic sign-in attempts are set to zero. On a success report whose client is not
	 * connected, the listener asks the helper to reconnect.
	 */
	protected void setupGameHelper() {
		getGameHelper();

		GameHelper.GameHelperListener listener = new GameHelper.GameHelperListener() {
			@Override
			public void onSignInFailed() {
			}
			@Override
			public void onSignInSucceeded() {
				if(!mGameHelper.getApiClient().isConnected()) {
					mGameHelper.reconnectClient();
				}
			}
		};

		mGameHelper.setup(listener);

		mGameHelper.setMaxAutoSignInAttempts(0);
	}

	public void initInAppBilling() {
		mMTFPInAppBilling = new MTFPInAppBilling(this);
		if(mMTFPInAppBilling == null) {
			MTFPLog.w("MTFPInAppBilling", "MTFPInAppBilling is null");
		}
	}

	/**
	 * One rendered text entry. pixelBuffer holds the copied pixels, width and height are the
	 * measured text size, and id is the caller's identifier, which can differ from the entry's
	 * list position.
	 */
	private class SystemFontData
	{
		public ByteBuffer pixelBuffer;
		public Bitmap bitmap;
		public int id;
		public int width;
		public int height;
	}

	/**
	 * Custom view requests from the page are only logged and no view is shown.
	 */
	public class CustomViewChromeClient extends WebChromeClient {

		public void onShowCustomView(View view, CustomViewCallback callback) {
			MTFPLog.d("MTFPActivity", "onShowCustomView" );
		}

		@Override
		public void onHideCustomView() {
			MTFPLog.d("MTFPActivity", "onHideCustomView" );
		}
	}

	/**
	 * The close button removes the web view and clears the field, so the next load or layout call
	 * builds a fresh one.
	 */
	private void createWebView() {
		webView = new MTFPWebView(this);
		if(webView == null) {
			MTFPLog.w("MTFPWebView", "mWebView is null");
		}
		if(webView.closeButton != null) {
			webView.closeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if(webView != null) {
						webView.isShowing = false;
					}
					removeView(webView);
					webView = null;
				}
			});
		}
	}

	/**
	 * Back and volume keys can bring the system bars back, so immersive mode is restored at once
	 * and again after 500 ms. The back key goes to native code first; when native code reports the
	 * event handled, the default back action, which finishes the activity, is skipped.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		if(keyCode == KeyEvent.KEYCODE_BACK
			|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
			|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			restoreImmersiveModeDelayed();
		}

		if(keyCode == KeyEvent.KEYCODE_BACK) {
			MTFPEvent e = new MTFPEvent("ActivityOnBackKey", 1);

			e.setParameter(0, null);

			result = MTFPJNI.notifyEvent(e);
		}

		if(!result) {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = false;

		final int SOURCE_ALL_GAMEPAD = (InputDevice.SOURCE_CLASS_BUTTON | InputDevice.SOURCE_GAMEPAD);
		final int SOURCE_ALL_DPAD = (InputDevice.SOURCE_CLASS_BUTTON | InputDevice.SOURCE_DPAD);

		// Both the button class bit and the game-pad or D-pad bit must be set. Events that are
		// neither down nor up, and keys from other sources, go to the default dispatch.
		if ((event.getSource() & SOURCE_ALL_GAMEPAD) == SOURCE_ALL_GAMEPAD
			|| (event.getSource() & SOURCE_ALL_DPAD) == SOURCE_ALL_DPAD) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				MTFPEvent e = new MTFPEvent("ActivityGamePad", MTFPJNI.GamePadButtonParameterNum);

				e.setParameter(MTFPJNI.GamePadEventDeviceId, e.new IntParameter(event.getDeviceId()));
				e.setParameter(MTFPJNI.GamePadEventType, e.new IntParameter(MTFPJNI.GamePadDigitalKeyDown));
				e.setParameter(MTFPJNI.GamePadButtonCode, e.new IntParameter(event.getKeyCode()));

				result = MTFPJNI.notifyEvent(e);
			} else if (event.getAction() == KeyEvent.ACTION_UP) {
				MTFPEvent e = new MTFPEvent("ActivityGamePad", MTFPJNI.GamePadButtonParameterNum);

				e.setParameter(MTFPJNI.GamePadEventDeviceId, e.new IntParameter(event.getDeviceId()));
				e.setParameter(MTFPJNI.GamePadEventType, e.new IntParameter(MTFPJNI.GamePadDigitalKeyUp));
				e.setParameter(MTFPJNI.GamePadButtonCode, e.new IntParameter(event.getKeyCode()));

				result = MTFPJNI.notifyEvent(e);
			}
		}

		if(!result) {
			result = super.dispatchKeyEvent(event);
		}

		return result;
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		boolean result = false;

		// Every joystick move sends a snapshot of all axes in one event, with slots set by the
		// MTFPJNI index constants, including axes the device may not have.
		if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				MTFPEvent e = new MTFPEvent("ActivityGamePad", MTFPJNI.GamePadAxisParameterNum);

				e.setParameter(MTFPJNI.GamePadEventDeviceId, e.new IntParameter(event.getDeviceId()));
				e.setParameter(MTFPJNI.GamePadEventType , e.new IntParameter(MTFPJNI.GamePadAnalogStick));
				e.setParameter(MTFPJNI.GamePadAxisX     , e.new FloatParameter(event.getAxisValue(MotionEvent.AXIS_X)));
				e.setParameter(MTFPJNI.GamePadAxisY     , e.new FloatParameter(event.getAxisValue(MotionEvent.AXIS_Y)));
				e.setParameter(MTFPJNI.GamePadAxisZ     , e.new FloatParameter(event.getAxisValue(MotionEvent.AXIS_Z)));
				e.setParameter(MTFPJNI.GamePadAxisRX    , e.new FloatParameter(event.getAxisValue(MotionEvent.AXIS_RX)));
				e.setParameter(MTFPJNI.GamePadAxisRY    , e.new FloatParameter(event.getAxisValue(MotionEvent.AXIS_RY)));
				e.setParameter(MTFPJNI.GamePadAxisRZ    , e.new FloatParameter(event.getAxisValue(MotionEvent.AXIS_RZ)));
				e.setParameter(MTFPJNI.GamePadAxisHatX  , e.new FloatParameter(event.getAxisValue(MotionEvent.AXIS_HAT_X)));
				e.setParameter(MTFPJNI.GamePadAxisHatY  , e.new FloatParameter(event.getAxisValue(MotionEvent.AXIS_HAT_Y)));
				e.setParameter(MTFPJNI.GamePadAxisLT    , e.new FloatParameter(event.getAxisValue(MotionEvent.AXIS_LTRIGGER)));
				e.setParameter(MTFPJNI.GamePadAxisRT    , e.new FloatParameter(event.getAxisValue(MotionEvent.AXIS_RTRIGGER)));
				e.setParameter(MTFPJNI.GamePadAxisGas   , e.new FloatParameter(event.getAxisValue(MotionEvent.AXIS_GAS)));
				e.setParameter(MTFPJNI.GamePadAxisBrake , e.new FloatParameter(event.getAxisValue(MotionEvent.AXIS_BRAKE)));

				result = MTFPJNI.notifyEvent(e);
			}
		}

		if(!result) {
			result = super.dispatchGenericMotionEvent(event);
		}

		return result;
	}

	/**
	 * Both detectors see every event first, so they must have been built by setupGestureDetectors.
	 * The switch then adds what they don't report: moves after a long press, releases of every
	 * pointer, and secondary pointer down and up using the action index. It always returns true,
	 * so the activity keeps receiving the touch stream.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		scaleGestureDetector.onTouchEvent(event);

		switch(event.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				if(longPressActive) {
					int pointerCount = event.getPointerCount();
					for(int i=0; i < pointerCount; i++) {
						notifyGesture(MTFPJNI.GestureOnScroll, event.getX(i) -visibleFrame.left, event.getY(i)-getVisibleTop(), pointerCount, i, event.getPointerId(i));
					}
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				int pointerCount = event.getPointerCount();
				for(int i=0; i < pointerCount; i++) {
					notifyGesture(MTFPJNI.GestureOnTouchRelease, event.getX(i) -visibleFrame.left, event.getY(i)-getVisibleTop(), pointerCount, i, event.getPointerId(i));
				}
				longPressActive = false;
				break;
			}
			case MotionEvent.ACTION_POINTER_DOWN: {
				int pointerCount = event.getPointerCount();
				int pointerIndex = event.getActionIndex();
				notifyGesture(MTFPJNI.GestureOnDown, event.getX(pointerIndex) -visibleFrame.left, event.getY(pointerIndex)-getVisibleTop(), pointerCount, pointerIndex, event.getPointerId(pointerIndex));
				break;
			}
			case MotionEvent.ACTION_POINTER_UP: {
				int pointerCount = event.getPointerCount();
				int pointerIndex = event.getActionIndex();
				notifyGesture(MTFPJNI.GestureOnTouchRelease, event.getX(pointerIndex) -visibleFrame.left, event.getY(pointerIndex)-getVisibleTop(), pointerCount, pointerIndex, event.getPointerId(pointerIndex));
				break;
			}
			default:
				break;
		}

		return true;
	}

	/**
	 * Maps the requested orientation to 1 for any portrait kind, 2 for any landscape kind, and 0
	 * for sensor, unspecified or other values.
	 */
	public int getDeviceRequestedOrientation() {
		int androidOrientation = MTFPActivity.this.getRequestedOrientation();

		int activityOrientation = 0;
		switch(androidOrientation) {
			case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
			case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
				activityOrientation = 1;
				break;

			case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
			case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
				activityOrientation = 2;
				break;

			case ActivityInfo.SCREEN_ORIENTATION_SENSOR:
			default:
				break;
		}

		return activityOrientation;
	}

	/**
	 * Re-reads the visible frame and returns a top margin scaled against a height of 1280, plus
	 * 10. Example: frame height 2560 and inset 100 give scale 0.5 and return 50 + 10 = 60. With no
	 * inset it returns 0.
	 */
	public int getSafeAreaTop() {
		getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
		// Below API P, on brands handled by hand, a frame pushed down by the status bar is shifted
		// back to top 0 with the same height, and the inset is cleared.
		if(visibleFrame.top > 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			if(isHuawei() || isUnofficialNotch()) {
				notchTopInset = 0;
				visibleFrame.bottom -= visibleFrame.top;
				visibleFrame.top = 0;
			}
		}
		fixWrongScreenSize();

		MTFPLog.d("MTFPActivity", "onChangeScreenSize: WindowOffset = (" + visibleFrame.left + ", " + visibleFrame.top + ") Size = (" + visibleFrame.width() + ", " + visibleFrame.height() + ")");

		if(notchTopInset > 0) {
			int viewHeight = visibleFrame.height();
			float scale = 1280.0f/viewHeight;
			int yOffset = 10;
			return (int)(scale*notchTopInset) + yOffset;
		}
		return 0;
	}

	/**
	 * Runs only below API P, from the insets listener. For the first brand check it asks a vendor
	 * utility class by reflection for the notch size and keeps the second array element; if the
	 * class or method is missing the array stays {0,0}, so the inset becomes 0. For the other
	 * listed brands it assumes a 50-pixel inset when the screen is taller than the ratio. The
	 * frame is then refreshed the same way as in getSafeAreaTop.
	 */
	public void onChangeScreenSize() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			MTFPLog.d("MTFPActivity", "BRAND:" + Build.BRAND + " MANUFACTURER:" + Build.MANUFACTURER);
			if (isHuawei()) {
				final int[]NOTCH_INDEX_IN_DIMEN=new int[]{0,1};
				int[] ret=new int[]{0,0};
				try{
					ClassLoader cl=appContext.getClassLoader();
					Class HwNotchSizeUtil=cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
					Method get=HwNotchSizeUtil.getMethod("getNotchSize");
					ret = (int[]) get.invoke(HwNotchSizeUtil);
				}catch (ClassNotFoundException e) {
					MTFPLog.d("MTFPActivity", "getNotchSize ClassNotFoundException");
				}catch (NoSuchMethodException e) {
					MTFPLog.d("MTFPActivity", "getNotchSize NoSuchMethodException");
				}catch (Exception e) {
					MTFPLog.d("MTFPActivity", "getNotchSize Exception");
				} finally{
					notchTopInset = ret[NOTCH_INDEX_IN_DIMEN[1]];
				}
			} else if (isUnofficialNotch()) {
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
				int width = metrics.widthPixels;
				int height = metrics.heightPixels;
				// Example: a 1080x2280 panel has ratio 2.11, above the threshold, so the inset is
				// set to 50; a 1080x1920 panel has ratio 1.78 and leaves the inset unchanged.
				float ratio = (float) height / width;
				if (ratio > 1.8277777777777777)
				{
					MTFPLog.d("MTFPActivity", "onChangeScreenSize: Notch support: width:" + width + " height:" + height);
					notchTopInset = 50;
				}
			}
		}

		getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
		if(visibleFrame.top > 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			if(isHuawei() || isUnofficialNotch()) {
				notchTopInset = 0;
				visibleFrame.bottom -= visibleFrame.top;
				visibleFrame.top = 0;
			}
		}
		fixWrongScreenSize();

		MTFPLog.d("MTFPActivity", "onChangeScreenSize: WindowOffset = (" + visibleFrame.left + ", " + visibleFrame.top + ") Size = (" + visibleFrame.width() + ", " + visibleFrame.height() + ")");
	}

	/**
	 * Never queries a real advertising ID. The background step marks tracking as limited and
	 * returns "cannot_use", and the completion step stores that string and clears the flag.
	 * getAdvertisingId reads both values.
	 */
	public class AdvertisingIdTask extends AsyncTask<Void, Void, String> {
		private String advertisingId = "";
		private Boolean limitAdTracking = false;

		public String getAdvertisingIdValue() {
			return advertisingId;
		}

		protected String fetchAdvertisingId(Void... params) {
			getApplicationContext();
			limitAdTracking = true;
			return "cannot_use";
		}

		protected void onAdvertisingIdFetched(String result) {
			advertisingId = result;
			limitAdTracking = false;
		}

		public Boolean isLimitAdTracking() {
			return limitAdTracking;
		}

		@Override
		protected String doInBackground(Void... params) {
			return fetchAdvertisingId(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onAdvertisingIdFetched(result);
		}
	}

	/**
	 * Created once per activity. An AsyncTask instance can execute only once, which
	 * getAdvertisingId relies on.
	 */
	private AdvertisingIdTask advertisingIdTask = new AdvertisingIdTask();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		MTFPLog.d("MTFPActivity", "[MTFPActivity] onCreate");
		super.onCreate(savedInstanceState);

		MTFPLog.d("MTFPActivity", "Device API Level-" + Build.VERSION.SDK_INT);

		// Must come before setContentView, because window features can't be requested once content
		// is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		installImmersiveListeners();
		applyImmersiveFlags(true);

		deviceOrientation = MTFPJNI.DeviceOrientationUnknown;

		appContext = getApplicationContext();

		// The layout is created before any helper that adds views, and the GL view is added first
		// so it stays child 0.
		rootLayout = new RelativeLayout(this);
		setContentView(rootLayout);

		glTextureView = new MTFPGLTextureView(this);
		// visibleFrame is created here, before the gesture detectors that read it and before any
		// inset callback.
		visibleFrame = new Rect();
		rootLayout.addView(glTextureView);

		systemFontDataList = new ArrayList<>();

		setupGestureDetectors();

		sensorManager  = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		magneticRegistered = false;
		accelerometerRegistered = false;
		orientationRegistered = false;

		audioManager  = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		registerHeadsetReceiver();

		setupGameHelper();

		initInAppBilling();

		List<String> missingPermissions = new ArrayList<>();
		for(String permission : requiredPermissions) {
			if(ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				missingPermissions.add(permission);
			}
		}
		// Runtime requests are only made on API M and later; below that, permissions are granted
		// at install.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !missingPermissions.isEmpty()) {
			requestPermissions(missingPermissions.toArray(new String[0]), MTFPJNI.REQUEST_PERMISSIONS);
		}

		orientationChangeTime = 0;

		MTFPActivity.assetManager = getResources().getAssets();
		// Hands native code the full path of the library named in the constructor or by
		// setLibraryName, plus the asset manager.
		MTFPJNI.notifyOnCreate(this, getApplicationInfo().nativeLibraryDir + "/" + libraryName, MTFPActivity.assetManager);

		updateHeadsetState();

		isMusicActive();

		// Notification channels exist only from API O, so the channel is created only there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notifmanager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel channel = new NotificationChannel("Channel_ID","NotificationChannnel",NotificationManager.IMPORTANCE_HIGH);
			channel.enableLights(true);
			channel.setLightColor(Color.WHITE);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			notifmanager.createNotificationChannel(channel);
		}

// From API P the window is allowed to draw into the short-edge cutout, and the insets listener
// below then records the cutout's safe top inset.
if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
	notchEnabled = true;
	WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
	layoutParams.layoutInDisplayCutoutMode = notchEnabled ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
	getWindow().setAttributes(layoutParams);
}

// Listens on the GL view for insets. From API P it stores the cutout top inset, or 0 when there is
// no cutout; below P it recomputes the inset and frame by brand.
glTextureView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
@Override
public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
		DisplayCutout displayCutout = insets.getDisplayCutout();
		notchTopInset = displayCutout != null ? displayCutout.getSafeInsetTop() : 0;
		MTFPLog.d("MTFPActivity", "Display Cutout Top:" + notchTopInset);
	} else {
		onChangeScreenSize();
	}
	return insets;
}
});

		// Stores the starting screen size in dp so onConfigurationChanged can notify native code
		// only when the size really changes.
		Configuration config = getResources().getConfiguration();
		screenWidthDp = config.screenWidthDp;
		screenHeightDp = config.screenHeightDp;
		MTFPLog.d("MTFPActivity", "screenDp:" + screenWidthDp + ", " + screenHeightDp);

		createWebView();

		safetyNetChecker = new SafetyNetClient(getString(R.string.safety_net_api_key));

		GrowthPush.getInstance().initialize(getApplicationContext(),
				  getString(R.string.growth_application_id),
				  getString(R.string.growth_credential_id),
				  Environment.production);
		GrowthPush.getInstance().requestRegistrationId();

		GoogleSignInOptions signInOptions =
				new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestIdToken(getString(R.string.google_signin_client_id))
					.build();
		googleSignInClient = GoogleSignIn.getClient(this, signInOptions);

		facebookCallbackManager = CallbackManager.Factory.create();
		// Every outcome calls back into native code. Cancel and error send an empty string, and
		// success sends the token only when it exists and has not expired.
		LoginManager.getInstance().registerCallback(facebookCallbackManager,
			new FacebookCallback<LoginResult>() {
				@Override
				public void onCancel() {
					// SignIn canceled.
					MTFPLog.d("MTFPActivity", "Facebook SignIn Cancel");
					MTFPJNI.facebookSignInCallback("");
				}

				@Override
				public void onError(FacebookException exception) {
					// SignIn error occurred.
					MTFPLog.d("MTFPActivity", "Facebook SignIn exception " + exception.getMessage());
					MTFPJNI.facebookSignInCallback("");
				}

				@Override
				public void onSuccess(LoginResult loginResult) {
					// SignIn succeeded.
					AccessToken token = loginResult.getAccessToken();
					String tokenString = "";
					if(token != null && !token.isExpired()) {
						tokenString = token.getToken();
					}
					MTFPJNI.facebookSignInCallback(tokenString);
				}
		 });

		// Turns off the SDK's automatic app event logging and advertiser ID collection.
		FacebookSdk.setAutoLogAppEventsEnabled(false);
		FacebookSdk.setAdvertiserIDCollectionEnabled(false);

		if (AccessToken.getCurrentAccessToken() != null)
		{
			facebookAccessTokenTracker = new AccessTokenTracker() {
					@Override
					protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
					}
	        };
		}

	}

	@Override
	public void onStart() {
		MTFPLog.d("MTFPActivity", "[MTFPActivity] onStart");
		super.onStart();
		// Native code is told after the platform step; the games helper then starts in the order
		// it expects.
		MTFPJNI.notifyOnStart();

		mGameHelper.onStart(this);
	}

	@Override
	public void onRestart() {
		MTFPLog.d("MTFPActivity", "[MTFPActivity] onRestart");
		super.onRestart();
		MTFPJNI.notifyOnRestart();
	}

	/**
	 * Registers each magnetic and accelerometer sensor at UI rate. Orientation sensors are
	 * registered only above API M, and their events are ignored in onSensorChanged. Resume then
	 * refreshes the headset state, notifies native code and requests full audio focus.
	 */
	@Override
	public void onResume() {
		MTFPLog.d("MTFPActivity", "[MTFPActivity] onResume");
		super.onResume();

		isMusicActive();

		List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);
		for(Sensor sensor : sensorList) {
			if(sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
				MTFPLog.d("MTFPActivity", "Sensor MAGNETIC_FIELD registered");
				magneticRegistered = true;
			} else if(sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
				MTFPLog.d("MTFPActivity", "Sensor ACCELEROMETER registered");
				accelerometerRegistered = true;
			} else if(sensor.getType() == Sensor.TYPE_ORIENTATION) {
				if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
					sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
					MTFPLog.d("MTFPActivity", "Sensor ORIENTATION registered");
					orientationRegistered = true;
				}
			}
		}

		updateHeadsetState();

		MTFPJNI.notifyOnResume();
		setAudioFocus(true);
	}

	/**
	 * true requests full focus; false requests transient focus that allows ducking. From API O a
	 * focus request object is built and kept so abandonAudioFocus can release that same request;
	 * earlier versions use the stream-based call.
	 */
	public void setAudioFocus(boolean isEarphones) {
	 	int focusGain=0;
		if(!isEarphones) {
			focusGain = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
		} else {
			focusGain = AudioManager.AUDIOFOCUS_GAIN;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			audioAttributes = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build();
			AudioFocusRequest.Builder audioFocusRequestBuilder= new AudioFocusRequest.Builder(focusGain);
			audioFocusRequest = audioFocusRequestBuilder.setAudioAttributes(audioAttributes)
				.setAcceptsDelayedFocusGain(true)
				.setWillPauseWhenDucked(true)
				.setOnAudioFocusChangeListener(mAudioFocusListener)
				.build();
			audioManager.requestAudioFocus(audioFocusRequest);
		} else {
			audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, focusGain);
		}
	}

	/**
	 * From API O only a stored request can be released, so nothing happens if setAudioFocus never
	 * ran.
	 */
	private void abandonAudioFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if(audioFocusRequest!=null) {
				audioManager.abandonAudioFocusRequest(audioFocusRequest);
			}
		} else {
			audioManager.abandonAudioFocus(null);
		}
	}

 	public AudioManager.OnAudioFocusChangeListener mAudioFocusListener =
		new AudioManager.OnAudioFocusChangeListener() {
			@Override
			public void onAudioFocusChange(int focusChange) {
				// nop
			}
		};

	@Override
	public void onPause() {
		MTFPLog.d("MTFPActivity", "[MTFPActivity] onPause");
		// Native code is paused before the platform step, the reverse of onResume, where it is
		// notified after.
		MTFPJNI.notifyOnPause();
		super.onPause();

		// One unregister call removes this listener from every sensor, so all three flags are
		// cleared together.
		if (accelerometerRegistered || magneticRegistered || orientationRegistered) {
			sensorManager.unregisterListener(this);
			accelerometerRegistered = false;
			magneticRegistered = false;
			orientationRegistered = false;
		}

		abandonAudioFocus();
	}

	@Override
	public void onStop() {
		MTFPLog.d("MTFPActivity", "[MTFPActivity] onStop");
		super.onStop();
		MTFPJNI.notifyOnStop();
		mGameHelper.onStop();
	}

	@Override
	public void onDestroy() {
		MTFPLog.d("MTFPActivity", "[MTFPActivity] onDestroy");
		// Clears references so code running after destroy finds null. Clearing the static
		// rootLayout makes pending add and remove runnables skip. The headset receiver registered
		// in onCreate is removed here.
		appContext = null;
		rootLayout = null;
		glTextureView = null;
		visibleFrame = null;
		if(systemFontDataList != null) {
			systemFontDataList.clear();
			systemFontDataList = null;
		}
		abandonAudioFocus();
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public void finish() {
		MTFPLog.d("MTFPActivity", "[MTFPActivity] finish");
		// Sets the texture view's static finishing flag before the platform starts finishing the
		// activity.
		MTFPGLTextureView.finishing = true;
		super.finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		MTFPLog.d("MTFPActivity", "[MTFPActivity] onConfigurationChanged");
		// Compares dp size, so configuration changes that keep the size, such as a locale change,
		// don't notify native code.
		if(screenWidthDp != newConfig.screenWidthDp || screenHeightDp != newConfig.screenHeightDp) {
			screenWidthDp = newConfig.screenWidthDp;
			screenHeightDp = newConfig.screenHeightDp;
			MTFPLog.d("MTFPActivity", "screenDp:" + screenWidthDp + ", " + screenHeightDp);
			MTFPJNI.notifyOnScreenResolutionChanged();
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		MTFPLog.d("MTFPActivity", "[MTFPActivity] onWindowFocusChanged(" + hasFocus + ")");
		super.onWindowFocusChanged(hasFocus);
		// Focus returns after dialogs or the system bars, so the sticky immersive flags are
		// applied again.
		if(hasFocus) {
			applyImmersiveFlags(true);
		}
	}

	public void loadWebViewURL(final String url) {
		runOnUiThread(new Runnable() {
			public void run() {
				if(webView == null) {
					createWebView();
				}
				// Creates the web view on first use, so a URL can be loaded before any layout
				// call.
				webView.browser.loadUrl(url);
				// A web view still shown takes the new page in place.
				if(webView.getParent() == null) {
					rootLayout.addView(webView);
				}
			}
		});
	}

	public void setWebViewLayout(final int x, final int y, final int w, final int h) {
		runOnUiThread(new Runnable() {
			public void run() {
				if(webView == null) {
					createWebView();
				}
				webView.setLayout(x, y, w, h);
			}
		});
	}

	/**
	 * Clears the field, so the next load or layout call builds a new web view. The view's showing
	 * flag is not touched here, unlike the close button path.
	 */
	public void closeWebView() {
		runOnUiThread(new Runnable() {
			public void run() {
				if(rootLayout != null) {
					rootLayout.removeView(webView);
					webView = null;
				}
			}
		});
	}

	public String getJumpContentsName() {
		if(webView != null) {
			return webView.getJumpContentsName();
		}
		return null;
	}

	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) {
	}

	/**
	 * Keeps the latest magnetic and gravity readings and, from their rotation matrix, classifies
	 * orientation by roll with a 100 ms debounce. An accepted change is sent to native code.
	 * Seeing all four orientations within 2000 ms sends a rotate action, and an axis reading above
	 * 19 m/s² sends a shake action.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		int orientation = MTFPJNI.DeviceOrientationUnknown;
		if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			geomagneticValues = event.values.clone();
		} else if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			gravityValues = event.values.clone();
			float x = gravityValues[0];
			float y = gravityValues[1];
			float z = gravityValues[2];
			// An axis above 19 in magnitude counts as a shake and is sent to native. The method
			// returns here, so that reading never feeds the orientation work below.
			if(Math.abs(x) > 19 || Math.abs(y) > 19 || Math.abs(z) > 19) {
				MTFPEvent sensorEvent = new MTFPEvent("DeviceSensorAction", 1);
				sensorEvent.setParameter(0, sensorEvent.new IntParameter(MTFPJNI.DeviceActionShake));
				MTFPJNI.notifyEvent(sensorEvent);
				return;
			}
		} else if(event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			return;
		}

		// Skips readings where 4.90 m/s² or more of gravity lies along z, such as a phone lying
		// near flat with about 9.8 on z, where roll gives no useful answer.
		if((gravityValues != null) && (geomagneticValues != null) && (Math.abs(gravityValues[2]) < 4.90)) {
			SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, gravityValues, geomagneticValues);
			// Remaps axes so that roll, angle index 2, measures turning around the axis out of the
			// upright screen.
			SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remappedRotationMatrix);
			SensorManager.getOrientation(remappedRotationMatrix, orientationAngles);

			// Example: roll 60 gives landscape right, roll -90 landscape left, roll 10 portrait
			// and roll 170 or -150 upside down. Boundaries fall to the lower range, so 45 is
			// portrait.
			int roll = (int)Math.floor(Math.toDegrees(orientationAngles[2]));
			if(-45 < roll && roll <= 45) {
				orientation = MTFPJNI.DevicePortrait;
			} else if(45 < roll && roll <= 135) {
				orientation = MTFPJNI.DeviceLandscapeRight;
			} else if(-135 < roll && roll <= -45) {
				orientation = MTFPJNI.DeviceLandscapeLeft;
			} else {
				orientation = MTFPJNI.DevicePortraitUpsideDown;
			}
			if(deviceOrientation != orientation) {
				// The window starts at the first differing reading. A change is accepted only when
				// a differing reading arrives more than 100 ms later, and the stamp is kept
				// afterwards so it also starts the 2000 ms rotate window.
				if(orientationChangeTime == 0) {
					orientationChangeTime = System.currentTimeMillis();
				}
				if((System.currentTimeMillis() - orientationChangeTime) > 100) {
					deviceOrientation = orientation;
					orientationSeen[deviceOrientation] = true;

					MTFPEvent orientationEvent = new MTFPEvent("ActivityDeviceOrientation", 1);
					orientationEvent.setParameter(0, orientationEvent.new IntParameter(deviceOrientation));
					MTFPJNI.notifyEvent(orientationEvent);
				}
			} else {
				// When the orientation is unchanged and more than 2000 ms have passed since the
				// window's stamp, the window and all seen flags are cleared. Inside the window,
				// seeing all four orientations sends the rotate action to native and also clears
				// the window.
				if((System.currentTimeMillis() - orientationChangeTime) > 2000) {
					orientationChangeTime = 0;
					orientationSeen[MTFPJNI.DevicePortrait] = false;
					orientationSeen[MTFPJNI.DevicePortraitUpsideDown] = false;
					orientationSeen[MTFPJNI.DeviceLandscapeLeft] = false;
					orientationSeen[MTFPJNI.DeviceLandscapeRight] = false;
				} else if(     orientationSeen[MTFPJNI.DevicePortrait]
							   && orientationSeen[MTFPJNI.DevicePortraitUpsideDown]
							   && orientationSeen[MTFPJNI.DeviceLandscapeLeft]
							   && orientationSeen[MTFPJNI.DeviceLandscapeRight] ) {
					MTFPEvent sensorEvent = new MTFPEvent("DeviceSensorAction", 1);
					sensorEvent.setParameter(0, sensorEvent.new IntParameter(MTFPJNI.DeviceActionRotate));
					MTFPJNI.notifyEvent(sensorEvent);
					orientationChangeTime = 0;
					orientationSeen[MTFPJNI.DevicePortrait] = false;
					orientationSeen[MTFPJNI.DevicePortraitUpsideDown] = false;
					orientationSeen[MTFPJNI.DeviceLandscapeLeft] = false;
					orientationSeen[MTFPJNI.DeviceLandscapeRight] = false;
				}
			}
		}
	}

	public static boolean isAsus() {
		return (Build.BRAND.toLowerCase().contains("asus"));
	}

	public static boolean isDoogee() {
		return (Build.BRAND.toLowerCase().contains("doogee"));
	}

	public static boolean isEssentialPhone() {
		return (Build.BRAND.toLowerCase().contains("essentialphone"));
	}

	/**
	 * Matches either of two brand substrings in the lower-cased brand string.
	 */
	public static boolean isHuawei() {
		return    Build.BRAND.toLowerCase().contains("huawei")
					||  Build.BRAND.toLowerCase().contains("honor")
			;
	}

	public static boolean isLG() {
		return (Build.BRAND.toLowerCase().contains("lg"));
	}

	public static boolean isLeagoo() {
		return (Build.BRAND.toLowerCase().contains("leagoo"));
	}

	public static boolean isNokia() {
		return (Build.BRAND.toLowerCase().contains("nokia"));
	}

	public static boolean isOnePlus() {
		return (Build.BRAND.toLowerCase().contains("oneplus"));
	}

	public static boolean isOppo() {
		return (Build.BRAND.toLowerCase().contains("oppo"));
	}

	public static boolean isOukitel() {
		return (Build.BRAND.toLowerCase().contains("oukitel"));
	}

	public static boolean isSharp() {
		return (Build.BRAND.toLowerCase().contains("sharp"));
	}

	public static boolean isUMIDIGI() {
		return (Build.BRAND.toLowerCase().contains("umidigi"));
	}

	public static boolean isUlefone() {
		return (Build.BRAND.toLowerCase().contains("ulefone"));
	}

	public static boolean isVivo() {
		return    Build.BRAND.toLowerCase().contains("vivo")
					||  Build.BRAND.toLowerCase().contains("bbk")
			;
	}

	public static boolean isWiko() {
		return (Build.BRAND.toLowerCase().contains("wiko"));
	}

	public static boolean isXiaomi() {
		return (Build.MANUFACTURER.equalsIgnoreCase("xiaomi"));
	}

	/**
	 * Brands whose cutout is handled by hand below API P in onChangeScreenSize and getSafeAreaTop.
	 * All checks use substring matches on the brand, except one that compares the manufacturer
	 * exactly.
	 */
	public static boolean isUnofficialNotch() {
		return    isAsus()
					|| isDoogee()
					|| isEssentialPhone()
					|| isLeagoo()
					|| isLG()
					|| isNokia()
					|| isOnePlus()
					|| isOppo()
					|| isOukitel()
					|| isSharp()
					|| isUlefone()
					|| isUMIDIGI()
					|| isVivo()
					|| isWiko()
					|| isXiaomi()
			;
	}

	/**
	 * For the three model strings checked below, replaces the measured frame with a fixed
	 * 1080x1920 frame at origin 0,0.
	 */
	public void fixWrongScreenSize() {
		if(isXperiaXZ1()) {
			visibleFrame = new Rect(0, 0, 1080, 1920);
		}
	}

	public static boolean isXperiaXZ1() {
		return    Build.MODEL.equals("SO-01K")
					|| Build.MODEL.equals("SOV36")
					|| Build.MODEL.equals("701SO")
			;
	}

	/**
	 * Reads the keep-screen-on flag directly; setKeepScreenOn posts its change, so a read right
	 * after a set can still see the old value.
	 */
	public boolean getKeepScreenOn() {
		return (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0 ? true : false;
	}

	public void setKeepScreenOn(final boolean keepOn) {
		runOnUiThread(new Runnable() {
			public void run() {
				if(keepOn) {
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		});
	}

	public String getDeviceName() {

		return Build.DEVICE;
	}

	public String getOsVersion() {

		return Build.VERSION.RELEASE;
	}

	public String getSerialNo() {

		return Build.SERIAL;
	}

	/**
	 * Returns a fixed marker string when phone-state permission is missing, so the caller gets a
	 * string and no exception.
	 */
	public String getImei() {

		if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			return "Imei:PhoneStatePermissionDenied";
		}
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getDeviceId();
	}

	public String getIccid() {

		if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			return "Iccid:PhoneStatePermissionDenied";
		}

		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		// A null or empty serial number is replaced with "dummy".
		String ret = telephonyManager.getSimSerialNumber();
		if (ret != null && ret.length() != 0) {
			return ret;
		}else {
			return "dummy";
		}
	}

	public int getDeviceBatteryLevel() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// A null receiver with a sticky broadcast just returns the last battery intent and
		// registers nothing.
		Intent batteryStatus = this.registerReceiver(null, filter);

		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE,-1);

		int batteryPercent = 0;
		// Example: level 45 of scale 100 gives 45; level 7 of scale 8 gives 0.875, truncated to
		// 87. Missing extras give 0.
		if (level != -1 && scale != -1) {
			float batteryPct = level / (float)scale;
			batteryPercent = (int)(batteryPct * 100);
		}
		return batteryPercent;
	}

	public boolean getIsDeviceBatteryCharging() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = this.registerReceiver(null, filter);
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		boolean isCharging = false;
		if (status != -1) {
			isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING);
		}
		return isCharging;
	}

	public String getCountryCode() {

		return Locale.getDefault().getCountry();
	}

	/**
	 * The result comes back through onActivityResult with REQUEST_GOOGLE_SIGNIN and is passed on
	 * to handleGoogleSignInResult.
	 */
	public void googleSignIn() {
		Intent signInIntent = googleSignInClient.getSignInIntent();
		startActivityForResult(signInIntent, MTFPJNI.REQUEST_GOOGLE_SIGNIN);
	}

	public void googleSignOut() {
		// Revokes access, not just signs out; native code is told when the task completes, whether
		// it succeeded or failed.
		googleSignInClient.revokeAccess()
			.addOnCompleteListener(this, new OnCompleteListener<Void>() {
				@Override
				public void onComplete(Task<Void> task) {
					// revoke completed
					MTFPJNI.googleSignOutCallback();
				}
			});
	}

	public void facebookSignIn() {
		MTFPLog.d("MTFPActivity", "facebookSignIn");
		// The result comes back through onActivityResult and the callback manager, then to the
		// callback registered in onCreate.
		LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));
	}

	public void facebookSignOut() {
		LoginManager.getInstance().logOut();
		MTFPJNI.facebookSignOutCallback();
	}

	/**
	 * Reports the cached account's ID token at once, or an empty string when there is no account.
	 * An expired account starts a silent sign-in instead and reports from its result.
	 */
	public void getGoogleSignInToken() {
		String idToken = "";
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
		if(account != null) {
			// An expired token starts a silent sign-in on the UI thread, and this method returns
			// without a callback of its own.
			if(account.isExpired()) {
				MTFPLog.d("MTFPActivity", "Google SignIn token expired ");
				runOnUiThread(new Runnable() {
					public void run() {
						Task<GoogleSignInAccount> task = googleSignInClient.silentSignIn();
						// A silent sign-in can complete at once, so the result is read here
						// without waiting for a listener.
						if (task.isSuccessful()) {
							// There's immediate result available.
							MTFPLog.d("MTFPActivity", "Google SignIn token isSuccessful ");
							GoogleSignInAccount acc = task.getResult();
							MTFPJNI.googleSignInCallback(acc.getIdToken());
						} else {
							// No immediate result; wait for the async callback.
							task.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
								@Override
								public void onComplete(Task<GoogleSignInAccount> task) {
									try {
										GoogleSignInAccount account = task.getResult(ApiException.class);
										MTFPJNI.googleSignInCallback(account.getIdToken());
										MTFPLog.d("MTFPActivity", "Google SignIn token onComplete ");
									} catch (ApiException apiException) {
										MTFPJNI.googleSignInCallback("");
										MTFPLog.d("MTFPActivity", "Google SignIn token apiException " + apiException.getMessage());
									}
								}
							});
						}
					}
				});
				return;
			}
			idToken = account.getIdToken();
		}

		MTFPJNI.googleSignInCallback(idToken);
	}


	public void getFacebookSignInToken() {
		MTFPLog.d("MTFPActivity", "getFacebookSignInToken");
		AccessToken token = AccessToken.getCurrentAccessToken();
		if(token != null && !token.isExpired()) {
			MTFPJNI.facebookSignInCallback(token.getToken());
			return;
		}

		MTFPJNI.facebookSignInCallback("");
	}

	public String getAdvertisingId() {
		// A first call starts the task and returns "". While it runs, the limit flag is true, so
		// the same instance is not executed twice. Once finished, the stored string is returned
		// from then on.
		if(advertisingIdTask.getAdvertisingIdValue().length() != 0) {
			return advertisingIdTask.getAdvertisingIdValue();
		} else if(advertisingIdTask.isLimitAdTracking()) {
			return "";
		}
		advertisingIdTask.execute();
		return "";
	}

	public String getAndroidId() {
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public String getApplicationVersion() {
		return "1.00.03";
	}

	public void pushSmartBeatHistory(String message) {
		SmartBeat.leaveBreadcrumbs(message);
	}

	public void setSmartBeatUserId(String message) {
		SmartBeat.setUserId(message);
	}

	public void sendSmartBeatLog(String message) {
		SmartBeat.log(message);
	}

	public void openUrl(String url) {
		Intent openUrlintent = new Intent(Intent.ACTION_VIEW);
		openUrlintent.setData(Uri.parse(url));
		startActivity(openUrlintent);
	}

	public void openStoreReviewPage() {

		// Opens this package's page through the store URI scheme.
		Uri uri = Uri.parse("market://details?id=" + "com.galnetra.gb_jp");
		Intent intent = new Intent(Intent.ACTION_VIEW,uri);
		startActivity(intent);

	}

	/**
	 * Reads another installed package's files directory path; if that package is not found, the
	 * error is printed and "" is returned.
	 */
	public String getSharedFileDir(String packageName) {
		String filepath = "";
		try {
			filepath = super.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY).getFilesDir().getAbsolutePath();
		}catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return filepath;
	}

	/**
	 * Applies the flags without and then with the sticky bit, so the second call sets a value that
	 * differs from the first. Exceptions are swallowed, as this runs from listeners.
	 */
	public void restoreImmersiveMode() {
		try {
			applyImmersiveFlags(false);
			applyImmersiveFlags(true);
		} catch(Exception e) {
		}
	}

	private Handler handler   = new Handler();
	private Runnable restoreImmersiveRunnable =  new Runnable() {
		@Override
		public void run() {
			restoreImmersiveMode();
		}
	};

	/**
	 * Restores now and again after 500 ms, because the system bars may appear after the key is
	 * handled.
	 */
	public void restoreImmersiveModeDelayed() {
		restoreImmersiveMode();
		handler.postDelayed(restoreImmersiveRunnable, 500);//ms
	}

	public void setClipBoard(final String str) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Uses the application context, so this fails with a null pointer if it runs after
				// onDestroy.
				ClipboardManager clipboard = (ClipboardManager) appContext.getSystemService(Context.CLIPBOARD_SERVICE);
				if (clipboard == null) return;
				ClipData clip = ClipData.newPlainText("CLIP_BOARD", str);
				clipboard.setPrimaryClip(clip);
			}
		});
	}

	public void deleteNotification(int id) {
		Intent intent;
		PendingIntent alarmSender;
		AlarmManager alarmManager;

		intent = new Intent(this, MTFPPushService.class);
		// Cancels the alarm sendNotification scheduled: same MTFPPushService intent, request
		// code id.
		alarmSender = PendingIntent.getBroadcast(this, id, intent, 0);
		// The same service intent and request code must be used as in sendNotification for the
		// cancel to match the alarm.
		alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(alarmSender);
	}

	public void sendTrackingEventOnTutorial() {
		// The event token comes from string resources; the revenue variant below also attaches
		// amount and currency.
		AdjustEvent adjEvent = new AdjustEvent(getString(R.string.adjust_tutorial_event_id));
		Adjust.trackEvent(adjEvent);
	}

	public void sendTrackingEventOnPurchase(double purchaseAmount, String currency) {
		AdjustEvent adjEvent = new AdjustEvent(getString(R.string.adjust_purchase_event_id));
		adjEvent.setRevenue(purchaseAmount, currency);

		Adjust.trackEvent(adjEvent);
	}

	/**
	 * Resolves a drawable by name in this package; the platform returns 0 when none exists.
	 */
	public int getNotificationIcon(String name) {
		return this.getResources().getIdentifier(name, "drawable", this.getPackageName());
	}

	public void setGrowthPushTag(String key, String value) {
		GrowthPush.getInstance().setTag(key, value);
	}

	public void trackGrowthPushEvent(String event) {
		GrowthPush.getInstance().trackEvent(event);
	}

	public void setUserIdAdjustCallback(String userId) {
		Adjust.addSessionCallbackParameter("app_user_id", userId);
	}

	public void sendNotification(Object settingobj, int target) {
		Intent intent;
		PendingIntent alarmSender;
		AlarmManager alarmManager;

		// The argument must be an MTFPNotificationData; any other type throws ClassCastException
		// here.
		MTFPNotificationData data = (MTFPNotificationData)settingobj;

		// 通知ID を渡すために Intent にintの値を持たせる
		intent = new Intent(this, MTFPPushService.class);
		intent.putExtra("notificationid", target);
		intent.putExtra("delayTime", "" + data.getDelay());
		intent.putExtra("tickerText", data.getTicker());
		intent.putExtra("contentTitle", data.getTitle());
		intent.putExtra("contentText", data.getText());
		intent.putExtra("icon", data.getIcon());
		intent.putExtra("soundFile", data.getSoundFile());
		intent.putExtra("soundDefault", data.getSoundDefault());
		intent.putExtra("foregroundEnable", data.getForegroundEnable());
		intent.putExtra("ServiceTpye", true);
		// target is the request code, so each notification id gets its own PendingIntent.
		// FLAG_UPDATE_CURRENT puts this call's extras into an existing match.
		alarmSender = PendingIntent.getBroadcast(this, target, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// スケジュール登録
		alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		// The delay is in seconds. The long literal keeps the product in long, so a delay of 60
		// fires 60000 ms from now. RTC_WAKEUP wakes the device when it fires.
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (data.getDelay() * 1000L), alarmSender);
	}

	/**
	 * Returns the asset entry at index in dirName, or null when the index is past the end or
	 * listing fails.
	 */
	public String getFileName(String dirName, int index){
		String[] files = null;
		int fileNum;
		try {
			files = assetManager.list(dirName);
			fileNum = files.length;
		}catch (IOException e) {
			e.printStackTrace();
			fileNum = 0;
		}

		if(index < fileNum){
			return files[index];
		}
		else {
			return null;
		}

	}

	/**
	 * Built lazily once with the current clientMode and connectOnStart; later changes to those
	 * fields don't affect an existing helper. Debug logs and error dialogs are off.
	 */
	public GameHelper getGameHelper() {
		if (mGameHelper == null) {
			mGameHelper = new GameHelper(this, clientMode);
			mGameHelper.enableDebugLog(false);
			mGameHelper.setShowErrorDialogs(false);
			mGameHelper.setConnectOnStart(connectOnStart);
		}
		return mGameHelper;
	}

	/**
	 * Returns true only when Play services are ready. Otherwise it posts an error dialog, the
	 * resolvable one when the user can fix it and a generic disabled dialog when not, and returns
	 * false without waiting.
	 */
	public boolean isAvailableGooglePlayService() {
		final MTFPActivity activity = this;
		boolean available = false;
		int apiCheckResult = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
		if (GoogleApiAvailability.getInstance().isUserResolvableError(apiCheckResult)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					int apiCheckResult = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
					GoogleApiAvailability.getInstance().showErrorDialogFragment(activity, apiCheckResult, MTFPJNI.REQUEST_GOOGLE_PLAY_SERVICES);
				}
			});
		} else if (apiCheckResult != ConnectionResult.SUCCESS) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					GoogleApiAvailability.getInstance().showErrorDialogFragment(activity, ConnectionResult.SERVICE_DISABLED, MTFPJNI.REQUEST_GOOGLE_PLAY_SERVICES);
				}
			});
		} else {
			available = true;
		}

		return available;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		MTFPEvent event;

		// Bluetooth results share one event: slot 0 is 1 for the enable request and 2 for the
		// discoverable request, and slot 1 is 1 for success.
		if(requestCode == MTFPJNI.REQUEST_ENABLE_BT) {
			boolean ret = (resultCode == RESULT_OK);
			event = new MTFPEvent("MTFPBluetoothEvent", 2);
			event.setParameter(0, event.new IntParameter(1));
			event.setParameter(1, event.new IntParameter(ret ? 1 : 0));
			MTFPJNI.notifyEvent(event);
		} else if(requestCode == MTFPJNI.REQUEST_ENABLE_DISCOVERABLE) {
			// A discoverable request returns the discoverable duration as its result code, so any
			// result other than cancel means success.
			boolean ret = (resultCode != RESULT_CANCELED);
			event = new MTFPEvent("MTFPBluetoothEvent", 2);
			event.setParameter(0, event.new IntParameter(2));
			event.setParameter(1, event.new IntParameter(ret ? 1 : 0));
			MTFPJNI.notifyEvent(event);
		} else if(requestCode == MTFPJNI.REQUEST_ACHIEVEMENTS) {
			// A reconnect-required result disconnects the games client and sends no event.
			if(resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
				mGameHelper.getApiClient().disconnect();
			} else {
				event = new MTFPEvent("MTFPAchievementIntentEvent", 1);
				event.setParameter(0, event.new IntParameter(1));
				MTFPJNI.notifyEvent(event);
			}
		} else if(requestCode == MTFPJNI.REQUEST_GOOGLE_SIGNIN) {
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			handleGoogleSignInResult(task);
		} else if(requestCode == MTFPJNI.REQUEST_GOOGLE_PLAY_SERVICES) {
			final MTFPActivity activity = this;
			// After the dialog, services are checked again and the disabled dialog is shown again
			// until they are available.
			if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						GoogleApiAvailability.getInstance().showErrorDialogFragment(activity, ConnectionResult.SERVICE_DISABLED, MTFPJNI.REQUEST_GOOGLE_PLAY_SERVICES);
					}
				});
			}
		} else if (FacebookSdk.isFacebookRequestCode(requestCode)) {
			facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
		}
		// Every result, whatever the request code, is also passed to the games helper.
		mGameHelper.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns 0 after onDestroy has cleared the list. The getters below index by list position and
	 * throw for positions out of range.
	 */
	public int getSystemFontDataNum() {
		if(systemFontDataList == null) return 0;
		return systemFontDataList.size();
	}

	public int getSystemFontDataID(int id) {
		return systemFontDataList.get(id).id;
	}

	public int getSystemFontTextureWidth(int id) {
		return systemFontDataList.get(id).bitmap.getWidth();
	}

	public int getSystemFontTextureHeight(int id) {
		return systemFontDataList.get(id).bitmap.getHeight();
	}

	public int getSystemFontTextureCutWidth(int id) {
		return systemFontDataList.get(id).width;
	}

	public int getSystemFontTextureCutHeight(int id) {
		return systemFontDataList.get(id).height;
	}

	public void requestSafetyNet(int attemptCount) {
		// Rooted devices report 4 at once without a network check.
		if(new RootBeer(appContext).isRooted()) {
			MTFPLog.d("MTFPActivity", "requestSafetyNet Rooted!");
			MTFPJNI.safetyNetRequestCallback(4/*device is rooted*/);
			return;
		}
		long seed = System.currentTimeMillis();
		// Only about 2% of calls go on to a real check: a draw of 0.01 proceeds, while a draw of
		// 0.5 reports 0 at once.
		double random = new Random(seed).nextDouble();
		if(random > 0.02/*2% sampling*/) {
			MTFPJNI.safetyNetRequestCallback(0);
			return;
		}

		SafetyNetClient.ResultCallback callback = new SafetyNetClient.ResultCallback() {
			@Override
			public void onResult(int resultCode) {
				MTFPJNI.safetyNetRequestCallback(resultCode);
			}
		};
		// The checker reports its result code asynchronously, and the callback passes it on to
		// native code.
		safetyNetChecker.sendSafetyNetRequest(this, callback, attemptCount);
	}

	public void postTwitter(final String str, final String path) {

		// Builds the composed image first, then shares the fixed post.png path through the file
		// provider with read permission granted. When no activity can take the share intent for
		// the named package, it opens that app's store page instead.
		runOnUiThread(new Runnable() {
			public void run() {

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setPackage("com.twitter.android");
				intent.putExtra(Intent.EXTRA_TEXT, str);
				intent.setType("image/png");

				createCopyrightImage(path);

				File file = new File(appContext.getFilesDir() + "/cache/capture/photo/post.png");
				String filestr = file.exists() ? "true" : "false";
				MTFPLog.i("postTwitter", filestr);
				// The authority must match a FileProvider declared for this package, or
				// getUriForFile throws.
				Uri fileUri = FileProvider.getUriForFile(appContext, "com.galnetra.gb_jp.fileprovider", file);
				intent.putExtra(Intent.EXTRA_STREAM, fileUri);
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				if (intent.resolveActivity(getPackageManager()) == null) {
					String url = "http://play.google.com/store/apps/details?id=com.twitter.android";
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
				}

				startActivity(intent);
			}
		});
	}

	public void createCopyrightImage(String path) {
		try {
			File file = new File(appContext.getFilesDir() + path);
			Uri uri = FileProvider.getUriForFile(appContext, "com.galnetra.gb_jp.fileprovider", file);
			InputStream sourceStream = getContentResolver().openInputStream(uri);
			Bitmap sourceBitmap = BitmapFactory.decodeStream(sourceStream);
			sourceStream.close();

			InputStream is = getAssets().open("nativeAndroid/gui/photo_studio/tex/copyright.png");
			Bitmap copyrightBitmap = BitmapFactory.decodeStream(is);
			is.close();

			Bitmap composedBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(composedBitmap);

			canvas.drawBitmap(sourceBitmap, 0, 0, null);
			// The overlay is aligned to the bottom by subtracting its height from the source
			// height; it keeps its own width and is not scaled.
			canvas.drawBitmap(copyrightBitmap, 0, sourceBitmap.getHeight()-copyrightBitmap.getHeight(), null);

			File post_path = new File(appContext.getFilesDir() + "/cache/capture/photo/post.png");

			FileOutputStream out = new FileOutputStream(post_path);

			composedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

			out.close();

			sourceBitmap.recycle();
			copyrightBitmap.recycle();
			composedBitmap.recycle();

		}catch (FileNotFoundException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}
	}
}
