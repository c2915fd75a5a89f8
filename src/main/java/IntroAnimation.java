/*
 * Plays an intro made of ten numbered stages, each a full-screen background with up to two sprites
 * that slide or fade in an endless loop. loadStage reads a stage's images from the application
 * resources, gives them per-pixel alpha through ImageEffects, and seeds the static counter and
 * phase that drawFrame then advances by one step per call. drawFrame moves through numbered
 * phases: odd phases draw the foreground or overlay and even phases only count down a pause.
 * preloadScroll, setScrollOffset and drawScroll produce the sideways slide between stages, with a
 * second image held in scrollImage while the static offset counts down. All drawing goes to the
 * Graphics given at construction, and most counter steps are held while
 * MansionCanvas.transitioning is set.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the images of the stage most recently passed to loadStage. loadStage must run for a stage
 * before drawFrame is called with the same number, because drawFrame draws foreground and overlay
 * without checking them for null.
 */
public final class IntroAnimation {
    /**
     * Drawn at the origin first in every drawFrame stage, so both sprites land on top of it;
     * drawScroll also draws it one canvas width to the left of scrollImage.
     */
    private Image background = null;  // background image
    /**
     * First sprite of a stage, drawn in phase 1. Every loadStage case that sets it replaces the
     * loaded resource with an RGB image built from its processed pixels, and the fading phases
     * keep replacing it with new rebuilt images.
     */
    private Image foreground = null;  // foreground image
    /**
     * Second sprite, drawn in phase 3. loadStage(3) sets it to null, loadStage(4) and loadStage(7)
     * leave it as it was, and loadStage(5) stores the resource as loaded with no pixel pass.
     */
    private Image overlay = null;     // overlay image (effects)
    /**
     * preloadScroll loads it only when it is null, and drawScroll sets it back to null when a
     * scroll ends, which is what allows the next preload to load again.
     */
    private Image scrollImage = null; // scrolling background image

    /**
     * Every drawImage and setClip in this class goes to this object.
     */
    private Graphics graphics = null;  // Graphics instance
    /**
     * Used with height to reset the clip to the whole canvas after each clipped sprite draw, and
     * by drawScroll as the gap between background and scrollImage.
     */
    private int width = 0;             // canvas width
    private int height = 0;            // canvas height

    /**
     * Phases 1 and 3 draw a sprite and phases 2 and 4 only wait. Being static, the value is shared
     * by every instance and persists between calls; loadStage sets it for each stage.
     */
    protected static byte phase = 1;          // current animation phase
    /**
     * Its meaning follows the phase: the sprite x position in stage 1, a path parameter in stage 5
     * phase 1, the alpha level passed to ImageEffects in the fading phases, or the number of calls
     * left in a waiting phase.
     */
    protected static int counter = 1;          // frame counter
    /**
     * Counts down by one per drawScroll call; twice its absolute value is the x at which
     * scrollImage is drawn.
     */
    private static int offset = 1;         // background x offset (scroll)
    /**
     * Copy of the start value from setScrollOffset; only the even scroll stages read it, as the
     * negative end point -limit.
     */
    private static int limit = 0;          // scroll limit
    /**
     * Chooses one of two sets of clip rectangles, positions, start values and colours. For any
     * other value most branches draw no sprite. Nothing in this class writes it.
     */
    protected static byte variant = 1;      // layout variant (1 or 2)

    /**
     * Scratch ARGB buffer for the rebuilds in drawFrame; each rebuild allocates a new array sized
     * width times height of the image being rebuilt.
     */
    private int[] pixels = null;       // temp pixel buffer

    /**
     * Stores the drawing target and canvas size only; no image is loaded until loadStage is
     * called.
     */
    IntroAnimation(Graphics gfx, int w, int h) {
        graphics = gfx;
        width = w;
        height = h;
    }

