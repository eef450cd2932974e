package com.tencent.qqlive.mediaplayer.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.tencent.qqlive.mediaplayer.view.IVideoViewBase;
import com.tencent.qqlive.mediaplayer.wrapper.MediaPlayerFactory;

/**
 * The SDK's full-screen player: a video view filling the screen and its player. It opens the
 * video its intent names (extras "vid", "cid", "definition", "play_type": 1 live, 2 VOD by
 * default) and starts it once the video, or its pre-roll ad, is prepared; it stops with the
 * activity.
 */
public class TVK_MediaPlayerActivity extends Activity {
    TVK_IMediaPlayer mediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view is created first because the player is bound to it when it is created.
        IVideoViewBase videoView = MediaPlayerFactory.getProxyFactoryInstance().createVideoView(this);
        setContentView((View) videoView);
        mediaPlayer = MediaPlayerFactory.getProxyFactoryInstance().createMediaPlayer(this, videoView);
        // Listeners are set before openMediaPlayer so no preparing or prepared event is missed.
        mediaPlayer.setOnPreAdListener(new TVK_MediaPlayerActivityPreAdListener(this));
        mediaPlayer.setOnVideoPreparedListener(new TVK_IMediaPlayer.OnVideoPreparedListener() {
            @Override
            public void onVideoPrepared(TVK_IMediaPlayer mpImpl) {
                mpImpl.start();
            }
        });
        Intent intent = getIntent();
        TVK_PlayerVideoInfo videoInfo = new TVK_PlayerVideoInfo();
        videoInfo.setVid(intent.getStringExtra("vid"));
        videoInfo.setCid(intent.getStringExtra("cid"));
        // A missing play_type gives 2 (VOD). A missing vid, cid or definition is passed on as
        // null, replacing the "" defaults.
        videoInfo.setPlayType(intent.getIntExtra("play_type", 2));
        // Start 0 and skip-end 0 play from the start to the real end.
        mediaPlayer.openMediaPlayer(this, new TVK_UserInfo(), videoInfo, intent.getStringExtra("definition"), 0, 0);
    }

    @Override
    protected void onDestroy() {
        // The player is stopped before super.onDestroy, while the activity is still alive.
        mediaPlayer.stop();
        super.onDestroy();
    }
}
