package com.valratia.leon.dinofeed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** The host's part that Robolectric leaves to its caller, for the start and the tests. */
public class Host {

    static MediaPlayer music;

    /** As in a new process: media known to MediaPlayer, no script loaded, sound off. */
    static void newProcess() throws ReflectiveOperationException {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> music = player);
        field(MainActivity.class, "lgf").set(null, null);
        field(MainActivity.class, "sound_flag").set(null, false);
    }

    static <T extends MainActivity> ActivityController<T> start(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        frames(2);
        return controller;
    }

    static View view(MainActivity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static Bitmap shown(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        frames(2);
    }

    static void frames(int count) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Draw2D.FRAME_MS * count));
    }

    static LgfScript script() throws ReflectiveOperationException {
        return (LgfScript) field(MainActivity.class, "lgf").get(null);
    }

    static SoundPool effects(LgfScript lgf) throws ReflectiveOperationException {
        return (SoundPool) field(LgfScript.class, "soundP").get(lgf);
    }

    /** What saveData wrote for the i-th slot above the constants, -1 if nothing. */
    static int saved(MainActivity activity, int i) {
        return activity.getPreferences(MainActivity.MODE_PRIVATE).getInt("datasegment_data" + (179 + i), -1);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