    /**
     * Load and prepare images for the specified frame/stage.
     * Handles opacity and pixel manipulation for each visual element.
     */
    protected final void loadStage(byte stage) throws IOException {
        // This is shared by the foreground and overlay steps in turn. Whichever wrote it last
        // decides what the last line turns into an image.
        int[] rgb = null;

        // Each case replaces background, sets the counter and phase from which drawFrame
        // continues, and rebuilds foreground. Cases that end in break leave the overlay's pixels
        // in rgb for the line after the switch; cases that end in return skip that line.
        switch (stage) {
            case 1:
                background = Image.createImage("/bg03.png");
                // Stage 1 opens in waiting phase 2, so 70 calls of drawFrame pass before phase 3
                // slides the overlay in.
                counter = 70;
                phase = 2;
                foreground = Image.createImage("/bg03c.png");
                // Pixels are read with a scan length equal to the image width, so the array holds
                // the rows back to back, width times height ints in total.
                rgb = new int[foreground.getWidth() * foreground.getHeight()];
                foreground.getRGB(rgb, 0, foreground.getWidth(), 0, 0, foreground.getWidth(), foreground.getHeight());
                // The value 100 here matches the alpha byte 0x64 of the colour passed below, since
                // 0x64 is 100.
                ImageEffects.setAlpha(rgb, 100);
                // Only the replacement colour depends on variant: black for 1 and near-white for
                // 2; with any other value this pass is skipped entirely.
                if (variant == 1) {
                    ImageEffects.replaceColor(rgb, 0, 0x64000000);
                } else if (variant == 2) {
                    ImageEffects.replaceColor(rgb, 0, 0x64f5f5f5);
                }
                // processAlpha is true, so the new image keeps the per-pixel alpha in rgb instead
                // of treating every pixel as opaque.
                foreground = Image.createRGBImage(rgb, foreground.getWidth(), foreground.getHeight(), true);

                overlay = Image.createImage("/bg03b.png");
                rgb = new int[overlay.getWidth() * overlay.getHeight()];
                overlay.getRGB(rgb, 0, overlay.getWidth(), 0, 0, overlay.getWidth(), overlay.getHeight());
                ImageEffects.setAlpha(rgb, 100);
                ImageEffects.replaceColor(rgb, 0, 0x64000000);
                break;

            case 2:
                background = Image.createImage("/bg04.png");
                // Stage 2 starts directly in phase 1 with counter 256, the first value of the
                // foreground fade in drawFrame.
                counter = 256;
                phase = 1;
                foreground = Image.createImage("/bg04a.png");
                rgb = new int[foreground.getWidth() * foreground.getHeight()];
                foreground.getRGB(rgb, 0, foreground.getWidth(), 0, 0, foreground.getWidth(), foreground.getHeight());
                ImageEffects.setAlpha(rgb, counter);
                // Builds an ARGB colour whose alpha byte is the low byte of counter and whose RGB
                // is black. OR with 0x100 forces three hex digits and substring(1) keeps the last
                // two. For counter 256, 0x100 gives "100", then "00", so the colour is 0x00000000;
                // for 100, "164" gives "64" and 0x64000000. Long.parseLong is used because values
                // of 0x80000000 and above do not fit parseInt, and the int cast keeps the low 32
                // bits.
                ImageEffects.replaceColor(rgb, 0, (int)Long.parseLong(Integer.toHexString(counter | 0x100).substring(1).toUpperCase() + "000000", 16));
                foreground = Image.createRGBImage(rgb, foreground.getWidth(), foreground.getHeight(), true);

                overlay = Image.createImage("/bg04b.png");
                rgb = new int[overlay.getWidth() * overlay.getHeight()];
                overlay.getRGB(rgb, 0, overlay.getWidth(), 0, 0, overlay.getWidth(), overlay.getHeight());
                // This overlay gets alpha but no colour replacement. The last line still turns
                // it into an image.
                ImageEffects.setAlpha(rgb, 100);
                break;

            case 3:
                background = Image.createImage("/bg05.png");
                // Stages 3 to 9 all start with a 100-call wait in phase 2 before drawFrame draws
                // any sprite.
                counter = 100;
                phase = 2;
                foreground = Image.createImage("/bg05a.png");
                rgb = new int[foreground.getWidth() * foreground.getHeight()];
                foreground.getRGB(rgb, 0, foreground.getWidth(), 0, 0, foreground.getWidth(), foreground.getHeight());
                ImageEffects.setAlpha(rgb, counter);
                // With counter at 100 this produces 0x64000000, the same colour stage 1 passes as
                // a literal.
                ImageEffects.replaceColor(rgb, 0, (int)Long.parseLong(Integer.toHexString(counter | 0x100).substring(1).toUpperCase() + "000000", 16));
                foreground = Image.createRGBImage(rgb, foreground.getWidth(), foreground.getHeight(), true);
                // Stage 3 has no overlay, and `drawFrame` never draws one for it. It returns here
                // so the last line does not read the null overlay.
                overlay = null;
                return;

            case 4:
                background = Image.createImage("/bg06.png");
                counter = 100;
                phase = 2;
                foreground = Image.createImage("/bg06a.png");
                rgb = new int[foreground.getWidth() * foreground.getHeight()];
                foreground.getRGB(rgb, 0, foreground.getWidth(), 0, 0, foreground.getWidth(), foreground.getHeight());
                ImageEffects.setAlpha(rgb, counter);
                ImageEffects.replaceColor(rgb, 0, (int)Long.parseLong(Integer.toHexString(counter | 0x100).substring(1).toUpperCase() + "000000", 16));
                foreground = Image.createRGBImage(rgb, foreground.getWidth(), foreground.getHeight(), true);
                // Returns before the last line, so `overlay` keeps whatever an earlier stage left
                // there. Stage 4 never draws it.
                return;

            // The foreground pass here uses literals, alpha 100 and 0x64000000, rather than
            // building the colour from counter; both give the same values because counter is 100.
            case 5:
                background = Image.createImage("/bg07.png");
                counter = 100;
                phase = 2;
                foreground = Image.createImage("/bg07a.png");
                rgb = new int[foreground.getWidth() * foreground.getHeight()];
                foreground.getRGB(rgb, 0, foreground.getWidth(), 0, 0, foreground.getWidth(), foreground.getHeight());
                ImageEffects.setAlpha(rgb, 100);
                ImageEffects.replaceColor(rgb, 0, 0x64000000);
                foreground = Image.createRGBImage(rgb, foreground.getWidth(), foreground.getHeight(), true);

                // This overlay is used as loaded, with no alpha pass, so it must not reach the
                // last line. The return handles that.
                overlay = Image.createImage("/bg07b.png");
                return;

            case 6:
                background = Image.createImage("/bg08.png");
                counter = 100;
                phase = 2;
                foreground = Image.createImage("/bg08a.png");
                rgb = new int[foreground.getWidth() * foreground.getHeight()];
                foreground.getRGB(rgb, 0, foreground.getWidth(), 0, 0, foreground.getWidth(), foreground.getHeight());
                ImageEffects.setAlpha(rgb, counter);
                // Same construction as the other stages but with a white RGB part, so counter 100
                // gives 0x64ffffff.
                ImageEffects.replaceColor(rgb, 0, (int)Long.parseLong(Integer.toHexString(counter | 0x100).substring(1).toUpperCase() + "ffffff", 16));
                foreground = Image.createRGBImage(rgb, foreground.getWidth(), foreground.getHeight(), true);

                overlay = Image.createImage("/bg08b.png");
                rgb = new int[overlay.getWidth() * overlay.getHeight()];
                overlay.getRGB(rgb, 0, overlay.getWidth(), 0, 0, overlay.getWidth(), overlay.getHeight());
                // Like stage 2's overlay, this one gets alpha but no colour replacement before the
                // shared line turns it into an image.
                ImageEffects.setAlpha(rgb, 100);
                break;

            case 7:
                background = Image.createImage("/bg09.png");
                counter = 100;
                phase = 2;
                foreground = Image.createImage("/bg09a.png");
                rgb = new int[foreground.getWidth() * foreground.getHeight()];
                foreground.getRGB(rgb, 0, foreground.getWidth(), 0, 0, foreground.getWidth(), foreground.getHeight());
                ImageEffects.setAlpha(rgb, 100);
                ImageEffects.replaceColor(rgb, 0, 0x64000000);
                foreground = Image.createRGBImage(rgb, foreground.getWidth(), foreground.getHeight(), true);
                return;

            case 8:
                background = Image.createImage("/bg10.png");
                counter = 100;
                phase = 2;
                foreground = Image.createImage("/bg10b.png");
                rgb = new int[foreground.getWidth() * foreground.getHeight()];
                foreground.getRGB(rgb, 0, foreground.getWidth(), 0, 0, foreground.getWidth(), foreground.getHeight());
                ImageEffects.setAlpha(rgb, 100);
                ImageEffects.replaceColor(rgb, 0, 0x64ffffff);
                foreground = Image.createRGBImage(rgb, foreground.getWidth(), foreground.getHeight(), true);

                overlay = Image.createImage("/bg10a.png");
                rgb = new int[overlay.getWidth() * overlay.getHeight()];
                overlay.getRGB(rgb, 0, overlay.getWidth(), 0, 0, overlay.getWidth(), overlay.getHeight());
                ImageEffects.setAlpha(rgb, 100);
                ImageEffects.replaceColor(rgb, 0, 0x64000000);
                break;

            case 9:
                background = Image.createImage("/bg11.png");
                counter = 100;
                phase = 2;
                // Uses the same foreground resource as stage 2.
                foreground = Image.createImage("/bg04a.png");
                rgb = new int[foreground.getWidth() * foreground.getHeight()];
                foreground.getRGB(rgb, 0, foreground.getWidth(), 0, 0, foreground.getWidth(), foreground.getHeight());
                ImageEffects.setAlpha(rgb, 100);
                ImageEffects.replaceColor(rgb, 0, 0x64ffffff);
                foreground = Image.createRGBImage(rgb, foreground.getWidth(), foreground.getHeight(), true);

                overlay = Image.createImage("/bg11a.png");
                rgb = new int[overlay.getWidth() * overlay.getHeight()];
                overlay.getRGB(rgb, 0, overlay.getWidth(), 0, 0, overlay.getWidth(), overlay.getHeight());
                ImageEffects.setAlpha(rgb, 100);
                ImageEffects.replaceColor(rgb, 0, 0x64000000);
                break;

            case 10:
                background = Image.createImage("/bg12.png");
                // Stage 10 starts in phase 1 with counter 30, so the foreground is shown for 15
                // steps of 2 before drawFrame moves on to the overlay.
                counter = 30;
                phase = 1;
                foreground = Image.createImage("/bg12a.png");
                rgb = new int[foreground.getWidth() * foreground.getHeight()];
                foreground.getRGB(rgb, 0, foreground.getWidth(), 0, 0, foreground.getWidth(), foreground.getHeight());
                // 200 matches the 0xc8 alpha byte of both colours below. The variant mapping is
                // reversed from stage 1: white for variant 1 and black for variant 2.
                ImageEffects.setAlpha(rgb, 200);
                if (variant == 1) {
                    ImageEffects.replaceColor(rgb, 0, 0xc8ffffff);
                } else if (variant == 2) {
                    ImageEffects.replaceColor(rgb, 0, 0xc8000000);
                }
                foreground = Image.createRGBImage(rgb, foreground.getWidth(), foreground.getHeight(), true);

                overlay = Image.createImage("/bg12b.png");
                rgb = new int[overlay.getWidth() * overlay.getHeight()];
                overlay.getRGB(rgb, 0, overlay.getWidth(), 0, 0, overlay.getWidth(), overlay.getHeight());
                ImageEffects.setAlpha(rgb, 200);
                if (variant == 1) {
                    ImageEffects.replaceColor(rgb, 0, 0xc8ffffff);
                } else if (variant == 2) {
                    ImageEffects.replaceColor(rgb, 0, 0xc8000000);
                }
                break;

            // An unknown stage loads nothing, and the images, counter and phase keep the values
            // from the previous call.
            default:
                return;
        }
        // overlay still refers to the loaded resource at this point, so its width and height are
        // the dimensions rgb was read with.
        overlay = Image.createRGBImage(rgb, overlay.getWidth(), overlay.getHeight(), true);
    }

