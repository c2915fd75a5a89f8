/*
 * Runs a MIDP photo game on one Canvas. paint() is both the render loop and the state machine: it
 * switches on the byte state and calls handleInput() at the end of every branch, so keys gathered
 * by keyPressed() are consumed once per frame. Each screen loads its images the first time it sees
 * initPending set and then clears the flag; changing screens means setting state and raising
 * initPending again. Story pages are read one line at a time from a per-language text file and
 * drawn into a box that unrolls as textTimer falls. Camera levels let IntroAnimation draw the
 * scene, while this class draws the viewfinder, shutter bar and result text, with levelTable
 * giving each level's target and time.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

// 主游戏画面：标题、菜单、剧情、拍照和结局都在这里绘制。
public final class MansionCanvas extends Canvas {                                              // 继承 Canvas

    /**
     * Used here only to call destroyApp when the menu's exit entry is confirmed.
     */
    private HauntingMansion mansionApp = null;                 // 主 MIDlet
    private static Display display = null;                     // 设备屏幕对象
    /**
     * Screen selector read by paint(): -4 logo, -3 language choice, -2 intro effect, -1 music
     * question, 0 title menu, 1 and 3 story pages, 2 camera level, 97 pause box, 98 level-clear
     * fade, 99 game over.
     */
    private byte state = -4;                                   // 当前主状态
    /**
     * Story page; drawTextBox reads text line storyIndex + 1. Fixed pages carry extra behaviour:
     * 9, 13, 21, 26, 64 and 67 change the background, 26 to 34 run the camera tutorial, 35 starts
     * level 1, and 41, 46, 52 and 58 lead into scrolls. Paging stops at 71 and returns to the
     * menu.
     */
    private byte storyIndex = 0;                               // 当前剧情行号
    /**
     * Written on entering pause (97) and read back on resume, so only states 1 and 2 are ever
     * saved here.
     */
    private byte prevState = -99;                              // 暂停前的状态
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL); // 统一字体
    private int fontHeight = font.getHeight();                 // 字体高度
    /**
     * Every state branch tests this, loads its resources and clears it. Any code that changes
     * state sets it so the new screen reloads.
     */
    private boolean initPending = true;                        // 当前状态是否待初始化
    private Image bgImage = null;                              // 背景图
    private Image overlayImage = null;                         // 叠加图
    private Image sceneImage = null;                           // 场景图
    private Image flashImage = null;                           // 闪光图等临时图
    private Image noImage = null;                              // “no” 按钮图
    /**
     * Counts paint frames, not time, so the logo stays for 100 repaints.
     */
    private byte splashTimer = 100;                            // logo 停留时间
    /**
     * Bit set built by keyPressed and cleared by handleInput at the end of each frame, so presses
     * between two paints are merged.
     */
    private int keyFlags;                                      // 按键标志位
    /**
     * Cumulative character counts of the wrapped lines: lines of 5 and 4 characters give {5, 9}.
     */
    private int[] lineOffsets = null;                          // 拆行后 offset 表
    /**
     * 1 selects English strings, 2 and 3 Chinese in simplified and traditional characters, 4 Malay
     * words. It also picks the story file /data00<language>.txt and, for 1 to 3, the title image.
     */
    private static int language = 1;                           // 当前语言
    private String[] textLines = null;                         // 文本框每一行
    private boolean textLoaded = false;                        // 文本是否已读入
    /**
     * Sub-mode inside state 2: 0 shooting, 1 story text over the scene, -1 scrolling between
     * scenes.
     */
    private byte mode = 1;                                     // 当前文本/相机模式
    private Image textImage = null;                            // 文本框图片
    private Graphics textGraphics = null;                      // 文本绘图上下文
    private String textContent = null;                         // 文本原始内容
    private int textHeight = 0;                                // 文本框高度
    /**
     * Shared frame counter, reused by most states: it unrolls the text box, paces fades every 10
     * frames, times the menu letter wave and delays the end of stage 10. A state that uses it sets
     * it on entry.
     */
    private int textTimer = 0;                                 // 文本计时器
    private boolean barForward = true;                         // 拍摄条移动方向
    private boolean backToMenuSelected = true;                 // 为 true 时选中“Back To Menu”
    /**
     * Shutter bar cell, 0 to 8; cell 4 is the centre, and a press there takes the photo.
     */
    private byte barPos = 0;                                   // 拍摄条当前位置
    private byte shakeX = 0;                                   // 相机抖动 x
    private byte shakeY = 0;                                   // 相机抖动 y
    /**
     * Set to 100 when a photo is taken and lowered once per frame: at 100 the shutter sound plays,
     * above 90 the flash image is drawn, and at 99 a good shot is counted.
     */
    private byte flashTimer = 0;                               // 闪光结果倒计时
    /**
     * 0 means the camera is ready. Each confirm press lowers it by one, and once cooldown reaches
     * 0 it climbs back by one per frame up to 10, so the player has to press repeatedly to bring
     * it down.
     */
    private byte reloadTimer = 10;                             // 相机临时禁用时间
    /**
     * Frames left before the camera resets. Arming the shutter sets 240 and a reload press sets
     * 20; drawViewfinder lowers it each frame.
     */
    private int cooldown = 0;                                  // “可以再次使用相机”的延迟
    /**
     * Highlighted row on the language screen, kept in 1..4 by wrap-around, and copied into
     * language on confirm.
     */
    private byte menuIndex = 1;                                // 语言选择项
    /**
     * Makes the shutter bar move one cell every second frame.
     */
    private byte tick = 0;                                     // 滑块辅助计时
    /**
     * Current level, 1 to 10. It indexes levelTable for 1 to 9 and picks IntroAnimation scenes and
     * story pages.
     */
    private byte stage = 1;                                    // 当前关卡
    private boolean fired = false;                             // 是否已拍一张
    /**
     * While true, the pause key is ignored in states 1 and 2, and confirm is ignored in the pause
     * box.
     */
    private boolean fadeActive = true;                         // 是否启用渐变效果
    private boolean photoGood = false;                         // 照片“是否成功”
    /**
     * True while a photo result is showing. drawViewfinder and setupLevel clear it, and the
     * unlocked tutorial viewfinder forces it on.
     */
    protected static boolean transitioning = false;                  // 是否正在播放拍照结果
    private String[] resultMessages = null;                    // “好/失败”文本
    /**
     * One sprite shared by two uses: the menu and game-over letters from ww.png (5 by 6 frames,
     * frame = letter minus 'a') and the three-frame camera icon. Several transitions null it so
     * that the next screen builds the one it needs.
     */
    private Sprite letterSprite = null;                        // 字母精灵
    private IntroAnimation scene = null;                       // 动画场景管理器
    private ImageEffects effects = null;                       // 图像效果
    private SoundPlayer bgmPlayer = null;                      // 背景音乐
    private SoundPlayer sfxPlayer = null;                      // 拍照/叫声
    /**
     * Pairs per level 1..9, holding the shot target and then the time. Level 3 reads indices 4 and
     * 5, giving 4 shots in 80 time units.
     */
    private byte[] levelTable = new byte[] { 4, 100, 4, 90, 4, 80, 5, 80, 5, 70, 6, 60, 6, 60, 6, 50, 6, 45 };// 关卡参数表
    private byte timeLeft = 100;                               // 当前关卡剩余时间
    private byte maxShots = 3;                                 // 当前关卡要拍的鬼影数量
    private byte shotsTaken = 0;                               // 已拍成功数量
    /**
     * Reloads to 33 and counts down, so timeLeft drops once every 34 frames of shooting.
     */
    private byte secondTimer = 0;                              // 计时辅助
    /**
     * Left x of "Back To Menu" and "Resume" in the pause box; both red markers are placed from the
     * first value.
     */
    private int[] menuXs = new int[2];                         // menu位置
    private byte menuSelection = 0;                            // 菜单文字是哪个
    private byte letterIndex = 0;                              // 字母动画进度
    /**
     * Set by setupLevel so the vibrate (and the stage 10 scream) fires once, the first frame
     * drawFrame reports true.
     */
    private boolean screamPending = false;                     // 是否准备播放叫声
    private boolean musicOn = false;                           // 音乐是否打开
    /**
     * Drawn letter by letter with frame = char minus 97, so entries must hold only lowercase a to
     * z.
     */
    private String[] menuItems = new String[] { "playgame", "language", "music", "exit" };// 菜单词条
    
    public MansionCanvas(HauntingMansion mansionApp, Display display) {
        this.mansionApp = mansionApp;                          // 保存主 MIDlet
        MansionCanvas.display = display;                       // 保存 Display
        // Placeholder so bgImage is never null; if /logo.png fails to load, the logo screen draws
        // this blank image instead.
        bgImage = Image.createImage(getWidth(), getHeight());  // 先创建一张全屏图
    }
    
    public final void paint(Graphics graphics) {                           // paint() 是整个游戏的主渲染入口，最终调用 drawViewfinder / drawTextBox / IntroAnimation.drawFrame
        switch(state) {
            case -4:
                graphics.setColor(0);
                graphics.fillRect(0, 0, getWidth(), getHeight());            // 清空屏幕
                
                if(initPending) {                                       // 首次进入 logo

                    initPending = false;
                    try {
                        bgImage = Image.createImage("/logo.png");// 加载 logo
                    } catch(Exception exception) { }
                }
                // The offsets centre the image by hand.
                graphics.drawImage(bgImage, (getWidth() - bgImage.getWidth()) / 2, (getHeight() - bgImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);// 居中绘制
                // Once the countdown reaches zero the screen moves on by itself; a confirm key
                // skips it sooner.
                if(splashTimer > 0) splashTimer--;
                else {
                    splashTimer = 10;
                    state = -3;                        // 进入语言选择
                    initPending = true;
                }
                handleInput();                                      // 处理输入
                break;

            case -3:
                // 语言选择界面
                graphics.setColor(0);
                graphics.fillRect(0, 0, getWidth(), getHeight());
                if(initPending) {
                    initPending = false;
                    try {
                        sceneImage = Image.createImage("/asklang.png");
                        flashImage = Image.createImage("/lang.png");
                    } catch(Exception exception) { }
                }
                graphics.drawImage(sceneImage, (getWidth() - sceneImage.getWidth()) / 2, 20, Graphics.LEFT | Graphics.TOP);
                graphics.drawImage(flashImage, (getWidth() - flashImage.getWidth()) / 2, (getHeight() - sceneImage.getHeight()) / 2 + sceneImage.getHeight() - 20, Graphics.LEFT | Graphics.TOP);
                graphics.setColor(0xffff00);
                // The yellow frame moves down 24 px per step of menuIndex, so rows 1 to 4 sit 0,
                // 24, 48 and 72 px below the first row.
                graphics.drawRoundRect((getWidth() - flashImage.getWidth()) / 2 - 2, (getHeight() - sceneImage.getHeight()) / 2 + sceneImage.getHeight() - 24 + (menuIndex - 1) * 24, flashImage.getWidth() + 2, 20, 10, 10);
                handleInput();
                break;

            case -2:
                graphics.setColor(0);                               // 黑色
                graphics.fillRect(0, 0, getWidth(), getHeight());
                if(initPending) {

                    initPending = false;
                    if(effects == null) {

                        // Built once per visit; it is set to null when it stops running, so a
                        // later visit to state -2 starts a fresh one.
                        effects = new ImageEffects(graphics, getWidth(), getHeight(), language);
                        effects.start();
                    }
                }
                if(!effects.isRunning()) {
                    state = -1;        // 开场动画结束后，进入 voice 界面
                    initPending = true;
                    effects = null;
                }
                handleInput();
                break;

            case -1:
                // 音乐选择界面
                graphics.setColor(0);
                graphics.fillRect(0, 0, getWidth(), getHeight());
                // Runs every frame here, so resultMessages always match the language chosen just
                // before.
                setupMenuText();                                    // 生成结果文本
                if(initPending) {
                    initPending = false;
                    try {
                        sceneImage = Image.createImage("/voice.png");
                        flashImage = Image.createImage("/yes.png");
                        noImage = Image.createImage("/no.png");
                    } catch(Exception exception) { }
                }
                graphics.drawImage(sceneImage, (getWidth() - sceneImage.getWidth()) / 2, (getHeight() - sceneImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                graphics.drawImage(flashImage, 2, getHeight() - flashImage.getHeight() - 2, Graphics.LEFT | Graphics.TOP);
                graphics.drawImage(noImage, getWidth() - noImage.getWidth() - 2, getHeight() - noImage.getHeight() - 2, Graphics.LEFT | Graphics.TOP);
                handleInput();
                break;

            case 0:
                if(initPending) {

                    initPending = false;
                    try {
                        bgImage = Image.createImage("/cover1.png");
                        // Languages 2 and 3 share /title2.png; 1 and 4 use their own number.
                        sceneImage = Image.createImage("/title" + (language == 3 ? 2 : language) + ".png");
                        flashImage = Image.createImage("/ww.png");// 创建菜单字母 sprite
                        // ww.png is cut into 5 columns and 6 rows of letter frames.
                        letterSprite = new Sprite(flashImage, flashImage.getWidth() / 5, flashImage.getHeight() / 6);
                        flashImage = null;
                    } catch(Exception exception) { }
                }
                graphics.drawImage(bgImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                graphics.drawImage(sceneImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                // Letter wave: letterIndex advances every third frame (the timer reloads to 2),
                // the letter at that index is raised 3 px, and after the last letter it restarts
                // at 0. Left and right reset it when the word changes.
                if(letterIndex < menuItems[menuSelection].length()) {
                    if(textTimer > 0) textTimer--;
                    else {
                        textTimer = 2;
                        letterIndex++;
                    }
                    char[] chars = menuItems[menuSelection].toCharArray();
                    // The word is centred. For "exit" with 12 px letters on a 240 px screen, x =
                    // (240 - 48) / 2 = 96.
                    int x = (getWidth() - chars.length * letterSprite.getWidth()) / 2;
                    int y = getHeight() - letterSprite.getHeight() - fontHeight;
                    // Runs i from -(n-1) to n-1 and uses Math.abs(i), so each letter's position
                    // and frame depend only on its index.
                    for(int i = -chars.length + 1; i < chars.length; i++) {

                        int abs = Math.abs(i);
                        letterSprite.setFrame(chars[abs] - 97);
                        letterSprite.setPosition(x + letterSprite.getWidth() * abs, y - (abs == letterIndex? 3 : 0));
                        letterSprite.paint(graphics);
                    }
                    if(letterIndex == menuItems[menuSelection].length()) letterIndex = 0;
                }
                handleInput();
                break;

            case 1:
                drawScene(graphics);
                handleInput();
                break;

            case 2:         // 相机画面

                graphics.setFont(font);
                if(initPending) {
                    // Loads the shutter sound and replaces letterSprite with the camera icon
                    // before the scene is built.
                    startCamera();
                    initPending = false;
                    if(scene == null) scene = new IntroAnimation(graphics, getWidth(), getHeight());
                    try {

                        // On the first page of stages 3, 5, 7 and 9 the previous stage's scene is
                        // loaded, so the scroll starts from where the player was. For example
                        // stage 3 at page 41 loads scene 2.
                        if(stage == 3 && storyIndex == 41 || stage == 5 && storyIndex == 46 || stage == 7 && storyIndex == 52 || stage == 9 && storyIndex == 58) scene.loadStage((byte)(stage - 1));
                        else scene.loadStage(stage);
                    } catch(Exception exception) { }
                }
                if(textTimer > 0)  textTimer--;
                if(mode == 0) {

                    // The flag drawFrame returns becomes photoGood, which decides whether a photo
                    // taken now counts.
                    photoGood = scene.drawFrame(stage, false);
                    // Fires once per level: the first time photoGood is true after setupLevel, the
                    // phone vibrates for 500 ms.
                    if(photoGood && screamPending) {
                        screamPending = false;
                        display.vibrate(500);
                        if(stage == 10) {
                            if(sfxPlayer != null) {
                                // A player is reused only when it already holds the scream (mode
                                // 2); otherwise a new one is built.
                                if(sfxPlayer.mode != 2) {

                                    sfxPlayer = new SoundPlayer();
                                    sfxPlayer.loadSound("/scream1s.wav", 1, 2);
                                }
                            }
                            else {
                                sfxPlayer = new SoundPlayer();
                                sfxPlayer.loadSound("/scream1s.wav", 1, 2);
                            }
                            if(musicOn && sfxPlayer != null) sfxPlayer.play();
                        }
                    }
                    // secondPassed is true on one frame out of every 34.
                    boolean secondPassed = false;
                    if(secondTimer > 0) secondTimer--;
                    else {
                        secondTimer = 33;
                        secondPassed = true;
                    }
                    if(secondPassed) {
                        if(timeLeft > 0) timeLeft--;
                        else {
                            // Running out of time leads to game over; from there the player can
                            // replay the same stage.
                            state = 99;          // 时间耗尽后进入 game over
                            initPending = true;
                        }
                    }
                    if(stage < 10) drawViewfinder(graphics, true, 1);
                    else
                    if(stage == 10 && textTimer == 0) {

                        state = 1;
                        initPending = true;
                        fadeActive = true;
                        textLoaded = false;
                        storyIndex++;
                    }

                }
                else
                if(mode == 1) {


                    photoGood = scene.drawFrame(stage, true);
                    drawTextBox(graphics);
                }
                else
                if(mode == -1) {


                    // The scroll entry page is advanced exactly once here, so this setup runs only
                    // on the first scroll frame; the half-width offset is passed to IntroAnimation
                    // before the scroll is preloaded.
                    if(storyIndex == 41 || storyIndex == 46 || storyIndex == 52 || storyIndex == 58) {


                        storyIndex++;
                        IntroAnimation.setScrollOffset(getWidth() / 2);
                        scene.preloadScroll(stage);
                    }
                    // When drawScroll returns false the level begins. Odd stages also
                    // re-initialise, because storyIndex has moved on (41 to 42, for example), so
                    // loadStage now loads the stage's own scene.
                    if(!scene.drawScroll(stage))
                        if(stage == 3 || stage == 5 || stage == 7 || stage == 9) {
                            setupLevel(stage);
                            initPending = true;
                        }
                        else setupLevel(stage);
                }
                graphics.setColor(0);
                // Black strip one text line plus 4 px tall, behind the level, time and shot
                // counters.
                graphics.fillRect(0, 0, getWidth(), fontHeight + 4);
                graphics.setColor(0xaaaaaa);
                String levelText = null;
                if(language == 1) levelText = "Level:" + stage + " Time:" + timeLeft + " Shot:" + shotsTaken + "/" + maxShots;
                else
                if(language == 2) levelText = "第" + stage + "关  时间:" + timeLeft + " 鬼照片:" + shotsTaken + "/" + maxShots;
                else
                if(language == 3) levelText = "第" + stage + "關  時間:" + timeLeft + " 鬼照片:" + shotsTaken + "/" + maxShots;
                else
                if(language == 4) levelText = "Level:" + stage + " Masa:" + timeLeft + " FotoHantu:" + shotsTaken + "/" + maxShots;
                graphics.drawString(levelText, 2, 2, 0);
                handleInput();
                break;

            case 3:
                if(textTimer > 0) textTimer--;
                drawScene(graphics);
                handleInput();
                break;

            case 97:
                if(textTimer > 0) textTimer--;
                if(initPending) {
                    initPending = false;
                    try {
                        int boxWidth = getWidth();
                        // Box holds two lines of text plus 6 px of padding, at full screen width.
                        overlayImage = Image.createImage(boxWidth, (fontHeight << 1) + 6);
                        Graphics overlayGraphics = overlayImage.getGraphics();
                        overlayGraphics.setColor(0);
                        overlayGraphics.fillRect(0, 0, overlayImage.getWidth(), getHeight());
                        String menuText1 = "Back To Menu";
                        String menuText2 = "Resume";
                        // Each label is centred on its own; the x values are reused for the
                        // markers.
                        menuXs[0] = (boxWidth - font.charsWidth(menuText1.toCharArray(), 0, menuText1.length())) / 2;
                        menuXs[1] = (boxWidth - font.charsWidth(menuText2.toCharArray(), 0, menuText2.length())) / 2;
                        overlayGraphics.setColor(0xffffff);
                        overlayGraphics.drawString(menuText1, menuXs[0], 2, 0);
                        overlayGraphics.drawString(menuText2, menuXs[1], fontHeight + 4, 0);
                        int[] pixels = new int[overlayImage.getWidth() * overlayImage.getHeight()];
                        overlayImage.getRGB(pixels, 0, overlayImage.getWidth(), 0, 0, overlayImage.getWidth(), overlayImage.getHeight());
                        // The box is built at fade level 0. With textTimer at 40, the check below
                        // runs at 40, 30, 20, 10 and 0 with levels 0, 10, 20, 30 and 40.
                        ImageEffects.fade(pixels, 0);
                        overlayImage = Image.createRGBImage(pixels, overlayImage.getWidth(), overlayImage.getHeight(), true);
                        textTimer = 40;
                        fadeActive = true;
                    } catch(Exception exception) {}
                }
                if(textTimer % 10 == 0 && fadeActive) {
                    int[] rgbData = new int[overlayImage.getWidth() * overlayImage.getHeight()];
                    overlayImage.getRGB(rgbData, 0, overlayImage.getWidth(), 0, 0, overlayImage.getWidth(), overlayImage.getHeight());
                    ImageEffects.fade(rgbData, 40 - textTimer);
                    overlayImage = Image.createRGBImage(rgbData, overlayImage.getWidth(), overlayImage.getHeight(), true);
                    if(textTimer == 0) fadeActive = false;
                }   
                if(overlayImage != null) graphics.drawImage(overlayImage, (getWidth() - overlayImage.getWidth()) / 2, (getHeight() - overlayImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                if(textTimer == 0) {

                    // The marker appears only after the fade ends; it is a square one font height
                    // wide, left of the top label.
                    graphics.setColor(0xff0000);
                    // backToMenuSelected marks the top row; otherwise the marker sits on Resume.
                    if(backToMenuSelected) graphics.fillRect(menuXs[0] - 2- fontHeight, (getHeight() - overlayImage.getHeight()) / 2 + 2, fontHeight, fontHeight);
                    else graphics.fillRect(menuXs[0] - 2- fontHeight, (getHeight() - overlayImage.getHeight()) / 2 + fontHeight + 4, fontHeight, fontHeight);
                }
                handleInput();
                break;

            case 98:
                if(textTimer > 0) textTimer--;
                if(initPending) {
                    initPending = false;
                    try {
                        // An existing overlay is kept, and only the timer and fade flag are reset.
                        if(overlayImage == null) {
                            overlayImage = Image.createImage(getWidth(), getHeight());
                            Graphics overlayGraphics = overlayImage.getGraphics();
                            overlayGraphics.setColor(0);
                            overlayGraphics.fillRect(0, 0, getWidth(), getHeight());
                            int[] rgbData = new int[overlayImage.getWidth() * overlayImage.getHeight()];
                            overlayImage.getRGB(rgbData, 0, overlayImage.getWidth(), 0, 0, overlayImage.getWidth(), overlayImage.getHeight());
                            ImageEffects.fade(rgbData, 0);
                            overlayImage = Image.createRGBImage(rgbData, overlayImage.getWidth(), overlayImage.getHeight(), true);
                        }
                        textTimer = 150;
                        fadeActive = true;
                    } catch(Exception exception) {}
                }
                if(textTimer % 10 == 0 && fadeActive) {                    
                    int[] rgbData = new int[overlayImage.getWidth() * overlayImage.getHeight()];
                    overlayImage.getRGB(rgbData, 0, overlayImage.getWidth(), 0, 0, overlayImage.getWidth(), overlayImage.getHeight());
                    // textTimer goes from 150 to 0, so the level goes from 0 to 50 in steps of 10
                    // / 3 per 10 frames (150 gives 0, 120 gives 10, 0 gives 50).
                    ImageEffects.fade(rgbData, 50 - textTimer / 3);
                    overlayImage = Image.createRGBImage(rgbData, overlayImage.getWidth(), overlayImage.getHeight(), true);
                    if(textTimer == 0) {
                        fadeActive = false;
                        overlayImage = null;
                    }
                }
                if(overlayImage != null) graphics.drawImage(overlayImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                // When the fade ends, the next stage begins on its story text in camera state 2.
                if(textTimer == 0) {
                    state = 2;
                    initPending = true;
                    flashTimer = 0;
                    transitioning = false;
                    reloadTimer = 10;
                    stage++;
                    // For stage 10 setupLevel skips the table, so timeLeft and maxShots keep their
                    // previous values.
                    if(stage <= 10) setupLevel(stage);
                    // setupLevel sets mode 0, and each branch below switches it back to 1 so the
                    // stage opens on its story page.
                    if(stage == 2) {
                        mode = 1;
                        storyIndex = 39;
                        textLoaded = false;
                    }
                    else
                    if(stage == 3) {
                        mode = 1;
                        storyIndex = 41;
                        textImage = null;
                    }
                    else
                    if(stage == 4) {
                        mode = 1;
                        storyIndex = 43;
                        textLoaded = false;
                    }
                    else
                    if(stage == 5) {
                        mode = 1;
                        storyIndex = 46;
                        textImage = null;
                    }
                    else
                    if(stage == 6) {
                        mode = 1;
                        storyIndex = 48;
                        textLoaded = false;
                    }
                    else
                    if(stage == 7) {
                        mode = 1;
                        storyIndex = 52;
                        textImage = null;
                    }
                    else
                    if(stage == 8) {
                        mode = 1;
                        storyIndex = 54;
                        textLoaded = false;
                    }
                    else
                    if(stage == 9) {
                        mode = 1;
                        storyIndex = 58;
                        textImage = null;
                    }
                    else {
                        mode = 1;
                        storyIndex = 60;
                        textLoaded = false;
                    }
                }
                handleInput();
                break;

            case 99:
                if(textTimer > 0) textTimer--;
                drawGameOver(graphics);
                handleInput();
                break;

        }
    }
    
    private void setupMenuText() {
        // For a language outside 1..4 both entries stay null.
        resultMessages = new String[2];                        // 准备两条结果文字
        if(language == 1) {
            resultMessages[0] = "GOOD JOB!!";
            resultMessages[1] = "FAILED!";
        }
        else if(language == 2) {
            resultMessages[0] = "好！拍到鬼影";
            resultMessages[1] = "捕捉不到鬼影";
        }
        else if(language == 3) {
            resultMessages[0] = "好！拍到鬼影";
            resultMessages[1] = "捕捉不到鬼影";
        }
        else if(language == 4) {
            resultMessages[0] = "BAGUS!";
            resultMessages[1] = "TAK DA HANTU PUN!";
        }
    }
    
    /**
     * sfxPlayer holds one sound at a time. Mode 3 is the shutter, and a new player is built both
     * when there is none and when it holds another sound.
     */
    private void startCamera() {
        if(sfxPlayer == null) {                                // 尚未加载快门声
            sfxPlayer = new SoundPlayer();
            sfxPlayer.loadSound("/camclick.wav", 1, 3);        // camclick.wav
        }
        else if(sfxPlayer.mode != 3) {                    // 不是快门声时重新创建
            sfxPlayer = new SoundPlayer();
            sfxPlayer.loadSound("/camclick.wav", 1, 3);        // camclick.wav
        }
        try {                                             // 加载闪光图和相机图标
            flashImage = Image.createImage("/flash.png");
            sceneImage = Image.createImage("/cameraicon.png");
            // cameraicon.png has 3 frames: 0 while the bar is off centre, 1 idle, 2 when the bar
            // is on cell 4.
            letterSprite = new Sprite(sceneImage, sceneImage.getWidth() / 3, sceneImage.getHeight());// 重用 letterSprite 作为相机图标
            letterSprite.setFrame(1);                          // 选中图标第2格
        } catch(Exception exception) { }
    }
    
    /**
     * Draws the shutter bar, corner brackets, camera icon and timer strip, and advances the camera
     * timers. State 2 calls it with locked true; story pages 26 to 34 call it too. outcome 1 shows
     * the normal result text; any other value shows "VERY GOOD!!".
     */
    private void drawViewfinder(Graphics graphics, boolean locked, int outcome) {
        // While the cooldown runs the camera stays armed. When it reaches 0 the shutter disarms
        // and the camera starts to lock again.
        if(cooldown > 0) cooldown--;                             // 快门冷却计时
        else {
            // In the tutorial, if the cooldown ends while page 30 is showing (armed but not
            // fired), the story goes back to page 29.
            if(transitioning = storyIndex == 30 && state == 1) {
                storyIndex = 29;
                textLoaded = false;
            }
            transitioning = false;
            fired = false;
            letterSprite.setFrame(1);                          // 恢复快门
            if(reloadTimer < 10) {                           // 逐步恢复禁用计时
                reloadTimer++;
            }
            
        }
        int viewWidth = getWidth();
        // Top of the brackets. On a 240 by 320 screen it is (320 - 240) / 2 + 50 = 90, and the
        // bottom pair sits 90 px above the bottom.
        int shakeOffsetY = (getHeight() - viewWidth) / 2 + 50;   // 取景框上边位置
        int verticalLimit = getHeight() - 28;
        viewWidth = getWidth() - 100;
        // Cell width. With a 240 px screen, viewWidth is 140 and viewNum is 140 / 17 = 8.
        int viewNum = viewWidth / 17;
        if(reloadTimer == 0) {                             // 相机可用时移动拍摄条
            if(!transitioning) {
                if(barPos > 0) {
                    if(tick > 0) tick--;                   // 每两帧移动一格
                    else {
                        tick = 1;
                        barPos--;
                    }
                }
                else {
                    // After cell 0 the bar jumps back to 8 and flips direction, so drawing
                    // alternates between cell barPos and cell 8 - barPos.
                    barPos = 8;                            // 到头后反向
                    barForward = !barForward;
                }
            }
        } else {
            // While the camera is locked, the brackets jitter. shakeX is capped at 10 and counts
            // down to 0 before a new shake is drawn.
            if(shakeX > 10) shakeX = 10;                     // 相机抖动
            if(shakeX > 0) shakeX--;
            else {
                // Shake size comes from the clock, not a random generator. shakeSize is 4..9, and
                // above 5 the shake is wider in x than in y.
                byte shakeSize = (byte)(System.currentTimeMillis() % 1000L % 6L + 4L);// 随机抖动幅度
                if(shakeSize > 5) {                        // 振动方向
                    shakeX = (byte)(System.currentTimeMillis() % 1000L % 10L);
                    shakeY = (byte)(System.currentTimeMillis() % 1000L % (shakeSize + 1));
                }
                else {
                    shakeX = (byte)(System.currentTimeMillis() % 1000L % (shakeSize + 1));
                    shakeY = (byte)(System.currentTimeMillis() % 1000L % 10L);
                }
            }
        }                      
        graphics.setColor(0xffffff);
        // Nine cells with the centre (4) left empty for the icon. For a 240 px screen and viewNum
        // 8, cell 0 starts at x 48 and cell 8 at x 184, so the last one ends at 192, 48 px from
        // the right edge.
        for(int index = 0; index < 9; index++) {            // 画拍摄条
            if(index != 4) {                             // 画拍摄条
                if(index < 4) graphics.drawRect(50 + index * (viewNum << 1) - 2, verticalLimit, viewNum, 20);
                else graphics.drawRect(50 + index * (viewNum << 1) + 6, verticalLimit, viewNum, 20);
            }
            if(barForward) {                                     // 正向移动
                if(index == barPos && reloadTimer == 0) {
                    if(index == 4) letterSprite.setFrame(2);      // 正中
                    else {
                        letterSprite.setFrame(0);       // 移动的点
                        if(index < 4) graphics.fillRect(50 + index * (viewNum << 1) + 1 - 2, verticalLimit + 1, viewNum, 19);
                        else graphics.fillRect(50 + index * (viewNum << 1) + 1 + 6, verticalLimit + 1, viewNum, 19);
                    }
                }
            }
            else {                                      // 反向移动
                // In reverse direction the lit cell is mirrored: barPos 6 lights cell 2.
                if(index == 8 - barPos && reloadTimer == 0) {
                    if(index == 4) letterSprite.setFrame(2);      // 正中
                    else {
                        letterSprite.setFrame(0);       // 移动的点
                        if(index < 4) graphics.fillRect(50 + index * (viewNum << 1) + 1 - 2, verticalLimit + 1, viewNum, 19);
                        else graphics.fillRect(50 + index * (viewNum << 1) + 1 + 6, verticalLimit + 1, viewNum, 19);
                    }
                }
            }
        }        
        if(reloadTimer == 0) graphics.setColor(0xff00);
        else graphics.setColor(0xff0000);
        
        // While locked, the brackets are pushed up and left by half the lock count, 5 px at 10 and
        // none at 0. The value is taken before the unlocked block below changes reloadTimer.
        int reloadOffset = reloadTimer / 2;
        // The unlocked tutorial demo holds the camera steady: no shake, lock count 1 and the
        // result flag on.
        if(!locked) {
            transitioning = true;
            shakeY = 0;
            shakeX = 0;
            reloadTimer = 1;
        }
        // shakeY moves the brackets horizontally and shakeX vertically.
        graphics.fillRect(50 + shakeY - reloadOffset, shakeOffsetY + shakeX - reloadOffset, 2, 14);//左上
        graphics.fillRect(50 + shakeY - reloadOffset, shakeOffsetY + shakeX - reloadOffset, 14, 2);
        graphics.fillRect(getWidth() - 50 - 2 + shakeY - reloadOffset, shakeOffsetY + shakeX - reloadOffset, 2, 14);//右上
        graphics.fillRect(getWidth() - 50 - 14 + shakeY - reloadOffset, shakeOffsetY + shakeX - reloadOffset, 14, 2);
        graphics.fillRect(50 + shakeY - reloadOffset, getHeight() - shakeOffsetY - 14 + shakeX - reloadOffset, 2, 14);//左下
        graphics.fillRect(50 + shakeY - reloadOffset, getHeight() - shakeOffsetY + shakeX - reloadOffset, 14, 2);
        graphics.fillRect(getWidth() - 50 - 2 + shakeY - reloadOffset, getHeight() - shakeOffsetY - 14 + shakeX - reloadOffset, 2, 14);//右下
        graphics.fillRect(getWidth() - 50 - 14 + shakeY - reloadOffset, getHeight() - shakeOffsetY + shakeX - reloadOffset, 14, 2);
        
        letterSprite.setPosition(50 + (viewWidth - letterSprite.getWidth()) / 2, verticalLimit - 6);
        letterSprite.paint(graphics);                    // 画相机图标
        
        int barY = letterSprite.getY() - letterSprite.getHeight() - 10;   // 画快门计时条
        // The timer strip is ten font heights wide and centred.
        int barX = (getWidth() - fontHeight * 10) / 2;
        graphics.setColor(0xffffff);
        graphics.drawRect(barX - 1, 2 + (fontHeight << 1) + barY, fontHeight * 10, 3);
        if(reloadTimer == 0) {                           // 相机可用
            graphics.setColor(0xff0000);
            graphics.fillRect(barX, 3 + (fontHeight << 1) + barY, fontHeight * 10 - 1, 2);// 红色底条
            graphics.setColor(0xff00);
            // Green width in font heights: during the first 10 frames after arming it is 10 -
            // cooldown % 10 (240 gives 10, 239 gives 1, 231 gives 9); below 230 it is cooldown /
            // 24 + 1, so 229 gives 10 and 0 gives 1.
            if(cooldown >= 230) graphics.fillRect(barX, 3 + (fontHeight << 1) + barY, (10 - cooldown % 10) * fontHeight, 2);
            else graphics.fillRect(barX, 3 + (fontHeight << 1) + barY, (cooldown / 24 + 1) * fontHeight - 1, 2);
        }  
        else {                                      // 相机禁用中
            graphics.setColor(0xff0000);
            // The red strip grows as the lock count falls: at 10 its width is -1 and nothing
            // shows, at 5 it is half the strip.
            graphics.fillRect(barX, 3 + (fontHeight << 1) + barY, fontHeight * 10 - reloadTimer * fontHeight - 1, 2);
        }        
        // The result shows for 100 frames after a shot; when flashTimer reaches 0 the result flag
        // is cleared.
        if(reloadTimer == 0 && transitioning) {                  // 正在显示拍照结果
            if(flashTimer == 100 && musicOn && sfxPlayer != null) sfxPlayer.play();
            if(flashTimer > 0) {
                if(flashTimer > 90) graphics.drawImage(flashImage, 0, 0, 0);      // 闪光一瞬
                if(outcome == 1) drawResultText(graphics, 1);
                else drawResultText(graphics, 3);
                flashTimer--;
            }
            else transitioning = false;
        }
        
    }
    
    private void drawResultText(Graphics graphics, int outcome) {
        if(outcome == 1 || outcome == 3) {
            // Counted on frame 99, the second frame of the flash, so a shot adds at most one.
            // Reaching maxShots starts the level-clear fade (98).
            if(flashTimer == 99 && photoGood && shotsTaken <= maxShots) {
                shotsTaken += photoGood ? 1 : 0;
                if(shotsTaken >= maxShots) {
                    state = 98;
                    initPending = true;
                }
            }
            if(resultMessages == null) setupMenuText();      // 准备结果文本
            String resultText;
            resultText = resultMessages[photoGood ? 0 : 1];
            // Tutorial shots pass 3 and always read "VERY GOOD!!", whatever the language.
            if(outcome == 3) resultText = "VERY GOOD!!";
            int textWidth = font.charsWidth(resultText.toCharArray(), 0, resultText.length());
            // Black first, then white one pixel right and down, giving a drop shadow.
            graphics.setColor(0);                          // 影
            graphics.drawString(resultText, (getWidth() - textWidth) / 2, (getHeight() - fontHeight) / 2, 0);
            graphics.setColor(0xffffff);
            graphics.drawString(resultText, (getWidth() - textWidth) / 2 + 1, (getHeight() - fontHeight) / 2 + 1, 0);
        }
        else {
            if(outcome == 2) {
                String gameoverText = "Game Over! Replay";
                int textWidth = font.charsWidth(gameoverText.toCharArray(), 0, gameoverText.length());
                graphics.setColor(0);                          // 影
                graphics.drawString(gameoverText, (getWidth() - textWidth) / 2, (getHeight() - fontHeight) / 2, 0);
                graphics.setColor(0xffffff);
                graphics.drawString(gameoverText, (getWidth() - textWidth) / 2 + 1, (getHeight() - fontHeight) / 2 + 1, 0);
            }
        }        
    }
    
    private void drawTextBox(Graphics graphics) {
        // Runs once per page: textLoaded blocks a reload until paging or resume clears it.
        if(!textLoaded) {                                // 加载新剧情文
            textLoaded = true;
            // Page n is text line n + 1, so page 0 reads the first line.
            textContent = readTextFile("/data00" + language + ".txt", storyIndex + 1, storyIndex + 1);
            // A "[trans]" line shows no box; it only sets an 80-frame timer.
            if(textContent.trim().equalsIgnoreCase("[trans]")) {
                textTimer = 80;                            // 过场标记
                textImage = null;
                return;
            }
            textContent = textContent.trim();
            if(language == 1) textLines = splitByWords(textContent, getWidth() - 10);// 按单词换行或按字符换行
            else if(language == 2) textLines = splitByChars(textContent, getWidth() - 10);
            else if(language == 3) textLines = splitByChars(textContent, getWidth() - 10);
            else if(language == 4) textLines = splitByWords(textContent, getWidth() - 10);
            // One spare line above and one below the text.
            textHeight = (textLines.length + 2) * fontHeight;// 上下各留一行
            textImage = Image.createImage(getWidth() - 4, textHeight);
            // The boss image is loaded on page 3 and drawn at the bottom for pages 3 to 8.
            if(storyIndex == 3) {
                try {
                    sceneImage = Image.createImage("/boss.png");
                } catch(Exception exception) { }
            }
            textGraphics = textImage.getGraphics();
            textGraphics.setFont(font);
            textGraphics.setColor(0);   // 黑色底
            textGraphics.fillRect(0, 0, textImage.getWidth(), textImage.getHeight());
            if(storyIndex == 0 && textLines != null && textLines[0] != null && textLines[0].length() > 1) // 首段去掉第一个字符
                textLines[0] = textLines[0].substring(1);
            
            for(int i = 0; i < textLines.length; i++) {          // 每行先画阴影再画白字
                textGraphics.setColor(0);
                textGraphics.drawString(textLines[i].trim(), 4, (i + 1) * fontHeight + 1, Graphics.LEFT | Graphics.TOP);
                textGraphics.setColor(0xffffff);
                textGraphics.drawString(textLines[i].trim(), 3, (i + 1) * fontHeight, Graphics.LEFT | Graphics.TOP);
            }
            int[] tintedData = new int[textImage.getWidth() * textImage.getHeight()];
            textImage.getRGB(tintedData, 0, textImage.getWidth(), 0, 0, textImage.getWidth(), textImage.getHeight());
            ImageEffects.tint(tintedData, 0x77000000, 0xff000000);
            textImage = Image.createRGBImage(tintedData, textImage.getWidth(), textImage.getHeight(), true);
            // Starting textTimer at the box height makes the clip below grow one pixel per frame
            // as callers lower it.
            textTimer = textImage.getHeight();                 // 用于逐步展开文本框
        }
        
        if(textImage != null) {
            // Visible height is box height - textTimer + 2. A 60 px box with textTimer 50 shows 12
            // px.
            graphics.setClip(0, 2, getWidth(), textImage.getHeight() - textTimer + 2); // 按计时器裁剪，文本框逐步展开
            graphics.drawImage(textImage, 2, 4, Graphics.LEFT | Graphics.TOP);
            graphics.setClip(0, 0, getWidth(), getHeight());
        }
        if(storyIndex >= 3 && storyIndex <= 8) graphics.drawImage(sceneImage, 0, getHeight() - sceneImage.getHeight(), 0);// 剧情 3~8 显示 boss 图
        
    }
    
    /**
     * Story screen for states 1 and 3: a fade overlay, a background chosen by page, the text box
     * and, on tutorial pages, the viewfinder.
     */
    private void drawScene(Graphics graphics) {
        graphics.setFont(font);
        if(initPending) {
            initPending = false;
            try {
                overlayImage = Image.createImage(getWidth(), getHeight());// 全屏黑色遮罩
                Graphics overlayGraphics = overlayImage.getGraphics();
                overlayGraphics.setColor(0);
                overlayGraphics.fillRect(0, 0, getWidth(), getHeight());
                int[] rgbData = new int[overlayImage.getWidth() * overlayImage.getHeight()];
                overlayImage.getRGB(rgbData, 0, overlayImage.getWidth(), 0, 0, overlayImage.getWidth(), overlayImage.getHeight());
                // The overlay is fully black and is refaded every 10 frames with level textTimer *
                // 3, from 240 at 80 down to 0.
                ImageEffects.fade(rgbData, 250);
                overlayImage = Image.createRGBImage(rgbData, overlayImage.getWidth(), overlayImage.getHeight(), true);            
                textTimer = 80;
                fadeActive = true;
            
                // Only these pages load a new background, and handleInput raises initPending only
                // on these pages, so other pages keep the current one.
                if(storyIndex == 0) bgImage = Image.createImage("/p01.png");
                else if(storyIndex == 9) bgImage = Image.createImage("/p02.png");
                else if(storyIndex == 13) bgImage = Image.createImage("/bg01.png");
                else if(storyIndex == 21) {
                    overlayImage = Image.createImage("/bg02.png");
                    // Page 21 slides bg02 in from the right: the new image is drawn at x =
                    // textTimer and the old one at textTimer - width, as textTimer falls from the
                    // screen width to 0.
                    textTimer = getWidth();                    // 横向滚动的起始位置
                }
                else if(storyIndex == 26) {
                    overlayImage = Image.createImage("/bg02.png");
                    startCamera();
                    // With textTimer at 0 the fade ends on the first frame and this overlay is
                    // dropped; bgImage stays as it was. The call above sets up the camera icon and
                    // shutter sound for the tutorial.
                    textTimer = 0;
                }
                else if(storyIndex == 64) bgImage = Image.createImage("/p03.png");
                else if(storyIndex == 67) bgImage = Image.createImage("/p04.png");
            } catch(Exception exception) { exception.printStackTrace(); }
        }        
        
        if(textTimer % 10 == 0 && fadeActive) { // 每 10 帧更新一次淡入
            if(storyIndex != 21) {
                int[] rgbData = new int[overlayImage.getWidth() * overlayImage.getHeight()];
                overlayImage.getRGB(rgbData, 0, overlayImage.getWidth(), 0, 0, overlayImage.getWidth(), overlayImage.getHeight());
                ImageEffects.fade(rgbData, textTimer * 3);
                overlayImage = Image.createRGBImage(rgbData, overlayImage.getWidth(), overlayImage.getHeight(), true);            
            }
            if(textTimer == 0) {
                // At the end of the slide the new image becomes the background.
                if(storyIndex == 21) bgImage = overlayImage;
                fadeActive = false;
                overlayImage = null;
            }
        }
        if(textTimer > 0) textTimer--;
        else {
            // Once the timer and fade are done on pages 67 and later, the extra image is loaded
            // for the ending picture.
            if(overlayImage == null && storyIndex >= 67) {
                try {
                    sceneImage = Image.createImage("/p04a.png");
                }
                catch(Exception exception) {}
            }
        }
        // The slide page draws no text box and returns early.
        if(storyIndex == 21) {
            if(bgImage != null) graphics.drawImage(bgImage, textTimer - getWidth(), 0, Graphics.LEFT | Graphics.TOP);
            if(overlayImage != null) {
                graphics.drawImage(overlayImage, textTimer, 0, Graphics.LEFT | Graphics.TOP);
            }
            return;
        }
        graphics.drawImage(bgImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        if(overlayImage != null) graphics.drawImage(overlayImage, 0, 0, 0);            
        drawTextBox(graphics);
        // Pages 26 and 27 show the unlocked demo. Pages 28 to 34 run the live tutorial viewfinder,
        // whose shots read "VERY GOOD!!".
        if(storyIndex >= 26 && storyIndex <= 27) drawViewfinder(graphics, false, 1);// 教学段：自动演示取景器
        else {
            if(storyIndex >= 28 && storyIndex <= 34) drawViewfinder(graphics, true, 2);
            else {
                if(storyIndex >= 67 && overlayImage == null) {
                    // The picture's position depends on IntroAnimation.variant; for other values
                    // nothing is drawn.
                    if(IntroAnimation.variant == 1) graphics.drawImage(sceneImage, 72, 79, 0);
                    else if(IntroAnimation.variant == 2) graphics.drawImage(sceneImage, 50, 72, 0);
                }
            }
        }
    }
    
    /**
     * Game-over screen: the black overlay is faded over 80 frames, then "gameover" is drawn with
     * the letter wave, with "replay" bottom left and "quit" bottom right.
     */
    private void drawGameOver(Graphics graphics) {
        if(initPending) {
            initPending = false;
            try {
                // The letter sprite is rebuilt only with a new overlay, because the camera icon
                // may be in letterSprite.
                if(overlayImage == null) {
                    overlayImage = Image.createImage(getWidth(), getHeight());// 全屏黑色遮罩
                    Graphics overlayGraphics = overlayImage.getGraphics();
                    overlayGraphics.setColor(0);
                    overlayGraphics.fillRect(0, 0, getWidth(), getHeight());
                    int[] rgbData = new int[overlayImage.getWidth() * overlayImage.getHeight()];
                    overlayImage.getRGB(rgbData, 0, overlayImage.getWidth(), 0, 0, overlayImage.getWidth(), overlayImage.getHeight());
                    ImageEffects.fade(rgbData, 0);
                    overlayImage = Image.createRGBImage(rgbData, overlayImage.getWidth(), overlayImage.getHeight(), true);
                    flashImage = Image.createImage("/ww.png");  // 创建菜单字母 sprite
                    letterSprite = new Sprite(flashImage, flashImage.getWidth() / 5, flashImage.getHeight() / 6);
                    flashImage = null;
                }
                
                textTimer = 80;
                fadeActive = true;
            } catch(Exception exception) { }
        }    
        if(textTimer % 10 == 0 && fadeActive) { // 每 10 帧更新一次遮罩
            int[] rgbData = new int[overlayImage.getWidth() * overlayImage.getHeight()];
            overlayImage.getRGB(rgbData, 0, overlayImage.getWidth(), 0, 0, overlayImage.getWidth(), overlayImage.getHeight());
            // The level rises from 10 at textTimer 80 to 250 at 0, in steps of 30 every 10 frames.
            ImageEffects.fade(rgbData, 250 - textTimer * 3);
            overlayImage = Image.createRGBImage(rgbData, overlayImage.getWidth(), overlayImage.getHeight(), true);            
            if(textTimer == 0) {
                fadeActive = false;
                overlayImage = null;
            }
        }        
        if(overlayImage != null) {
            graphics.drawImage(overlayImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        else graphics.fillRect(0, 0, getWidth(), getHeight());            // 遮罩结束后直接填充
        
        String gameoverText = "gameover";
        String replayText = "replay";
        String quitText = "quit";
        // The same textTimer drives both the fade and the letter wave, so the wave starts after
        // the fade ends.
        if(letterIndex < gameoverText.length()) {
            if(textTimer > 0) textTimer--;
            else {
                textTimer = 2;
                letterIndex++;
            }
            char[] gameoverChars = gameoverText.toCharArray();
            int startX1 = (getWidth() - gameoverChars.length * letterSprite.getWidth()) / 2;
            int startY1 = (getHeight() - letterSprite.getHeight()) / 2;
            for(int i = -gameoverChars.length + 1; i < gameoverChars.length; i++) {
                
                int idx = Math.abs(i);
                letterSprite.setFrame(gameoverChars[idx] - 97);
                letterSprite.setPosition(startX1 + letterSprite.getWidth() * idx, startY1 - (idx == letterIndex ? 3 : 0));
                letterSprite.paint(graphics);
            }    
            char[] replayChars = replayText.toCharArray();
            int startY2 = getHeight() - letterSprite.getHeight() - 2;            
            for(int i = -replayChars.length + 1; i < replayChars.length; i++) {
                
                int idx = Math.abs(i);
                letterSprite.setFrame(replayChars[idx] - 97);
                letterSprite.setPosition(2 + letterSprite.getWidth() * idx, startY2);
                letterSprite.paint(graphics);
            }  
            char[] quitChars = quitText.toCharArray();
            int startX3 = getWidth() - quitChars.length * letterSprite.getWidth() - 2;
            int startY3 = getHeight() - letterSprite.getHeight() - 2;            
            for(int i = -quitChars.length + 1; i < quitChars.length; i++) {
                
                int idx = Math.abs(i);
                letterSprite.setFrame(quitChars[idx] - 97);
                letterSprite.setPosition(startX3 + letterSprite.getWidth() * idx, startY3);
                letterSprite.paint(graphics);
            }            
            if(letterIndex == gameoverText.length()) letterIndex = 0;
        }        
    }
    
    /**
     * Branches are tested in a fixed order (up, down, left, right, soft-key yes, -7 back,
     * confirm), and each returns, so only the first match in a frame is handled; the rest is lost
     * when keyFlags is cleared.
     */
    private void handleInput() {
        int inputState = keyFlags;
        keyFlags = 0;
        // Bit 23 is game action UP and bit 15 is digit '2'. Outside the pause box and the language
        // screen the press does nothing.
        if((inputState & 8388608) != 0 || (inputState & 32768) != 0) {
            switch(state) {
                case -2: 
                case -1: 
                case 0: 
                case 1: 
                case 2: 
                case 3: 
                case 4: 
                case 5: 
                case 6: 
                case 7: 
                case 8: 
                case 9: 
                case 10: 
                case 11: 
                case 12: 
                case 13: 
                case 14: 
                case 15: 
                case 16: 
                case 17: 
                case 18: 
                case 19: 
                case 20: 
                case 21: 
                case 22: 
                case 23: 
                case 24: 
                case 25: 
                case 26: 
                case 27: 
                case 28: 
                case 29: 
                case 30: 
                case 31: 
                case 32: 
                case 33: 
                case 34: 
                case 35: 
                case 36: 
                case 37: 
                case 38: 
                case 39: 
                case 40: 
                case 41: 
                case 42: 
                case 43: 
                case 44: 
                case 45: 
                case 46: 
                case 47: 
                case 48: 
                case 49: 
                case 50: 
                case 51: 
                case 52: 
                case 53: 
                case 54: 
                case 55: 
                case 56: 
                case 57: 
                case 58: 
                case 59: 
                case 60: 
                case 61: 
                case 62: 
                case 63: 
                case 64: 
                case 65: 
                case 66: 
                case 67: 
                case 68: 
                case 69: 
                case 70: 
                case 71: 
                case 72: 
                case 73: 
                case 74: 
                case 75: 
                case 76: 
                case 77: 
                case 78: 
                case 79: 
                case 80: 
                case 81: 
                case 82: 
                case 83: 
                case 84: 
                case 85: 
                case 86: 
                case 87: 
                case 88: 
                case 89: 
                case 90: 
                case 91: 
                case 92: 
                case 93: 
                case 94: 
                case 95: 
                case 96: 
                default: 
                    return;

                case 97:
                    backToMenuSelected = !backToMenuSelected; // 切换暂停菜单选项
                    break;

                case -3:
                    if(menuIndex <= 1) menuIndex = 4;             // 语言选项循环
                    else menuIndex--;
                    break;

                case -4:
                    break;
            }
            return;
          
        }
        // Bit 28 is game action DOWN and bit 21 is digit '8'; it moves the language row forward.
        if((inputState & 268435456) != 0 || (inputState & 2097152) != 0) {
            switch(state) {
                case -2: 
                case -1: 
                case 0: 
                case 1: 
                case 2: 
                case 3: 
                case 4: 
                case 5: 
                case 6: 
                case 7: 
                case 8: 
                case 9: 
                case 10: 
                case 11: 
                case 12: 
                case 13: 
                case 14: 
                case 15: 
                case 16: 
                case 17: 
                case 18: 
                case 19: 
                case 20: 
                case 21: 
                case 22: 
                case 23: 
                case 24: 
                case 25: 
                case 26: 
                case 27: 
                case 28: 
                case 29: 
                case 30: 
                case 31: 
                case 32: 
                case 33: 
                case 34: 
                case 35: 
                case 36: 
                case 37: 
                case 38: 
                case 39: 
                case 40: 
                case 41: 
                case 42: 
                case 43: 
                case 44: 
                case 45: 
                case 46: 
                case 47: 
                case 48: 
                case 49: 
                case 50: 
                case 51: 
                case 52: 
                case 53: 
                case 54: 
                case 55: 
                case 56: 
                case 57: 
                case 58: 
                case 59: 
                case 60: 
                case 61: 
                case 62: 
                case 63: 
                case 64: 
                case 65: 
                case 66: 
                case 67: 
                case 68: 
                case 69: 
                case 70: 
                case 71: 
                case 72: 
                case 73: 
                case 74: 
                case 75: 
                case 76: 
                case 77: 
                case 78: 
                case 79: 
                case 80: 
                case 81: 
                case 82: 
                case 83: 
                case 84: 
                case 85: 
                case 86: 
                case 87: 
                case 88: 
                case 89: 
                case 90: 
                case 91: 
                case 92: 
                case 93: 
                case 94: 
                case 95: 
                case 96: 
                default:
                    break;

                case 97:
                    backToMenuSelected = !backToMenuSelected;
                    break;

                case -3:
                    if(menuIndex >= 4) menuIndex = 1;             // 语言选项循环
                    else menuIndex++;
                    break;

                case -4:
                    break;
            }
            return;
           
        }
        // Bit 24 is game action LEFT and bit 17 is digit '4'; in the menu it wraps from item 0 to
        // the last item.
        if((inputState & 16908288) != 0) {
            switch(state) {
                case 0:
                    if(menuSelection > 0) menuSelection--;           // Menu选项减
                    else menuSelection = (byte)(menuItems.length - 1);
                    letterIndex = 0;
                    break;
                default:
                    break;
            }
            return;
        }
        // This mask is bit 27 (RIGHT) plus bit 19 (digit '6'). It steps the menu forward and wraps
        // from the last item back to 0. letterIndex is reset so the bouncing-letter animation
        // restarts on the new word.
        if((inputState & 134742016) != 0) {
            switch(state) {
                case 0:
                    if(menuSelection < menuItems.length - 1) menuSelection++;// 选单项+
                    else menuSelection = 0;
                    letterIndex = 0;
                    break;
                default:
                    break;
            }
            return;
        }
        // This mask holds bit 23 and bit 18 (soft key -6 or digit '5'). Bit 23 is already consumed
        // by the UP branch, so in practice this is the -6 / '5' path. Because it returns first, -6
        // never reaches the FIRE branch in states -1 and 99; in every other state it confirms.
        if((inputState & 8650752) != 0 && (state == -1 || state == 99)) {
            switch(state) {
                case -1:
                    // 音乐选择：播放背景音乐并进入Menu
                    musicOn = true;
                    // A new player is built only once, then reused, looping the MIDI track.
                    if(bgmPlayer != null) bgmPlayer.play();
                    else {
                        bgmPlayer = new SoundPlayer();
                        bgmPlayer.loadSound("/16.mid", -1, 1); // 无限循环
                        bgmPlayer.play();
                    }
                    state = 0;                             // Menu画面
                    initPending = true;                         // 重新加载Menu
                    letterSprite = null;
                    menuSelection = 0;                         // 重置Menu选项
                    break;
                // Replay keeps the stage and restarts its camera scene with a fresh timer and shot
                // count.
                case 99:                               // game over 后重玩当前关卡
                    initPending = true;
                    letterSprite = null;
                    overlayImage = null;
                    fadeActive = false;                    // 淡出中重玩时结束淡出
                    state = 2;                             // 重新加载相机画面
                    setupLevel(stage);                          // 重新加载当前关卡
                    break;
                default:
                    break;
            }
            return;
        }
        // Mask 536871168 is bit 29 (the slot for game action 7) plus bit 8, which soft key -7 and
        // key code 43 set. It works as back: no music, pause and resume, or menu from game over.
        if((inputState & 536871168) != 0) {
            switch(state) {
                case 8:
                    try {
                        if(bgmPlayer != null) bgmPlayer.stop();
                        state = 0;                         // Menu画面
                        initPending = true;                // 重新加载Menu
                    } catch(Exception exception) { }
                    break;
                case -1:
                    // 音乐选择：停止音乐后进入Menu
                    if(bgmPlayer != null) bgmPlayer.stop();
                    musicOn = false;
                    state = 0;                             // Menu画面
                    initPending = true;                         // 重新加载Menu
                    letterSprite = null;
                    menuSelection = 0;                         // 重置Menu选项
                    break;
                case 1:
                case 2:
                case 97:
                    // Pause can be entered only when no fade is running, so a saved state always
                    // has a finished overlay.
                    if(state != 97) {
                        if(!fadeActive) {                  // 进入暂停菜单
                            prevState = state;
                            state = 97;
                            initPending = true;
                        }
                    }
                    else if(!fadeActive) {
                        // Resume clears the overlay and reloads the page text so the box unrolls
                        // again.
                        state = prevState;// 回復剧情文字
                        if(state == 1 || state == 2) {
                            overlayImage = null;
                            textLoaded = false;
                            if(textImage != null) {
                                textTimer = textImage.getHeight();           // 重新展开文本框
                            }
                        }
                    }
                    break;
                // Returning to the menu resets the story to page 0 and the stage to 1.
                case 99:                          // game over：回到Menu
                    state = 0;                             // Menu画面
                    initPending = true;                         // 重新加载Menu
                    storyIndex = 0;
                    sceneImage = null;
                    bgImage = null;
                    overlayImage = null;
                    textLoaded = false;
                    stage = 1;                             // 重置当前关卡
                    break;
                default:
                    break;
            }
            return;            
        }
        // Mask 1074003968 is bit 30 (FIRE) plus bit 18 (soft key -6 or digit '5'), so all these
        // keys confirm.
        if((inputState & 1074003968) != 0) {
            switch(state) {
                case -4:
                    state = -3;                            // 从logo进入语言选择
                    initPending = true;
                    return;
                case -3:
                    state = -2;
                    // menuIndex becomes language, and the intro effect (state -2) starts next.
                    language = menuIndex;                   // 确定语言后播放开场动画
                    initPending = true;
                    return;
                case 97:
                    // Confirm waits until the pause box has faded in.
                    if(fadeActive) return;                     // 淡入结束前不响应
                    if(backToMenuSelected) {                   // 返回Menu
                        state = 0;                         // Menu画面
                        initPending = true;                // 重新加载Menu
                        storyIndex = 0;
                        sceneImage = null;
                        bgImage = null;
                        overlayImage = null;
                        textLoaded = false;
                        stage = 1;                         // 重置当前关卡
                    }
                    else {                                      // 恢复暂停前的画面
                        state = prevState;// 回复剧情文字
                        if(state == 1 || state == 2) {
                            overlayImage = null;
                            textLoaded = false;
                            if(textImage != null) {
                                textTimer = textImage.getHeight();           // 重新展开文本框
                            }
                        }
                    }
                    return;
                // Same result as the -6 yes branch, plus releasing the intro effect object.
                case -1:
                    // 音乐选择：选择音乐后进入Menu
                    state = 0;
                    initPending = true;                         // 进入Menu
                    effects = null;                             // 释放开场动画
                    musicOn = true;
                    if(bgmPlayer != null) bgmPlayer.play();
                    else {
                        bgmPlayer = new SoundPlayer();
                        bgmPlayer.loadSound("/16.mid", -1, 1); // 無限ループ
                        bgmPlayer.play();
                    }
                    menuSelection = 0;                         // 重置Menu选项
                    return;
                case -2:
                    state = -1;                            // 黑屏→音乐
                    initPending = true;
                    return;
                case 0:
                    // menuSelection follows menuItems: 0 play, 1 language, 2 music, 3 exit.
                    if(menuSelection == 0) {                               // 开始游戏
                        splashTimer = 10;
                        state = 1;
                        initPending = true;
                    }
                    else if(menuSelection == 1) {
                        state = -3;                        // 进入语言选择
                        initPending = true;
                    }
                    else if(menuSelection == 2) {
                        state = -1;                        // 进入音乐选择
                        initPending = true;
                    }
                    else if(menuSelection == 3) {                               // 退出
                        try {
                            mansionApp.destroyApp(true);
                        } catch(Exception exception) { }
                    }
                    return;
                case 1:
                case 3:
                    if(storyIndex != 29 && storyIndex != 30 && storyIndex != 31 && storyIndex != 32) {     // 29~32 为拍照教学段
                        // While a fade overlay exists, confirm does not turn the page.
                        if(overlayImage == null) {                           // 渐变结束后才翻页
                            if(storyIndex < 71) storyIndex++;
                            else {                                           // 剧情结束，回到Menu
                                state = 0;
                                initPending = true;
                                storyIndex = 0;
                                stage = 1;
                                sceneImage = null;
                                bgImage = null;
                            }
                            textLoaded = false;
                        }
                        
                        // Background pages reload only after the fade, so the new page's image and
                        // fade start together.
                        if((storyIndex == 9 || storyIndex == 13 || storyIndex == 21 || storyIndex == 26 || storyIndex == 64 || storyIndex == 67) && !fadeActive) {
                            initPending = true;
                        }
                        // Page 35 leaves the story for camera state 2 in text mode, showing level
                        // 1's opening page.
                        if(storyIndex == 35) {
                            state = 2;                     // 进入相机画面
                            mode = 1;                      // 先显示第1关说明
                            IntroAnimation.counter = 120;
                            IntroAnimation.phase = 4;
                            stage = 1;                         // 重置当前关卡
                            bgImage = null;
                            initPending = true;
                        }
                        return;
                    }                   
                    // Tutorial shutter, same rules as state 2: first press the lock count down to
                    // 0, then press once to arm (page 30), then press when the bar is on the
                    // centre (page 33).
                    if(reloadTimer > 0) {                 // 相机禁用中，按键只缩短禁用时间
                        reloadTimer--;
                        cooldown = 20;
                        return;
                    }                
                    if(!fired) {                      // 第一次按下快门
                        cooldown = 240;
                        fired = true;
                        letterSprite.setFrame(0);
                        barPos = 8;
                        storyIndex = 30;
                        textLoaded = false;
                        return;
                    }                 
                    if(barPos == 4) {                     // 拍摄条在正中时拍照成功
                        transitioning = true;
                        flashTimer = 100;
                        storyIndex = 33;
                        textLoaded = false;
                        return;
                    }
                    // An off-centre press on pages 29 to 31 breaks out and advances the page by
                    // one; on page 32 it does nothing.
                    if(storyIndex < 32) break;
                    return;

                case 2:
                    // Shooting: while locked, each press lowers the lock count and sets a 20-frame
                    // hold. Once ready, the first press arms a 240-frame window, and a press with
                    // the bar on cell 4 takes the photo if no result is showing.
                    if(mode == 0) {                               // 拍摄模式
                        if(reloadTimer > 0) {                 // 相机禁用中，按键只缩短禁用时间
                            reloadTimer--;
                            cooldown = 20;
                            return;
                        }
                        if(!fired) {                      // 第一次按下快门
                            cooldown = 240;
                            fired = true;
                            letterSprite.setFrame(0);
                            barPos = 8;
                            return;
                        }
                        if(barPos == 4 && !transitioning) {                 // 开始拍摄
                            transitioning = true;
                            flashTimer = 100;
                        }
                        return;
                    }
                    
                    if(mode != 1) return;
                    // These are the last story pages before play. Page 38 starts level 1 through
                    // setupLevel, pages 41, 46, 52 and 58 start the scroll only in their two
                    // stages, and page 63 starts stage 10 with a 127-frame timer.
                    if(storyIndex == 38 || storyIndex == 41 || storyIndex == 46 || storyIndex == 52 || storyIndex == 58 || storyIndex == 63) {                              // 剧情翻页
                        if(storyIndex == 41) {                        // 进入场景滚动
                            if(stage == 2 || stage == 3) mode = -1;
                        }
                        else if(storyIndex == 46) {
                            if(stage == 4 || stage == 5) mode = -1;
                        }
                        else if(storyIndex == 52) {
                            if(stage == 6 || stage == 7) mode = -1;
                        }
                        else if(storyIndex == 58) {
                            if(stage == 8 || stage == 9) mode = -1;
                        }
                        else if(storyIndex == 63) {
                            if(stage == 10) {
                                mode = 0;
                                textTimer = 127;
                            }
                        }
                        else setupLevel(stage);
                        return;
                    }
                    // Other text pages fall through and advance one page.
                    break;

                default:
                    return;
            }
            storyIndex++;
            textLoaded = false;
        }
    }
    
    /**
     * Starts shooting with a fresh count, lock and scream flag. The table is read only while stage
     * is 9 or lower.
     */
    private void setupLevel(int level) {
        mode = 0;                                  // 进入拍摄模式
        if(stage <= 9) {
            // Shift binds weaker than minus, so this is ((level - 1) << 1) + 1; level 3 reads
            // index 5.
            timeLeft = levelTable[(level - 1 << 1) + 1];// 本关时间
            maxShots = levelTable[level - 1 << 1];
        }
        shotsTaken = 0;
        flashTimer = 0;
        transitioning = false;
        reloadTimer = 10;
        screamPending = true;                          // 允许本关播放叫声
    }
    
    public final void keyPressed(int keyCode) {
        if(keyCode == -7) keyFlags |= 256;
        if(keyCode == -6) keyFlags |= 262144;
        // Key codes 35 to 57 each get their own bit, 1 << (keyCode - 35): '#' is bit 0, '*' bit 7,
        // digits '0'..'9' bits 13..22. Digit '2' (50) is bit 15, '4' bit 17, '5' bit 18, '6' bit
        // 19 and '8' bit 21. The soft-key flags above reuse bits 8 and 18, so -6 and digit '5' set
        // the same bit, and -7 shares bit 8 with key code 43.
        if(keyCode >= KEY_POUND && keyCode <= KEY_NUM9) { keyFlags |= 1 << keyCode - KEY_POUND; }
        else if(keyCode != 0) {
            // Game actions map to bit action + 22: UP 23, LEFT 24, RIGHT 27, DOWN 28, FIRE 30.
            int gameAction = getGameAction(keyCode);
            if(gameAction >= UP && gameAction <= FIRE) {
                keyFlags |= 1 << gameAction + 22;
            }
        }        
    }
    
    private String readTextFile(String filePath, int startLine, int endLine) {
        InputStream inputStream = getClass().getResourceAsStream(filePath);
        StringBuffer stringBuffer = new StringBuffer();
        int currentLine = 1;
        try {
            InputStreamReader inputStreamReader;
            int currentChar;
            
            for(inputStreamReader = new InputStreamReader(inputStream, "UTF-8"); (currentChar = inputStreamReader.read()) >= 0;) {                
                // The counter goes up before the newline is appended, so the newline belongs to
                // the line it opens.
                if(currentChar == '\n') currentLine++;
                if(currentLine > endLine) break;
                if(currentLine >= startLine) stringBuffer.append((char)currentChar);
            }        
        } catch(Exception exception) { exception.printStackTrace(); }
        // The stream is closed however the read ended.
        try {
            inputStream.close();
        } catch(Exception exception) { }
        return stringBuffer.toString();
    }
    
    /**
     * Wraps text character by character for Chinese pages and records lineOffsets. Returns at
     * least one line; empty text gives one empty line.
     */
    private String[] splitByChars(String text, int breakWidth) {        
        Vector vector = new Vector();
        int accumulatedWidth = 0;
        int lineStartIdx = 0;
        int charCount = 0;
        
        for(int charIdx = 0; charIdx < text.length(); charIdx++) {
        
            charCount++;
            // Both limits are checked; with breakWidth = width - 10 the second is smaller, so on a
            // 240 px screen a line breaks once it reaches 210 px. The character that crosses the
            // limit starts the next line, and the running width restarts at 0.
            if((accumulatedWidth += font.charWidth(text.charAt(charIdx))) >= breakWidth - 6 || accumulatedWidth >= getWidth() - 30) {
        
                vector.addElement(text.substring(lineStartIdx, charIdx));// 断开到断裂点
                lineStartIdx = charIdx;
                accumulatedWidth = 0;
            }
        }
    
        // charCount equals text.length() here, so this adds the rest of the text.
        vector.addElement(text.substring(lineStartIdx, charCount));        
        String[] lines = new String[vector.size()];    
        lineOffsets = new int[vector.size()];        
        int totalOffset = 0;    
        for(int index = 0; index < vector.size(); index++) {
    
            lines[index] = (String)vector.elementAt(index);            
            totalOffset += lines[index].length();
            lineOffsets[index] = totalOffset;
        } 
        return lines;
    }
    
    /**
     * Wraps at the last space or newline seen, for English and Malay pages, and records
     * lineOffsets as splitByChars does.
     */
    private String[] splitByWords(String text, int breakWidth) {        
        Vector vector = new Vector();
        int accumulatedWidth = 0;
        int lastSpaceIdx = 0;
        int lineStartIdx = 0;
        
        int charIdx = 0;
        for(charIdx = 0; charIdx < text.length(); charIdx++) {
            if(text.charAt(charIdx) == ' ' || text.charAt(charIdx) == '\n') lastSpaceIdx = charIdx;            
            // Breaks when the width reaches breakWidth - 6 or at an explicit newline. The line
            // ends before the last space, and that space starts the next line; trim() removes it
            // when drawing.
            if((accumulatedWidth += font.charWidth(text.charAt(charIdx))) >= breakWidth - 6 || text.charAt(charIdx) == '\n') {
                vector.addElement(text.substring(lineStartIdx, lastSpaceIdx));// 断开到断裂点
                lineStartIdx = lastSpaceIdx;
                accumulatedWidth = 0;
                // Scanning restarts just after the break space, so the characters after it are
                // measured again for the new line.
                charIdx = lastSpaceIdx;
            }
        }
    
        // The loop ends with charIdx at text.length(), so this adds the rest of the text.
        vector.addElement(text.substring(lineStartIdx, charIdx));
        String[] lines = new String[vector.size()];
    
        lineOffsets = new int[vector.size()];
        int totalOffset = 0;    
        for(int index = 0; index < vector.size(); index++) {
    
            lines[index] = (String)vector.elementAt(index);
            totalOffset += lines[index].length();
            lineOffsets[index] = totalOffset;
        }    
        return lines;
    }
    
}
