package com.valratia.leon.dinofeed;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;

/**
 * The start, not a test: Robolectric stands in for the phone. It starts MainActivity in landscape,
 * taps the view at the points of -Dtaps="x,y x,y" (view coordinates), lets frames run and writes
 * what the view shows to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class Play {

    @Test
    public void play() throws Exception {
        Host.newProcess();
        View view = Host.view(Host.start(MainActivity.class).get());
        for (String point : System.getProperty("taps", "100,80 300,200").trim().split("\\s+")) {
            String[] xy = point.split(",");
            Host.touch(view, MotionEvent.ACTION_DOWN, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
            Host.touch(view, MotionEvent.ACTION_UP, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
        }
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            Host.shown(view).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("view " + view.getWidth() + "x" + view.getHeight() + ", shown in target/screen.png");
    }
}
