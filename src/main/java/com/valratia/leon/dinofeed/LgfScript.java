/*
 * Runs a small bytecode script that drives a 2D game. loadFromFile reads a data segment of 16-bit
 * values and a table of four-word instructions from raw resources, then creates two offscreen
 * bitmaps, the sound effects and an image cache, and may restore saved variables. Each call to
 * work interprets instructions from code_index until one yields (mouse input or stop) or an
 * unrecognised encoding ends the run, drawing into buffer and setting flag_newgrf when it changed.
 * Callers read the frame through getScreen and its size through getDimension. saveData and
 * loadData keep the variable part of the data segment in SharedPreferences, so a later start
 * resumes at the reload index.
 */
package com.valratia.leon.dinofeed;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.DisplayMetrics;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

/**
 * Keeps interpreter state between frames; work, getScreen, getDimension and saveData do nothing
 * useful until loadFromFile has succeeded and set ready.
 */
public class LgfScript {

    /**
     * Set to true only as the last step of loadFromFile, after both segments, bitmaps, sounds and
     * the cache exist.
     */
    private boolean ready = false;

    private int datasegment_size;         // in int's
    /**
     * Also the count of leading words read from the data file; the words from here to
     * datasegment_size are the script's variables, and they are what saveData and loadData
     * persist.
     */
    private int datasegment_const;        // index
    /**
     * Words past datasegment_const start at zero, because the array is created by new and only the
     * constants are copied in.
     */
    private int datasegment_data[];       // filled from R.raw.data (first data)

    private int codesegment_size;         // in instructions
    /**
     * Each row is one instruction of four 16-bit words: the opcode word, then three operands whose
     * meaning depends on the opcode.
     */
    private int codesegment_data[][];     // filled from R.raw.code

    private Bitmap buffer;               // next buffer for draw
    private Bitmap buffer2;              // next buffer for draw
    private Canvas buffer_canvas;        // canvas for buffer
    private Canvas buffer2_canvas;       // canvas for buffer2
    /**
     * Row of the next instruction to run; it survives between work calls, so execution continues
     * after the instruction that last yielded.
     */
    private int code_index;
    private Random rand = new Random();    // it for random
    // it flag for lgf notice draw what need draw buffer
    private boolean flag_newgrf;

    // system segment
    private int syssegment_screen = 2;            // 0-640x480, 1 - 1024x768, 2 - 1366x768
    /**
     * The stop instruction and loadData both set code_index to this value.
     */
    private int syssegment_reload = 9;            // code index for reload game
    /**
     * Appended to the saved-flag key, so a different value makes loadData ignore values saved
     * under another one; because it is nonzero, loadFromFile calls loadData.
     */
    private int version_for_save = 5;

    // sound system
    private SoundPool soundP;
    /**
     * Ids returned by SoundPool.load; instruction 0x37 picks click, eat or egg for data values 0,
     * 1 and 2.
     */
    private int sound_id_click;
    private int sound_id_eat;
    private int sound_id_egg;
    /**
     * Gates the effects played by 0x37; opcode 7 sets it together with the activity's music state.
     */
    private boolean sound_flag;

    // for system
    private SharedPreferences sPref;
    /**
     * Activity that supplies resources, stream reading and music control; reassigned on every
     * loadFromFile call.
     */
    private MainActivity main;

    // read for draw
    public boolean getReady() {
        return ready;
    }

    public boolean getFlagNewgrf() {
        // Cleared at the start of each work call, so it reports whether that call drew anything
        // into buffer.
        return flag_newgrf;
    }

    public Bitmap getScreen() {
        Bitmap result = null;
        if (ready) {
            // Returns the live buffer that work keeps drawing into, not a snapshot.
            result = buffer;
        }
        return result;
    }

