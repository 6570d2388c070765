package com.valratia.leon.dinofeed;

import android.graphics.Rect;

public class MyMouse {

    private Rect screen;                  // rect of the view, known once it has its size
    private Rect dimension;               // rect of the script's screen
    private int x;                        // in script coordinates
    private int y;
    private int z;                        // 1 while a finger is down, 0 once lifted

    public MyMouse(Rect screen, Rect dimension) {
        this.screen = screen;
        this.dimension = dimension;
    }

    public Rect getScreen() {
        return screen;
    }

    public void setScreen(Rect screen) {
        this.screen = screen;
    }

    // a point of the view becomes a point of the script's screen
    public void touch(float view_x, float view_y, boolean down) {
        x = dimension.left + (int) ((view_x - screen.left) * dimension.width() / screen.width());
        y = dimension.top + (int) ((view_y - screen.top) * dimension.height() / screen.height());
        z = down ? 1 : 0;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }
}