    /**
     * Draw the current frame for the given stage.
     * Handles fade-in/fade-out and overlay logic.
     */
    protected final boolean drawFrame(byte stage, boolean skip) {
        // Returns true only when a sprite phase, 1 or 3, ran. Waiting phases, skip, stage numbers
        // without a case and phase values without a branch all fall through to false. Called once
        // per frame, each call advances counter by one step; the counter steps wait while
        // MansionCanvas.transitioning is set, but a phase switch at the end of a fade still
        // happens.
        switch (stage) {
            case 1:
                // The background is drawn even when skip is true, so skip only hides the sprites
                // and leaves counter and phase as they were.
                graphics.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
                if (!skip) {
                    // Slides the foreground right by 2 pixels per call inside a clip window, so
                    // only the part inside the window shows. This phase is reached from phase 4
                    // with counter at -28, which places the sprite left of the window so it slides
                    // in.
                    if (phase == 1) {
                        if (variant == 1) {
                            // The clip is reset right after the draw; without the reset, later
                            // drawing in this call and by the caller would be cut to this window.
                            graphics.setClip(21, 114, 192, 132);
                            graphics.drawImage(foreground, counter, 115, Graphics.LEFT | Graphics.TOP);
                            graphics.setClip(0, 0, width, height);
                            if (!MansionCanvas.transitioning) {
                                // Counting up from -28 in steps of 2, the last value below 209 is
                                // 208, so the sprite is drawn once at 210 before the switch to a
                                // 200-call wait.
                                if (counter < 209) {
                                    counter += 2;
                                } else {
                                    counter = 200;
                                    phase = 2;
                                }
                            }
                        } else if (variant == 2) {
                            graphics.setClip(12, 84, 144, 100);
                            graphics.drawImage(foreground, counter, 88, Graphics.LEFT | Graphics.TOP);
                            graphics.setClip(0, 0, width, height);
                            if (!MansionCanvas.transitioning) {
                                // From -28 the count reaches 154, then 156, which is drawn once
                                // and ends the slide.
                                if (counter < 156) {
                                    counter += 2;
                                } else {
                                    counter = 200;
                                    phase = 2;
                                }
                            }
                        }
                        return true;
                    } else if (phase == 2) {
                        // Draws no sprite. When the wait ends, the start x of the overlay slide
                        // depends on variant: 158 or 115.
                        if (!MansionCanvas.transitioning) {
                            if (counter > 0) {
                                counter--;
                            } else {
                                if (variant == 1) {
                                    counter = 158;
                                } else if (variant == 2) {
                                    counter = 115;
                                }
                                phase = 3;
                            }
                        }
                    } else if (phase == 3) {
                        // Slides the overlay left by 2 pixels per call: variant 1 from 158 down to
                        // 30, variant 2 from 115 down to 29. Each final value is drawn once before
                        // the switch.
                        if (variant == 1) {
                            graphics.setClip(61, 126, 93, 69);
                            graphics.drawImage(overlay, counter, 128, Graphics.LEFT | Graphics.TOP);
                            graphics.setClip(0, 0, width, height);
                            if (!MansionCanvas.transitioning) {
                                if (counter > 30) {
                                    counter -= 2;
                                } else {
                                    counter = 120;
                                    phase = 4;
                                }
                            }
                        } else if (variant == 2) {
                            graphics.setClip(49, 85, 65, 54);
                            graphics.drawImage(overlay, counter, 90, Graphics.LEFT | Graphics.TOP);
                            graphics.setClip(0, 0, width, height);
                            if (!MansionCanvas.transitioning) {
                                if (counter > 29) {
                                    counter -= 2;
                                } else {
                                    counter = 120;
                                    phase = 4;
                                }
                            }
                        }
                        return true;
                    } else if (phase == 4) {
                        // A 120-call pause, after which phase 1 restarts the foreground slide from
                        // x -28.
                        if (!MansionCanvas.transitioning) {
                            if (counter > 0) {
                                counter--;
                            } else {
                                counter = -28;
                                phase = 1;
                            }
                        }
                    }
                }
                break;

            case 2:
                graphics.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
                if (!skip) {
                    // Fades the foreground. counter falls by 2 per call from 256, and the pixels
                    // are rebuilt only when counter is a multiple of 10 (250, 240 and so on down
                    // to 10), so the pixel pass runs on one call in five. The image is drawn
                    // before the rebuild, so each new image first shows on the following call.
                    if (phase == 1) {
                        if (variant == 1) {
                            graphics.drawImage(foreground, 68, 147, Graphics.LEFT | Graphics.TOP);
                        } else if (variant == 2) {
                            graphics.drawImage(foreground, 17, 98, Graphics.LEFT | Graphics.TOP);
                        }

                        if (counter > 0) {
                            if (counter % 10 == 0) {
                                // The rebuild reads back the current foreground, itself an image
                                // rebuilt earlier, rather than the resource file.
                                pixels = new int[foreground.getWidth() * foreground.getHeight()];
                                foreground.getRGB(pixels, 0, foreground.getWidth(), 0, 0, foreground.getWidth(), foreground.getHeight());
                                ImageEffects.setAlpha(pixels, counter);
                                ImageEffects.replaceColor(pixels, 0, (int)Long.parseLong(Integer.toHexString(counter | 0x100).substring(1).toUpperCase() + "000000", 16));
                                foreground = Image.createRGBImage(pixels, foreground.getWidth(), foreground.getHeight(), true);
                            }
                            if (!MansionCanvas.transitioning) {
                                counter -= 2;
                            }
                        } else {
                            // Once counter reaches 0 the fade ends and a 120-call wait begins;
                            // this switch does not depend on MansionCanvas.transitioning.
                            counter = 120;
                            phase = 2;
                        }
                        return true;
                    } else if (phase == 2) {
                        if (!MansionCanvas.transitioning) {
                            if (counter > 0) {
                                counter--;
                            } else {
                                counter = 256;
                                phase = 3;
                            }
                        }
                    } else if (phase == 3) {
                        // Same fade scheme as phase 1, but the overlay only has its alpha set,
                        // with no colour replacement.
                        if (variant == 1) {
                            graphics.drawImage(overlay, 179, 89, Graphics.LEFT | Graphics.TOP);
                        } else if (variant == 2) {
                            graphics.drawImage(overlay, 131, 76, Graphics.LEFT | Graphics.TOP);
                        }

                        if (counter > 0) {
                            if (counter % 10 == 0) {
                                pixels = new int[overlay.getWidth() * overlay.getHeight()];
                                overlay.getRGB(pixels, 0, overlay.getWidth(), 0, 0, overlay.getWidth(), overlay.getHeight());
                                ImageEffects.setAlpha(pixels, counter);
                                overlay = Image.createRGBImage(pixels, overlay.getWidth(), overlay.getHeight(), true);
                            }
                            if (!MansionCanvas.transitioning) {
                                counter -= 2;
                            }
                        } else {
                            // After the 200-call wait, phase 1 restarts from 256. Nothing here
                            // reloads foreground, so that fade starts from the last rebuilt image.
                            counter = 200;
                            phase = 4;
                        }
                        return true;
                    } else if (phase == 4) {
                        if (!MansionCanvas.transitioning) {
                            if (counter > 0) {
                                counter--;
                            } else {
                                counter = 256;
                                phase = 1;
                            }
                        }
                    }
                }
                break;

            // Stage 3 alternates only between the foreground fade and a wait. No branch reads
            // overlay, which loadStage(3) set to null.
            case 3:
                graphics.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
                if (!skip) {
                    if (phase == 1) {
                        if (variant == 1) {
                            graphics.drawImage(foreground, 165, 145, Graphics.LEFT | Graphics.TOP);
                        } else if (variant == 2) {
                            graphics.drawImage(foreground, 124, 109, Graphics.LEFT | Graphics.TOP);
                        }
                        if (counter > 0) {
                            if (counter % 10 == 0) {
                                pixels = new int[foreground.getWidth() * foreground.getHeight()];
                                foreground.getRGB(pixels, 0, foreground.getWidth(), 0, 0, foreground.getWidth(), foreground.getHeight());
                                ImageEffects.setAlpha(pixels, counter);
                                ImageEffects.replaceColor(pixels, 0, (int)Long.parseLong(Integer.toHexString(counter | 0x100).substring(1).toUpperCase() + "000000", 16));
                                foreground = Image.createRGBImage(pixels, foreground.getWidth(), foreground.getHeight(), true);
                            }
                            if (!MansionCanvas.transitioning) {
                                counter -= 2;
                            }
                        } else {
                            counter = 120;
                            phase = 2;
                        }
                        return true;
                    } else if (phase == 2) {
                        if (!MansionCanvas.transitioning) {
                            if (counter > 0) {
                                counter--;
                            } else {
                                // Re-enters the fade at 200, a multiple of 10, so the very first
                                // call of phase 1 rebuilds the pixels.
                                counter = 200;
                                phase = 1;
                            }
                        }
                    }
                }
                break;

            // Same two-phase loop as stage 3 at different positions; overlay is never drawn in
            // this stage.
            case 4:
                graphics.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
                if (!skip) {
                    if (phase == 1) {
                        if (variant == 1) {
                            graphics.drawImage(foreground, 133, 22, Graphics.LEFT | Graphics.TOP);
                        } else if (variant == 2) {
                            graphics.drawImage(foreground, 93, 17, Graphics.LEFT | Graphics.TOP);
                        }
                        if (counter > 0) {
                            if (counter % 10 == 0) {
                                pixels = new int[foreground.getWidth() * foreground.getHeight()];
                                foreground.getRGB(pixels, 0, foreground.getWidth(), 0, 0, foreground.getWidth(), foreground.getHeight());
                                ImageEffects.setAlpha(pixels, counter);
                                ImageEffects.replaceColor(pixels, 0, (int)Long.parseLong(Integer.toHexString(counter | 0x100).substring(1).toUpperCase() + "000000", 16));
                                foreground = Image.createRGBImage(pixels, foreground.getWidth(), foreground.getHeight(), true);
                            }
                            if (!MansionCanvas.transitioning) {
                                counter -= 2;
                            }
                        } else {
                            counter = 120;
                            phase = 2;
                        }
                        return true;
                    } else if (phase == 2) {
                        if (!MansionCanvas.transitioning) {
                            if (counter > 0) {
                                counter--;
                            } else {
                                counter = 200;
                                phase = 1;
                            }
                        }
                    }
                }
                break;

            case 5:
                graphics.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
                if (!skip) {
                    // Reached from phase 4 with counter at -72 or -56, so the sprite starts at one
                    // end of its path; the first entry into stage 5 goes through phases 2, 3 and 4
                    // before this one.
                    if (phase == 1) {
                        if (variant == 1) {
                            graphics.setClip(147, 238, 72, 52);
                            // x = 167 - |counter>>2| and y = 237 - |counter>>1| are both largest
                            // at counter 0, so as counter runs from -72 to 73 the sprite moves
                            // down and right to (167, 237) and then back. At -72, -72>>2 is -18
                            // and x is 149, while -72>>1 is -36 and y is 201. The shift rounds
                            // toward minus infinity, so -1>>2 is -1 and x is 166.
                            graphics.drawImage(foreground, 167 - Math.abs(counter >> 2), 237 - Math.abs(counter >> 1), Graphics.LEFT | Graphics.TOP);
                            graphics.setClip(0, 0, width, height);
                            if (!MansionCanvas.transitioning) {
                                // The test is <= 72, so counter reaches 73, which is drawn once
                                // before the switch to a 120-call wait.
                                if (counter <= 72) {
                                    counter++;
                                } else {
                                    counter = 120;
                                    phase = 2;
                                }
                            }
                        } else if (variant == 2) {
                            graphics.setClip(114, 170, 37, 36);
                            // Same path with base (118, 168); counter runs from -56 to 57.
                            graphics.drawImage(foreground, 118 - Math.abs(counter >> 2), 168 - Math.abs(counter >> 1), Graphics.LEFT | Graphics.TOP);
                            graphics.setClip(0, 0, width, height);
                            if (!MansionCanvas.transitioning) {
                                if (counter <= 56) {
                                    counter++;
                                } else {
                                    counter = 120;
                                    phase = 2;
                                }
                            }
                        }
                        return true;
                    } else if (phase == 2) {
                        if (!MansionCanvas.transitioning) {
                            if (counter > 0) {
                                counter--;
                            } else {
                                counter = 256;
                                phase = 3;
                            }
                        }
                    } else if (phase == 3) {
                        if (variant == 1) {
                            graphics.drawImage(overlay, 154, 31, Graphics.LEFT | Graphics.TOP);
                        } else if (variant == 2) {
                            graphics.drawImage(overlay, 112, 23, Graphics.LEFT | Graphics.TOP);
                        }
                        // The first time round, overlay is the unprocessed resource stored by
                        // loadStage(5), and it is drawn that way until counter reaches 250 and the
                        // first rebuild replaces it.
                        if (counter > 0) {
                            if (counter % 10 == 0) {
                                pixels = new int[overlay.getWidth() * overlay.getHeight()];
                                overlay.getRGB(pixels, 0, overlay.getWidth(), 0, 0, overlay.getWidth(), overlay.getHeight());
                                ImageEffects.setAlpha(pixels, counter);
                                ImageEffects.replaceColor(pixels, 0, (int)Long.parseLong(Integer.toHexString(counter | 0x100).substring(1).toUpperCase() + "000000", 16));
                                overlay = Image.createRGBImage(pixels, overlay.getWidth(), overlay.getHeight(), true);
                            }
                            if (!MansionCanvas.transitioning) {
                                counter -= 2;
                            }
                        } else {
                            // A 160-call pause, then phase 1 restarts the path from -72 or -56,
                            // depending on variant.
                            counter = 160;
                            phase = 4;
                        }
                        return true;
                    } else if (phase == 4) {
                        if (!MansionCanvas.transitioning) {
                            if (counter > 0) {
                                counter--;
                            } else {
                                if (variant == 1) {
                                    counter = -72;
                                } else if (variant == 2) {
                                    counter = -56;
                                }
                                phase = 1;
                            }
                        }
                    }
                }
                break;

            case 6:
                graphics.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
                if (!skip) {
                    // Stage 6 first goes from phase 2 to the overlay fade in phase 3, then through
                    // phase 4, before this foreground fade starts at 200.
                    if (phase == 1) {
                        if (variant == 1) {
                            graphics.drawImage(foreground, 9, 91, Graphics.LEFT | Graphics.TOP);
                        } else if (variant == 2) {
                            graphics.drawImage(foreground, 8, 63, Graphics.LEFT | Graphics.TOP);
                        }
                        if (counter > 0) {
                            if (counter % 10 == 0) {
                                pixels = new int[foreground.getWidth() * foreground.getHeight()];
                                foreground.getRGB(pixels, 0, foreground.getWidth(), 0, 0, foreground.getWidth(), foreground.getHeight());
                                ImageEffects.setAlpha(pixels, counter);
                                // This rebuild passes a black replacement colour, while
                                // loadStage(6) used a white one for this same foreground.
                                ImageEffects.replaceColor(pixels, 0, (int)Long.parseLong(Integer.toHexString(counter | 0x100).substring(1).toUpperCase() + "000000", 16));
                                foreground = Image.createRGBImage(pixels, foreground.getWidth(), foreground.getHeight(), true);
                            }
                            if (!MansionCanvas.transitioning) {
                                counter -= 2;
                            }
                        } else {
                            counter = 120;
                            phase = 2;
                        }
                        return true;
                    } else if (phase == 2) {
                        if (!MansionCanvas.transitioning) {
                            if (counter > 0) {
                                counter--;
                            } else {
                                counter = 256;
                                phase = 3;
                            }
                        }
                    } else if (phase == 3) {
                        if (variant == 1) {
                            graphics.drawImage(overlay, 150, 189, Graphics.LEFT | Graphics.TOP);
                        } else if (variant == 2) {
                            graphics.drawImage(overlay, 112, 128, Graphics.LEFT | Graphics.TOP);
                        }

                        if (counter > 0) {
                            if (counter % 10 == 0) {
                                pixels = new int[overlay.getWidth() * overlay.getHeight()];
                                overlay.getRGB(pixels, 0, overlay.getWidth(), 0, 0, overlay.getWidth(), overlay.getHeight());
                                ImageEffects.setAlpha(pixels, counter);
                                // The overlay has only its alpha set, matching the single pass
                                // loadStage(6) gave it.
                                overlay = Image.createRGBImage(pixels, overlay.getWidth(), overlay.getHeight(), true);
                            }
                            if (!MansionCanvas.transitioning) {
                                counter -= 2;
                            }
                        } else {
                            // Only a 20-call pause follows before the foreground fade.
                            counter = 20;
                            phase = 4;
                        }
                        return true;
                    } else if (phase == 4) {
                        if (!MansionCanvas.transitioning) {
                            if (counter > 0) {
                                counter--;
                            } else {
                                counter = 200;
                                phase = 1;
                            }
                        }
                    }
                }
                break;

            case 7:
                graphics.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
                if (!skip) {
                    // Same loop as stages 3 and 4: a foreground fade from 200 and a 120-call wait,
                    // with no overlay.
                    if (phase == 1) {
                        if (variant == 1) {
                            graphics.drawImage(foreground, 173, 138, Graphics.LEFT | Graphics.TOP);
                        } else if (variant == 2) {
                            graphics.drawImage(foreground, 126, 105, Graphics.LEFT | Graphics.TOP);
                        }
                        if (counter > 0) {
                            if (counter % 10 == 0) {
                                pixels = new int[foreground.getWidth() * foreground.getHeight()];
                                foreground.getRGB(pixels, 0, foreground.getWidth(), 0, 0, foreground.getWidth(), foreground.getHeight());
                                ImageEffects.setAlpha(pixels, counter);
                                ImageEffects.replaceColor(pixels, 0, (int)Long.parseLong(Integer.toHexString(counter | 0x100).substring(1).toUpperCase() + "000000", 16));
                                foreground = Image.createRGBImage(pixels, foreground.getWidth(), foreground.getHeight(), true);
                            }

                            if (!MansionCanvas.transitioning) {
                                counter -= 2;
                            }
                        } else {
                            counter = 120;
                            phase = 2;
                        }
                        return true;
                    } else if (phase == 2) {
                        if (!MansionCanvas.transitioning) {
                            if (counter > 0) {
                                counter--;
                            } else {
                                counter = 200;
                                phase = 1;
                            }
                        }
                    }
                }
                break;

            case 8:
                graphics.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
                if (!skip) {
                    // Reached from phase 4 with counter at 256. This fade only sets alpha and does
                    // no colour replacement, unlike loadStage(8), which also replaced a colour
                    // with a white one.
                    if (phase == 1) {
                        if (variant == 1) {
                            graphics.drawImage(foreground, 122, 100, Graphics.LEFT | Graphics.TOP);
                        } else if (variant == 2) {
                            graphics.drawImage(foreground, 90, 75, Graphics.LEFT | Graphics.TOP);
                        }
                        if (counter > 0) {
                            if (counter % 10 == 0) {
                                pixels = new int[foreground.getWidth() * foreground.getHeight()];
                                foreground.getRGB(pixels, 0, foreground.getWidth(), 0, 0, foreground.getWidth(), foreground.getHeight());
                                ImageEffects.setAlpha(pixels, counter);
                                foreground = Image.createRGBImage(pixels, foreground.getWidth(), foreground.getHeight(), true);
                            }
                            if (!MansionCanvas.transitioning) {
                                counter -= 2;
                            }
                        } else {
                            counter = 20;
                            phase = 2;
                        }
                        return true;
                    } else if (phase == 2) {
                        if (!MansionCanvas.transitioning) {
                            if (counter > 0) {
                                counter--;
                            } else {
                                counter = 256;
                                phase = 3;
                            }
                        }
                    } else if (phase == 3) {
                        // Stage 8 opens with this overlay fade after its first 100-call wait,
                        // because phase 2 leads to phase 3.
                        if (variant == 1) {
                            graphics.drawImage(overlay, 48, 145, Graphics.LEFT | Graphics.TOP);
                        } else if (variant == 2) {
                            graphics.drawImage(overlay, 30, 101, Graphics.LEFT | Graphics.TOP);
                        }
                        if (counter > 0) {
                            if (counter % 10 == 0) {
                                pixels = new int[overlay.getWidth() * overlay.getHeight()];
                                overlay.getRGB(pixels, 0, overlay.getWidth(), 0, 0, overlay.getWidth(), overlay.getHeight());
                                ImageEffects.setAlpha(pixels, counter);
                                overlay = Image.createRGBImage(pixels, overlay.getWidth(), overlay.getHeight(), true);
                            }
                            if (!MansionCanvas.transitioning) {
                                counter -= 2;
                            }
                        } else {
                            counter = 20;
                            phase = 4;
                        }
                        return true;
                    } else if (phase == 4) {
                        if (!MansionCanvas.transitioning) {
                            if (counter > 0) {
                                counter--;
                            } else {
                                counter = 256;
                                phase = 1;
                            }
                        }
                    }
                }
                break;

            case 9:
                graphics.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
                if (!skip) {
                    // The foreground fade passes black replacement colours, while loadStage(9)
                    // used a white one; the overlay fade in phase 3 sets only alpha.
                    if (phase == 1) {
                        if (variant == 1) {
                            graphics.drawImage(foreground, 174, 152, Graphics.LEFT | Graphics.TOP);
                        } else if (variant == 2) {
                            graphics.drawImage(foreground, 130, 116, Graphics.LEFT | Graphics.TOP);
                        }
                        if (counter > 0) {
                            if (counter % 10 == 0) {
                                pixels = new int[foreground.getWidth() * foreground.getHeight()];
                                foreground.getRGB(pixels, 0, foreground.getWidth(), 0, 0, foreground.getWidth(), foreground.getHeight());
                                ImageEffects.setAlpha(pixels, counter);
                                ImageEffects.replaceColor(pixels, 0, (int)Long.parseLong(Integer.toHexString(counter | 0x100).substring(1).toUpperCase() + "000000", 16));
                                foreground = Image.createRGBImage(pixels, foreground.getWidth(), foreground.getHeight(), true);
                            }
                            if (!MansionCanvas.transitioning) {
                                counter -= 2;
                            }
                        } else {
                            counter = 20;
                            phase = 2;
                        }
                        return true;
                    } else if (phase == 2) {
                        if (!MansionCanvas.transitioning) {
                            if (counter > 0) {
                                counter--;
                            } else {
                                counter = 256;
                                phase = 3;
                            }
                        }
                    } else if (phase == 3) {
                        if (variant == 1) {
                            graphics.drawImage(overlay, 134, 94, Graphics.LEFT | Graphics.TOP);
                        } else if (variant == 2) {
                            graphics.drawImage(overlay, 104, 67, Graphics.LEFT | Graphics.TOP);
                        }
                        if (counter > 0) {
                            if (counter % 10 == 0) {
                                pixels = new int[overlay.getWidth() * overlay.getHeight()];
                                overlay.getRGB(pixels, 0, overlay.getWidth(), 0, 0, overlay.getWidth(), overlay.getHeight());
                                ImageEffects.setAlpha(pixels, counter);
                                overlay = Image.createRGBImage(pixels, overlay.getWidth(), overlay.getHeight(), true);
                            }
                            if (!MansionCanvas.transitioning) {
                                counter -= 2;
                            }
                        } else {
                            counter = 20;
                            phase = 4;
                        }
                        return true;
                    } else if (phase == 4) {
                        if (!MansionCanvas.transitioning) {
                            if (counter > 0) {
                                counter--;
                            } else {
                                counter = 256;
                                phase = 1;
                            }
                        }
                    }
                }
                break;

            case 10:
                graphics.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
                if (!skip) {
                    if (phase == 1) {
                        if (variant == 1) {
                            graphics.drawImage(foreground, 26, 10, Graphics.LEFT | Graphics.TOP);
                        } else if (variant == 2) {
                            graphics.drawImage(foreground, 15, 9, Graphics.LEFT | Graphics.TOP);
                        }
                        // Stage 10 does no pixel rebuilding; counter only times how long each
                        // sprite stays. From 30 it reaches 0 after 15 steps, and from 256 after
                        // 128; the next call then switches phase. Stage 10 has no phase 2, so this
                        // phase leads straight to phase 3.
                        if (counter > 0) {
                            if (!MansionCanvas.transitioning) {
                                counter -= 2;
                            }
                        } else {
                            counter = 256;
                            phase = 3;
                        }
                        return true;
                    } else if (phase == 3) {
                        // The overlay is drawn with its alpha from loadStage(10), for 128 steps
                        // from 256.
                        if (variant == 1) {
                            graphics.drawImage(overlay, 20, 32, Graphics.LEFT | Graphics.TOP);
                        } else if (variant == 2) {
                            graphics.drawImage(overlay, 13, 22, Graphics.LEFT | Graphics.TOP);
                        }
                        if (counter > 0) {
                            if (!MansionCanvas.transitioning) {
                                counter -= 2;
                            }
                        } else {
                            counter = 20;
                            phase = 4;
                        }
                        return true;
                    } else if (phase == 4) {
                        // A 20-call pause, after which the foreground phase restarts with counter
                        // at 256 rather than the first 30.
                        if (!MansionCanvas.transitioning) {
                            if (counter > 0) {
                                counter--;
                            } else {
                                counter = 256;
                                phase = 1;
                            }
                        }
                    }
                }
                break;
        }
        // Also reached when skip is true, because all sprite returns sit inside the !skip blocks.
        return false;
    }

