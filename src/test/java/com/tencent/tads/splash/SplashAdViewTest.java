/*
 * Shows each splash type through AdUtils.requestSplashAd and advances the main looper's clock to
 * check when each one ends. An image ends after 5 s, a video ends some time after it is prepared,
 * and an H5 splash ends through its skip button. Clicks on a splash's bar open the landing page
 * for an image and hand the host an intent for a video. An order shorter than 5 s gets no skip
 * button, and a view made with no loader ends at once. The listener sets each splash view as the
 * activity's content and keeps the view and ad that later lookups use.
 */
package com.tencent.tads.splash;

import static com.tencent.tads.SplashEnv.text;
import static com.tencent.tads.SplashEnv.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import com.tencent.ads.AdServer;
import com.tencent.ads.service.AppAdConfig;
import com.tencent.tads.SplashEnv;
import com.tencent.tads.data.SplashAdLoader;
import com.tencent.tads.data.TadOrder;
import com.tencent.tads.main.AdServiceHandler;
import com.tencent.tads.main.AdUtils;
import com.tencent.tads.main.IAdUtil;
import com.tencent.tads.main.ISplashAd;
import com.tencent.tads.manager.TadManager;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashAdViewTest {
    /**
     * Callbacks are appended in order, so each step compares the whole list, cleared beforehand.
     */
    final List<String> events = new ArrayList<String>();
    Activity activity;
    SplashAdView view;
    ISplashAd ad;

    final IAdUtil.OnSplashAdShowListener listener = new IAdUtil.OnSplashAdShowListener() {
        public void onEnd() { events.add("end"); }
        public void onStart(View v, ISplashAd splashAd) {
            view = (SplashAdView) v;
            ad = splashAd;
            activity.setContentView(v);
        }
        public void onNonAd() { events.add("none"); }
        public void onJump() { events.add("jump"); }
    };

    /** The host asks for the next splash; it is shown with its skip button (the order's icon text). */
    View show() throws Exception {
        events.clear();
        AdUtils.getInstance().requestSplashAd(listener, activity);
        // The skip button's text is the loader's icon, so the test polls until a view with that
        // text appears.
        until(() -> text(view, ((SplashAdLoader) ad).getIcon()) != null);
        return text(view, ((SplashAdLoader) ad).getIcon());
    }

    void idle(long ms) {
        // idleFor moves the looper's clock forward and runs what falls due, so these waits take no
        // real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    VideoView video(View v) {
        return (VideoView) SplashEnv.find(v, x -> x instanceof VideoView);
    }

    @Test
    public void imageVideoAndH5SplashesShowWithSkipEndInTimeAndOpenOnClick() throws Exception {
        Application app = SplashEnv.init();
        AdServer server = new AdServer();
        final List<String> intents = new ArrayList<String>();
        // The proxy records the second argument of handleIntentUri, returns a vid-based host URI
        // for createUriFromVid, and returns null for any other method.
        AppAdConfig.getInstance().setAdServiceHandler((AdServiceHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AdServiceHandler.class}, (p, m, a) -> {
                    if (m.getName().equals("handleIntentUri")) {
                        return intents.add((String) a[1]);
                    }
                    return m.getName().equals("createUriFromVid") ? "host://play?vid=" + a[0] : null;
                }));
        try {
            server.splashRot = "img4,vid4,h54";
            SplashEnv.startAndPreload(app, server, "img4", "vid4", "h54");
            activity = Robolectric.buildActivity(Activity.class).setup().get();

            // image: ends after its 5 s
            show();
            // 4700 ms shows no end yet, and 400 more show it, so the image ends between 4.7 and
            // 5.1 s.
            idle(4700);
            assertEquals("[]", events.toString());
            idle(400);
            assertEquals("[end]", events.toString());

            // video: ends 2 s after its time from being prepared
            events.clear();
            AdUtils.getInstance().requestSplashAd(listener, activity);
            // Calling onPrepared directly starts the video's timing; the skip button must already
            // be present once it is prepared.
            shadowOf(video(view)).getOnPreparedListener().onPrepared(new MediaPlayer());
            assertNotNull(text(view, ((SplashAdLoader) ad).getIcon()));
            idle(7100);
            assertEquals("[end]", events.toString());

            // H5: the zip is unpacked and shown; the skip button comes with the page
            events.clear();
            AdUtils.getInstance().requestSplashAd(listener, activity);
            // Type 2 is the H5 order; onRichMediaPageLoaded(true) marks the page as loaded so its
            // skip button can be clicked.
            assertEquals(2, ((SplashAdLoader) ad).type);
            view.onRichMediaPageLoaded(true);
            text(view, ((SplashAdLoader) ad).getIcon()).performClick();
            assertEquals("[end]", events.toString());

            // a click on the image's bar opens the landing page
            show();
            ((View) text(view, "title img4").getParent().getParent()).performClick();
            assertEquals("[jump]", events.toString());
            Intent page = shadowOf(activity).getNextStartedActivity();
            assertEquals(AdLandingPageActivity.class.getName(), page.getComponent().getClassName());
            assertEquals("http://lp.l.qq.com/img4.html", page.getStringExtra("AD_LANDING_PAGE_URL"));
            assertEquals("img4", page.getStringExtra("AD_LANDING_PAGE_OERDER"));
            // The click also sends a click ping with the image's oid.
            assertNotNull(server.await("c.l.qq.com/lclick", "oid", "img4", 5000));

            // a click on the video's bar hands the host its intent
            events.clear();
            AdUtils.getInstance().requestSplashAd(listener, activity);
            shadowOf(video(view)).getOnPreparedListener().onPrepared(new MediaPlayer());
            ((View) text(view, "title vid4").getParent().getParent()).performClick();
            assertEquals("[jump]", events.toString());
            // The URI built by createUriFromVid is what handleIntentUri received.
            assertEquals("[host://play?vid=vid4]", intents.toString());

            // shorter than 5 s: no skip button
            SplashAdLoader brief = new SplashAdLoader();
            // A copy of img4's order with a 3 s life is shown through onStart directly, as the
            // host would, with loader type 0.
            TadOrder order = new TadOrder(TadManager.getOrderByOid("img4"));
            order.timelife = 3;
            brief.setOrder(order, 0);
            events.clear();
            listener.onStart(new SplashAdView(activity, brief, listener), brief);
            until(() -> text(view, "title img4") != null);
            // Under 5 s there is no skip button, and the splash still ends after its 3000 ms.
            assertNull(text(view, brief.getIcon()));
            idle(3000);
            assertEquals("[end]", events.toString());

            // no ad at all: the host is told the splash ended
            events.clear();
            // With a null loader the constructor ends the splash without calling onStart.
            new SplashAdView(activity, null, listener);
            assertEquals("[end]", events.toString());
        } finally {
            // Teardown stops the manager and sends pending pings before the server stops.
            TadManager.stop(true);
            SplashEnv.flushPings();
            server.stop();
        }
    }
}
