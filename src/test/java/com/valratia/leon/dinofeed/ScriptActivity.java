package com.valratia.leon.dinofeed;

import android.content.res.Resources;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/** MainActivity whose res/raw/data and res/raw/code are a test's own script. */
public class ScriptActivity extends MainActivity {

    static byte[] data;
    static byte[] code;
    private Resources resources;

    /** data: size, constant count, constants (null: the data can't be read); code: four words an instruction. */
    static void script(int[] dataWords, int... instructions) {
        data = words(0, dataWords);
        code = words(1, instructions);
        code[0] = (byte) (instructions.length / 4);
    }

    private static byte[] words(int first, int[] words) {
        byte[] bytes = new byte[(first + words.length) * 2];
        for (int i = 0; i < words.length; i++) {
            bytes[2 * (first + i)] = (byte) words[i];
            bytes[2 * (first + i) + 1] = (byte) (words[i] >> 8);
        }
        return bytes;
    }

    @Override
    public Resources getResources() {
        if (resources == null) {
            Resources base = super.getResources();
            resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public InputStream openRawResource(int id) {
                    if (id == R.raw.data && data == null) {
                        return new InputStream() {
                            @Override
                            public int read() throws IOException {
                                throw new IOException("unreadable");
                            }
                        };
                    }
                    if (id == R.raw.data) {
                        return new ByteArrayInputStream(data);
                    }
                    if (id == R.raw.code) {
                        return new ByteArrayInputStream(code);
                    }
                    return super.openRawResource(id);
                }
            };
        }
        return resources;
    }
}
