import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *  Shared helpers: memory, images and the background colours.
 */
public class hxshared {

    /**
     *  background colours, indexed by the colour ids of the settings.
     */
    static public int[] STDCOLORSLIST = {0xFFFFFF, 0xE8E8E8, 0xFFF8DC, 0xE0F0FF, 0xE8FFE8};

    static public void gc() {
        System.gc();
    }

    /**
     * rounds a width up to a multiple of 8.
     */
    static public int ClampTo8(int Value) {
        // Adds 7, then clears the low three bits: 121 becomes 128, and 120 stays 120.
        return (Value + 7) & ~7;
    }

    /**
     * "resource:res/x" loads the jar resource /res/x. An image that can not be read fails as
     * an OutOfMemoryError, the failure that the page loader draws a crossed box for.
     */
    static public Image LoadResImage(String Name) {
        try {
            return Image.createImage("/" + Name.substring("resource:".length()));
        }
        catch (IOException e) {
            throw new OutOfMemoryError(Name);
        }
    }

    static public void ClearImage(Image Image, Graphics Graphics, int Colour) {
        // The clip is reset to the whole image first, since an earlier draw may have left it
        // narrower.
        Graphics.setClip(0, 0, Image.getWidth(), Image.getHeight());
        // setColor takes 0xRRGGBB, as held in STDCOLORSLIST.
        Graphics.setColor(Colour);
        Graphics.fillRect(0, 0, Image.getWidth(), Image.getHeight());
    }
}
