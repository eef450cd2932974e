package com.tencent.tads.utility;

import static com.tencent.tads.SplashEnv.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.ads.AdServer;
import com.tencent.tads.SplashEnv;
import com.tencent.tads.data.ChannelAdLoader;
import com.tencent.tads.data.TadOrder;
import com.tencent.tads.main.AdUtils;
import com.tencent.tads.manager.TadManager;
import com.tencent.tads.service.AdConfig;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TadImpressionUtilTest {
    static final String EXPOSURE = "p.l.qq.com/p";

    /**
     * Each view is placed by top margin, so 10, 120 and 230 give three views stacked without
     * overlap, and 5000 puts one far below the rest.
     */
    static View item(FrameLayout list, int top) {
        View v = new View(list.getContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(200, 100);
        lp.topMargin = top;
        list.addView(v, lp);
        return v;
    }

    static void checks(int n) {
        // Multiplies as long so a large count times the unit cannot overflow int; idling n units
        // lets n periodic checks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) n * AdConfig.getInstance().getImpressionUnit()));
    }

    @Test
    public void aViewSeenLongEnoughGetsOneExposureAHiddenViewOrAnotherChannelsItemNone() throws Exception {
        SplashEnv.init();
        AdServer server = new AdServer();
        try {
            TadManager.start(true);
            AdUtils.getInstance().updateStreamAd(new ArrayList<String>(Arrays.asList("imp", "other")));
            final ChannelAdLoader imp = new ChannelAdLoader("imp");
            // Stream ads arrive asynchronously, so this polls; clearing first means only the
            // latest getStreamAd result decides.
            until(() -> {
                imp.clear();
                TadManager.getStreamAd(imp);
                return !imp.getStreamAds().isEmpty();
            });
            ChannelAdLoader other = new ChannelAdLoader("other");
            TadManager.getStreamAd(other);
            AdUtils.getInstance().setCurChannelId("imp");

            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            FrameLayout list = new FrameLayout(activity);
            View seen = item(list, 10), empty = item(list, 120), otherSeen = item(list, 230), hidden = item(list, 5000);
            activity.setContentView(list);
            // One unit of idling lets the layout run so the views have positions before detection
            // starts.
            checks(1);
            TadImpressionUtil util = TadImpressionUtil.getInstance();
            // an item whose view is gone (collected) holds up none of the others
            util.addImpressionItem(null, null, new TadOrder(), 0);
            util.detectAdvertView(3, seen, imp);
            util.detectAdvertView(6, empty, imp);
            util.detectAdvertView(9, hidden, imp);
            util.detectAdvertView(3, otherSeen, other);

            // impressionCount passing checks, then the exposure on the next one
            checks(AdConfig.getInstance().getImpressionCount());
            // Queued pings are sent only on flush, so each count follows a flush.
            SplashEnv.flushPings();
            assertEquals(0, server.count(EXPOSURE));
            checks(5);
            SplashEnv.flushPings();
            assertEquals(1, server.count(EXPOSURE, "oid", "st1_imp"));
            assertEquals("0", server.await(EXPOSURE, "oid", "st1_imp", 0).params.get("exp"));
            assertEquals(1, server.count(EXPOSURE, "oid", "none2_imp"));
            assertEquals(2, server.count(EXPOSURE));
        } finally {
            // Stops the manager and flushes before stopping the server so no ping leaks into a
            // later test.
            TadManager.stop(true);
            SplashEnv.flushPings();
            server.stop();
        }
    }
}