    public Rect getDimension() {
        Rect result = null;
        if (ready) {
            // Sizes match the bitmaps created in loadFromFile for the same syssegment_screen
            // value, so mouse mapping and drawing agree.
            if (syssegment_screen == 2) {
                result = new Rect(0, 0, 1366, 768);
            } else if (syssegment_screen == 1) {
                result = new Rect(0, 0, 1024, 768);
            } else {
                result = new Rect(0, 0, 640, 480);
            }
        }
        return result;
    }

    // main work with lgf script
    public boolean work(int mouse_x, int mouse_y, int mouse_z) {
        // Returns true when a mouse-input or stop instruction yields control; returns false when
        // the loop ends on an unrecognised encoding, and also when not ready.
        if (ready) {
            boolean run = true;
            flag_newgrf = false;
            while (run) {
                // The low nibble of the opcode word picks the group. Cases 0, 1, 4, 7 and 8
                // compare the whole word, while cases 2, 5 and 6 compare only the low byte and
                // read operand modes from bits 8-9, 10-11 and 12-13.
                switch (codesegment_data[code_index][0] & 0xf) {
                    case 0:
                        // 00      - stop
                        if (codesegment_data[code_index][0] == 0) {
                            run = false;
                            // after stop reload
                            saveData();
                            // The variables are saved first, and the next work call starts at the
                            // reload index instead of the following row.
                            code_index = syssegment_reload;
                            return true;
                        } else {
                            // code_index is not advanced here, so each later work call reaches
                            // this same row again and returns false.
                            run = false;
                        }
                        break;

                    case 1:
                        // 01 - for input mouse
                        if (codesegment_data[code_index][0] == 1) {
                            // Coordinates are masked to 16 bits like every other data value; for
                            // example a mouse_x of -1 is stored as 65535.
                            datasegment_data[codesegment_data[code_index][1]] = mouse_x & 0xffff;
                            datasegment_data[codesegment_data[code_index][2]] = mouse_y & 0xffff;
                            datasegment_data[codesegment_data[code_index][3]] = mouse_z & 0xffff;
                            code_index++;
                            // Returning here hands control back to the caller once per mouse read;
                            // the next call continues at the following row with fresh coordinates.
                            return true;
                        }
                        // 11 - for random
                        else if (codesegment_data[code_index][0] == 0x11) {
                            // Keeps the random value within 0..65535, the range all data words
                            // use.
                            int rand_value = rand.nextInt() & 0xffff;
                            datasegment_data[codesegment_data[code_index][1]] = rand_value;
                            code_index++;
                        } else {
                            run = false;
                        }
                        break;

                    case 2:
                        // 02 - draw a 2d image
                        if ((codesegment_data[code_index][0] & 0xff) == 2) {
                            // align x
                            int align_x;
                            // Bits 8-9 choose how field1 is read: 0 takes data[field1], 0x100
                            // takes field1 itself; 0x200 and 0x300 end the run.
                            if ((codesegment_data[code_index][0] & 0x300) == 0) {
                                align_x = datasegment_data[codesegment_data[code_index][1]];
                            } else if ((codesegment_data[code_index][0] & 0x300) == 0x100) {
                                align_x = codesegment_data[code_index][1];
                            } else {
                                // This break leaves the switch, not the loop; run being false is
                                // what stops the while.
                                run = false;
                                break;
                            }
                            // align y
                            int align_y;
                            if ((codesegment_data[code_index][0] & 0xc00) == 0) {
                                align_y = datasegment_data[codesegment_data[code_index][2]];
                            } else if ((codesegment_data[code_index][0] & 0xc00) == 0x400) {
                                align_y = codesegment_data[code_index][2];
                            } else {
                                run = false;
                                break;
                            }
                            // draw
                            buffer_canvas.drawBitmap(getBitmap(datasegment_data[codesegment_data[code_index][3]]), align_x, align_y, null);
                            // Draws only ever target buffer, so this is the flag the caller
                            // checks.
                            flag_newgrf = true;
                            code_index++;
                        }
                        // 12 - draw a image with place and bounds
                        else if ((codesegment_data[code_index][0] & 0xff) == 0x12) {
                            // draw
                            buffer_canvas.drawBitmap(getBitmap(datasegment_data[codesegment_data[code_index][2]]),
                                    new Rect(datasegment_data[codesegment_data[code_index][1] + 4], datasegment_data[codesegment_data[code_index][1] + 5],
                                            datasegment_data[codesegment_data[code_index][1] + 2] + datasegment_data[codesegment_data[code_index][1] + 4],
                                            datasegment_data[codesegment_data[code_index][1] + 3] + datasegment_data[codesegment_data[code_index][1] + 5]),
                                    new Rect(datasegment_data[codesegment_data[code_index][1]], datasegment_data[codesegment_data[code_index][1] + 1],
                                            datasegment_data[codesegment_data[code_index][1] + 2] + datasegment_data[codesegment_data[code_index][1]],
                                            datasegment_data[codesegment_data[code_index][1] + 3] + datasegment_data[codesegment_data[code_index][1] + 1]), null);
                            // The call above reads a six-word block at data[field1]: dest x, dest
                            // y, width, height, source x, source y. For example 100,50,32,16,64,0
                            // copies source (64,0)-(96,16) to dest (100,50)-(132,66). The image
                            // number is data[field2].
                            flag_newgrf = true;
                            code_index++;
                        }
                        // 22 - draw a matrix
                        else if ((codesegment_data[code_index][0] & 0xff) == 0x22) {
                            // init param
                            int x = 0;
                            // Reads a four-word block at data[field1]: start x, start y, column
                            // count, row count; the tile image is data[field2].
                            int y = datasegment_data[codesegment_data[code_index][1] + 1];
                            for (int i = 0; i < datasegment_data[codesegment_data[code_index][1] + 3]; i++) { // count height matrix
                                // x returns to the start column for each row, while y keeps
                                // growing by the tile height.
                                x = datasegment_data[codesegment_data[code_index][1]];     // reset for row
                                // For example 3 columns and 2 rows of a 32x32 tile starting at
                                // (10,20) draw at x 10, 42 and 74 on rows y 20 and 52.
                                for (int j = 0; j < datasegment_data[codesegment_data[code_index][1] + 2]; j++) { // count width matrix
                                    // draw
                                    buffer_canvas.drawBitmap(getBitmap(datasegment_data[codesegment_data[code_index][2]]), x, y, null);
                                    // new x
                                    x += getBitmap(datasegment_data[codesegment_data[code_index][2]]).getWidth();
                                }
                                // The step uses the cached bitmap's own size, so tiles sit edge to
                                // edge with no gaps.
                                y += getBitmap(datasegment_data[codesegment_data[code_index][2]]).getHeight();
                            }
                            flag_newgrf = true;
                            code_index++;
                        } else {
                            run = false;
                        }
                        break;

                    case 4:
                        // 04 - exchange buffers
                        if (codesegment_data[code_index][0] == 4) {
                            // Any field1 other than 1 copies buffer2 back onto buffer.
                            if (codesegment_data[code_index][1] == 1) {           // copy buffer to buffer2
                                // The flag stays unset here because the visible buffer itself does
                                // not change.
                                buffer2_canvas.drawBitmap(buffer, 0, 0, null);
                            } else {                                              // copy buffer2 to buffer
                                buffer_canvas.drawBitmap(buffer2, 0, 0, null);
                                flag_newgrf = true;
                            }
                            code_index++;
                        }
                        // 14 - darken image
                        else if (codesegment_data[code_index][0] == 0x14) {
                            // Fills the whole of buffer with half-transparent black, dimming what
                            // is already drawn, for example behind a menu.
                            Paint paint = new Paint();
                            paint.setStyle(Paint.Style.FILL);
                            // ARGB value: alpha 0x7f with black colour channels.
                            paint.setColor(0x7f000000);
                            buffer_canvas.drawPaint(paint);
                            flag_newgrf = true;
                            code_index++;
                        }
                        // 24 - copy a image with place and bounds
                        else if (codesegment_data[code_index][0] == 0x24) {
                            // copy
                            if (codesegment_data[code_index][1] == 1) {           // copy buffer to buffer2
                                // field2 points to the same six-int block layout as instruction
                                // 12. Any field1 value other than 1 copies in the opposite
                                // direction.
                                buffer2_canvas.drawBitmap(buffer,
                                        new Rect(datasegment_data[codesegment_data[code_index][2] + 4], datasegment_data[codesegment_data[code_index][2] + 5],
                                                datasegment_data[codesegment_data[code_index][2] + 2] + datasegment_data[codesegment_data[code_index][2] + 4],
                                                datasegment_data[codesegment_data[code_index][2] + 3] + datasegment_data[codesegment_data[code_index][2] + 5]),
                                        new Rect(datasegment_data[codesegment_data[code_index][2]], datasegment_data[codesegment_data[code_index][2] + 1],
                                                datasegment_data[codesegment_data[code_index][2] + 2] + datasegment_data[codesegment_data[code_index][2]],
                                                datasegment_data[codesegment_data[code_index][2] + 3] + datasegment_data[codesegment_data[code_index][2] + 1]),
                                        null);
                            } else {                                              // copy buffer2 to buffer
                                buffer_canvas.drawBitmap(buffer2,
                                        new Rect(datasegment_data[codesegment_data[code_index][2] + 4], datasegment_data[codesegment_data[code_index][2] + 5],
                                                datasegment_data[codesegment_data[code_index][2] + 2] + datasegment_data[codesegment_data[code_index][2] + 4],
                                                datasegment_data[codesegment_data[code_index][2] + 3] + datasegment_data[codesegment_data[code_index][2] + 5]),
                                        new Rect(datasegment_data[codesegment_data[code_index][2]], datasegment_data[codesegment_data[code_index][2] + 1],
                                                datasegment_data[codesegment_data[code_index][2] + 2] + datasegment_data[codesegment_data[code_index][2]],
                                                datasegment_data[codesegment_data[code_index][2] + 3] + datasegment_data[codesegment_data[code_index][2] + 1]),
                                        null);
                                // As with opcode 4, only copying into buffer marks new graphics.
                                flag_newgrf = true;
                            }
                            code_index++;
                        } else {
                            run = false;
                        }
                        break;

                    case 5:
                        // 05 - count +, -, *, /, &, | (binary)
                        // align result
                        int result_mode;
                        // Bits 8-9 choose where the result goes: 0 stores to data[field1], 0x200
                        // stores to data[data[field1]]; 0x100 and 0x300 end the run.
                        if ((codesegment_data[code_index][0] & 0x300) == 0x000) {
                            result_mode = 0;
                        } else if ((codesegment_data[code_index][0] & 0x300) == 0x200) {
                            result_mode = 2;
                        } else {
                            run = false;
                            break;
                        }
                        // align x
                        int x;
                        // Bits 10-11 read x from field2: 0 direct data[field2], 0x400 the
                        // immediate field2, 0x800 indirect through the data word at field2.
                        if ((codesegment_data[code_index][0] & 0xc00) == 0x000) {
                            x = datasegment_data[codesegment_data[code_index][2]];
                        } else if ((codesegment_data[code_index][0] & 0xc00) == 0x400) {
                            x = codesegment_data[code_index][2];
                        } else if ((codesegment_data[code_index][0] & 0xc00) == 0x800) {
                            // Indirect mode lets a data word act as a pointer, so scripts can walk
                            // tables of variables.
                            x = datasegment_data[datasegment_data[codesegment_data[code_index][2]]];
                        } else {
                            run = false;
                            break;
                        }
                        // align y
                        int y;
                        // Bits 12-13 read y from field3 with the same three modes as x.
                        if ((codesegment_data[code_index][0] & 0x3000) == 0x0000) {
                            y = datasegment_data[codesegment_data[code_index][3]];
                        } else if ((codesegment_data[code_index][0] & 0x3000) == 0x1000) {
                            y = codesegment_data[code_index][3];
                        } else if ((codesegment_data[code_index][0] & 0x3000) == 0x2000) {
                            y = datasegment_data[datasegment_data[codesegment_data[code_index][3]]];
                        } else {
                            run = false;
                            break;
                        }
                        // work
                        if ((codesegment_data[code_index][0] & 0xff) == 5) {
                            // + (summ)
                            if (result_mode == 0) {
                                // Every result is cut to 16 bits; for example 65535 + 2 stores 1.
                                datasegment_data[codesegment_data[code_index][1]] = (x + y) & 0xffff;
                            } else {
                                datasegment_data[datasegment_data[codesegment_data[code_index][1]]] = (x + y) & 0xffff;
                            }
                        } else if ((codesegment_data[code_index][0] & 0xff) == 0x15) {
                            // - (difference)
                            if (result_mode == 0) {
                                // Negative results wrap; for example 3 - 5 stores 65534.
                                datasegment_data[codesegment_data[code_index][1]] = (x - y) & 0xffff;
                            } else {
                                datasegment_data[datasegment_data[codesegment_data[code_index][1]]] = (x - y) & 0xffff;
                            }
                        } else if ((codesegment_data[code_index][0] & 0xff) == 0x25) {
                            // * (multiplication)
                            if (result_mode == 0) {
                                datasegment_data[codesegment_data[code_index][1]] = (x * y) & 0xffff;
                            } else {
                                datasegment_data[datasegment_data[codesegment_data[code_index][1]]] = (x * y) & 0xffff;
                            }
                        } else if ((codesegment_data[code_index][0] & 0xff) == 0x35) {
                            // / (division)
                            if (result_mode == 0) {
                                // Integer division truncates; for example 7 / 2 stores 3.
                                datasegment_data[codesegment_data[code_index][1]] = (x / y) & 0xffff;
                            } else {
                                datasegment_data[datasegment_data[codesegment_data[code_index][1]]] = (x / y) & 0xffff;
                            }
                        } else if ((codesegment_data[code_index][0] & 0xff) == 0x45) {
                            // & (&bit)
                            if (result_mode == 0) {
                                datasegment_data[codesegment_data[code_index][1]] = (x & y) & 0xffff;
                            } else {
                                datasegment_data[datasegment_data[codesegment_data[code_index][1]]] = (x & y) & 0xffff;
                            }
                        } else if ((codesegment_data[code_index][0] & 0xff) == 0x55) {
                            // | (|bit)
                            if (result_mode == 0) {
                                datasegment_data[codesegment_data[code_index][1]] = (x | y) & 0xffff;
                            } else {
                                datasegment_data[datasegment_data[codesegment_data[code_index][1]]] = (x | y) & 0xffff;
                            }
                        } else {
                            // The run ends here after the operands are decoded, leaving code_index
                            // on this row.
                            run = false;
                            break;
                        }
                        // next instruction
                        code_index++;
                        break;

                    case 6:
                        // 06 - count jump
                        // align x
                        int xx;
                        // Bits 8-9 read the left value from field1 and bits 10-11 read the right
                        // value from field2, each direct, immediate or indirect as in the
                        // arithmetic case.
                        if ((codesegment_data[code_index][0] & 0x300) == 0x000) {
                            xx = datasegment_data[codesegment_data[code_index][1]];
                        } else if ((codesegment_data[code_index][0] & 0x300) == 0x100) {
                            xx = codesegment_data[code_index][1];
                        } else if ((codesegment_data[code_index][0] & 0x300) == 0x200) {
                            xx = datasegment_data[datasegment_data[codesegment_data[code_index][1]]];
                        } else {
                            run = false;
                            break;
                        }
                        // align y
                        int yy;
                        if ((codesegment_data[code_index][0] & 0xc00) == 0x000) {
                            yy = datasegment_data[codesegment_data[code_index][2]];
                        } else if ((codesegment_data[code_index][0] & 0xc00) == 0x400) {
                            yy = codesegment_data[code_index][2];
                        } else if ((codesegment_data[code_index][0] & 0xc00) == 0x800) {
                            yy = datasegment_data[datasegment_data[codesegment_data[code_index][2]]];
                        } else {
                            run = false;
                            break;
                        }
                        // align flag
                        int flag;
                        // Bits 12-13 pick how the jump target in field3 is read: 0 takes
                        // data[field3], 0x1000 takes field3 itself.
                        if ((codesegment_data[code_index][0] & 0x3000) == 0x0000) {
                            flag = 0;
                        } else if ((codesegment_data[code_index][0] & 0x3000) == 0x1000) {
                            flag = 1;
                        } else {
                            run = false;
                            break;
                        }
                        // work
                        if ((codesegment_data[code_index][0] & 0xff) == 6) {
                            // ==
                            if (xx == yy) {
                                if (flag == 1) {
                                    // A taken jump sets code_index directly to the target row; it
                                    // does not advance past it.
                                    code_index = codesegment_data[code_index][3];
                                } else {
                                    code_index = datasegment_data[codesegment_data[code_index][3]];
                                }
                            } else {
                                // Not taken: execution falls through to the next row.
                                code_index++;
                            }
                        } else if ((codesegment_data[code_index][0] & 0xff) == 0x16) {
                            // !=
                            if (xx != yy) {
                                if (flag == 1) {
                                    code_index = codesegment_data[code_index][3];
                                } else {
                                    code_index = datasegment_data[codesegment_data[code_index][3]];
                                }
                            } else {
                                code_index++;
                            }
                        } else if ((codesegment_data[code_index][0] & 0xff) == 0x26) {
                            // >
                            if (xx > yy) {
                                // Every data value and immediate lies in 0..65535, so comparisons
                                // act as unsigned 16-bit; a value wrapped from 3 - 5 (65534) is
                                // greater than 0. There is no less-than, so scripts swap operands
                                // and use > or >=.
                                if (flag == 1) {
                                    code_index = codesegment_data[code_index][3];
                                } else {
                                    code_index = datasegment_data[codesegment_data[code_index][3]];
                                }
                            } else {
                                code_index++;
                            }
                        } else if ((codesegment_data[code_index][0] & 0xff) == 0x36) {
                            // >=
                            if (xx >= yy) {
                                if (flag == 1) {
                                    code_index = codesegment_data[code_index][3];
                                } else {
                                    code_index = datasegment_data[codesegment_data[code_index][3]];
                                }
                            } else {
                                code_index++;
                            }
                        } else {
                            // Unknown comparison codes end the run without moving code_index.
                            run = false;
                        }
                        break;

                    case 7:
                        // 07 - music
                        if (codesegment_data[code_index][0] == 7) {
                            // sound off
                            if (codesegment_data[code_index][1] == 0) {
                                // lgfStopMusic in the activity pauses the looping music player;
                                // sound_flag here also silences the 0x37 effects.
                                sound_flag = false;
                                main.lgfStopMusic();
                            }
                            // sound on
                            else {
                                sound_flag = true;
                                // lgfStartMusic starts the music only if the activity had it off.
                                main.lgfStartMusic();
                            }
                            code_index++;
                        }
                        else if (codesegment_data[code_index][0] == 0x17) {
                            // skip this instruction
                            code_index++;
                        }
                        else if (codesegment_data[code_index][0] == 0x27) {
                            // skip this instruction
                            code_index++;
                        }
                        // 37 - play sound
                        else if (codesegment_data[code_index][0] == 0x37) {
                            // The effect is chosen by data[field1]; values other than 0, 1 and 2
                            // play nothing, and nothing plays while sound_flag is false.
                            if ((datasegment_data[codesegment_data[code_index][1]] == 0) && (sound_flag)) {
                                soundP.play(sound_id_click, 1, 1, 0, 0, 1);
                            }
                            if ((datasegment_data[codesegment_data[code_index][1]] == 1) && (sound_flag)) {
                                soundP.play(sound_id_eat, 1, 1, 0, 0, 1);
                            }
                            if ((datasegment_data[codesegment_data[code_index][1]] == 2) && (sound_flag)) {
                                soundP.play(sound_id_egg, 1, 1, 0, 0, 1);
                            }
                            code_index++;
                        } else {
                            run = false;
                        }
                        break;

                    case 8:
                        // 08 - save values for reload (or other)
                        if (codesegment_data[code_index][0] == 8) {
                            // Only field1 equal to 2 saves; any other value just moves on to the
                            // next row.
                            if (codesegment_data[code_index][1] == 2) {
                                saveData();
                            }
                            code_index++;
                        } else {
                            run = false;
                        }
                        break;

                    default:
                        run = false;
                }
            }
        }
        return false;
    }

