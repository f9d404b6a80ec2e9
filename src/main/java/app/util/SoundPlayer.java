/*
 * Plays short sound resources through one shared static SoundPool and keeps the user's sound
 * on/off choice in AppDatabase. playSound lazily builds the pool with five streams, loads the
 * resource on each call and plays it from the load-complete listener at the current music volume.
 * stopSound releases the pool and clears it, so the next playSound builds a new one. muteSounds
 * stores the off flag before stopping, and unmuteSounds lifts stream mutes and stores the on flag.
 */
package app.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;

import app.db.AppDatabase;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class SoundPlayer {

    private static MediaPlayer mediaPlayer;
    private static SoundPool soundPool;
    private static SoundPool.Builder soundPoolBuilder;
    /**
     * Kept in a static field so the load-complete listener can reach the audio service after
     * playSound has returned.
     */
    private static Context appContext;
    private static HashMap<Integer, MediaPlayer> players = new HashMap<>();
    private static AtomicInteger streamIds = new AtomicInteger(0);

    public static void muteSounds(Context context) {
        AppDatabase db = new AppDatabase(context);
        db.setSoundEnabled(false);
        stopSound();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void playSound(Context context, int resource) {
        if (context != null) {
            appContext = context;
            if (soundPoolBuilder == null || soundPool == null) {
                // SoundPool.Builder needs API 21; older devices use the constructor with
                // STREAM_MUSIC and the same five-stream limit.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    soundPoolBuilder = new SoundPool.Builder();
                    soundPoolBuilder.setMaxStreams(5);
                    soundPool = soundPoolBuilder.build();
                } else {
                    soundPool =  new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
                }
            }
            AppDatabase db = new AppDatabase(context);
            if (db.isSoundEnabled()) {
                try {
                    soundPool.load(context, resource, 1);
                    // The listener is replaced on each call and plays whichever sample finished
                    // loading, identified by sampleId.
                    soundPool.setOnLoadCompleteListener(
                        new SoundPool.OnLoadCompleteListener() {
                            @Override
                            public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                                AudioManager mgr = (AudioManager)appContext.getSystemService(Context.AUDIO_SERVICE);
                                float streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
                                // stopSound may have released and cleared the pool between the
                                // load and this callback.
                                if(SoundPlayer.soundPool != null) {
                                    SoundPlayer.soundPool.play(sampleId, streamVolume, streamVolume, 1, 0, 1f);
                                }
                            }
                        }
                    );
                } catch (Exception e) {
                }
            }
        }
    }

    public static void stopSound() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }

    public static void unmuteSounds(Context context) {
        AppDatabase db = new AppDatabase(context);
        AudioManager mgr = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        try {
            mgr.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
            mgr.setStreamMute(AudioManager.STREAM_MUSIC, false);
            mgr.setStreamMute(AudioManager.STREAM_SYSTEM, false);
        } catch(Exception e) {}
        float streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);

        // When device not muted but set to "0"
        if(streamVolume == 0) {
            try {
                // Integer division sets a third of the maximum, for example a maximum of 15 gives
                // 5.
                mgr.setStreamVolume(AudioManager.STREAM_MUSIC, mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 3, AudioManager.FLAG_ALLOW_RINGER_MODES);
            } catch(Exception e) {}
        }

        // The flag is stored after the volume changes, so the next playSound sees sound enabled
        // and rebuilds the pool if stopSound cleared it.
        db.setSoundEnabled(true);
    }

}
