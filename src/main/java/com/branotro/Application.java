/*
 * Hosts the native game engine's view and connects it to Android services. Native code calls the
 * public and static methods here. Most of them wrap their arguments in a small payload object and
 * post it to MessageHandler, so view changes, dialogs and intents all run on the UI thread.
 * Results go back through the native static methods, and most of those calls are guarded by
 * native_ready. Billing runs from purchaseItem through PaymentService to
 * CoralCityPurchaseListener, whose state changes are checked against a server by ExecutePost
 * before native code hears of them. Facebook and Twitter sharing, analytics through one shared
 * static property map, and a crash flag kept in preferences across resume and pause make up the
 * rest.
 */
package com.branotro;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.R;
import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.heyzap.sdk.HeyzapLib;
import com.kontagent.Kontagent;
import com.branotro.facebook.FriendsList;
import com.branotro.twitter.TwitterUtils;
import com.mixpanel.android.mpmetrics.MPMetrics;
import com.tapjoy.TapjoyConnect;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.acra.ErrorReporter;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;

public class Application extends Cocos2dxActivity{
	
	/**
	 * Set near the end of onCreate and never cleared. The static entry points such as playVideo,
	 * setTextFieldMode, sendMessageLock and rateGame reach the handler or activity through it, so
	 * they need onCreate to have run first; getHasInstance reports whether it has.
	 */
	private static Application mInstance;
	
	/**
	 * Package name that rateGame appends to the store details link.
	 */
	private static final String APP_PNAME = "com.branotro.CoralCity";
	private static final String TAG = "Application";
	
	private static final String DB_INITIALIZED = "db_initialized";
	/**
	 * Key in the device_id.xml preferences. It holds "true" while a session is running and "false"
	 * after a clean pause, stop or finish; beginNDKCrashTest reads it to detect a run that ended
	 * abruptly.
	 */
	private static final String NDK_CRASH_KEY = "NDKCrash";
	
	private static final String TAPJOY_APP_ID = "YOUR_TAPJOY_APP_ID";
	private static final String TAPJOY_SECRED_KEY = "YOUR_TAPJOY_SECRET_KEY";
	
    // Set Flurry analytics enabler to true if you want use Flurry Analytics
	private static final boolean FLURRY_ANALYTICS   = true;	
	private static final boolean MIXPANEL_ANALYTICS = false;
	private static final boolean KONTAGENT_ANALYTICS = true;
	private static final boolean GOOGLE_ANALYTICS = false;

	private static GoogleAnalyticsTracker tracker;
	private static MPMetrics mMPMetrics;		// mixpanel analytics
	/**
	 * Build.DEVICE, captured in onCreate and returned by getDeviceName.
	 */
	private static String mDeviceName;
	
	/**
	 * Scratch map shared by every static logEvent* method. It is created in onCreate. Each method
	 * fills it, hands it to an analytics call and clears it, and this is why those methods are
	 * synchronized on the class: two events cannot mix their keys.
	 */
	private static HashMap<String, String>  mMPProperties;
	
	/**
	 * Device identifier from DeviceUuidFactory, set in onCreate. It is also attached to crash
	 * reports and used in the NDK error event text.
	 */
	private static String mUuid;
	/**
	 * versionName of this package, or "0.01" when the package lookup throws NameNotFoundException.
	 */
	private static String mAppVersion;
	
	// Analytics keys
	private static String ANALYTICS_KEY_GOOGLE = "YOUR_GOOGLE_ANALYTICS_KEY";
	private static String ANALYTICS_KEY_MIXPANEL = "YOUR_MIXPANEL_KEY";
	private static String ANALYTICS_KEY_FLURRY = "YOUR_FLURRY_KEY";
	private static String ANALYTICS_KEY_KONTAGENT = "YOUR_KONTAGENT_KEY";
	
	/**
	 * Payload types for MessageHandler, which picks its action from the runtime class of msg.obj.
	 * Empty classes such as this one are pure tags; the others carry the arguments captured on the
	 * calling thread.
	 */
	private static class FinishApplication
	{
		public FinishApplication(){}
	}
	
	private static class CreateWebViewInfo
	{
		public CreateWebViewInfo(){}
	}
	
	private static class RemoveViewInfo
	{
		/**
		 * Carries the view to detach. The handler also nulls mWebView or mVideoView when this view
		 * is the current one.
		 */
		public RemoveViewInfo(View view)
		{
			this.view = view;
		}
		public View view;
	}
	
	private static class WebViewLoadUrlInfo
	{
		public WebViewLoadUrlInfo(WebView webView, String url)
		{
			this.webView = webView;
			this.url = url;
		}
		public WebView webView;
		public String url;
	}
	
	private static class OldVersionMessage
	{
		/**
		 * URL to open with ACTION_VIEW once the handler runs.
		 */
		public OldVersionMessage(String url)
		{
			this.url = url;
		}
		public String url;
	}
	
	private static class SetLockMessage
	{
		/**
		 * true records that the lock screen is still up; false makes the handler resume the GL
		 * view.
		 */
		public SetLockMessage(boolean lock) {
			this.lock = lock;
		}
		public boolean lock;
	}
	
	private static class SetNativeReadyMessage
	{
		public SetNativeReadyMessage(boolean ready) {
			this.ready = ready;
		}
		public boolean ready;
	}
		
	private static class SetPositionViewInfo
	{
		/**
		 * x and y become the left and top margins inside mLayout; w and h become the layout width
		 * and height.
		 */
		public SetPositionViewInfo(View view, int x, int y, int w, int h)
		{
			this.view = view;
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
		}
		public View view;
		public int x;
		public int y;
		public int w;
		public int h;
	}
	  
	private static class InitTwitterMessage
	{
		/**
		 * Credentials the caller already holds. The handler logs in with them and posts text on a
		 * worker thread, with no web login step.
		 */
		public InitTwitterMessage(String text, String token, String secret)
		{			
			this.text = text;
			this.token = token;
			this.secret = secret;
		}
		public String text;
		public String token;
		public String secret;
	}
	
	private static class PostOnTwitterMessage
	{
		public PostOnTwitterMessage(String text)
		{
			this.text = text;
		}
		public String text;
	}
	
	private static class LoginWithFacebookMessage
	{
		public LoginWithFacebookMessage(){}
	}
	
	private static class AuthorizeFacebookMessage
	{		
		public AuthorizeFacebookMessage(){}
	}
	
	private static class PostOnFacebookMessage
	{
		public PostOnFacebookMessage(){}
	}
	
	private static class CheckIfUserLikeOurPageMessage
	{
		public CheckIfUserLikeOurPageMessage(){}
	}
	
	private static class InviteFriendsOnFacebookMessage
	{
		public InviteFriendsOnFacebookMessage(){}
	}
	
	private static class FacebookLikeMessage
	{
		public FacebookLikeMessage(){}
	}
	
	private static class InitTwitterUser
	{
		public InitTwitterUser(){}
	}
	
	private static class SetTextFieldMode
	{
		/**
		 * keyboardType picks the input type (0 text, 1 date, 2 email, 3 password, any other value
		 * plain text); characterLimit sizes a LengthFilter.
		 */
		public SetTextFieldMode(int keyboardType, int characterLimit)
		{
			this.keyboardType = keyboardType;
			this.characterLimit = characterLimit;
		}
		public int keyboardType;
		public int characterLimit;
	}
	
	private static class PurchaseItemInfo
	{
		public PurchaseItemInfo(){}
	}
	
	private static class PlayVideoViewInfo
	{
		/**
		 * Pairs a VideoView obtained from createVideoView with the file name passed to its
		 * playVideo.
		 */
		public PlayVideoViewInfo(VideoView videoView, String videoFile)
		{
			this.videoView = videoView;
			this.videoFile = videoFile;
		}
		public VideoView videoView;
		public String videoFile;
	}
	
	private static class PlayVideoInfo
	{
		public PlayVideoInfo(String url)
		{
			// Resource path that the handler appends to an android.resource URI for this package.
			mUrl = url;
		}
		
		public String mUrl;
	}
	
	private static class CreateVideoViewInfo
	{
		public CreateVideoViewInfo(){}
	}
	
