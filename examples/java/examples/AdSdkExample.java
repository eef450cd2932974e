/*
 * Runs the ad SDK the way a host app would, inside a Robolectric test backed by an AdServer. It
 * sets the config XML, installs a proxy AdServiceHandler, starts TadManager and waits for the
 * splash orders. It then requests a splash on three launches, taps the first title shown, opens a
 * landing page, loads the news channel's stream ads and shows a pause ad in a landscape Activity.
 * The fields server, activity and splash link the test to the splash listener, which records the
 * splash view, shows it and waits for its exposure. runMs lets time pass, and SplashEnv.until
 * polls conditions.
 */
package examples;

import static com.tencent.tads.SplashEnv.find;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.tencent.ads.AdServer;
import com.tencent.ads.service.AppAdConfig;
import com.tencent.ads.mraid.MraidAdView;
import com.tencent.ads.utility.AdSetting;
import com.tencent.ads.view.AdListener;
import com.tencent.ads.view.AdRequest;
import com.tencent.ads.view.AdView;
import com.tencent.tads.SplashEnv;
import com.tencent.tads.data.ChannelAdLoader;
import com.tencent.tads.main.AdServiceHandler;
import com.tencent.tads.main.AdUtils;
import com.tencent.tads.main.IAdConfig;
import com.tencent.tads.main.IAdUtil;
import com.tencent.tads.main.ISplashAd;
import com.tencent.tads.main.ITadEmptyItem;
import com.tencent.tads.main.ITadOrder;
import com.tencent.tads.manager.TadManager;
import com.tencent.tads.splash.AdLandingPageActivity;
import com.tencent.tads.utility.TadUtil;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part for the ad SDK, under Robolectric: it sets the SDK up and starts it (config, splash preload and
 * material downloads from the stand-in ad servers), asks for a splash ad in its Activity on three launches, reports
 * each one shown, taps one, opens a landing page, fills a feed channel's stream ads, shows AdView's pause ad on a
 * paused full-screen video, and prints what arrives.
 * Run: mvn -q test -Dtest=AdSdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class AdSdkExample {
    private AdServer server;
    private Activity activity;
    /**
     * Set by the listener's onStart and reset to null before each request. It is read right after
     * requestSplashAd returns, so only an onStart delivered within that call counts.
     */
    private View splash;

    /**
     * onStart puts the splash view on screen, reports it shown, then blocks its calling thread for
     * up to 5000 ms waiting for the exposure request that carries this ad's oid.
     */
    private final IAdUtil.OnSplashAdShowListener listener = new IAdUtil.OnSplashAdShowListener() {
        public void onStart(View view, ISplashAd ad) {
            System.out.println("splash: onStart oid=" + ad.getOid() + " timelife=" + ad.getTimelife() + "ms");
            splash = view;
            activity.setContentView(view);
            ad.onPageShown(); // the splash shows: its exposure goes out
            try {
                AdServer.Request exp = server.await("p.l.qq.com/p", "oid", ad.getOid(), 5000);
                // await yields null when no matching request came in time, which is printed as
                // "none".
                System.out.println("splash exposure received: " + (exp == null ? "none"
                        : exp.host + exp.path + " oid=" + exp.params.get("oid") + " exp=" + exp.params.get("exp")));
            } catch (InterruptedException e) {
                // The listener method cannot throw the checked InterruptedException, so it is
                // rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
        public void onEnd() { System.out.println("splash: onEnd"); }
        public void onJump() { System.out.println("splash: onJump"); }
        public void onNonAd() { System.out.println("splash: onNonAd"); }
    };

    @Test
    public void run() throws Exception {
        server = new AdServer(); // the stand-in ad servers, with the SDK config they hand out
        server.setConfigXml("<root><config><expiredtime>3600</expiredtime></config>"
                + "<controller><ad>true</ad><splash>true</splash><splashWait>500</splashWait></controller></root>");
        try {
            Application app = RuntimeEnvironment.getApplication();
            SplashEnv.wifi(app);
            // the host's setup: channel, context, its service handler (intents from ads), landing pages in-app
            AdSetting.initAdSetting("0");
            // The context is set before TadManager.start runs below.
            TadUtil.CONTEXT = app;
            AppAdConfig.getInstance().setAdServiceHandler((AdServiceHandler) Proxy.newProxyInstance(
                    AdSdkExample.class.getClassLoader(), new Class<?>[] {AdServiceHandler.class}, (p, m, a) -> {
                        System.out.println("host handler: " + m.getName() + (a == null ? "" : " " + Arrays.toString(a)));
                        if (m.getName().equals("createUriFromVid")) {
                            return "host://play?vid=" + a[0];
                        }
                        return m.getReturnType() == boolean.class ? Boolean.TRUE : null;
                    }));
            AppAdConfig.getInstance().setOpenLandingPageWay(IAdConfig.WEBVIEW);

            TadManager.start(true);
            // Polls until TadManager knows order h51, which marks the splash orders as loaded. The
            // three orders printed below are then looked up directly.
            SplashEnv.until(() -> TadManager.getOrderByOid("h51") != null);
            runMs(8000); // the materials download
            System.out.println("splash preloaded: " + TadManager.getOrderByOid("img1").resourceUrl0 + ", video "
                    + TadManager.getOrderByOid("vid1").playVid + ", " + TadManager.getOrderByOid("h51").resourceUrl1);

            activity = Robolectric.buildActivity(Activity.class).setup().get();
            boolean tapped = false;
            // Three launches; a launch where no splash view was shown is skipped.
            for (int launch = 0; launch < 3; launch++) {
                splash = null;
                AdUtils.getInstance().requestSplashAd(listener, activity);
                if (splash == null) {
                    continue;
                }
                View video = find(splash, v -> v instanceof VideoView);
                if (video != null) { // the device's decoder gets the splash video ready
                    // Robolectric's VideoView shadow keeps the prepared listener, so calling it
                    // here is what moves the splash video into its prepared state.
                    shadowOf((VideoView) video).getOnPreparedListener().onPrepared(new MediaPlayer());
                }
                runMs(500);
                // Matches only a shown TextView whose text begins with "title ".
                View title = find(splash, v -> v instanceof TextView && v.isShown()
                        && ((TextView) v).getText().toString().startsWith("title "));
                // The tapped flag allows a single tap across all launches. Launches that tap
                // nothing instead let 8000 ms pass so the shown splash can run its course.
                if (!tapped && title != null) {
                    tapped = true;
                    System.out.println("host: user taps \"" + ((TextView) title).getText() + "\"");
                    ((View) title.getParent().getParent()).performClick();
                    // Pops the next Intent the shadow recorded, or null when the tap started
                    // nothing.
                    Intent page = shadowOf(activity).getNextStartedActivity();
                    if (page != null) {
                        print(page);
                    }
                } else {
                    runMs(8000);
                }
            }

            // the host opens an order's landing page itself
            AdUtils.getInstance().startADActivity(activity, TadManager.getOrderByOid("img1"));
            // The tap's Intent was already taken off the queue above, so this reads the one
            // started by startADActivity.
            Intent page = shadowOf(activity).getNextStartedActivity();
            print(page);
            // Builds the landing page Activity from that Intent to check that it sets up and is
            // not finishing.
            Activity lp = Robolectric.buildActivity(AdLandingPageActivity.class, page).setup().get();
            System.out.println("landing page shown: " + lp.getClass().getSimpleName() + " finishing=" + lp.isFinishing());

            // the feed: the host asks for its channels' stream ads and fills the list of the channel the user opens
            AdUtils.getInstance().updateStreamAd(new ArrayList<String>(Arrays.asList("news")));
            ChannelAdLoader news = new ChannelAdLoader("news");
            // Each poll clears the loader before refilling it, so ads from earlier polls do not
            // pile up. The wait ends once the list is non-empty.
            SplashEnv.until(() -> { news.clear(); AdUtils.getInstance().getStreamAd(news); return !news.getStreamAds().isEmpty(); });
            for (ITadOrder ad : news.getStreamAds()) {
                System.out.println("feed news: ad " + ad.getOid() + " \"" + ad.getTitle() + "\" at position " + ad.getSeq());
            }
            for (ITadEmptyItem empty : news.getStreamEmptyAds()) {
                System.out.println("feed news: empty slot at position " + empty.getSeq());
            }

            // the full-screen (landscape) player is paused: the host asks AdView for the pause ad of its vid
            server.book("pausevid01", "WZ", "pausead01");
            // The qualifier applies to Activities built afterwards, which is why the player
            // Activity is created only after this line.
            RuntimeEnvironment.setQualifiers("+land");
            Activity player = Robolectric.buildActivity(Activity.class).setup().get();
            FrameLayout playerView = new FrameLayout(player);
            player.setContentView(playerView);
            // Integer.MIN_VALUE marks that no onReceiveAd has arrived yet; the wait below polls
            // until it changes.
            AtomicInteger received = new AtomicInteger(Integer.MIN_VALUE);
            AdView pauseAd = new AdView(player);
            pauseAd.setAdListener((AdListener) Proxy.newProxyInstance(AdSdkExample.class.getClassLoader(),
                    new Class<?>[] {AdListener.class}, (p, m, a) -> {
                        // A proxy returning null for a primitive int return would fail on
                        // unboxing, so these methods get 0.
                        if (m.getReturnType() == int.class) { // getDevice, reportPlayPosition
                            return 0;
                        }
                        System.out.println("pause ad: " + m.getName() + (a == null ? "" : " " + Arrays.toString(a)));
                        if (m.getName().equals("onReceiveAd")) {
                            // The second argument of onReceiveAd is kept as the received ad type.
                            received.set((Integer) a[1]);
                        }
                        return null;
                    }));
            pauseAd.loadAd(new AdRequest("pausevid01", "pausecid01", AdView.TYPE_PAUSE));
            SplashEnv.until(() -> received.get() != Integer.MIN_VALUE);
            // The pause ad is attached and inspected only when one of the two pause types arrived.
            if (received.get() == AdView.TYPE_PAUSE || received.get() == AdView.TYPE_PAUSE_BLUR) {
                pauseAd.attachTo(playerView);
                runMs(500);
                // Rich media is detected by an MraidAdView in the player layout; otherwise a shown
                // ImageView is reported by its layout size. The caption is taken from a shown view
                // whose class is exactly TextView, so subclasses such as Button are skipped.
                View rich = find(playerView, v -> v instanceof MraidAdView);
                View image = find(pauseAd, v -> v instanceof ImageView && v.isShown());
                System.out.println("pause ad shown: " + (rich != null ? "rich media " + rich.getClass().getSimpleName()
                        : image != null ? "image " + image.getLayoutParams().width + "x" + image.getLayoutParams().height
                        + " " + ((TextView) find(pauseAd, v -> v.getClass() == TextView.class && v.isShown())).getText() : "nothing"));
            }

            AdUtils.getInstance().stopADService();
            System.out.println("ad service stopped, running=" + TadManager.isRunning());
        } finally {
            SplashEnv.flushPings(); // the last reports reach the stand-in before it goes
            server.stop();
        }
    }

    /**
     * Prints the started component's short class name and the two landing-page extras.
     */
    private static void print(Intent intent) {
        System.out.println("started: " + intent.getComponent().getShortClassName() + " url="
                + intent.getStringExtra("AD_LANDING_PAGE_URL") + " oid=" + intent.getStringExtra("AD_LANDING_PAGE_OERDER"));
    }

    /** Lets ms of the app's clock pass (the main looper runs), the SDK's threads getting real time too. */
    private static void runMs(long ms) throws InterruptedException {
        // Steps of 200 ms of looper clock, each followed by a 20 ms real sleep for the SDK's
        // threads. runMs(500) takes steps at t=0, 200 and 400, so it grants 600 ms of clock and
        // about 60 ms of real time.
        for (long t = 0; t < ms; t += 200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
    }
}
