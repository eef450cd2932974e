/*
 * Checks what a host embedding the player sees from outside. It covers the layout params of the
 * video view and of its logo under the ratio modes and surface sizes. It also checks how a
 * host-supplied AbsMediaPlayer is wrapped, so that the history seek and the URL reach it. Finally
 * it checks how a stored VIP login is kept or dropped depending on its expiry. The size and logo
 * helpers read layout parameters back as short strings, so each assertion compares one line.
 * Sources and recorded events come from the shared PlayerHost helpers.
 */
package com.alvilin.plugincenter.livevideo.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alvilin.base.setting.ApplicationInfo;
import com.alvilin.mediacenter.player.AbsMediaPlayer;
import com.alvilin.plugincenter.livevideo.videoplayer.mediaplayer.ProxyMediaPlayer;
import com.tencent.ktcp.vipsdk.AccountBaseInfo;
import com.tencent.ktcp.vipsdk.TencentVideoVipMgr;

import java.net.URI;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.VideoCgiServer;

/** What the host sees and hands over: the view's size and logo, its own player, the VIP login. */
@RunWith(RobolectricTestRunner.class)
public class QQVideoPlayerHostTest extends PlayerHost {
    /**
     * Renders the view's FrameLayout size as "WxH" and adds " centred" only when its gravity is
     * exactly CENTER, e.g. "320x180 centred".
     */
    private static String size(View v) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
        return lp.width + "x" + lp.height + (lp.gravity == android.view.Gravity.CENTER ? " centred" : "");
    }

    /**
     * The logo box is taken as the surface's last child; anything other than a non-empty
     * RelativeLayout counts as no logo.
     */
    private static String logo(ViewGroup surface) {
        View box = surface.getChildAt(surface.getChildCount() - 1);
        if (!(box instanceof RelativeLayout) || ((RelativeLayout) box).getChildCount() == 0) {
            return "none";
        }
        ImageView logo = (ImageView) ((RelativeLayout) box).getChildAt(0);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) logo.getLayoutParams();
        // Reports width, height, right and top margins, and " shown" only when the image is
        // visible and has a drawable, e.g. "26x15 right 4 top 2 shown".
        return lp.width + "x" + lp.height + " right " + lp.rightMargin + " top " + lp.topMargin
                + (logo.getVisibility() == View.VISIBLE && logo.getDrawable() != null ? " shown" : " hidden");
    }

    @Test
    public void ratioModesAndSurfaceSizeLayOutTheViewWithItsLogo() throws Exception {
        QQVideoPlayer p = create(activity);
        ViewGroup surface = (ViewGroup) p.getVideoView();
        p.setDataSource(vod("a0000single", 2));
        assertEquals("ad -1", next());
        assertEquals("prepared 6000", next());
        play(0);
        // mode 1 (original ratio) on the 320x470 screen
        assertEquals("320x180 centred", size(surface));
        // The surface's first child carries the same size as the surface itself.
        assertEquals("320x180 centred", size(surface.getChildAt(0)));
        // 26x15 matches the 96x40 logo scaled to a 320-wide frame (24x10), then widened by 1.1 and
        // heightened by 1.5, truncated.
        assertEquals("26x15 right 4 top 2 shown", logo(surface));

        p.setSurfaceSize(1280, 720);
        play(0);
        assertEquals("1280x720 centred", size(surface));
        // logo 24,16,96,40 of the 1280x720 frame, widened 1.1 and heightened 1.5
        assertEquals("105x60 right 19 top 9 shown", logo(surface));
        String[] modes = {"-1x-1 centred", "1280x720 centred", "1280x720 centred", "960x720 centred", "1280x720 centred",
                "1280x720 centred"};
        // Ratio modes 0 to 5 in turn: mode 0 leaves -1x-1, the MATCH_PARENT value, and mode 3
        // gives 960x720, a 4:3 box at the 720 height; the other modes fill 1280x720.
        for (int mode = 0; mode < modes.length; mode++) {
            p.setRatio(mode);
            play(0);
            assertEquals(modes[mode], size(surface));
        }
        // The third argument selects the adaptive mode for an 800x600 surface; the definition
        // switch then reopens the source.
        p.setSurfaceSize(800, 600, 2);
        p.switchDefinition(1);
        // While the switched source reopens, the logo stays hidden until the new play is prepared.
        assertTrue(logo(surface).endsWith("hidden"));
        assertEquals("ad -1", next());
        assertEquals("prepared 6000", next());
        play(0);
        // adaptive: the 640x360 picture fits as it is
        assertEquals("640x360 centred", size(surface));
        // Once the reopened play is prepared, the logo is shown again.
        assertTrue(logo(surface).endsWith("shown"));

        // no logo wider than a quarter of the host's screen
        ApplicationInfo.sWidthPixels = 200;
        // A 200-pixel screen caps the logo at 50 pixels, so the live source ends up with no logo
        // inside its box.
        p.setDataSource(live("100001", 2));
        assertEquals("ad -1", next());
        assertEquals("prepared 0", next());
        play(0);
        assertEquals("none", logo(surface));
        p.stop();
    }

    @Test
    public void hostPlayerIsWrappedAndResumedThroughIt() throws Exception {
        final StringBuilder host = new StringBuilder();
        // A host player that only records its setDataSource and seekTo calls into host and reports
        // a 6000 ms duration and 25 fps.
        AbsMediaPlayer hostPlayer = new AbsMediaPlayer() {
            public void setDataSource(String url) {
                host.append("play ").append(url).append(' ');
            }

            public long getDuration() {
                return 6000;
            }

            public void seekTo(int msec) {
                host.append("seek ").append(msec).append(' ');
            }

            public float getFrameRate() {
                return 25f;
            }
        };
        QQVideoPlayer p = create(activity);
        // Before any host player is current there is nothing to wrap, and the frame rate reads 0.
        assertNull(p.getMediaPlayer(null));
        assertEquals(0f, p.getFrameRate(), 0f);
        // Made current for this test only; the finally block clears it so later tests see no host
        // player.
        AbsMediaPlayer.setCurrMediaPlayer(hostPlayer);
        try {
            p.setHistoryPlayPostion(2500);
            p.setDataSource(vod("a0000single", 2));
            assertEquals("ad -1", next());
            assertEquals("prepared 6000", next());
            AbsMediaPlayer wrapped = p.getMediaPlayer(hostPlayer);
            assertTrue(wrapped instanceof ProxyMediaPlayer);
            wrapped.setDataSource("http://cdn.video.test/vod/a0000single.hd.mp4");
            // The 2500 ms history position is sought on the host player before the URL is handed
            // on, so the recorded order is seek, then play.
            assertEquals("seek 2500 play http://cdn.video.test/vod/a0000single.hd.mp4 ", host.toString());
            // The handed-over URL is also reported as the last statistic, prefixed with "url ".
            assertEquals("url http://cdn.video.test/vod/a0000single.hd.mp4", stats.get(stats.size() - 1));
            // The frame rate now comes from the host player.
            assertEquals(25f, p.getFrameRate(), 0f);
        } finally {
            AbsMediaPlayer.setCurrMediaPlayer(null);
        }
    }

    @Test
    public void vipLoginIsUsedOnlyWhileItsTokenHolds() throws Exception {
        long now = System.currentTimeMillis();
        // valid, expired, expiry unknown (the check fails)
        long[] expiries = {now + 3600000, now - 1000, 0};
        // The uin the player should send for each login: the token only while it is valid, empty
        // otherwise.
        String[] uins = {"tok1", "", ""};
        for (int i = 0; i < expiries.length; i++) {
            AccountBaseInfo login = new AccountBaseInfo();
            login.accessToken = "tok1";
            login.expireTime = expiries[i];
            TencentVideoVipMgr.setLoginUserBaseInfo(activity, login);
            QQVideoPlayer p = create(activity);
            // For the expired and unknown logins, waits up to 5 s for the stored login to be
            // cleared, which may happen after create returns.
            for (long end = System.currentTimeMillis() + 5000; i > 0 && System.currentTimeMillis() < end
                    && TencentVideoVipMgr.getLoginUserBaseInfo(activity) != null; ) {
                Thread.sleep(5);
            }
            // Only the first, still valid login survives.
            assertEquals(i == 0, TencentVideoVipMgr.getLoginUserBaseInfo(activity) != null);
            p.setDataSource(vod("b00000multi", 2).put("open_id", "o1").put("access_token", "tok1"));
            assertEquals("ad -1", next());
            assertEquals("prepared 19000", next());
            List<URI> vkey = server.requests("/getvkey");
            // Only the latest getvkey request is checked, because every iteration adds requests to
            // the same server.
            assertEquals(uins[i], VideoCgiServer.query(vkey.get(vkey.size() - 1)).get("uin"));
            p.stop();
        }
        // Logout leaves no stored login behind for other tests.
        TencentVideoVipMgr.Logout(activity);
    }
}