	/**
	 * Runs every posted request on the thread that created the handler. The handler is built as a
	 * field initializer when the activity is constructed, so it is bound to the main looper and
	 * may touch views. Each branch is chosen by the runtime class of msg.obj; a null obj, or an
	 * obj of any other class, is ignored.
	 */
	private class MessageHandler extends Handler {
	    @Override
	    public void handleMessage(Message msg) {
            if (msg.obj != null)
            {
		    	if (msg.obj instanceof RemoveViewInfo)
         		{
         			RemoveViewInfo info = (RemoveViewInfo)msg.obj;
         			// Detaching the view and then clearing the matching field lets later
         			// createWebView or createVideoView callers see a fresh view, because their
         			// polling compares against the old reference.
         			mLayout.removeView(info.view);
         			if (info.view == mWebView) mWebView = null;
         			if (info.view == mVideoView) mVideoView = null;
         			info.view = null;
         			// Shows the engine view again; PlayVideoViewInfo hides it while a video plays.
         			mGLView.setVisibility(View.VISIBLE);
         		}
         		else if (msg.obj instanceof SetLockMessage)
         		{
         			SetLockMessage info = (SetLockMessage)msg.obj;
         			// false means the lock screen has been dismissed, so the GL view is told to
         			// resume at once. true only records the state, and onResume checks the same
         			// flag later.
         			mLockScreen = info.lock;
         			if (mLockScreen)
         				Log.i("LOCK SCREEN:", "!!! onLockScreenOff");
         			else 
         			{
         				Log.i("LOCK SCREEN:", "!!! onLockScreenOn");
         				mGLView.onLockScreenOn();
         			}
         		}
         		else if (msg.obj instanceof SetPositionViewInfo)
         		{
         			SetPositionViewInfo info = (SetPositionViewInfo)msg.obj;
         			View view = info.view;
         			// The view gets its new params by being removed and added again. For example,
         			// x=10, y=20, w=300, h=200 places a 300x200 view 10 px from the left and 20 px
         			// from the top of mLayout.
         			mLayout.removeView(view);
         	    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(info.w, info.h);
         	    	params.leftMargin = info.x;
         	    	params.topMargin = info.y;
         			mLayout.addView(view, params);
         		}
         		else if (msg.obj instanceof OldVersionMessage)
         		{
         			OldVersionMessage message = (OldVersionMessage)msg.obj;
         			try
                         {
                                 // Opens the URL with whatever app handles ACTION_VIEW. If no app
                                 // handles it, the exception is swallowed and nothing visible
                                 // happens.
                                 startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(message.url)));
                         }
                         catch (android.content.ActivityNotFoundException anfe) 
                         {
                         }
         		}
         		else if (msg.obj instanceof CheckIfUserLikeOurPageMessage)
         		{
         			checkIfUserLikeOurPage();
         		}
         		else if (msg.obj instanceof SetNativeReadyMessage)
         		{
         			SetNativeReadyMessage message = (SetNativeReadyMessage)msg.obj;
         			// Written only here, on the UI thread. Worker threads and billing callbacks
         			// read this flag before calling into native code.
         			native_ready = message.ready;
         		}
         		else if (msg.obj instanceof LoginWithFacebookMessage)
         		{
         			// Restores the saved token and expiry before checking the session (an expiry
         			// of 0 means none was stored), so a session that is still valid skips the
         			// login dialog.
         			mPrefs = getPreferences(MODE_PRIVATE);
         	    	String access_token = mPrefs.getString("access_token", null);
         	    	long expires = mPrefs.getLong("access_expires", 0);
         	        if(access_token != null) {
         	            facebook.setAccessToken(access_token);
         	        }
         	        if(expires != 0) {
         	            facebook.setAccessExpires(expires);
         	        }
         	        if(!facebook.isSessionValid()) {
         	        	// The dialog result comes back through onActivityResult, which forwards it
         	        	// to authorizeCallback. On success the token and expiry are saved under
         	        	// the same keys that the restore code reads.
         	        	facebook.authorize(mInstance, new Facebook.DialogListener() {
	                        @Override
	                        public void onComplete(Bundle values) {
	                            SharedPreferences.Editor editor = mPrefs.edit();
	                            editor.putString("access_token", facebook.getAccessToken());
	                            editor.putLong("access_expires", facebook.getAccessExpires());
	                            editor.commit();
		                        // Both follow-ups need the new session, so they start only after
		                        // it is stored: first the server login check, then the like check.
		                        loginWithFacebookPost();
		                        checkIfUserLikeOurPage();
	                        }
	                        @Override
	                        public void onFacebookError(FacebookError error) {
	                        	System.out.println( error.getMessage());
	                        }
	
	                        @Override
	                        public void onError(DialogError e) {
	                        	System.out.println( e.getMessage());
	                        }
	
	                        @Override
	                        public void onCancel() {
	                            
	                        }
         	        	});
         	        }
         	        else
         	        {
         	        	loginWithFacebookPost();
         	        	checkIfUserLikeOurPage();
         	        }
         		}
         		else if (msg.obj instanceof FacebookLikeMessage)
         		{
         			// Any existing web view is replaced by a full-screen one showing the page. The
         			// back key later closes it through onKeyDown, which also repeats the like
         			// check.
         			if (mWebView != null) mLayout.removeView(mWebView);
         			mWebView = new WebView(Application.this);
         			mWebView.requestFocus(View.FOCUS_DOWN);
         			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams
         		    		(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
         			mLayout.addView(mWebView, params);
         			mWebView.loadUrl("http://www.facebook.com/coralcity");
         		}
         		else if (msg.obj instanceof FinishApplication)
         		{
         			// Marks the session as ended cleanly before teardown, so the next launch does
         			// not report a crash. It then releases the receiver, the billing listener and
         			// the service, finishes the activity and kills the process.
         			endNDKCrashTest();
         			unregisterReceiver(mBroadcastReceiver);
            		ResponseHandler.unregister(mCoralCityPurchaseListener);
            		mPaymentService.unbind();
         			Application.this.finish();
         			android.os.Process.killProcess(android.os.Process.myPid());
         		}
         		else if (msg.obj instanceof AuthorizeFacebookMessage)
         		{
         	    	// Interactive authorization used by postOnFacebook and
         	    	// inviteFriendsOnFacebook. Those callers set facebook_message or
         	    	// facebook_invite_friends first, and onComplete uses them to pick the
         	    	// follow-up request.
         	    	facebook.authorize(mInstance, new Facebook.DialogListener() {
                        @Override
                        public void onComplete(Bundle values) {
                            SharedPreferences.Editor editor = mPrefs.edit();
                            editor.putString("access_token", facebook.getAccessToken());
                            editor.putLong("access_expires", facebook.getAccessExpires());
                            editor.commit();
                            // A pending message wins over an invite. postOnFacebook clears the
                            // invite flag and inviteFriendsOnFacebook clears the message, so each
                            // call removes the other's pending follow-up.
                            if (facebook_message != null)
                            {
   		         				Message msg_temp = mHandler.obtainMessage();
   		         				msg_temp.obj = new PostOnFacebookMessage();
   		         				mHandler.sendMessage(msg_temp);
                            }
                            else if (facebook_invite_friends)
                            {
                            	Message msg_temp = mHandler.obtainMessage();
	         					msg_temp.obj = new InviteFriendsOnFacebookMessage();
	         					mHandler.sendMessage(msg_temp);
                            }
                            checkIfUserLikeOurPage();
                        }

                        @Override
                        public void onFacebookError(FacebookError error) {
                        	System.out.println( error.getMessage());
                        }

                        @Override
                        public void onError(DialogError e) {
                        	System.out.println( e.getMessage());
                        }

                        @Override
                        public void onCancel() {
                            
                        }
         	    	});
         		}
         		else if (msg.obj instanceof PostOnFacebookMessage)
         		{
         			// Offline, the whole branch is skipped and facebook_message stays set for a
         			// later request.
         			if (isConnected())
	         		{
	         			Bundle parameters = new Bundle();
	         	    	parameters.putString("message", facebook_message);
	         	    	
	         		    // Shows the feed dialog with the pending text. Its listener only prints
	         		    // errors, so the result of the dialog is not passed back to native code.
	         		    facebook.dialog(mInstance, "feed", parameters, new Facebook.DialogListener(){
		                         @Override
		                         public void onComplete(Bundle values) {                             
		                         }
		
		                         @Override
		                         public void onFacebookError(FacebookError error) {
		                        	 System.out.println( error.getMessage());
		                         }
		
		                         @Override
		                         public void onError(DialogError e) {
		                        	 System.out.println( e.getMessage());
		                         }
		
		                         @Override
		                         public void onCancel() {                    
		                         }
	                     }); 
		         		// Cleared right after the dialog is opened, so a later authorization does
		         		// not open the same post again.
		         		facebook_message = null;
	         		}
         		}
         		else if (msg.obj instanceof InviteFriendsOnFacebookMessage)
         		{
         			if (isConnected())
	         		{
	         			// Opens the FriendsList activity using the application context.
	         			Intent myIntent = new Intent(getApplicationContext(), FriendsList.class);
	         			startActivity(myIntent);
	         		}
         		}
         		else if (msg.obj instanceof InitTwitterMessage)
         		{
         			final InitTwitterMessage info = (InitTwitterMessage)msg.obj;
         			if (isConnected())
	         		{
	         			try
		         		{
		         			// The login and post run on their own thread because this handler runs
		         			// on the UI thread. The catch only covers failures while creating or
		         			// starting the thread, not exceptions thrown inside run.
		         			Thread thread = new Thread(new Runnable() 
		         			{
		         				public void run() 
		         				{
		         					twitter_utils.initUser(info.token, info.secret);
		         					twitter_utils.post(info.text);
		         				}
		         			});
		         			thread.start();
		         		}
		         		catch (Exception e)
		         		{
		         			if (native_ready)
		         			{
		         				nativeTwitterFail();
		         			}
		         			e.printStackTrace();		         			
		         		}
	         		}
         		}
         		else if (msg.obj instanceof InitTwitterUser)
         		{	
         			if (isConnected())
	         		{
         				// A full-screen web view is built here on the UI thread, then handed to
         				// initUser on a worker thread for the login page. When initUser returns
         				// false, the view is removed through removeWebView, which posts back to
         				// this handler.
         				if (mWebView != null) mLayout.removeView(mWebView);
	        			mWebView = new WebView(Application.this);
	        			mWebView.requestFocus(View.FOCUS_DOWN);
	        			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams
	        		    		(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
	        			mLayout.addView(mWebView, params);
	         			try
	         			{	
		         			Thread thread = new Thread(new Runnable() 
		         			{
		         				public void run() 
		         				{
		         					if (!twitter_utils.initUser(mWebView))
		         					{
		         						removeWebView(mWebView);
		            				}
		         				}
		         			});
		         			thread.start();
	            		}
	         			catch (Exception e)
	            		{
	         				if (native_ready)
	            			{
	            				nativeTwitterFail();
	            			}
	            			// If starting the worker fails, native code is told when it is ready,
	            			// and the new view is detached at once.
	            			mLayout.removeView(mWebView);
	            			
	            		}
	         		}
         		}
         		else if (msg.obj instanceof PostOnTwitterMessage)
         		{
         			final PostOnTwitterMessage info = (PostOnTwitterMessage)msg.obj;
         			if (isConnected())
	         		{
	         			try
	            		{
	            			if (!twitter_utils.initUser(mWebView))
	         				{
	            				twitter_utils.post(info.text);
	         				}
	            		}
	         			catch (Exception e)
	            		{
	         				if (native_ready)
	            			{
	            				nativeTwitterFail();
	            			}
	         				e.printStackTrace();		         			
	            		}
	         		}
         		}
         		else if (msg.obj instanceof PurchaseItemInfo)
         		{
         			// requestPurchase runs off the UI thread and reads mSku when the thread
         			// starts, so it uses the SKU stored by the latest purchaseItem call. A failed
         			// request is only printed.
         			Thread thread = new Thread(new Runnable() 
         			{
         				public void run() 
         				{
         					if(!mPaymentService.requestPurchase(mSku))
         					{
         						System.out.println("Purchase request not successfull!");
         					}
         				}
         			});
         			thread.start();
         		}
         		else if (msg.obj instanceof WebViewLoadUrlInfo)
         		{
         			WebViewLoadUrlInfo info = (WebViewLoadUrlInfo)msg.obj;
         			// WebView calls belong on the UI thread; loadUrl posts here for callers on
         			// other threads.
         			info.webView.loadUrl(info.url);
         		}
         		else if (msg.obj instanceof CreateWebViewInfo)
         		{
         			// Assigns the volatile field that getPendingObject is polling, which releases
         			// the thread waiting in createWebView.
         			mWebView = new WebView(Application.this);
         			mWebView.requestFocus(View.FOCUS_DOWN);
         			
         			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams
         		    		(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
         			mLayout.addView(mWebView, params);
         		}
         		else if (msg.obj instanceof PlayVideoViewInfo)
         		{	         			
         			PlayVideoViewInfo info = (PlayVideoViewInfo)msg.obj;
         			info.videoView.playVideo(info.videoFile);
         			// Hides the engine view while the video plays. Removing the video view through
         			// RemoveViewInfo shows it again.
         			mGLView.setVisibility(View.INVISIBLE);
         		}
         		else if (msg.obj instanceof CreateVideoViewInfo)
         		{
         			// Assigns the volatile field that getPendingVideoView polls. The view is full
         			// size and centred in mLayout.
         			mVideoView = new VideoView(Application.this);
         			
         			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams
         		    		(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
         			params.addRule(RelativeLayout.CENTER_IN_PARENT);
         			mLayout.addView(mVideoView, params);
         		}
         		else if (msg.obj instanceof PlayVideoInfo)
         		{         			
         			PlayVideoInfo info = (PlayVideoInfo) msg.obj;
         			Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + info.mUrl);
         	
         			// Sets a translucent window format and makes a new VideoView the whole content
         			// view. This replaces mLayout, so the engine view is off screen while this
         			// video plays.
         			mInstance.getWindow().setFormat(PixelFormat.TRANSLUCENT);
         			VideoView videoHolder = new VideoView(mInstance);
         			videoHolder.setVideoURI(uri);
         			videoHolder.requestFocus();
         			videoHolder.start();

         			setContentView(videoHolder);
         		}
         		else if (msg.obj instanceof SetTextFieldMode)
         		{
         			SetTextFieldMode info = (SetTextFieldMode)msg.obj;
                    switch (info.keyboardType){
                       case 0:
                          // Case 0 and the default case both give plain text, so an unknown
                          // keyboardType still yields a usable field.
                          mTextField.setInputType(InputType.TYPE_CLASS_TEXT);
                          break;
                       case 1:
                          mTextField.setInputType(InputType.TYPE_CLASS_DATETIME
                                       | InputType.TYPE_DATETIME_VARIATION_DATE);
                          break;
                       case 2:
                          mTextField.setInputType(InputType.TYPE_CLASS_TEXT
                                       | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                          break;
                       case 3:
                          mTextField.setInputType(InputType.TYPE_CLASS_TEXT
                                       | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                          break;
                       default:
                          mTextField.setInputType(InputType.TYPE_CLASS_TEXT);
                    }
                    // The LengthFilter caps typed input; with characterLimit 12, input stops at 12
                    // characters. The new array replaces any filters set before.
                    mTextField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(info.characterLimit)});
         		}
            }
         }
    };

	
	
