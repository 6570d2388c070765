package com.valratia.leon.dinofeed;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class MainActivity extends Activity {

    /**
     * These are static so they survive activity recreation in the same process. The script is
     * loaded once, or again after a load that failed, and keeps its state and position.
     */
    private static LgfScript lgf;
    private static MediaPlayer mediaP;
    /**
     * This starts false, so music plays only after the script turns sound on.
     */
    private static boolean sound_flag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // lock orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // music
        if (mediaP != null) {
            mediaP.release();
        }
        mediaP = MediaPlayer.create(this, R.raw.music_0);
        // A new player is created on every onCreate, in place of the one before. It loops until paused.
        mediaP.setLooping(true);

        // reading script
        if (lgf == null || !lgf.getReady()) {
            boolean rc;
            try {
                rc = loadLgfScript();
            } catch (IOException e) {
                finish();
                return;
            }
            if (!rc) {
                finish();
                return;
            }
        }

        // class for mouse
        MyMouse mouse = new MyMouse(new Rect(0, 0, 0, 0), lgf.getDimension());

        // create draw class
        setContentView(new Draw2D(this, lgf, mouse));

        // off locking for screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public boolean loadLgfScript() throws IOException {
        lgf = new LgfScript();
        try {
            lgf.loadFromFile(this, getPreferences(MODE_PRIVATE));
        } catch (UnsupportedEncodingException e) {
            return false;
        }
        if (!lgf.getReady()) {
            return false;
        }
        return true;
    }

    protected byte[] convertStreamToByteArray(InputStream is) throws IOException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        // The stream is read one byte at a time until read() returns -1.
        int i = is.read();
        while (i != -1) {
            byteStream.write(i);
            i = is.read();
        }
        return byteStream.toByteArray();
    }

    @Override
    protected void onStop() {
        if (sound_flag) {
            mediaP.pause();
        }
        // Saving here keeps progress if the process is ended while stopped.
        lgf.saveData();
        super.onStop();
    }

    @Override
    protected void onStart() {
        if (sound_flag) {
            mediaP.start();
        }
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        if (sound_flag) {
            mediaP.pause();
        }
        lgf.saveData();
        super.onDestroy();
    }

    // --- lgf ---
    public void lgfStartMusic() {
        // The check avoids calling start() again on a player that is already playing.
        if (!sound_flag) {
            mediaP.start();
        }
        sound_flag = true;
    }

    public void lgfStopMusic() {
        if (sound_flag) {
            mediaP.pause();
        }
        sound_flag = false;
    }
}
