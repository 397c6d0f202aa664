/*
 * Runs one playback per instance: onCreate builds an ExoPlayer on a full-screen SurfaceView from
 * the intent's extras, starting at the given position with the preferred audio and text language,
 * passes any ads response to AdService and starts the plugin's timer. Results go back through
 * static fields of CordovaVideoPlayerWithDRMHandling and the activity result: the end of playback
 * sets RESULT_OK, and a player error stores its message and hash and sets RESULT_ERR. The static
 * current lets the plugin read the position or close the player without holding the activity.
 */
package cordova.videoplayer.withdrmhandling;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;

import ads.AdService;

/**
 * Plays the content of the intent that CordovaVideoPlayerWithDRMHandling.sampleShow builds, and
 * finishes with RESULT_OK at its end or RESULT_ERR on a player error.
 */
public class PlayerActivity extends Activity implements Player.Listener, AdService.Listener {
	/**
	 * The most recently created instance, read by getPosition and closePlayer and cleared in
	 * onDestroy only by that same instance.
	 */
	private static PlayerActivity current;
	SimpleExoPlayer player;
	/**
	 * Held per instance, so each playback's ad error list starts empty; the static field only
	 * receives it as a JSON string.
	 */
	private final JSONArray adsErrors = new JSONArray();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		current = this;
		// An error of an earlier playback must not be reported again.
		CordovaVideoPlayerWithDRMHandling.errorMsg = "";
		CordovaVideoPlayerWithDRMHandling.errHash = "";
		CordovaVideoPlayerWithDRMHandling.mAdsErrorMsg = "";
		CordovaVideoPlayerWithDRMHandling.mAdsErrHash = "";
		CordovaVideoPlayerWithDRMHandling.mAdsErrorMsgArray = "";

		Intent intent = getIntent();
		SurfaceView surfaceView = new SurfaceView(this);
		setContentView(surfaceView);

		String language = intent.getStringExtra("userLocal");
		DefaultTrackSelector trackSelector = new DefaultTrackSelector(this);
		trackSelector.setParameters(trackSelector.buildUponParameters()
				.setPreferredAudioLanguage(language).setPreferredTextLanguage(language));
		// When prefer_extension_decoders is true, extension decoders are tried before the
		// platform's; otherwise they stay enabled but come after them.
		DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this).setExtensionRendererMode(
				intent.getBooleanExtra("prefer_extension_decoders", false)
						? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
						: DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
		player = new SimpleExoPlayer.Builder(this, renderersFactory).setTrackSelector(trackSelector).build();
		// Registered before prepare, so an error raised while preparing still reaches
		// onPlayerError.
		player.addListener(this);
		player.setVideoSurfaceView(surfaceView);
		// handle_position is in milliseconds.
		player.setMediaItem(buildMediaItem(intent), intent.getLongExtra("handle_position", 0));
		player.prepare();
		player.setPlayWhenReady(true);

		String adsResponse = intent.getStringExtra("ads_response");
		if (adsResponse != null && !adsResponse.isEmpty()) {
			AdService.play(adsResponse, this);
		}
		// Runs on the main thread, so the timer's ticks are posted to its Looper.
		CordovaVideoPlayerWithDRMHandling.startTimer();
	}

	private MediaItem buildMediaItem(Intent intent) {
		Uri uri = intent.getData();
		MediaItem.Builder builder = new MediaItem.Builder().setUri(uri);
		// A set extension extra overrides the URI's own suffix; any other type sets no MIME type,
		// and the player works out the format from the stream.
		switch (Util.inferContentType(uri, intent.getStringExtra("extension"))) {
		case C.TYPE_DASH:
			builder.setMimeType(MimeTypes.APPLICATION_MPD);
			break;
		case C.TYPE_SS:
			builder.setMimeType(MimeTypes.APPLICATION_SS);
			break;
		case C.TYPE_HLS:
			builder.setMimeType(MimeTypes.APPLICATION_M3U8);
			break;
		default:
			break;
		}

		// The DRM extras are present only when a scheme is set.
		String drmSchemeUuid = intent.getStringExtra("drm_scheme_uuid");
		if (drmSchemeUuid != null) {
			// Flattened as key, value, key, value, ...
			String[] properties = intent.getStringArrayExtra("drm_key_request_properties");
			Map<String, String> headers = new HashMap<>();
			// Pairs are read only while both halves exist, so {"token","t1","x"} gives the single
			// header token=t1; a repeated key keeps its last value.
			for (int i = 0; properties != null && i + 1 < properties.length; i += 2) {
				headers.put(properties[i], properties[i + 1]);
			}
			// The UUID extra must be in standard UUID form, or UUID.fromString throws inside
			// onCreate.
			builder.setDrmUuid(UUID.fromString(drmSchemeUuid))
					.setDrmLicenseUri(intent.getStringExtra("drm_license_url"))
					.setDrmLicenseRequestHeaders(headers);
		}
		return builder.build();
	}

	@Override
	public void onPlaybackStateChanged(int state) {
		if (state == Player.STATE_ENDED) {
			setResult(CordovaVideoPlayerWithDRMHandling.RESULT_OK);
			finish();
		}
	}

	@Override
	public void onPlayerError(ExoPlaybackException error) {
		// A message "Source error" whose cause prints as "java.io.IOException" gives "Source
		// error: java.io.IOException"; a null message becomes the text "null".
		String message = error.getMessage() + (error.getCause() != null ? ": " + error.getCause() : "");
		CordovaVideoPlayerWithDRMHandling.errorMsg = message;
		CordovaVideoPlayerWithDRMHandling.errHash = hash(message);
		setResult(CordovaVideoPlayerWithDRMHandling.RESULT_ERR);
		finish();
	}

	/** Records each ad error; the content plays on. */
	@Override
	public void onAdError(String message) {
		CordovaVideoPlayerWithDRMHandling.mAdsErrorMsg = message;
		CordovaVideoPlayerWithDRMHandling.mAdsErrHash = hash(message);
		// Errors accumulate over one playback and the whole list is serialized again each time, so
		// after two errors the string holds both.
		adsErrors.put(message);
		CordovaVideoPlayerWithDRMHandling.mAdsErrorMsgArray = adsErrors.toString();
	}

	private static String hash(String text) {
		// Hex of String.hashCode, so equal messages give equal hashes: "abc" hashes to 96354,
		// which gives "17862", and negative codes give eight hex digits.
		return Integer.toHexString(text.hashCode());
	}

	@Override
	protected void onDestroy() {
		player.release();
		// A newer instance may already be current when an older one is destroyed, and clearing
		// only this instance's reference keeps the newer one reachable.
		if (current == this) {
			current = null;
		}
		super.onDestroy();
	}

	/** The running player's position in ms, 0 when none runs. */
	public static long getPosition() {
		return current != null ? current.player.getCurrentPosition() : 0;
	}

	public static void closePlayer() {
		if (current != null) {
			// No result is set here, so the caller gets whatever was set before, by default
			// Activity.RESULT_CANCELED; the player is released later in onDestroy.
			current.finish();
		}
	}
}