    // load data and code segments
    public boolean loadFromFile(MainActivity caller, SharedPreferences prefs) throws UnsupportedEncodingException {
        // Both are set before the ready check, so a second call on a loaded script only swaps them
        // and returns false.
        sPref = prefs;
        main = caller;
        if (ready) {
            return false;
        }

        // load data
        byte[] data;
        int index;
        try {
            // The whole resource is read into memory through the activity's byte-by-byte copy.
            InputStream inp = main.getResources().openRawResource(R.raw.data);
            data = main.convertStreamToByteArray(inp);
            inp.close();
        } catch (IOException e) {
            return false;
        }
        // decode
        datasegment_size = (data[0] & 0xff) | ((data[1] & 0xff) << 8);
        datasegment_const = (data[2] & 0xff) | ((data[3] & 0xff) << 8);
        datasegment_data = new int[datasegment_size];
        index = 4;
        // Only the constants follow the four header bytes, two bytes each; the variables are not
        // stored in this file.
        for (int i = 0; i < datasegment_const; i++) {
            datasegment_data[i] = (data[index] & 0xff) | ((data[index + 1] & 0xff) << 8);
            index += 2;
        }

        // load code
        byte[] code;
        try {
            InputStream inp = main.getResources().openRawResource(R.raw.code);
            code = main.convertStreamToByteArray(inp);
            inp.close();
        } catch (IOException e) {
            return false;
        }
        // decode
        codesegment_size = (code[0] & 0xff) | ((code[1] & 0xff) << 8);
        codesegment_data = new int[codesegment_size][4];
        index = 2;
        for (int i = 0; i < codesegment_size; i++) {
            // Each operand is read as unsigned little-endian, so every opcode, address and
            // immediate lies in 0..65535.
            codesegment_data[i][0] = (code[index] & 0xff) | ((code[index + 1] & 0xff) << 8);
            codesegment_data[i][1] = (code[index + 2] & 0xff) | ((code[index + 3] & 0xff) << 8);
            codesegment_data[i][2] = (code[index + 4] & 0xff) | ((code[index + 5] & 0xff) << 8);
            codesegment_data[i][3] = (code[index + 6] & 0xff) | ((code[index + 7] & 0xff) << 8);
            // Eight bytes per instruction: four words of two bytes.
            index += 2 * 4;
        }

        // init
        if (syssegment_screen == 2) {
            // Both buffers share one size so the full-screen copies of opcodes 4 and 0x24 line up
            // pixel for pixel.
            buffer = Bitmap.createBitmap(1366, 768, Bitmap.Config.ARGB_8888);
            buffer2 = Bitmap.createBitmap(1366, 768, Bitmap.Config.ARGB_8888);
        } else if (syssegment_screen == 1) {
            buffer = Bitmap.createBitmap(1024, 768, Bitmap.Config.ARGB_8888);
            buffer2 = Bitmap.createBitmap(1024, 768, Bitmap.Config.ARGB_8888);
        } else {
            buffer = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            buffer2 = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        }
        // Giving the buffers the same density as the decoded images keeps Canvas from scaling
        // bitmaps when drawing.
        buffer.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        buffer2.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        buffer_canvas = new Canvas(buffer);
        buffer2_canvas = new Canvas(buffer2);
        // Effects start enabled until a script runs opcode 7 with field1 equal to 0.
        sound_flag = true;

        // sound
        soundP = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        // SoundPool loads asynchronously; the returned ids are kept for opcode 0x37.
        sound_id_click = soundP.load(main, R.raw.sound_0, 1);
        sound_id_eat = soundP.load(main, R.raw.sound_1, 1);
        sound_id_egg = soundP.load(main, R.raw.sound_2, 1);

        // cache
        final int cacheSize = (int) ((Runtime.getRuntime().maxMemory() -
                (Runtime.getRuntime().totalMemory() -
                        Runtime.getRuntime().freeMemory())) * 0.5);
        // cacheSize is half of the heap not yet in use; for example a 256 MB limit with 56 MB used
        // gives about 100 MB.
        mMemoryCache = new LruCache<Integer, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(Integer key, Bitmap bitmap) {
                // Counting bytes per bitmap makes the limit above a byte budget rather than an
                // entry count.
                return bitmap.getByteCount();
            }
        };

