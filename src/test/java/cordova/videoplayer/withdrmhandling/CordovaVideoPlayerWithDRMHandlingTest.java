/*
 * Drives the plugin end to end under Robolectric: each test starts MainActivity, opens Cordova's
 * JavaScript bridge as the page would, then sends actions through jsExec and reads what was queued
 * for the page. Playback tests build PlayerActivity from the exact intent the plugin started, run
 * it on a generated silent WAV file, and pass its result back to MainActivity to check the JSON
 * messages the callback receives. PlayerActivity keeps static state, so a player left open by a
 * test is closed in @After.
 */
package cordova.videoplayer.withdrmhandling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.callevo.la.directvapp.MainActivity;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.util.MimeTypes;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The plugin's actions, called through Cordova's bridge as cordova.js calls them. */
@RunWith(RobolectricTestRunner.class)
public class CordovaVideoPlayerWithDRMHandlingTest {
	/**
	 * Serves as the service name and, with the suffix 1, as the callback id that exec sends.
	 */
	private static final String SERVICE = "CordovaVideoPlayerWithDRMHandling";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private MainActivity main;
	private CordovaBridge bridge;
	/**
	 * The value gap_init returns, passed with every later bridge call.
	 */
	private int secret;
	private Intent started;
	private ActivityController<PlayerActivity> player;