    /**
     * Preloads the scrolling background image for the specified frame/stage.
     * Only loads the image if it is not already loaded.
     */
    protected final void preloadScroll(byte stage) {
        // The stages are paired, and each pair loads the background file that loadStage uses for
        // the odd stage of the pair: bg05 for 2 and 3, bg07 for 4 and 5, bg09 for 6 and 7, and
        // bg11 for 8 and 9. A load is skipped while scrollImage is non-null, so an image left over
        // from an unfinished scroll stays in place.
        switch (stage) {
            case 2: case 3:
                if (scrollImage == null) {
                    try {
                        scrollImage = Image.createImage("/bg05.png");
                    } catch (Exception ex) {
                    }
                }
                break;
            case 4: case 5:
                if (scrollImage == null) {
                    try {
                        scrollImage = Image.createImage("/bg07.png");
                    } catch (Exception ex) {
                    }
                }
                break;
            case 6: case 7:
                if (scrollImage == null) {
                    try {
                        scrollImage = Image.createImage("/bg09.png");
                    } catch (Exception ex) {
                    }
                }
                break;
            case 8: case 9:
                if (scrollImage == null) {
                    try {
                        scrollImage = Image.createImage("/bg11.png");
                    } catch (Exception ex) {
                    }
                }
                break;
            // Stages 1, 10 and any other number load nothing.
            default:
                break;
        }
    }