	/**
	 * Text field from the inflated layout. onCreate hands it to the GL view, and SetTextFieldMode
	 * reconfigures it.
	 */
	private EditText mTextField;
	private Cocos2dxGLSurfaceView mGLView;
	/**
	 * Root layout built in onCreate. The GL view, the text field and every overlay (web, video,
	 * repositioned views) are children of it.
	 */
	private RelativeLayout mLayout;
	/**
	 * Registered in onCreate for screen-off and user-present broadcasts. It is unregistered in
	 * onDestroy and in the FinishApplication branch.
	 */
	ActivityBroadcastReceiver mBroadcastReceiver = new ActivityBroadcastReceiver();
	/**
	 * Starts true. A SetLockMessage carrying false, and later onResume calls, use it to decide
	 * when the GL view resumes.
	 */
	private boolean mLockScreen = true;
	
    private TwitterUtils twitter_utils = new TwitterUtils();
    /**
     * Text waiting to be posted once Facebook authorization completes; null means no post is
     * pending.
     */
    private String facebook_message;
    /**
     * Set when an invite should follow authorization. It is checked only when facebook_message is
     * null.
     */
    private boolean facebook_invite_friends;
    
    /**
     * Becomes true only after native code calls setNativeReady and the handler processes the
     * request. Most native callbacks check it first, so the engine is not called before it can
     * take them.
     */
    private boolean native_ready = false;
    
	/**Billing **/

    private class CoralCityPurchaseListener extends PurchaseListener {
        /**
         * Receives billing callbacks through ResponseHandler. It is registered in onCreate and
         * onStart, and unregistered in onStop and the FinishApplication branch. It turns store
         * states into server checks or native notifications.
         */
        public CoralCityPurchaseListener(Handler handler) {
            super( Application.this, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
                int quantity, long purchaseTime, String notificationId, int startId, String orderId) {
        	// PURCHASED and REFUNDED both go to the server through ExecutePost, with the order id
        	// as the nonce; they differ only in type. CANCELED goes straight to native code when
        	// it is ready.
        	if (purchaseState == Consts.PurchaseState.PURCHASED)
        	{
        		ExecutePost task = null;
        		try 
        		{
        			task = new ExecutePost();
        			task.itemId = itemId;
        			task.notificationId = notificationId;
        			task.startId = startId;
        			task.orderId = orderId;
        			task.type = "buy";
        			task.execute();
        		}
        		catch (Exception e) 
        		{
        			e.printStackTrace();
				}
        	} 
        	else if (purchaseState == Consts.PurchaseState.CANCELED)
        	{
        		if (native_ready)
        		{
        			nativeNotifyPurchaseCanceled();
        		}
        	}
        	else if (purchaseState == Consts.PurchaseState.REFUNDED)
        	{        		
        		ExecutePost task = null;
        		try 
        		{
        			task = new ExecutePost();
        			task.itemId = itemId;
        			task.notificationId = notificationId;
        			task.startId = startId;
        			task.orderId = orderId;
        			task.type = "refund";
        			task.execute();
        		}
        		catch (Exception e) 
        		{
        			e.printStackTrace();
				}
        	}
        }
        
        public void confirmPurchase(String notifyId, int startId)
        {
			// Wraps the single notification id in the array that confirmNotifications takes,
			// together with the service start id.
			mPaymentService.confirmNotifications(startId, new String[] { notifyId });
        }
        
        @Override
        public void onRequestPurchaseResponse(PaymentService.RequestPurchase request, Consts.ResponseCode responseCode) 
        {
        	// RESULT_OK triggers nothing in this method. A user cancellation maps to the canceled
        	// callback. Every other code reports a failed purchase with item id -1, null ids and
        	// start id 0.
        	if (responseCode != Consts.ResponseCode.RESULT_OK)
        	{
        		if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED)
        		{
            		if (native_ready)
            		{
            			nativeNotifyPurchaseCanceled();
            		}
        		}
        		else
        		{
        			if (native_ready)
        			{
        				nativeNotifyPurchaseEnded(false, -1, null, 0, null);
        			}
        		}
        	}
        }
        