	@Before
	public void launchApp() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		SystemWebView view = main.findViewById(100);
		// The engine keeps its bridge in a private field, read here by reflection so the tests can
		// call it directly.
		Field field = SystemWebViewEngine.class.getDeclaredField("bridge");
		field.setAccessible(true);
		bridge = (CordovaBridge) field.get(view.getCordovaWebView().getEngine());
		// As cordova.js opens the bridge: mode 0, in which the page polls for results.
		secret = Integer.parseInt(bridge.promptOnJsPrompt("file:///android_asset/www/index.html", "", "gap_init:0"));
	}

	@After
	public void closeRunningPlayer() throws Exception {
		// Destroying a leftover player releases ExoPlayer and clears PlayerActivity's static
		// current before the next test starts.
		if (player != null) {
			close();
		}
	}

	/** Calls an action as cordova.exec does; returns the results that reached the page. */
	private String exec(String action, String args) throws Exception {
		// The return value of jsExec is joined with the queued messages, so a test can search one
		// string whichever way a result came back.
		return bridge.jsExec(secret, SERVICE, action, SERVICE + "1", args) + messages();
	}

	private String messages() throws Exception {
		// String.valueOf turns the null of an empty queue into "null", so contains never meets a
		// null.
		return String.valueOf(bridge.jsRetrieveJsMessages(secret, false));
	}

	/** playContent, then the activity that it asks for, started as Android starts it. */
	private PlayerActivity play(String content) throws Exception {
		exec("playContent", "[" + content + "]");
		// Consumes the recorded start and keeps its intent, which close later passes to
		// receiveResult to match the request.
		started = shadowOf(main).getNextStartedActivityForResult().intent;
		// setup runs onCreate through onResume, so playback, any ads response and the save timer
		// have all started on return.
		player = Robolectric.buildActivity(PlayerActivity.class, started).setup();
		return player.get();
	}

	/** Ends the player and hands its result to MainActivity, as Android does. */
	private String close() throws Exception {
		PlayerActivity activity = player.get();
		// destroy runs onDestroy, which releases the player and clears the static current.
		player.pause().stop().destroy();
		player = null;
		// The result reaches MainActivity as Android would deliver it; the messages read next
		// include whatever that handling queued.
		shadowOf(main).receiveResult(started, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		return messages();
	}

	/** Advances the main looper and Robolectric's clock in small steps until the player finishes. */
	private static void runToFinish(PlayerActivity activity) throws Exception {
		// At most 5000 steps of 10 ms, 50 s of looper time; the 2 ms real sleep gives ExoPlayer's
		// own playback thread time to run, since Robolectric's clock does not drive it.
		for (int i = 0; i < 5000 && !activity.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(2);
		}
	}

	/** Waits on the real clock for the plugin's 10 s timer to send a save. */
	private String nextSave() throws Exception {
		// 300 polls 50 ms apart make up the 15 s in the error, enough for one 10 s tick; idle runs
		// whatever the timer posted to the main looper.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			String sent = messages();
			if (sent.contains("savepos")) {
				return sent;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no savepos within 15 s");
	}

	/** A WAV file of 2 s of silence, 8 kHz mono 16 bit. */
	private String wav() throws Exception {
		// 8000 samples a second times 2 bytes times 2 s is 32000 data bytes.
		int size = 8000 * 2 * 2;
		ByteBuffer wav = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
		// The standard 44-byte PCM header: RIFF size 36 plus the data (the file length minus 8), a
		// 16-byte fmt chunk with format 1, one channel, 8000 Hz, byte rate 16000 (8000 times 2
		// bytes), block align 2 and 16 bits, then the data length; the samples stay zero, hence
		// silence.
		wav.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
				.putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(size);
		File file = folder.newFile("silence.wav");
		Files.write(file.toPath(), wav.array());
		return Uri.fromFile(file).toString();
	}

	@Test
	public void playContentStartsThePlayerWithTheObjectsSettings() throws Exception {
		exec("playContent", "[{uri:'https://media.test/a.mpd', extension:'mpd', drm_scheme:'widevine',"
				+ " drm_license_url:'https://license.test', drm_key_request_properties:{token:'t1'},"
				+ " userLocal:'es', posInSecs:42, adsResponse:'<VAST/>', totalDuration:3600}]");

		IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(1001, next.requestCode);
		Intent intent = next.intent;
		assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("https://media.test/a.mpd", intent.getDataString());
		assertEquals("mpd", intent.getStringExtra("extension"));
		// The name widevine becomes Widevine's UUID string, the form that buildMediaItem parses.
		assertEquals(C.WIDEVINE_UUID.toString(), intent.getStringExtra("drm_scheme_uuid"));
		assertEquals("https://license.test", intent.getStringExtra("drm_license_url"));
		assertArrayEquals(new String[] {"token", "t1"}, intent.getStringArrayExtra("drm_key_request_properties"));
		assertEquals("es", intent.getStringExtra("userLocal"));
		assertEquals(42000, intent.getLongExtra("handle_position", 0));
		assertEquals("<VAST/>", intent.getStringExtra("ads_response"));
		assertEquals(3600, intent.getLongExtra("total_duration", 0));
	}

	@Test
	public void playContentAnswersAnInvalidObjectWithItsErrorAndStartsNoPlayer() throws Exception {
		// Each invalid object must be answered with its error text and must leave no activity
		// start recorded.
		String[][] cases = {
				{"{}", "Expected one non-empty string argument."},
				{"{name:'no uri'}", "video url parse error"},
				{"{uri:'https://media.test/a.mpd', drm_scheme:'fairplay'}", "Unsupported DRM type"},
				{"{uri:'https://media.test/a.mpd', drm_scheme:'playready'}", "no drm licenseurl"}};
		for (String[] c : cases) {
			assertTrue(c[0], exec("playContent", "[" + c[0] + "]").contains(c[1]));
			assertNull(c[0], shadowOf(main).getNextStartedActivityForResult());
		}
	}

	@Test
	public void filePlaysFromThePositionToItsEndAndTheCallbackGetsStopSaveAndOk() throws Exception {
		PlayerActivity activity = play("{uri:'" + wav() + "', posInSecs:1, vdocontentid:'c1', profileid:'p1'}");
		// Read right after setup, before any looper time passes: posInSecs 1 gives a start
		// position of 1000 ms.
		assertEquals(1000, PlayerActivity.getPosition());

		// The 2 s file, started at 1 s, reaches STATE_ENDED after about one second of playback.
		runToFinish(activity);
		assertEquals(CordovaVideoPlayerWithDRMHandling.RESULT_OK, shadowOf(activity).getResultCode());

		String sent = close();
		assertTrue(sent, sent.contains("\"action\":\"stopsavepos\"") && sent.contains("\"status\":\"ok\""));
	}

	@Test
	public void missingFileEndsWithAnErrorThatReachesTheCallback() throws Exception {
		// A file URI that does not exist makes the player fail, which takes the onPlayerError
		// path.
		PlayerActivity activity = play("{uri:'file:///no/such.wav', vdocontentid:'c1', profileid:'p1'}");

		runToFinish(activity);
		assertEquals(CordovaVideoPlayerWithDRMHandling.RESULT_ERR, shadowOf(activity).getResultCode());
		assertFalse(CordovaVideoPlayerWithDRMHandling.errorMsg.isEmpty());
		assertFalse(CordovaVideoPlayerWithDRMHandling.errHash.isEmpty());

		String sent = close();
		assertTrue(sent, sent.contains("\"status\":\"error\"") && sent.contains("\"errMSG\"")
				&& sent.contains("\"errHASH\"") && sent.contains("\"vdocontentid\":\"c1\""));
	}

	@Test
	public void contentTypeAndDrmSettingsReachThePlayersMediaItem() throws Exception {
		PlayerActivity activity = play("{uri:'" + wav() + "', extension:'mpd', drm_scheme:'widevine',"
				+ " drm_license_url:'https://license.test', drm_key_request_properties:{token:'t1'}}");

		// The extension mpd wins over the file's own .wav suffix, so the item carries the MPD
		// type; the test only reads the item and never waits for playback.
		MediaItem.PlaybackProperties item = activity.player.getCurrentMediaItem().playbackProperties;
		assertEquals(MimeTypes.APPLICATION_MPD, item.mimeType);
		assertEquals(C.WIDEVINE_UUID, item.drmConfiguration.uuid);
		assertEquals("https://license.test", item.drmConfiguration.licenseUri.toString());
		assertEquals("t1", item.drmConfiguration.requestHeaders.get("token"));
	}

	@Test
	public void adsResponseRecordsTheAdErrorAndTheContentPlaysOn() throws Exception {
		PlayerActivity activity = play("{uri:'" + wav() + "', adsResponse:'<VAST/>'}");

		// AdService reports from inside onCreate, so the fields are set by the time play returns.
		String message = CordovaVideoPlayerWithDRMHandling.mAdsErrorMsg;
		assertTrue(message, message.startsWith("Ads cannot be played here"));
		assertFalse(CordovaVideoPlayerWithDRMHandling.mAdsErrHash.isEmpty());
		assertEquals(new JSONArray().put(message).toString(), CordovaVideoPlayerWithDRMHandling.mAdsErrorMsgArray);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void timerSavesThePositionAndCarriesTheTokenOnceGiven() throws Exception {
		play("{uri:'" + wav() + "', posInSecs:1, vdocontentid:'c1', profileid:'p1'}");

		String save = nextSave();
		assertTrue(save, save.contains("\"currentpos\":1") && save.contains("\"contentid\":\"c1\"")
				&& save.contains("\"profileid\":\"p1\"") && save.contains("\"playerName\""));
		assertFalse(save, save.contains("saveposToken"));

		exec("updateTocken", "[{saveposToken:'tok'}]");
		save = nextSave();
		assertTrue(save, save.contains("\"saveposToken\":\"tok\""));
	}

	@Test
	public void forceClosePlayerClosesTheRunningPlayer() throws Exception {
		PlayerActivity activity = play("{uri:'" + wav() + "'}");

		exec("forceClosePlayer", "[]");
		// finish sets the finishing flag at once; the activity itself is destroyed in the @After
		// step.
		assertTrue(activity.isFinishing());
	}
}