    /**
     * Sets the initial scroll offset and limit for the scrolling background.
     */
    protected static void setScrollOffset(int value) {
        // Both fields are static, so this start value also fixes where the scroll ends: even
        // stages count from value down to -value, and odd stages from value down to 0.
        offset = value;
        limit = value;
    }

    /**
     * Draws the scrolling background for the specified frame/stage.
     * Returns true if scrolling is still in progress, false if finished.
     */
    protected final boolean drawScroll(byte stage) {
        // Each call draws one frame and moves offset one step toward its end; the caller keeps
        // calling while it returns true. Stage numbers without a case draw nothing and always
        // return true.
        switch (stage) {
            case 2: case 4: case 6: case 8:
                if (background != null) {
                    // The background is placed exactly one canvas width left of scrollImage. With
                    // width 240 and a start value of 60, offset 60 puts scrollImage at 120 and
                    // background at -120, while offset 0 puts scrollImage at 0 and background at
                    // -240.
                    graphics.drawImage(background, (Math.abs(offset) << 1) - width, 0, Graphics.LEFT | Graphics.TOP);
                }
                if (scrollImage != null) {
                    graphics.drawImage(scrollImage, Math.abs(offset) << 1, 0, Graphics.LEFT | Graphics.TOP);
                }
                // Because the x positions use the absolute value of offset, even stages, which run
                // on to -limit, move the images one way and then back. With start value 60, offset
                // -60 gives the same positions as offset 60.
                if (offset > -limit) {
                    offset--;
                } else {
                    // On the final call the frame is drawn but offset does not move. Clearing
                    // scrollImage lets the next preloadScroll load a new image.
                    scrollImage = null;
                    return false;
                }
                break;
            case 3: case 5: case 7: case 9:
                if (background != null) {
                    graphics.drawImage(background, (Math.abs(offset) << 1) - width, 0, Graphics.LEFT | Graphics.TOP);
                }
                if (scrollImage != null) {
                    graphics.drawImage(scrollImage, Math.abs(offset) << 1, 0, Graphics.LEFT | Graphics.TOP);
                }
                // Odd stages end at offset 0, with scrollImage at x 0 and background at -width.
                if (offset > 0) {
                    offset--;
                } else {
                    scrollImage = null;
                    return false;
                }
                break;
            default:
                break;
        }
        // Still scrolling, or a stage number with no scroll case.
        return true;
    }
}
