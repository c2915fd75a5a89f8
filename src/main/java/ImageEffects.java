import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Pixel helpers that work in place on ARGB pixels from Image.getRGB, and the intro effect of
 * state -2: the chosen language's title fades in from black at the centre of the screen, holds,
 * and ends. Each isRunning call draws one frame of it.
 */
public final class ImageEffects {
    // The effect runs for about three seconds of 30 ms frames: a fade-in, then a hold.
    private static final int FADE_FRAMES = 50;
    /**
     * Frames 0 to 49 raise the alpha and frames 50 to 99 hold it; after 100 isRunning calls the
     * effect answers false.
     */
    private static final int TOTAL_FRAMES = 100;

    private Graphics graphics = null;  // paint Graphics of the canvas
    private int width = 0;             // canvas width
    private int height = 0;            // canvas height
    private Image title = null;        // title picture of the chosen language
    private int[] titlePixels = null;  // its pixels, faded afresh each frame
    private int frame = -1;            // frames played; -1 before start

    ImageEffects(Graphics graphics, int width, int height, int language) {
        this.graphics = graphics;
        this.width = width;
        this.height = height;
        try {
            // Languages 2 and 3 share title2.png, as on the menu.
            title = Image.createImage("/title" + (language == 3 ? 2 : language) + ".png");
            // If the picture fails to load, title is null and the effect still counts its frames
            // without drawing.
            titlePixels = new int[title.getWidth() * title.getHeight()];
            title.getRGB(titlePixels, 0, title.getWidth(), 0, 0, title.getWidth(), title.getHeight());
        } catch(Exception exception) { title = null; }
    }

    final void start() {
        frame = 0;
    }

    /**
     * Draws the current frame on the Graphics given at construction and answers whether the
     * effect still plays.
     */
    final boolean isRunning() {
        // Before start(), or once all frames are played, nothing is drawn and frame is not
        // advanced.
        if(frame < 0 || frame >= TOTAL_FRAMES) return false;
        if(title != null) {
            // The alpha climbs by 5 a frame to 250, then the title stays.
            int[] pixels = new int[titlePixels.length];
            System.arraycopy(titlePixels, 0, pixels, 0, pixels.length);
            // Frame 0 gives alpha 0, frame 20 gives 100, and frame 50 on gives 250, so the title
            // never reaches fully solid.
            fade(pixels, Math.min(frame, FADE_FRAMES) * 5);
            Image image = Image.createRGBImage(pixels, title.getWidth(), title.getHeight(), true);
            graphics.drawImage(image, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        // Counted after drawing, so the first call draws the fully clear title.
        frame++;
        return true;
    }

    // Every pixel keeps its colour and takes alpha (0 clear, 255 solid) as its alpha.
    static void fade(int[] argb, int alpha) {
        setAlpha(argb, alpha);
    }

    // As fade; 256 and above count as solid.
    static void setAlpha(int[] argb, int alpha) {
        // Only values above 255 are clamped. For example, 128 turns 0x12345678 into 0x80345678.
        int top = (alpha > 255 ? 255 : alpha) << 24;
        for(int i = 0; i < argb.length; i++) argb[i] = top | (argb[i] & 0xffffff);
    }

    // Every pixel whose colour, alpha aside, is rgb becomes argbNew.
    static void replaceColor(int[] argb, int rgb, int argbNew) {
        // rgb must have a zero top byte, or no pixel can match.
        for(int i = 0; i < argb.length; i++) if((argb[i] & 0xffffff) == rgb) argb[i] = argbNew;
    }

    // Every pixel that is exactly argbOld becomes argbNew.
    static void tint(int[] argb, int argbNew, int argbOld) {
        // The new colour comes before the old one in the argument order.
        for(int i = 0; i < argb.length; i++) if(argb[i] == argbOld) argb[i] = argbNew;
    }
}
