/*
 * Bridges Cordova JavaScript calls to a native video player: playContent reads a JSON request,
 * checks its stream and DRM fields, and starts PlayerActivity for a result with request code 1001.
 * One JavaScript callback stays open across playback and receives a placeholder result, periodic
 * savepos messages with the current position, a stopsavepos message and status results.
 * startTimer, once called, posts a position report every ten seconds, and stopTimer cancels it and
 * sends the closing messages. Content, profile and error details live in static fields shared with
 * the timer, and releaseAllPosVars clears the playback state after each launch.
 */
package cordova.videoplayer.withdrmhandling;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ParserException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CordovaVideoPlayerWithDRMHandling extends CordovaPlugin {
	private final String TAG = "VideoPlayerWithDRM";

	/**
	 * Static and replaced on every playContent; the timer, stopTimer and onActivityResult all
	 * report to the most recent caller until releaseAllPosVars clears it.
	 */
	static CallbackContext clbck_ctx;
	/**
	 * Player UI language sent as the userLocal extra; playContent falls back to "en" when the
	 * request lacks it.
	 */
	String actUserLocal;
	/**
	 * Start position in milliseconds for the handle_position extra, derived from posInSecs; 0 when
	 * absent.
	 */
	long givenpos;
	/**
	 * Set by readEntry when the request cannot be played; playContent then reports errorCause
	 * instead of launching the player.
	 */
	public boolean sawError = false;
	public String errorCause = "";

	JSONObject playctntObj;
    /**
     * Created by startTimer; a non-null mTimer1 is what lets stopTimer do its work, and
     * releaseAllPosVars nulls all three.
     */
    private static Timer mTimer1;
    private static Handler mTimerHandler;
    private static TimerTask mTt1;
    /**
     * Both payloads are created in sampleShow and nulled together in releaseAllPosVars, so they
     * are non-null only while a player launch is in progress.
     */
    private static JSONObject ctntPosDtl;
	/**
	 * Sent once as the stopsavepos message, and it keeps any saveposToken even after the periodic
	 * payload drops its copy.
	 */
	private static JSONObject stopctntPosDtl;

	/**
	 * Error details reported back to JavaScript by onActivityResult and stopTimer; an empty string
	 * means no error of that kind.
	 */
	public static String errorMsg = "", errHash = "", mAdsErrorMsg = "",mAdsErrHash = "", mAdsErrorMsgArray = "";

	/**
	 * Result codes checked in onActivityResult; they differ from Activity.RESULT_OK (-1), so a
	 * player finishing with the platform codes matches neither branch there.
	 */
	public static int RESULT_OK = 9999;
	public static int RESULT_ERR = 9990;

	/**
	 * Details of the current request, set by playContent and read by the timer and stopTimer when
	 * they fill position payloads; vdocontentid also tags error results.
	 */
	static String vdocontentid,profileid,adsResponse;
	static long totalDuration;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);

	    cordova.getActivity().runOnUiThread(new Runnable() {
	      @Override
	      public void run() {
	        // Create any views here, if you want.
	      }
	    });
	}

	/**
	 * playContent makes this callback the shared clbck_ctx and starts a launch; updateTocken
	 * copies the token only into payloads that exist, so a token sent before sampleShow runs is
	 * dropped; forceClosePlayer asks PlayerActivity to close. When a payload exists, a missing
	 * argument or token key throws JSONException out to Cordova, and returning false tells Cordova
	 * the action is unknown.
	 */
	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
		boolean ret = true;
		if (action.equals("playContent")) {
			playctntObj = args.getJSONObject(0);
			clbck_ctx = callbackContext;
			playContent(playctntObj, clbck_ctx);
		} else if (action.equals("updateTocken")) {
			if (ctntPosDtl != null)
			ctntPosDtl.put("saveposToken", args.getJSONObject(0).get("saveposToken"));
			if (stopctntPosDtl != null)
			stopctntPosDtl.put("saveposToken", args.getJSONObject(0).get("saveposToken"));
		}
		else if (action.equals("forceClosePlayer")) {
			PlayerActivity.closePlayer();
		} else {
			ret = false;
		}
		return ret;
	}

	/**
	 * Only request code 1001, the code sampleShow launches with, is handled. RESULT_ERR sends an
	 * ERROR result built from the static error strings, RESULT_OK sends a plain ok status, and any
	 * other code sends nothing here beyond what stopTimer may have sent; both results have
	 * keepCallback off, closing the JavaScript callback. State is released whatever the code was.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		JSONObject respOBJ = new JSONObject();

		if (requestCode == 1001) {
			// Runs before releaseAllPosVars so the stop-position save and its status result can
			// still use clbck_ctx.
			stopTimer();

			if (resultCode == RESULT_ERR) {
				String errorHash = "";
				String aAdsErrorMsg = "";
				String aAdsErrHash = "";
				String aAdsErrorMsgArray = "";
				// This local shadows the static field, which is why the reads above name the class
				// explicitly.
				String errorMsg = "";
				try {
					errorMsg = CordovaVideoPlayerWithDRMHandling.errorMsg;
					errorHash = CordovaVideoPlayerWithDRMHandling.errHash;

					aAdsErrorMsg = CordovaVideoPlayerWithDRMHandling.mAdsErrorMsg;
					aAdsErrHash = CordovaVideoPlayerWithDRMHandling.mAdsErrHash;
					aAdsErrorMsgArray = CordovaVideoPlayerWithDRMHandling.mAdsErrorMsgArray;
				} catch (Exception e) {
					errorMsg = "issue_in_clctn_err: " + e.getLocalizedMessage();
					e.printStackTrace();
				}

				try {
					respOBJ.put("status", "error");
					// A pair is added when either half is non-empty, so errorMsg "" with errHash
					// "h1" still yields errMSG "" beside errHASH "h1".
					if (errorMsg.length() != 0 || errorHash.length() != 0) {
						respOBJ.put("errMSG", errorMsg);
						respOBJ.put("errHASH", errorHash);
					}
					
					if (aAdsErrorMsg.length() != 0 || aAdsErrHash.length() != 0) {
						respOBJ.put("adsErrMSG", aAdsErrorMsg);
						respOBJ.put("adsErrHASH", aAdsErrHash);
						
					}

					if (aAdsErrorMsgArray.length() != 0) {
						respOBJ.put("adsErrMSGArray", aAdsErrorMsgArray);
					}
					respOBJ.put("vdocontentid",vdocontentid);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				PluginResult r = new PluginResult(PluginResult.Status.ERROR, respOBJ);
				r.setKeepCallback(false);
				clbck_ctx.sendPluginResult(r);
			} else if (resultCode == RESULT_OK) {
				try {
					respOBJ.put("status", "ok");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				PluginResult r = new PluginResult(PluginResult.Status.OK, respOBJ);
				r.setKeepCallback(false);
				clbck_ctx.sendPluginResult(r);
			}
			releaseAllPosVars();
		}
	}

	/**
	 * Sends with keepCallback on so the JavaScript callback stays open for later messages. The
	 * same object is reused each time, so keys added earlier, including any saveposToken, go out
	 * again.
	 */
	private static void invokePosSave() {
		try {
			ctntPosDtl.put("action", "savepos");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		PluginResult r = new PluginResult(PluginResult.Status.OK, ctntPosDtl);
		r.setKeepCallback(true);
		clbck_ctx.sendPluginResult(r);
	}

	/**
	 * Also drops saveposToken from the periodic payload, so any position save after this one
	 * carries no token.
	 */
	private static void invokeStopPosSave() {
		try {
			stopctntPosDtl.put("action", "stopsavepos");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ctntPosDtl.remove("saveposToken");
		PluginResult r = new PluginResult(PluginResult.Status.OK, stopctntPosDtl);
		r.setKeepCallback(true);
		clbck_ctx.sendPluginResult(r);
	}

	/**
	 * Does not cancel the timer, so stopTimer must run first; afterwards stopTimer does nothing
	 * because mTimer1 is null.
	 */
	public static void releaseAllPosVars() {
		stopctntPosDtl = null;
		ctntPosDtl = null;
		mTimer1 = null;
		mTt1 = null;
		mTimerHandler = null;
		clbck_ctx = null;
	}

	/**
	 * Stops the periodic saves and sends the closing messages; nothing happens unless startTimer
	 * has run since the last release.
	 */
	public static void stopTimer() {
		if (mTimer1 != null) {
			mTimer1.cancel();
			mTimer1.purge();
			// Cancelling the Timer stops new ticks, but ticks already posted to the handler would
			// still run; clearing its queue drops them.
			mTimerHandler.removeCallbacksAndMessages(null);

			try {
					if (stopctntPosDtl != null) {

					// Filled at stop time from the current statics; before this only updateTocken
					// can have put a key in it.
					stopctntPosDtl.put("contentid", vdocontentid);
					stopctntPosDtl.put("profileid", profileid);
					stopctntPosDtl.put("playerName", "Android STB ExoPlayer");

					// Without a profile no stop position is saved, but the status result below is
					// still sent.
					if(!profileid.isEmpty()) {
						invokeStopPosSave();
					}

					try {
						JSONObject respOBJ = new JSONObject();
						boolean isErrorOccurred = false;

						// Any non-empty string among the five makes this an ERROR result; for
						// example, only mAdsErrHash set gives status "error" with just adsErrHASH
						// and vdocontentid.
						if (!CordovaVideoPlayerWithDRMHandling.errorMsg.equals("")) {
							isErrorOccurred = true;
							respOBJ.put("errMSG", CordovaVideoPlayerWithDRMHandling.errorMsg);
						}

						if (!CordovaVideoPlayerWithDRMHandling.errHash.equals("")) {
							isErrorOccurred = true;
							respOBJ.put("errHASH", CordovaVideoPlayerWithDRMHandling.errHash);
						}

						if (!CordovaVideoPlayerWithDRMHandling.mAdsErrorMsg.equals("")) {
							isErrorOccurred = true;
							respOBJ.put("adsErrMSG", CordovaVideoPlayerWithDRMHandling.mAdsErrorMsg);
						}
						if (!CordovaVideoPlayerWithDRMHandling.mAdsErrHash.equals("")) {
							isErrorOccurred = true;
							respOBJ.put("adsErrHASH", CordovaVideoPlayerWithDRMHandling.mAdsErrHash);
						}

						if (!CordovaVideoPlayerWithDRMHandling.mAdsErrorMsgArray.equals("")) {
							isErrorOccurred = true;
							respOBJ.put("adsErrMSGArray", CordovaVideoPlayerWithDRMHandling.mAdsErrorMsgArray);
						}
						if (isErrorOccurred) {
							respOBJ.put("status", "error");
							respOBJ.put("vdocontentid",vdocontentid);
							// No setKeepCallback call, so both results use the PluginResult
							// default of false and close the JavaScript callback.
							PluginResult r = new PluginResult(PluginResult.Status.ERROR, respOBJ);
							clbck_ctx.sendPluginResult(r);
						} else {
							respOBJ.put("status", "ok");
							PluginResult r = new PluginResult(PluginResult.Status.OK, respOBJ);
							clbck_ctx.sendPluginResult(r);
						}

					} catch(Exception e) {
						String err = "issue_in_clctn_err: " + e.getLocalizedMessage();
						// Stored as errorMsg, where a following onActivityResult error result
						// picks it up.
						CordovaVideoPlayerWithDRMHandling.errorMsg = err;
						e.printStackTrace();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * The task first runs after ten seconds and then every ten seconds, hopping from the Timer
	 * thread to the handler's thread before reading the player position. new Handler() binds to
	 * the calling thread's Looper, so this must be called on a thread that has one.
	 */
	public static void startTimer() {
		mTimer1 = new Timer();
		mTimerHandler = new Handler();
		mTt1 = new TimerTask() {
			@Override
			public void run() {

				if (mTimerHandler != null) {
					mTimerHandler.post(new Runnable() {
						@Override
							public void run() {

						// A zero position is skipped, so nothing is saved before playback moves.
						if (PlayerActivity.getPosition() != 0) {
							try {
								// With no profile, the first tick that sees a position stops the
								// timer, and stopTimer sends the closing status.
								if(profileid.isEmpty()) {

									stopTimer();
								}
								if (ctntPosDtl != null) {
									// The first report adds the identifying keys; later ones only
									// refresh currentpos, since those keys stay in the reused
									// object. Milliseconds become seconds, so 65432 becomes
									// 65.432.
									if (!ctntPosDtl.has("currentpos")) {
										ctntPosDtl.put("currentpos", PlayerActivity.getPosition() / 1000d);
										ctntPosDtl.put("contentid", vdocontentid);
										ctntPosDtl.put("profileid", profileid);
										ctntPosDtl.put("playerName", "Android STB ExoPlayer");
										invokePosSave();
									} else {
										ctntPosDtl.put("currentpos", PlayerActivity.getPosition() / 1000d);
										invokePosSave();
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
				}
			}
		};
		//Set the schedule function and rate
		mTimer1.schedule(mTt1, 10000, 10000);
	}

	/**
	 * Each optional field is read with its own fallback so one missing key does not stop the
	 * others; readEntry then checks the stream, and the player is either launched or errorCause is
	 * reported on the same callback. A null or empty object is rejected before any field is read.
	 */
	private void playContent(JSONObject playCtntObj, CallbackContext callbackContext) {
		if (playCtntObj != null && playCtntObj.length() > 0) {
			try {
				actUserLocal = playCtntObj.getString("userLocal");
			} catch (JSONException e) {
				actUserLocal = "en";
				e.printStackTrace();
			}

			try {
				// Seconds become milliseconds for the player, so posInSecs 90 gives 90000.
				givenpos = playCtntObj.getLong("posInSecs")*1000;
			} catch (JSONException e) {
				givenpos = 0;
				e.printStackTrace();
			}

			try {
				vdocontentid = playCtntObj.getString("vdocontentid");
			} catch (JSONException e) {
				vdocontentid = "";
				e.printStackTrace();
			}

			try {
				profileid = playCtntObj.getString("profileid");
			} catch (JSONException e) {
				profileid = "";
				e.printStackTrace();
			}

			try {
				adsResponse = playCtntObj.getString("adsResponse");
			} catch (JSONException e) {
				adsResponse = "";
				e.printStackTrace();
			}

			try {
				totalDuration = playCtntObj.getLong("totalDuration");
			} catch (JSONException e) {
				totalDuration = 0;
				e.printStackTrace();
			}
			
			// readEntry resets sawError and errorCause first, so this check sees only problems
			// with this request.
			UriSample result = readEntry(playCtntObj);

			if (sawError == false) {
				sampleShow(result);
			} else {
				callbackContext.error(errorCause);
			}
		} else {
			callbackContext.error("Expected one non-empty string argument.");
		}
	}

	/**
	 * The NO_RESULT with keepCallback on keeps the JavaScript callback open for the messages that
	 * follow, and fresh payloads are created before the player starts. FLAG_ACTIVITY_NO_HISTORY
	 * keeps the player out of the back stack once the user leaves it.
	 */
	void sampleShow(Sample sample) {
		PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT, "NA");
		r.setKeepCallback(true);
		clbck_ctx.sendPluginResult(r);
		ctntPosDtl = new JSONObject();
		stopctntPosDtl = new JSONObject();
		Intent i = sample.buildIntent(cordova.getActivity()).putExtra("userLocal", actUserLocal).putExtra("handle_position", givenpos).putExtra("ads_response", adsResponse).putExtra("total_duration", totalDuration);
		i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		cordova.startActivityForResult(this, i, 1001);
	}

	/**
	 * Only uri is required; a missing name, extension, DRM scheme, license URL, key properties or
	 * decoder flag leaves null or false. An unknown DRM scheme, or a scheme without a license URL,
	 * marks an error, and when several occur errorCause holds the last one.
	 */
	private UriSample readEntry(JSONObject playObj) {
		String sampleName = null;
		String uri = null;
		String extension = null;
		UUID drmUuid = null;
		String drmLicenseUrl = null;
		String[] drmKeyRequestProperties = null;
		boolean preferExtensionDecoders = false;

		// Errors from an earlier entry must not block this one
		sawError = false;
		errorCause = "";

		try {
			sampleName = playObj.getString("name");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			uri = playObj.getString("uri");
		} catch (JSONException e) {
			e.printStackTrace();
			errorCause = "video url parse error";
			sawError = true;
		}
		
		try {
			extension = playObj.getString("extension");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// A missing drm_scheme is caught by the inner handler and means no DRM; only a scheme that
		// getDrmUuid rejects reaches the outer handler.
		try {
			try {
				drmUuid = getDrmUuid(playObj.getString("drm_scheme"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (ParserException e) {
			e.printStackTrace();
			errorCause = "Unsupported DRM type";
			sawError = true;
		}
		
		try {
			drmLicenseUrl = playObj.getString("drm_license_url");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (drmUuid != null && drmLicenseUrl == null) {
			errorCause = "no drm licenseurl";
			sawError = true;
		}
		
		try {
			// A missing properties object throws here, leaving drmKeyRequestProperties null.
			JSONObject proplist = playObj.getJSONObject("drm_key_request_properties");
			Iterator<String> keys = proplist.keys();
			
			// Flattened as key, value, key, value, ...
			ArrayList<String> drmKeyRequestPropertiesList = new ArrayList<>();
			while (keys.hasNext()) {
				String key = keys.next();
				drmKeyRequestPropertiesList.add(key);
				drmKeyRequestPropertiesList.add(proplist.getString(key));
			}
			drmKeyRequestProperties = drmKeyRequestPropertiesList.toArray(new String[0]);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			preferExtensionDecoders = playObj.getBoolean("prefer_extension_decoders");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return new UriSample(sampleName, drmUuid, drmLicenseUrl, drmKeyRequestProperties, preferExtensionDecoders, uri, extension);
	}
	
	/**
	 * "widevine" and "playready" in any letter case map to ExoPlayer's scheme UUIDs; any other
	 * text must parse as a UUID, and a parse failure becomes a ParserException that readEntry
	 * reports as an unsupported DRM type.
	 */
	private UUID getDrmUuid(String typeString) throws ParserException {
		switch (typeString.toLowerCase()) {
		case "widevine":
			return C.WIDEVINE_UUID;
		case "playready":
			return C.PLAYREADY_UUID;
		default:
			try {
				return UUID.fromString(typeString);
			} catch (RuntimeException e) {
				throw new ParserException("Unsupported drm type: " + typeString);
			}
		}
	}

	/**
	 * Holds the DRM and decoder settings that buildIntent turns into extras for PlayerActivity.
	 */
	private static abstract class Sample {

	  public final String name;
	  public final UUID drmSchemeUuid;
	  public final String drmLicenseUrl;
	  public final String[] drmKeyRequestProperties;
	  public final boolean preferExtensionDecoders;

	  public Sample(String name, UUID drmSchemeUuid, String drmLicenseUrl,
		  String[] drmKeyRequestProperties, boolean preferExtensionDecoders) {
		this.name = name;
		this.drmSchemeUuid = drmSchemeUuid;
		this.drmLicenseUrl = drmLicenseUrl;
		this.drmKeyRequestProperties = drmKeyRequestProperties;
		this.preferExtensionDecoders = preferExtensionDecoders;
	  }

	  public Intent buildIntent(Context context) {
		Intent intent = new Intent(context, PlayerActivity.class);
		intent.putExtra("prefer_extension_decoders", preferExtensionDecoders);

		// DRM extras go out only with a scheme, so a license URL without one is not sent; key
		// properties may still be null when a scheme is set.
		if (drmSchemeUuid != null) {
		  intent.putExtra("drm_scheme_uuid", drmSchemeUuid.toString());
		  intent.putExtra("drm_license_url", drmLicenseUrl);
		  intent.putExtra("drm_key_request_properties", drmKeyRequestProperties);
		}
		
		return intent;
	  }

	}

	private static final class UriSample extends Sample {
		public String uri;
	public String extension;

	public UriSample(String name, UUID drmSchemeUuid, String drmLicenseUrl,
		String[] drmKeyRequestProperties, boolean preferExtensionDecoders, String uri, String extension) {
	  super(name, drmSchemeUuid, drmLicenseUrl, drmKeyRequestProperties, preferExtensionDecoders);
	  this.uri = uri;
		this.extension = extension;
	}

	/**
	 * Adds the stream URI as intent data, the extension and a fixed view action. uri is null only
	 * when readEntry flagged an error, and then playContent never builds the intent.
	 */
	@Override
	public Intent buildIntent(Context context) {
	  return super.buildIntent(context)
		  .setData(Uri.parse(uri))
			.putExtra("extension", extension)
			.setAction("com.google.android.exoplayer.demo.action.VIEW");
	}

	}
}
