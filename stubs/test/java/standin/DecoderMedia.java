// Stand-in for the device's video decoder under Robolectric: ShadowMediaPlayer takes from here the
// media behind each URL the video CGI stand-in hands out (a clip of the catalogue lasts its seconds,
// a live stream a day), and the decoder given that URL gets the picture size of its definition.
package standin;

import java.net.URI;
import java.util.Map;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class DecoderMedia {
	/** Picture width and height of each definition. */
	public static final Map<String, int[]> SIZES = Map.of("sd", new int[] {640, 360}, "hd", new int[] {1280, 720},
			"shd", new int[] {1920, 1080}, "fhd", new int[] {3840, 2160});
	private static ShadowMediaPlayer created;

	/** Puts the media info in place; Robolectric clears it after each test, so call it in @Before. */
	public static void install() {
		ShadowMediaPlayer.setCreateListener((player, shadow) -> created = shadow);
		ShadowMediaPlayer.setMediaInfoProvider(DecoderMedia::mediaInfo);
	}

	/** The media of "<vid>.<definition>[.<idx>].mp4" or "<channel>.<definition>.m3u8" on the CDN; else none. */
	public static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
		URI uri = URI.create((String) ReflectionHelpers.getField(source, "dataSource"));
		String[] name = uri.getPath().substring(uri.getPath().lastIndexOf('/') + 1).split("\\.");
		VideoCgiServer.Video v = VideoCgiServer.CATALOGUE.get(name[0]);
		VideoCgiServer.Definition d = v == null || name.length < 3 ? null : v.definition(name[1]);
		if (d == null || !uri.getHost().endsWith(".video.test")) {
			return null;
		}
		// the decoder being given its source is the one made last, on the same thread
		ReflectionHelpers.setField(created, "videoWidth", SIZES.get(d.name)[0]);
		ReflectionHelpers.setField(created, "videoHeight", SIZES.get(d.name)[1]);
		int ms = v.live ? 24 * 3600 * 1000 : (int) (d.clipSeconds[name.length > 3 ? Integer.parseInt(name[2]) - 1 : 0] * 1000);
		return new ShadowMediaPlayer.MediaInfo(ms, 0);
	}
}