        // prepare
        code_index = 0;
        // A successful restore also moves code_index from 0 to the reload index.
        if (version_for_save != 0) {
            loadData();
        }
        // fill image by black
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xff000000);
        // A new ARGB bitmap starts transparent; filling it with opaque black makes the first frame
        // black.
        buffer_canvas.drawPaint(paint);

        // go
        flag_newgrf = false;
        // Set last so that no caller sees a half-built interpreter.
        ready = true;
        return true;
    }

    // data for reload (for save after stop)
    public void saveData() {
        if (ready) {
            SharedPreferences.Editor mEdit = sPref.edit();
            // The flag key carries the version so loadData can tell whether a matching save
            // exists.
            mEdit.putBoolean("datasegment_data_isset_v" + version_for_save, true);
            // Keys are numbered from 179 upward; with datasegment_const of 4, data[4] goes to
            // datasegment_data179 and data[5] to datasegment_data180.
            int i = 179;
            for (int j = datasegment_const; j < datasegment_size; j++, i++) {
                mEdit.putInt("datasegment_data" + i, datasegment_data[j]);
            }
            // apply writes asynchronously, so the call returns without waiting for storage.
            mEdit.apply();
        }
    }

    private void loadData() {
        // Without a save for this version the segment keeps its loaded values and code_index stays
        // at 0.
        if (sPref.getBoolean("datasegment_data_isset_v" + version_for_save, false)) {
            // Must use the same start number and order as saveData so each key maps back to the
            // word it came from.
            int i = 179;
            for (int j = datasegment_const; j < datasegment_size; j++, i++) {
                // A missing key falls back to the word's current value, which is zero unless it
                // was loaded from the file.
                datasegment_data[j] = sPref.getInt("datasegment_data" + i, datasegment_data[j]);
            }
            // Restored games resume at the reload code instead of the start-up code at row 0.
            code_index = syssegment_reload;
        }
    }


    // --- system cache ---

    LruCache<Integer, Bitmap> mMemoryCache;

    protected Bitmap getBitmap(int img) {
        // Images are cached by their script number, so a tile drawn many times in a matrix is
        // decoded once.
        Bitmap bitmap = mMemoryCache.get(img);
        if (bitmap == null) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // inScaled false with default density keeps the image at its file's pixel size
            // whatever the device density.
            opts.inSampleSize = 1;
            opts.inScaled = false;
            opts.inDensity = DisplayMetrics.DENSITY_DEFAULT;
            Resources res = main.getResources();
            // The resource is found by name: image number 7 becomes the raw resource img_7.
            bitmap = BitmapFactory.decodeResource(
                    res,
                    res.getIdentifier("img_" + img, "raw", main.getPackageName()),
                    opts
            );
            // The decoded bitmap is stored under the same number, and the cache may drop older
            // entries to stay within cacheSize.
            mMemoryCache.put(img, bitmap);
        }
        return bitmap;
    }

}