        @Override
        public void onRestoreTransactionsResponse(PaymentService.RestoreTransactions request, Consts.ResponseCode responseCode) 
        {
        }
    }
    
    private PaymentService mPaymentService;
	private Set<String> mOwnedItems = new HashSet<String>();
	/**
	 * SKU string set by purchaseItem from the integer item id and read by the purchase thread.
	 * ExecutePost later parses the item id it receives back into an int.
	 */
	private String mSku;
	private String mItemName;
	private CoralCityPurchaseListener mCoralCityPurchaseListener;

	/**
	 * Built in onCreate from the manifest metadata, and forwarded each lifecycle event from
	 * onStart through onDestroy.
	 */
	private MyAnalytics mAnalytics;
	private MyMarketing mMarketing;
	
    /******************************************
     * * For Facebook authorization ***********
     ******************************************/
     public static Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
     public static AsyncFacebookRunner async_fb_runner = new AsyncFacebookRunner(facebook);
     /**
      * Activity-private preferences holding access_token and access_expires. The field is
      * reassigned each time a Facebook request restores the session.
      */
     private SharedPreferences mPrefs;

     /**
      * Created when the activity is constructed, which binds it to the main thread's looper; every
      * request in this class goes through it.
      */
     private Handler mHandler = new MessageHandler();
     
    /******************************************
     * * For Facebook authorization [end]******
     ******************************************/

     
     /*************************Video*********************************/
     private volatile WebView mWebView = null;
     /**
      * Both view fields are volatile because createWebView and createVideoView callers poll them
      * from other threads while the handler assigns them on the UI thread.
      */
     private volatile VideoView mVideoView = null;
     
     
 	/**
 	 * Server check for a billing state change. It posts action and nonce to
 	 * getUrlBase()+"CheckNonce" and acts on the reply inside doInBackground, so native
 	 * notifications and confirmations run on the task's worker thread.
 	 */
 	private class ExecutePost extends AsyncTask<String, Void, String> {
 				
 		/**
 		 * Filled in by onPurchaseStateChange before execute. itemId must parse as an int when a
 		 * buy or refund reply starts with OK.
 		 */
 		public String itemId = "";
 		public String notificationId = "";
 		public int startId = -1;
 		public String orderId = "";
 		public String type = "";
 		
 		@Override
 		protected String doInBackground(String... urls) {
 			
 	        BufferedReader in = null;
 	    	String string_response = null;
 	        try {
 	        	HttpClient client = new DefaultHttpClient();
 	        	HttpPost httppost = new HttpPost(getUrlBase()+"CheckNonce");
 	                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
 	                nameValuePairs.add(new BasicNameValuePair("action", type));
 	                nameValuePairs.add(new BasicNameValuePair("nonce", orderId));
 	                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
 	
 	        HttpResponse response;
 	    	response = client.execute(httppost);
 	        in = new BufferedReader
 	        (new InputStreamReader(response.getEntity().getContent()));
 	        // Lines are joined without separators, so only the beginning of the reply matters for
 	        // the prefix checks below.
 	        StringBuffer sb = new StringBuffer("");
 	        String line = "";
 	        while ((line = in.readLine()) != null) {
 	            sb.append(line);
 	        }
 	        in.close();
 	        string_response = sb.toString();
 	    } catch (IOException e) {
 	    	e.printStackTrace();
 	    }
 		finally {
 			// The stream is also closed inside the try; this second close covers the cases where
 			// an exception skipped the first one.
 			if (in != null) {
 				try {
 					in.close();
 				} catch (IOException e) {
 					e.printStackTrace();
 				}
 			}
 		}
 		// A null reply, meaning an I/O failure, leaves the notification unconfirmed and native
 		// code unaware.
 		if (string_response != null)
 		{
 			if (type.equals("buy"))
 			{
 				// For a buy, OK reports success with the parsed item id; itemId "7" gives 7.
 				// "ER:nonce already exists" only confirms the notification, and any other reply
 				// does nothing.
 				if (string_response.startsWith("OK"))
 				{
 					nativeNotifyPurchaseEnded(true, Integer.parseInt(itemId), notificationId, startId, orderId);
 				}
 				else if (string_response.startsWith("ER:nonce already exists"))
 				{
 		        	confirmPurchase(notificationId, startId);

 				}
 			}
 			else
 			{
 				// For a refund, OK tells native code with the same ids. Any other reply confirms
 				// the notification without telling native code.
 				if (string_response.startsWith("OK"))
 				{
 					nativeNotifyPurchaseRefunded(Integer.parseInt(itemId), notificationId, startId, orderId);
 				}
 				else
 				{
 					confirmPurchase(notificationId, startId);
 				}
 			}
 		}
 		return string_response;
 	}
 		
 		@Override
 		protected void onPostExecute(String result) {
 		}
 		
     };
     
     
     /**
      * Posts the Facebook id, token and expiry to getUrlBase()+"checkFBLogin". On an OK reply it
      * fetches the profile and passes id, email and gender to native code, all on the task's
      * worker thread.
      */
     private class ExecutePostLoginWithFacebook extends AsyncTask<String, Void, String> {
 		
 		public String facebook_id;
 		public String facebook_access_token;
 		public String facebook_access_expire;
 		
 		@Override
 		protected String doInBackground(String... urls) {
 			
 	        BufferedReader in = null;
 	    	String string_response = null;
 	        try {
 	        	HttpClient client = new DefaultHttpClient();
 	        	HttpPost httppost = new HttpPost(getUrlBase()+"checkFBLogin");
 	                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
 	                nameValuePairs.add(new BasicNameValuePair("facebook_id", facebook_id));
 	                nameValuePairs.add(new BasicNameValuePair("facebook_access_token", facebook_access_token));
 	                nameValuePairs.add(new BasicNameValuePair("facebook_access_expire", facebook_access_expire));
 	                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
 	
 	        HttpResponse response;
 	    	response = client.execute(httppost);
 	        in = new BufferedReader
 	        (new InputStreamReader(response.getEntity().getContent()));
 	        StringBuffer sb = new StringBuffer("");
 	        String line = "";
 	        while ((line = in.readLine()) != null) {
 	            sb.append(line);
 	        }
 	        in.close();
 	        string_response = sb.toString();
 	    } catch (IOException e) {
 	    	e.printStackTrace();
 	    }
 		finally {
 			if (in != null) {
 				try {
 					in.close();
 				} catch (IOException e) {
 					e.printStackTrace();
 				}
 			}
 		}
 		// A null reply does nothing. A reply not starting with OK, or a profile JSON missing id,
 		// email or gender, reports a login failure when native code is ready.
 		if (string_response != null)
 		{			
 			if (string_response.startsWith("OK"))
			{
				//Login with facebook on server - allow
				try{
	            	JSONObject json = new JSONObject(facebook.request("me"));
	            	String id = json.getString("id");
	            	String email = json.getString("email");
	            	String gender = json.getString("gender");
	            	if (native_ready)
	            	{
	            		nativeLoginWithFacebookSuccess(id, email, gender);
	            	}
	            }
	            catch (Exception e)
	            {
	            	e.printStackTrace();
	            	if (native_ready)
	            	{
	            		nativeLoginWithFacebookFail();
	            	}
	            }
			}
            else
            {
            	if (native_ready)
            	{
            		nativeLoginWithFacebookFail();
            	}
            }
 		}
 		return string_response;
 	}
 		
 		@Override
 		protected void onPostExecute(String result) {
 		}
     };
     
