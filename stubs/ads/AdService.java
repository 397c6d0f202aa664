/*
 * Stand-in for the ad service that would play the ads of an ads response: none is reachable here.
 * It takes the response, plays no ad and reports to the listener that the ads cannot be played.
 */
package ads;

public final class AdService {

	public interface Listener {
		void onAdError(String message);
	}

	public static void play(String adsResponse, Listener listener) {
		listener.onAdError("Ads cannot be played here: no ad service for the ads response of "
				+ adsResponse.length() + " characters");
	}
}