	 static 
	 {
	        // The native libraries load when the class initializes, before onCreate, so the native
	        // methods declared here can be bound. They load in the order listed.
	        System.loadLibrary("cocos2d");
	        System.loadLibrary("cocosdenshion");
	        System.loadLibrary("MerPeople");	        
	 }
	 
	 
 	@Override
 	protected void onCreate(Bundle savedInstanceState) {
 		// Startup order: Heyzap, the analytics map, the layout rebuild, billing, device data and
 		// helpers, mInstance, the broadcast receiver, Twitter, the stored Facebook session, then
 		// marketing.
 		super.onCreate(savedInstanceState);
 		HeyzapLib.load(this, false);
 		// Must exist before any static logEvent* method runs, because those methods use it with no
 		// null check.
 		mMPProperties = new HashMap<String, String> ();
 		
 		{
 			String myPackageName = this.getApplication().getPackageName();
 			super.setPackageName(myPackageName);

	 		// The layout is inflated only to obtain the GL view and the text field, which are then
	 		// moved into mLayout below.
	 		setContentView(R.layout.helloworld_demo);
	 
	 
			mGLView = (Cocos2dxGLSurfaceView)findViewById(R.id.helloworld_gl_surfaceview);
			mTextField = (EditText)findViewById(R.id.textField);
			mGLView.setTextField(mTextField);
					
			
			mDeviceName = Build.DEVICE;
			
			mCoralCityPurchaseListener = new CoralCityPurchaseListener(mHandler);
			
			mPaymentService = new PaymentService();
			mPaymentService.setContext(this);
			 
			// Registers before the billing service is used, so callbacks from the support check
			// and any later purchase have a listener.
			ResponseHandler.register(mCoralCityPurchaseListener);
			
			// The billing support check runs off the UI thread, and its result is only printed.
			Thread thread = new Thread(new Runnable() 
			{
			public void run() 
			{
				 if (!mPaymentService.checkBillingSupported()) 
				 {
					 System.out.println("Billing is not supported!!!");
				 }
			}
			});
			thread.start();
			
			
			
			// Both views must leave their inflated parent before they can join the new
			// RelativeLayout, since a view can have only one parent.
			ViewGroup vg = (ViewGroup)(mGLView.getParent());
			vg.removeView(mGLView);
			vg.removeView(mTextField);

			mLayout = new RelativeLayout(this);
			this.setContentView(mLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
			mLayout.addView(mGLView);
			mLayout.addView(mTextField);
			
			// Posted to the view so the size is read after layout; read directly here in onCreate,
			// the unmeasured view would report 0.
			mGLView.post(new Runnable(){
				public void run(){
					screenHeight = mGLView.getHeight();
					screenWidth = mGLView.getWidth();
				}
			});
	 
			// The UUID feeds analytics, marketing and crash reports. The version falls back to
			// "0.01" and the metadata to an empty Bundle when the package lookups fail.
			DeviceUuidFactory deviceUuid = new DeviceUuidFactory(this);
			mUuid = deviceUuid.getDeviceUuid();
			try {
				mAppVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch( PackageManager.NameNotFoundException e ) {
				mAppVersion = "0.01";
			}
			Bundle manifestBundle;
			try {
				manifestBundle = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
			} catch( PackageManager.NameNotFoundException e ) {
				manifestBundle = new Bundle();
			}
			mAnalytics = new MyAnalytics(this, manifestBundle, mUuid, mAppVersion);
			mMarketing = new MyMarketing(manifestBundle, getPreferences(MODE_PRIVATE), mUuid);
	 
	 
			// From this point on, the static entry points can reach this instance.
			mInstance = this;
	        // Register for broadcast events.
	        IntentFilter filter = new IntentFilter();
	        filter.addAction(Intent.ACTION_SCREEN_OFF);    	
	        filter.addAction(Intent.ACTION_USER_PRESENT);
	        registerReceiver(mBroadcastReceiver, filter);
	        
	        // A failure while setting up Twitter is printed and does not stop startup.
	        try 
	        {
				twitter_utils.setApplication(this);
			} 
	        catch (Exception e) 
			{
				e.printStackTrace();
			}
	        
	        // Restore a saved Facebook session
	        mPrefs = getPreferences(MODE_PRIVATE);
	    	// Restores the saved Facebook token and expiry. An expiry of 0 means none was stored,
	    	// and the library's own value is left unchanged.
	    	String access_token = mPrefs.getString("access_token", null);
	    	long expires = mPrefs.getLong("access_expires", 0);
	        if(access_token != null) {
	            facebook.setAccessToken(access_token);
	        }
	        if(expires != 0) {
	            facebook.setAccessExpires(expires);
	        }
	        
	        mMarketing.onCreate(this);
		}
 	}
 	
 	@Override
 	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
 		// Passes the result to the Facebook library so an authorize call started from
 		// MessageHandler can reach its DialogListener.
 		facebook.authorizeCallback(requestCode, resultCode, data);
    }
 	 	
 	@Override
 	public void onStart() 
 	{
 		super.onStart();
 		// Registers again on each start to match the unregister in onStop.
 		ResponseHandler.register(mCoralCityPurchaseListener);
 		mAnalytics.onStart();
 		mMarketing.onStart(this);
 	}
 	
 	@Override
 	public void onStop() 
 	{
 		super.onStop();
 		
 		ResponseHandler.unregister(mCoralCityPurchaseListener);
 		mAnalytics.onStop();
 		mMarketing.onStop(this);
 		
 		// Marks a clean stop for the check in beginNDKCrashTest.
 		endNDKCrashTest();
 	}
 	
 	@Override
 	protected void onPause() {
 		super.onPause();
 		mGLView.onPause();
 		mAnalytics.onPause();
 		mMarketing.onPause(this);
 		// Also marks a clean exit on pause, so a session that dies after pausing is not reported
 		// as a crash.
 		endNDKCrashTest();
 	}

 	@Override
 	protected void onResume() {
 		super.onResume();
 		mGLView.onResume();
 		// Resumes the engine at once when the lock screen is already known to be dismissed;
 		// otherwise it waits for a SetLockMessage with false.
 		if (mLockScreen == false)
 		{
 			mGLView.onLockScreenOn();
 		}
 		mAnalytics.onResume();
 		mMarketing.onResume(this);
 		// Starts a new crash watch. If the previous session never reached pause, stop or finish,
 		// the flag is still "true" and a crash is reported here.
 		beginNDKCrashTest();
 	}

 	@Override
 	protected void onDestroy() {
 		super.onDestroy();
 		// Releases the receiver and the billing service. Listener unregistration and the crash
 		// flag are handled by onStop.
 		unregisterReceiver(mBroadcastReceiver);
 		
 		mPaymentService.unbind();
 		mAnalytics.onDestroy();
 		mMarketing.onDestroy(this);
 	}
 	 	
 	@Override
 	public boolean onKeyDown(int keyCode, KeyEvent event) {
 		// Back is always consumed. With a web view open, back goes through its history or closes
 		// it; otherwise the key goes to the GL view when it takes focus. Other keys go to the
 		// superclass.
 		boolean res = true;
 		if (keyCode == KeyEvent.KEYCODE_BACK) {
 			if(mWebView != null) 
 			{
 				if (mWebView.canGoBack())
 				{
 					mWebView.goBack();
 				}
 				else
 				{
 					mGLView.requestFocus();
 					// Closing the page also repeats the like check, for example after the user has
 					// been on the page opened by facebookLike.
 					removeWebView(mWebView);
 					checkIfUserLikeOurPage();
 				}
 					
 			}
 			else if (mGLView.requestFocus()) {
 				mGLView.onKeyDown(keyCode, event);
 			}
 		} else {
 			res = super.onKeyDown(keyCode, event);
 		}
 		return res;
 	}
 	

 	/**
 	 * Three cases. No stored value (first run) writes "true". "true" means the last session never
 	 * reached endNDKCrashTest, so a silent report carrying the UID and an error event are sent,
 	 * and the flag stays "true". "false" (clean exit) writes "true". Example: onResume writes
 	 * "true", the process dies before onPause, and the next onResume finds "true" and reports it.
 	 */
 	private void beginNDKCrashTest() {
 		SharedPreferences prefs = getSharedPreferences("device_id.xml", Context.MODE_PRIVATE);
 		String ndkCrash = prefs.getString(NDK_CRASH_KEY, null );
 		if( ndkCrash == null ) {
 			// This is the first run. Initialize NDK crash preference to true.
 			SharedPreferences.Editor editor = prefs.edit();
 			editor.putString(NDK_CRASH_KEY, "true");
 			editor.commit();
 		}else if( ndkCrash.equals("true") ) {
 			// The previous run did not end cleanly.
 			// Post a silent exception to get just the NDK crash.
 			Throwable newException = new Throwable("NDK exception");
 			ErrorReporter.getInstance().putCustomData("UID", getDeviceUuid());
 			ErrorReporter.getInstance().handleSilentException(newException);
       	  
 			logEventError("NDK_exception", "crash_" + mUuid);
         

 		}else {
 			// There was no crash. Set the NDK crash key to true.
 			SharedPreferences.Editor editor = prefs.edit();
 			editor.putString(NDK_CRASH_KEY, "true");
 			editor.commit();
 		}
 	}

 	/**
 	 * Writes "false" so the next beginNDKCrashTest sees a clean exit. It is called from onPause,
 	 * onStop and the FinishApplication branch.
 	 */
 	private void endNDKCrashTest() {
 		SharedPreferences prefs =
 				getSharedPreferences("device_id.xml", Context.MODE_PRIVATE);
 			SharedPreferences.Editor editor = prefs.edit();
 				editor.putString(NDK_CRASH_KEY, "false");
 				editor.commit();
 	}
 	
 	public void setNativeReady(boolean ready)
 	{
 		// Sent through the handler, so the flag changes in order with the requests already queued.
 		Message msg_temp = mHandler.obtainMessage();
		msg_temp.obj = new SetNativeReadyMessage(ready);
		mHandler.sendMessage(msg_temp);
 	}
 	
 	public void finishApplication()
	{
 	   	// Native request to quit; the teardown happens in the handler's FinishApplication branch.
 	   	Message msg = mHandler.obtainMessage();
 		msg.obj = new FinishApplication();
 		mHandler.sendMessage(msg);
	}
 	
 	public void postOnTwitter(String text, String token, String secret)
 	{
      	// There are three routes, and nothing happens offline. With no stored token and token or
      	// secret equal to "NONE", the web login opens. With no stored token but real credentials,
      	// the handler logs in with them and posts. With a stored token, the text is posted
      	// directly.
      	if (isConnected())
 		{
	     	twitter_utils.setText(text);
	     	if (twitter_utils.getAccessToken() == null)
  			{
	     		if (token.equals("NONE") || secret.equals("NONE")) // User not authorized;
	     		{
	     			Message msg = mHandler.obtainMessage();
	     			msg.obj = new InitTwitterUser();
	     			mHandler.sendMessage(msg);
	     		}
	     		else 
	     		{
	     			Message msg = mHandler.obtainMessage();
	     			msg.obj = new InitTwitterMessage(text, token, secret);
	     			mHandler.sendMessage(msg);
	     		}
  			}
	     	if (twitter_utils.getAccessToken() != null)
  			{
 				Message msg = mHandler.obtainMessage();
 				msg.obj = new PostOnTwitterMessage(text);
 				mHandler.sendMessage(msg);	
  			}
 		}
 	}
 	
 	public void postOnFacebook(String text) 
 	{
		if (isConnected())
 		{
			// Saves the text as the pending post and clears the invite flag, so the authorization
			// follow-up is a post.
			facebook_message = text;
			facebook_invite_friends = false;
		    mPrefs = getPreferences(MODE_PRIVATE);
	    	String access_token = mPrefs.getString("access_token", null);
	    	long expires = mPrefs.getLong("access_expires", 0);
	        if(access_token != null) {
	            facebook.setAccessToken(access_token);
	        }
	        if(expires != 0) {
	            facebook.setAccessExpires(expires);
	        }
	        // Without a valid restored session, the handler asks for authorization and the post
	        // follows on success. With a valid session, the like check starts and the post is
	        // queued at once.
	        if(!facebook.isSessionValid()) 
	        {
	        	Message msg = mHandler.obtainMessage();
        		msg.obj = new AuthorizeFacebookMessage();
				mHandler.sendMessage(msg);
	        }
	        else
	        {
	        	checkIfUserLikeOurPage();
	        	Message msg = mHandler.obtainMessage();	            		
        		msg.obj = new PostOnFacebookMessage();
        		mHandler.sendMessage(msg);
	        }
 		}
	}
 	
 	public void checkIfUserLikeOurPageMessage()
 	{
 		// Sends the like check through the handler instead of calling checkIfUserLikeOurPage
 		// directly.
 		Message msg = mHandler.obtainMessage();
 		msg.obj = new CheckIfUserLikeOurPageMessage();
		mHandler.sendMessage(msg);	
 	}
 	
 	public void checkIfUserLikeOurPage()
 	{
       	// Does nothing without a valid session. Otherwise it requests the likes path on a worker
       	// thread and calls nativeUserLikesOurFBPage only when the response contains the same
       	// digits as the path and native code is ready. Failures are only printed.
       	if (facebook.isSessionValid()) 
		{
 			Thread thread = new Thread(new Runnable() 
			{
				public void run() 
				{
					String response_s;
					try 
					{
						response_s = facebook.request("me/likes/338573099494952");
						if (response_s.indexOf("338573099494952") != -1 &&
				         	native_ready) 
				         {
				         	nativeUserLikesOurFBPage();
				         }
					}
					catch (MalformedURLException e1) 
					{
						e1.printStackTrace();
					} 
					catch (IOException e1) 
					{
						e1.printStackTrace();
					}
				}
			});
			thread.start();
		}
 	}
 	
 	
 	public native static void nativeUserLikesOurFBPage();
 	
 	public void facebookLike()
 	{
 		// Opens the page in a full-screen web view through the handler; calls made while offline
 		// are dropped.
 		if (isConnected())
 		{
			Message msg = mHandler.obtainMessage();
			msg.obj = new FacebookLikeMessage();
			mHandler.sendMessage(msg);
 		}
 	}
 	
 	public void inviteFriendsOnFacebook()
 	{
 		if (isConnected())
 		{
			// Mirrors postOnFacebook: it clears the pending text and sets the invite flag, then
			// either asks for authorization or checks the like and opens the friends list at once.
			facebook_message = null;
			facebook_invite_friends = true;
		    mPrefs = getPreferences(MODE_PRIVATE);
	    	String access_token = mPrefs.getString("access_token", null);
	    	long expires = mPrefs.getLong("access_expires", 0);
	        if(access_token != null) {
	            facebook.setAccessToken(access_token);
	        }
	        if(expires != 0) {
	            facebook.setAccessExpires(expires);
	        }
	        if(!facebook.isSessionValid()) 
	        {
	        	Message msg = mHandler.obtainMessage();
        		msg.obj = new AuthorizeFacebookMessage();
				mHandler.sendMessage(msg);
	        }
	        else
	        {
	        	checkIfUserLikeOurPage();
	        	Message msg = mHandler.obtainMessage();
        		msg.obj = new InviteFriendsOnFacebookMessage();
        		mHandler.sendMessage(msg);
	        }
 		}
 	}
 	
	public void loginWithFacebook()
	{ 
		// Goes through mInstance's handler, so the login runs on the live activity's UI thread.
		Message msg = mInstance.mHandler.obtainMessage();
		msg.obj = new LoginWithFacebookMessage();
		mInstance.mHandler.sendMessage(msg);
	}
	
	public void loginWithFacebookPost()
	{
		try 
    	{
    		// Fetches the profile id first. Then the id, token and expiry (as a decimal string) go
    		// to ExecutePostLoginWithFacebook. Any failure here, including a missing id, is only
    		// printed and native code is not told.
    		JSONObject json = new JSONObject(facebook.request("me"));
    		String id = json.getString("id");
    		ExecutePostLoginWithFacebook fb = new ExecutePostLoginWithFacebook();
    		fb.facebook_id=id;
    		fb.facebook_access_token=facebook.getAccessToken();
    		fb.facebook_access_expire=Long.toString(facebook.getAccessExpires());
    		fb.execute();
    	} 
    	catch (Exception e) 
    	{
    		e.printStackTrace();
    	}
	}

   	public void heyzapMessage(String message)
   	{
   		// Passes the message to HeyzapLib.checkin, with this activity as the context.
   		HeyzapLib.checkin(this, message);
   	}
	
	public void oldVersionUrl(String url)
	{
		// Opens the given URL through the handler, and only when Wi-Fi or mobile data is
		// connected.
		if (isConnected())
		{
			Message message = mHandler.obtainMessage();
			message.obj = new OldVersionMessage(url);
			mHandler.sendMessage(message);
		}
	}
	
	public WebView createWebView()
	{
 		// Blocks the calling thread until the handler has built a new web view, then returns it.
 		// The comparison uses the reference taken before posting, so an existing view is replaced
 		// by the new one. It must not run on the UI thread, because that thread has to build the
 		// view.
 		WebView oldWebView = mWebView;
 		Message msg = mHandler.obtainMessage();
   		msg.obj = new CreateWebViewInfo();
   		mHandler.sendMessage(msg);
   		return this.getPendingObject(oldWebView);
	}
	
	public void removeWebView(WebView webView)
	{
		// Removal happens on the UI thread; the handler also clears mWebView if it is the current
		// one and shows the engine view again.
		Message msg = mHandler.obtainMessage();
		msg.obj = new RemoveViewInfo(webView);
		mHandler.sendMessage(msg);
	}
	
	public native static void nativeTwitterFail();
	
	public boolean isNativeReady()
	{
		// Reflects the last setNativeReady request the handler has processed, not one still
		// queued.
		return native_ready;
	}
	
	public void loadUrl(WebView webView, String url)
 	{
		// Logs the URL, then the load runs on the UI thread.
		System.out.println("loadUrl:"+url);
   		Message msg = mHandler.obtainMessage();
   		msg.obj = new WebViewLoadUrlInfo(webView, url);
   		mHandler.sendMessage(msg);
 	}  
	
	private WebView getPendingObject(WebView oldWebView)
	{
		
		// Polls every 10 ms until mWebView is non-null and differs from oldWebView. With
		// oldWebView null, it returns as soon as the handler assigns the first view. There is no
		// timeout, and interruptions are ignored.
		while (mWebView == null || mWebView == oldWebView)
		{
			try 
			{
				Thread.sleep(10);
			} 
			catch (InterruptedException e) {}
		}
		return mWebView;
	}
	
	/**********Video****************/
	public VideoView createVideoView()
	{
 		// Same handshake as createWebView, waiting on mVideoView; it must not run on the UI thread
 		// either.
 		VideoView oldVideoView = mVideoView;
 		Message msg = mHandler.obtainMessage();
   		msg.obj = new CreateVideoViewInfo();
   		mHandler.sendMessage(msg);
   		return this.getPendingVideoView(oldVideoView);
	}
	
	public void removeVideoView(VideoView videoView)
	{
		// Removal runs on the UI thread and also shows the engine view again.
		Message msg = mHandler.obtainMessage();
		msg.obj = new RemoveViewInfo(videoView);
		mHandler.sendMessage(msg);
	}
	
	public void playVideoView(VideoView videoView, String videoFile)
 	{
		// The log line reuses the loadUrl label. Playback starts on the UI thread and hides the
		// engine view.
		System.out.println("loadUrl:"+videoFile);
   		Message msg = mHandler.obtainMessage();
   		msg.obj = new PlayVideoViewInfo(videoView, videoFile);
   		mHandler.sendMessage(msg);
 	}
	
	public static void playVideo(String url) {
		// Static entry for native code. It plays a packaged resource full screen, in place of the
		// current content view.
		Message msg = mInstance.mHandler.obtainMessage();
		msg.obj = new PlayVideoInfo(url);
		mInstance.mHandler.sendMessage(msg);
	}
	
	private VideoView getPendingVideoView(VideoView oldVideoView)
	{
		try {
			// Waits 20 ms before the first check, then polls every 10 ms like getPendingObject.
			Thread.sleep(20);
		} catch (InterruptedException e) {
		}
		while (mVideoView == null || mVideoView == oldVideoView)
		{
			try 
			{
				Thread.sleep(10);
			} 
			catch (InterruptedException e) {}
		}
		return mVideoView;
	}
	
	/***********TextInput************/
    public static void setTextFieldMode(int keyboardType, int characterLimit){
        // Goes through mInstance, so onCreate must have run. The handler applies the mode on the
        // UI thread.
        Message msg = mInstance.mHandler.obtainMessage();
        msg.obj = new SetTextFieldMode(keyboardType, characterLimit);
        mInstance.mHandler.sendMessage(msg);
    }

    public static void sendMessageLock(boolean lock)
    {
		// With lock false, the handler resumes the engine; with true, it only records the state.
		Message msg = mInstance.mHandler.obtainMessage();
		msg.obj = new SetLockMessage(lock);
		mInstance.mHandler.sendMessage(msg);
    }
     
    /************Static methods*********************/
 	public static Application getInstance() 
 	{
 		return mInstance;
 	}
 	
 	public static String getDeviceUuid() 
 	{
 		// Null until onCreate has set it.
 		return mUuid;
 	}
 	
 	public static String getDeviceName() 
 	{
 		return mDeviceName;
 	}
 	
 	public static boolean getHasInstance() 
 	{
 		return mInstance != null;
 	}
 	
 	/******Receiver for screen off / user present events**************/
 	private class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null &&   
                    !intent.getAction().equals(Intent.ACTION_USER_PRESENT))
            {
                    //Screen off 
                    if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) 
                    {
                    }
            }
       }
    }
	
	 public boolean isConnectedToGSM() 
	 {
	        // True only when a telephony service exists and reports a GSM cell location with a
	        // cell id other than -1.
	        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	        boolean connected = true;
	        if(telMgr == null) {
	                connected = false;
	        } else {
	                GsmCellLocation gsm = (GsmCellLocation)telMgr.getCellLocation();
	                connected = gsm == null || gsm.getCid() == -1 ? false : true;
	        }
	        return connected;
	 }
	 
	 public boolean isConnectedToWifi() 
	 {
	        return isConnectedTo("WIFI");
	 }
	 
	 public boolean isConnectedToMobile() 
	 {
	        return isConnectedTo("MOBILE");
	 }
	 
	 public boolean isConnected() 
	 {
	        // A connected Wi-Fi or mobile network counts; other network types are not consulted.
	        return isConnectedToWifi() || isConnectedToMobile();
	 }

	 private boolean isConnectedTo(String connectionMethod) 
	 {
	        // Matches NetworkInfo type names case-insensitively, so "WIFI" matches "wifi". The
	        // first match decides the result, and no match gives false.
	        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
	        for (NetworkInfo ni : netInfo) 
	        {
	                if (connectionMethod.equalsIgnoreCase(ni.getTypeName()) ) 
	                {
	                    return ni.isConnected();
	                } 
	        }
	        return false;
	 }
 	
 	public void sendEmail(String subject, String text) 
 	{
 		// Opens a chooser for an HTML-typed send intent. When no app can handle it, a short toast
 		// says so.
 		Intent i = new Intent(Intent.ACTION_SEND);
 		i.setType("text/html");
 		i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
 		i.putExtra(android.content.Intent.EXTRA_TEXT, text);
 		try 
 		{
 			startActivity(Intent.createChooser(i, "Send mail..."));
 		} 
 		catch (android.content.ActivityNotFoundException ex) 
 		{
 			Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
 		}
 	}
 	
 	public void sendSMS(String text) 
 	{
 		// Opens the SMS composer only when the device is on a CDMA cell with a base station id
 		// other than -1, or on a GSM cell with a cell id other than -1. Otherwise, or with no
 		// telephony service, the call does nothing.
 		TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(telMgr != null) {
                CellLocation cell = telMgr.getCellLocation();
                GsmCellLocation gsm = cell instanceof GsmCellLocation ? (GsmCellLocation)cell : null;
                boolean onCdmaCell = cell instanceof CdmaCellLocation && ((CdmaCellLocation)cell).getBaseStationId() != -1;
                if (onCdmaCell || gsm != null && gsm.getCid() != -1)
                {
     		        Intent intent = new Intent(Intent.ACTION_VIEW);
     		        intent.setType("vnd.android-dir/mms-sms");
     		        intent.putExtra("sms_body", text); 		
     		        startActivity(intent);
                }
        }
 	}
    
 	/**
 	 * Native base URL; ExecutePost and ExecutePostLoginWithFacebook append their endpoint names to
 	 * it.
 	 */
 	public native static String getUrlBase();

 	
 	/*** Billing ***/
 	
 	public void confirmPurchase(String notifyId, int startId)
 	{
    	// Native code can pass back the ids it received in nativeNotifyPurchaseEnded or
    	// nativeNotifyPurchaseRefunded.
    	mCoralCityPurchaseListener.confirmPurchase(notifyId, startId);
 	}
  
 	public void purchaseItem(int item_id)
	{
 		// Stores the item id as the SKU string (42 becomes "42"), then asks the handler to start
 		// the purchase on a worker thread.
 		mSku = Integer.toString(item_id);
 		
     	Message msg = mHandler.obtainMessage();
     	msg.obj = new PurchaseItemInfo();
    	mHandler.sendMessage(msg);
	}
 	
 	private native static void nativeNotifyPurchaseEnded(boolean success, int item_id, String notifyId, int startId, String orderId);
 	private native static void nativeNotifyPurchaseRefunded(int item_id, String notifyId, int startId, String orderId);
 	private native static void nativeNotifyPurchaseCanceled();
 	
 	/*************************/
 	
 	/*** Tapjoy ***/
 	
 	private native static void nativeNotifyEarnTapjoyPearls(int balance);
 	
 	/************************/
 	
 	
 	/*** Facebook Login ***/
 	
 	private native static void nativeLoginWithFacebookSuccess(String id, String email, String gender);
 	private native static void nativeLoginWithFacebookFail();
 	
 	/************************/

 	private static void logEvent(String event, String mainProperty, HashMap<String, String>  moreProperties) {
 		// Only Flurry receives this map, and only while FLURRY_ANALYTICS is true.
 		if ( FLURRY_ANALYTICS )
 			FlurryAgent.logEvent(event, moreProperties);
 	}
 	
 	public static synchronized void logEventAction(String action, int level, int pearls, int squids)
 	{
 		Log.i("LSA", "" + action + "\n");
 		// First the Flurry shape (level, pearls, squids, id) is sent and cleared. Then the map is
 		// reused for the Kontagent subtype keys.
 		mMPProperties.put("level", Integer.toString(level));
		mMPProperties.put("pearls", Integer.toString(pearls));
		mMPProperties.put("squids", Integer.toString(squids));
		mMPProperties.put("id", action);
 		logEvent("Action", action, mMPProperties);
 		mMPProperties.clear();
 		String actionType;
 		// The checks run in order, so an action containing both "FM_" and "Buy" counts as Show.
 		// For Buy and Info, the first 4 or 5 characters are cut: "Buy_Shell" becomes "Shell" and
 		// "Info_Map" becomes "Map".
 		if (action.contains("FM_"))
 			actionType = "Show";
 		else if (action.contains("ID_"))
 			actionType = "Touch";
 		else if (action.contains("Buy"))
 		{
 			actionType = "Buy";
 			action = action.substring(4);
 		}
 		else if (action.contains("Info"))
 		{
 			actionType = "Info";
 			action = action.substring(5);
 		}
 		else actionType = "Others";
 		mMPProperties.put("l", Integer.toString(level));
 		mMPProperties.put("st1", "Action");
 		mMPProperties.put("st2", actionType);
 		mMPProperties.put("st3", action);	
 		// Each action sends two Kontagent events: the detailed Action event and a Generic event
 		// carrying only the level.
 		Kontagent.customEvent("Action", mMPProperties);
 		mMPProperties.clear();
 		mMPProperties.put("l", Integer.toString(level));
 		mMPProperties.put("st1", "Generic");
 		Kontagent.customEvent("Generic", mMPProperties);
 		mMPProperties.clear();
 	}
 	
 	public static synchronized void logEventReachLevel(int level, int pearls, int squids, int usedTiles, int freeTiles)
 	{
 		// The level is sent both as a Flurry property and as the Kontagent subtype st2, so both
 		// services can group by level.
 		mMPProperties.put("level", Integer.toString(level));
		mMPProperties.put("pearls", Integer.toString(pearls));
		mMPProperties.put("squids", Integer.toString(squids));
		mMPProperties.put("usedTiles", Integer.toString(usedTiles));
		mMPProperties.put("freeTiles", Integer.toString(freeTiles));
 		logEvent("Reach level", Integer.toString(level), mMPProperties);
 		mMPProperties.clear();
 		mMPProperties.put("l", Integer.toString(level));
 		mMPProperties.put("st1", "Reach_level");
 		mMPProperties.put("st2", Integer.toString(level));
 		Kontagent.customEvent("Reach level", mMPProperties);
 		mMPProperties.clear();
 	}
 	
    /**
     * Event Building.
     *
     * @param building Id of building
     * @param level Level
     * @param currency 0 (Pearls) | 1 (Squids)
     */
 	public static synchronized void logEventBuild(String building, int level, int currency)
 	{
 		// The event name uses the part of building before the first underscore, so building must
 		// contain one: "house_small" gives "Build_house". Any id containing "seaweed" is renamed
 		// "Plant" instead.
 		String eventName = "Build_" + building.substring(0, building.indexOf("_"));
 		// some hack for event "plant"
 		if (building.indexOf("seaweed") != -1)
 		{
 			eventName = "Plant";
 		}
 		mMPProperties.put("id", building);
 		mMPProperties.put("level", Integer.toString(level));
 		// currency 0 gives "Pearls"; any other value gives "Squids".
 		mMPProperties.put("currency", (currency == 0) ? "Pearls" : "Squids");
 		logEvent(eventName, building, mMPProperties);
 		mMPProperties.clear();
 		String type = building.substring(0, building.indexOf("_"));
 		mMPProperties.put("l", Integer.toString(level));
 		mMPProperties.put("st1", "Place");
 		mMPProperties.put("st2", type);
 		mMPProperties.put("st3", building);
 		Kontagent.customEvent("Place", mMPProperties);
 		mMPProperties.clear();
 	}

    /**
     * Event Skip Tutorial.
     *
     * @param tutorialState Tutorial stage
     */ 
 	public static synchronized void logEventSkipTutorial(int tutorialState)
 	{
 		mMPProperties.put("state", Integer.toString(tutorialState));
 		logEvent("Skip tutorial", Integer.toString(tutorialState), mMPProperties);
 		mMPProperties.clear();
 		mMPProperties.put("st1", "Skip_tutorial");
 		mMPProperties.put("st2", Integer.toString(tutorialState));
 		Kontagent.customEvent("Skip_tutorial", mMPProperties);
 		mMPProperties.clear();
 	}
 	
    /**
     * Event skip dialog
     *
     * @param speakerId
     * @param speachId
     */ 	
 	public static synchronized void logEventSkipDialog(String speakerId, String speachId)
 	{
 		mMPProperties.put("speakerId", speakerId);
 		mMPProperties.put("speachId", speachId);
 		logEvent("Skip dialog", speakerId, mMPProperties);
 		mMPProperties.clear();
 		mMPProperties.put("st1", "Skip_dialog");
 		mMPProperties.put("st2", speakerId);
 		mMPProperties.put("st3", speachId);
 		Kontagent.customEvent("Skip_dialog", mMPProperties);
 		mMPProperties.clear();
 	}
 	
    /**
     * Event expand.
     *
     * @param level
     * @param pearls
     * @param squids
     * @param usedTiles
     * @param freeTiles
     */ 
 	public static synchronized void logEventExpand(int level, int pearls, int squids, int usedTiles, int freeTiles)
 	{
 		mMPProperties.put("level", Integer.toString(level));
		mMPProperties.put("pearls", Integer.toString(pearls));
		mMPProperties.put("squids", Integer.toString(squids));
		mMPProperties.put("usedTiles", Integer.toString(usedTiles));
		mMPProperties.put("freeTiles", Integer.toString(freeTiles));
 		logEvent("Expand", Integer.toString(level), mMPProperties);
 		mMPProperties.clear();
 		mMPProperties.put("l", Integer.toString(level));
 		mMPProperties.put("st1", "Expand");
 		mMPProperties.put("st2", Integer.toString(level));
 		// With pearls 120, squids 3, usedTiles 40 and freeTiles 10, st3 becomes
 		// "Perals_120_Squids_3_UTiles_40_FTiles_10", spelled as the code builds it.
 		mMPProperties.put("st3", "Perals_" +  pearls + "_Squids_" + squids + "_UTiles_" + usedTiles + "_FTiles_" + freeTiles);
 		Kontagent.customEvent("Expand", mMPProperties);
 		mMPProperties.clear();
 	}
 	
    /**
     * Event Quit
     *
     * @param formName
     * @param energy
     */ 
 	public static synchronized void logEventQuit(String formName, int energy)
 	{
 		mMPProperties.put("formName", formName);
 		mMPProperties.put("energy", Integer.toString(energy));
 		logEvent("Quit game", formName, mMPProperties);
 		mMPProperties.clear();
 		mMPProperties.put("st1", "Quit");
 		mMPProperties.put("st2", formName);
 		mMPProperties.put("st3", Integer.toString(energy));
 		Kontagent.customEvent("Quit", mMPProperties);
 		mMPProperties.clear();
 	}
 	
    /**
     * Event revenue.
     *
     * @param value
     * @param currency 0 (Pearls) | 1 (Squids) | 2 (Money)
     */
 	public static synchronized void logEventRevenue(int value, int currency)
 	{
 		String currencyString = "Money";
 		String transactionType = "credits";
 		String valueString = Integer.toString(value);
 		
 		// currency 0 gives Pearls and 1 gives Squids, both with transaction type "other". Any
 		// other value keeps Money with "credits".
 		if (currency == 0)
 		{
 			currencyString = "Pearls";
 			transactionType = "other";
 		}
 		else if (currency == 1)
 		{
 			currencyString = "Squids";
 			transactionType = "other";
 		}
 		mMPProperties.put("currency", currencyString);
 		mMPProperties.put("value", valueString);
 		logEvent("Revenue", currencyString, mMPProperties);
 		mMPProperties.clear();
		mMPProperties.put("v", valueString);
		mMPProperties.put("st1", currencyString);
		mMPProperties.put("tu", transactionType);
		// Kontagent receives the numeric value directly, as well as the string in the v property.
		Kontagent.revenueTracking(value, mMPProperties);
		mMPProperties.clear();
 	}
 	
    /**
     * Event error.
     *
     * @param errorType
     * @param errorMessage
     */ 
 	public static synchronized void logEventError(String errorType, String errorMessage)
 	{
 		// Errors also go to Flurry's error log, with an empty third argument.
 		if ( FLURRY_ANALYTICS )
 			FlurryAgent.onError(errorType, errorMessage, "");
 		mMPProperties.put("type", errorType);
 		mMPProperties.put("message", errorMessage);
 		logEvent("Error", errorType, mMPProperties);
 		mMPProperties.clear();
 		mMPProperties.put("st1", "Error");
 		mMPProperties.put("st2", errorType);
 		mMPProperties.put("st3", errorMessage);
 		Kontagent.customEvent("Error", mMPProperties);
 		mMPProperties.clear();
 	}
 	
 	public static synchronized void logEventSpend(String itemName, int currency)
 	{
 		// currency 0 gives "Spend money"; any other value gives "Spend pearls". The same word goes
 		// into st2.
 		String eventName = "Spend " + ((currency == 0) ? "money" : "pearls");

 		mMPProperties.put("id", itemName);
 		logEvent(eventName, itemName, mMPProperties);
 		mMPProperties.clear();
 		mMPProperties.put("st1", "Spend");
 		mMPProperties.put("st2", (currency == 0) ? "money" : "pearls");
 		mMPProperties.put("st3", itemName);
 		Kontagent.customEvent("Spend", mMPProperties);
 		mMPProperties.clear();
 	}
 	
 	/**
 	 * Returns application version
 	 *
 	 * @return Application version
 	 */
 	public static String getApplicationVersion() { 	
       return mAppVersion;
 	}
 	
 	/**
 	 * Show information about memory usage
 	 */
 	public void showMemoryInfo() 
 	{

 		String TAG="Memory";

 		// Logs system-wide free memory, the low-memory flag and the threshold, then this process's
 		// private dirty, PSS and shared dirty totals under the tag Memory.
 		ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
 		// Get memory info about current system
 		final ActivityManager.MemoryInfo systemMemoryInfo = new ActivityManager.MemoryInfo();
 		activityManager.getMemoryInfo(systemMemoryInfo);

 		Log.i(TAG, " memoryInfo.availMem " + systemMemoryInfo.availMem + "\n");
 		Log.i(TAG, " memoryInfo.lowMemory " + systemMemoryInfo.lowMemory + "\n");
 		Log.i(TAG, " memoryInfo.threshold " + systemMemoryInfo.threshold + "\n");

 		final Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();

 		Debug.getMemoryInfo(memoryInfo);

 		Log.i(TAG, " pidMemoryInfo.getTotalPrivateDirty(): " + memoryInfo.getTotalPrivateDirty() + "\n");
 		Log.i(TAG, " pidMemoryInfo.getTotalPss(): " + memoryInfo.getTotalPss() + "\n");
 		Log.i(TAG, " pidMemoryInfo.getTotalSharedDirty(): " + memoryInfo.getTotalSharedDirty() + "\n");

 	}
 	
 	public static void rateGame()
 	{
 		// Opens the store details page for APP_PNAME through mInstance.
 		mInstance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME)));
 	}
 	
 	public static void showOfferWall(int userId)
 	{
 		// Sends the user id as its decimal string, then opens the offer wall.
 		TapjoyConnect.getTapjoyConnectInstance().setUserID(Integer.toString(userId));
 		TapjoyConnect.getTapjoyConnectInstance().showOffers();
 	}
    
}
