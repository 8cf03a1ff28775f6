/*
 * Runs the front-end scenes of the game, chosen by display.currentIndex: a yes/no sound prompt, a
 * timed intro, a press-any-key title, the main and chapter menus, settings, scrolling help and
 * story text, and a loading indicator. Its methods are the Scene callbacks: enter builds the menu
 * strings and labels for the current scene, keyPressed records the key in lastKey and routes it to
 * handleFire or handleBack, update advances timers and held-key actions, and paint draws from
 * the shared fields. Choices are written into the shared Settings object before setScene moves on,
 * so later scenes read difficulty, stage, state and mode from there.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

/**
 * One instance serves every scene index below; which branch runs in each method depends only on
 * display.currentIndex and, inside scene 3, on screenMode.
 */
public final class MainMenuScreen implements Scene {
    public GameCanvas display;
    public Settings config;
    public int screenWidth;
    public int screenHeight;
    /**
     * Frame counter for the intro; it counts up in phases 0 and 2 and down in phase 1, and is
     * reset at every phase change.
     */
    private int introTimer;
    /**
     * Intro step 0, 1 or 2, advanced by update and read by paintIntro to choose what to draw.
     */
    private byte introPhase;
    public String[] menuItems;
    /**
     * Selected index in whichever list the current screenMode shows; also the digit position while
     * a password is edited, and the two-way choice in mode 4.
     */
    public byte cursorIndex;
    /**
     * Selected row on the settings scene (0 for difficulty, 1 for sound); keyPressed also changes
     * it elsewhere, but only the settings paint reads it.
     */
    public byte menuRow;
    public String leftLabel;
    public String rightLabel;
    /**
     * Counts paint calls (and update calls on scene 10); used to delay the first prompt, blink the
     * password caret and time the loading scene.
     */
    public int tickCount;
    /**
     * Sub-state of scene 3: 0 main list, 1 chapter list, 2 free-battle stage list, 3 delete
     * confirmation, 4 two-way choice, 5 password editing, 6 password shown, 7 and 8 result
     * messages.
     */
    public byte screenMode;
    /**
     * Four display names indexed by config.difficulty, whose range 0..3 handleFire and keyPressed
     * keep.
     */
    public String[] difficultyNames = { "\u5bb9\u6613", "\u4e00\u822c", "\u56f0\u96be",
            "\u6076\u68a6" };
    public String[] helpLines;
    public String[] chapterMenuItems;
    /**
     * Eighty-five symbols, so the valid password digit values are 0..84; update wraps digits at
     * exactly those bounds and paint indexes this array with them.
     */
    public char[] passwordCharset = ".ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+-*#/=_()@&?!;:'<>[]%,"
            .toCharArray();
    /**
     * One entry per password position; paint reads indices 0 to 9 and the cursor stops at 9, so it
     * must hold at least ten values before screenMode 5 or 6 is painted.
     */
    public byte[] passwordDigits;
    public String passwordText;
    public ListMenu menuBox;
    /**
     * Key currently held, or 0 after release; update repeats scrolls and digit changes from it
     * each tick, and paint shifts the menu arrows by one pixel while the matching direction is
     * held.
     */
    public int lastKey;

    /**
     * Caches the canvas size once; all layout below centres a fixed 176 by 208 area inside it, so
     * a size change after construction is not picked up.
     */
    public MainMenuScreen(GameCanvas gamecanvas, Settings settings) {
        display = gamecanvas;
        config = settings;
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        display.setLayout(false, 0);
        menuBox = new ListMenu();
        tickCount = 0;
    }

    /**
     * Resets cursor, row, sub-mode and soft-key labels, then prepares the strings each scene
     * needs; most cases return early, and only scenes 2 and 3 reach the code after the switch that
     * picks music and builds the main list.
     */
    public final void enter() {
        // text areas: left, top, right, bottom, line step
        final int[] storyBounds = { (screenWidth - 176) / 2 + 20, (screenHeight - 208) / 2 + 20,
                (screenWidth - 176) / 2 + 125, (screenHeight - 208) / 2 + 185, 12 };
        // Full-screen text area used by the help and about pages: 15 pixels in from the left,
        // starting below the 29-pixel title band, ending above the soft-key row.
        final int[] textBounds = { 15, 42, screenWidth - 13, screenHeight - 24 - 12, 12 };
        tickCount = 0;
        // config.mode holds the index last chosen in handleFire, so returning to the menu puts the
        // cursor back on that entry.
        cursorIndex = config.mode;
        menuRow = 0;
        screenMode = 0;
        leftLabel = "";
        rightLabel = "";
        display.setLayout(false, 0);
        switch (display.currentIndex) {
        case 0:
            // The sound prompt loads the stage names here, so config.names is filled before the
            // menus that list them are reached.
            loadChapterTitles();
            leftLabel = "\u662f";
            rightLabel = "\u5426";
            return;

        case 1:
            // Restarts the intro at phase 0 with a zero timer each time scene 1 is entered.
            introTimer = introPhase = 0;
            leftLabel = "\u662f";
            rightLabel = "\u5426";
            return;

        case 2:
            // Breaks out of the switch instead of returning, so the title scene falls into the
            // music and main-list setup below.
            break;

        case 3:
            loadChapterTitles();
            screenMode = 0;
            leftLabel = "选择";
            rightLabel = "离开";
            // When progress exists the chapter list gains a leading continue entry carrying the
            // chapter number; handleFire rebuilds the same string to recognise it, so both must
            // stay identical.
            if (config.unlocked > 0)
                chapterMenuItems = (new String[] { "\u7ee7\u7eed\u6e38\u620f:\u7b2c" +
                        Math.abs(config.unlocked) + "\u7ae0", "\u6545\u4e8b\u6a21\u5f0f",
                        "\u81ea\u7531\u6218\u5f79\u6a21\u5f0f", "\u5220\u9664\u6e38\u620f\u8bb0\u5f55" });
            else
                chapterMenuItems = (new String[] { "\u6545\u4e8b\u6a21\u5f0f",
                        "\u81ea\u7531\u6218\u5f79\u6a21\u5f0f", "\u5220\u9664\u6e38\u620f\u8bb0\u5f55" });
            break;

        case 4:
            // Two settings values: the current difficulty name and the sound on or off text, which
            // handleFire and keyPressed later overwrite in place.
            menuItems = (new String[] { difficultyNames[config.difficulty],
                    SoundManager.isSoundEnabled() ? "\u5f00" : "\u5173" });
            helpLines = config.primaryText.wrapText("先选择哪种难度才开始游戏.".toCharArray(),
                    screenWidth - 2 * textBounds[0]);
            leftLabel = "\u9009\u62e9";
            rightLabel = "\u786e\u5b9a";
            return;

        case 5:
        case 6:
            // Scene 6 gets the about text and scene 5 the help text, both wrapped to the
            // full-screen area and loaded into menuBox for scrolling.
            menuItems = config.primaryText.wrapText((display.currentIndex != 6 ? "\u6d88\u706d\u7687\u5bb6\u9a91\u58eb\u56e2\uff0c\u56f4\u653b\u654c\u4eba\u80fd\u63d0\u9ad8\u5bf9\u4ed6\u4eec\u7684\u4f24\u5bb3\uff0c\u56e2\u961f\u884c\u52a8\u80fd\u964d\u4f4e\u654c\u4eba\u5bf9\u6211\u519b\u7684\u4f24\u5bb3\u3002\n\n\u5b8c\u6210\u6240\u6709\u6218\u5f79\u540e\uff0c\u53ef\u83b7\u5f97\u66f4\u9ad8\u96be\u5ea6\u8bbe\u5b9a\u3002\n\n\u6309\u952e\uff1a\n2/\u4e0a\uff1a\u4e0a\n8/\u4e0b\uff1a\u4e0b\n4/\u5de6\uff1a\u5de6\n6/\u53f3\uff1a\u53f3\n#/5/\u786e\u5b9a\uff1a\u786e\u5b9a\n0:\u53d6\u6d88\n9\uff1a\u9009\u62e9\u4e0b\u4e2a\u53cb\u519b\n\u529f\u80fd\u5de6\u952e\uff1a\u4e3b\u83dc\u5355\n\u529f\u80fd\u53f3\u952e\uff1a\u6682\u505c\n\nHP\uff1a\u751f\u547d\u503c\nMP\uff1a\u9b54\u6cd5\u503c\nLV\uff1a\u7b49\u7ea7\nEXP\uff1a\u7ecf\u9a8c\u503c\nSTR\uff1a\u529b\u91cf\nDEF\uff1a\u9632\u5fa1\n\n\u6e38\u620f\u8be6\u60c5\u8bf7\u6d4f\u89c8www.game.example\u7f51\u7ad9\n\u5ba2\u670d\u7535\u8bdd\uff1a\n000-00000000\n\u5ba2\u670dEmail:\nhelp@game.example"
                    : "\u68a6\u5e7b\u6218\u8bb0II\uff0d\u590d\u4ec7\n\u7248\u672c\uff1aV.1.0.0\n\n\u4e2d\u56fd\u5927\u9646\u5730\u533a\u7531\n示例发行商\n\u72ec\u5bb6\u53d1\u884c\n\n(C)样本工作室2006\nPower by SampleWorks")
                    .toCharArray(), screenWidth - 2 * textBounds[0]);
            menuBox.init(menuItems, true, textBounds, config, false);
            rightLabel = "返回";
            return;

        // Scene 8 stops all sound and then deliberately falls into the scene 7 setup, sharing the
        // scrolling text code.
        case 8:
            SoundManager.stopAllSounds();

        case 7:
            // Scene 7 gets the opening story and scene 8 the ending text; the leading blank lines
            // let the text scroll in from below the frame.
            menuItems = config.primaryText.wrapText((display.currentIndex != 7 ? "\n\n\n\n\n\n\n\n\n\n\n\n\n\n\u68a6\u5e7b\u5e1d\u56fd\u5df2\u6210\u4e3a\u52a0\u6797\u7684\u56ca\u4e2d\u7269\uff0c\u5927\u4e3b\u6559\u88ab\u6d41\u653e\uff0c\u4e00\u5207\u9ed1\u6697\u52bf\u529b\u91cd\u71c3\u3002\u9c9c\u8840\u3001\u90aa\u6076\u7b3c\u7f69\u6574\u4e2a\u68a6\u5e7b\u5927\u9646\u3002\u52a0\u6797\u51b3\u5b9a\u8981\u9009\u4e00\u4f4d\u5fc3\u4eea\u7684\u9ed1\u6697\u65b0\u5a18\u4f5c\u4e3a\u7687\u540e\uff0c\u4e0d\u5c11\u5c11\u5973\u88ab\u8feb\u8dea\u5728\u4ed6\u7684\u9ed1\u6697\u5723\u6bbf\u524d....\n\n\n\nStory by:\n  Alex Rowe\n  Jamie Stone\n\nProgrammer:\n  Chris Hale\n  Robin Moss\n\nGraphic Designer:\n  Taylor\n  Morgan\n\nProduced by\n  SAMPLE STUDIOS 2006.\n\n\u5168\u6e38\u620f\u5b8c\uff01\u8c22\u8c22\uff01"
                    : "\n\n\n\n\n\n\n\n\n\n\n\n\n\n\u90aa\u9b54\u6cd5\u5e08\u52a0\u6797\u88ab\u7687\u5bb6\u9a91\u58eb\u56e2\u51fb\u8d25\u540e\uff0c\u88ab\u5c01\u5370\u5728\u5145\u6ee1\u5ca9\u6d46\u7684\u706b\u5c71\u5e95\u4e2d\uff0c\u5145\u6ee1\u4ec7\u6068\u7684\u4ed6\u5728\u4e00\u6b21\u5927\u5730\u9707\u4e2d\u9003\u8131\u4e86\u51fa\u6765\u3002\n\n\u590d\u4ec7\u7684\u6012\u706b\u7ec3\u5c31\u4e86\u4ed6\u66f4\u5f3a\u7684\u9b54\u6cd5\uff0c\u4ed6\u8a93\u8981\u5411\u68a6\u5e7b\u5e1d\u56fd\u62a5\u590d\u3002\n\n\u80fd\u5426\u653b\u4e0b\u5927\u4e3b\u6559\u7387\u9886\u7684\u7687\u5bb6\u9a91\u58eb\u56e2\uff1f\u5168\u65b0\u6218\u68cb\u6e38\u620f\uff0c\u590d\u4ec7\u4e4b\u6218\u4e00\u89e6\u5373\u53d1\uff01")
                    .toCharArray(), screenWidth - 2 * storyBounds[0]);
            menuBox.init(menuItems, false, storyBounds, config, false);
            // Scene 7's confirm label starts the game; scene 8's finishes it, matching the targets
            // handleFire and update choose.
            leftLabel = display.currentIndex != 7 ? "\u5b8c\u6210" : "开始";
            return;

        default:
            return;
        }
        // Music restarts only on the title scene or when coming back from scene 9, so moving
        // between menu scenes keeps the current track playing.
        if (display.currentIndex == 2
                || ((MainCanvas) (display)).previousIndex == 9) {
            SoundManager.stopAllSounds();
            SoundManager.playSound(0, true);
        }
        // With config.state 7 an extra first entry lets the player return to a game in progress;
        // handleFire matches it by text and sets state 5.
        if (config.state == 7)
            menuItems = (new String[] { "\u8fd4\u56de\u6e38\u620f", "\u5f00\u59cb\u6e38\u620f", "\u8bbe\u7f6e",
                    "\u8bf4\u660e", "\u5173\u4e8e" });
        else
            menuItems = (new String[] { "\u5f00\u59cb\u6e38\u620f", "\u8bbe\u7f6e", "\u8bf4\u660e", "\u5173\u4e8e" });
    }

    /**
     * Called once per tick; drives the timed intro, held-key repeats, automatic exits from the
     * scrolling text and the loading delay.
     */
    public final void update() {
        switch (display.currentIndex) {
        case 1:
            switch (introPhase) {
            case 0:
                // Post-increment: the check sees the old value, so phase 0 lasts two ticks (timer
                // 0 then 1) before phase 1 starts at 5.
                if (introTimer++ >= 1) {
                    introPhase = 1;
                    introTimer = 5;
                }
                break;

            case 1:
                // Counting down from 5, the old value reaches -2 on the eighth tick of phase 1;
                // paintIntro blinks the second image on even timer values meanwhile.
                if (introTimer-- <= -2) {
                    introPhase = 2;
                    introTimer = 0;
                }
                break;

            case 2:
                // Phase 2 holds the full image until the old timer value reaches 10, i.e. eleven
                // ticks, then moves to the title scene.
                if (introTimer++ >= 10)
                    display.setScene((byte) 2);
                break;
            }
            break;

        case 3:
            // While a password is edited, a held up or down key steps the digit under the cursor
            // every tick rather than once per press.
            if (screenMode == 5)
                switch (lastKey) {
                default:
                    break;

                case -2:
                case Canvas.KEY_NUM8:
                    passwordDigits[cursorIndex]++;
                    // Wraps past the last charset index 84 back to 0; the decrement case wraps 0
                    // back to 84.
                    if (passwordDigits[cursorIndex] > 84)
                        passwordDigits[cursorIndex] = 0;
                    break;

                case -1:
                case Canvas.KEY_NUM2:
                    passwordDigits[cursorIndex]--;
                    if (passwordDigits[cursorIndex] < 0)
                        passwordDigits[cursorIndex] = 84;
                    break;
                }
            break;

        case 5:
            // A held up or down key keeps scrolling the help text by 12 pixels per tick, on top of
            // the single scroll keyPressed already did.
            switch (lastKey) {
            case -1:
            case Canvas.KEY_NUM2:
                menuBox.scroll(12);
                break;

            case -2:
            case Canvas.KEY_NUM8:
                menuBox.scroll(-12);
                break;
            }
            break;

        case 7:
            // When the scrolled story finishes on its own, scene 7 goes to the loading scene and
            // scene 8 back to the main menu, the same targets the confirm key uses.
            if (menuBox.isAtEnd())
                display.setScene((byte) 10);
            break;

        case 8:
            if (menuBox.isAtEnd())
                display.setScene((byte) 3);
            break;

        case 10:
            // The loading scene waits until tickCount exceeds 3; paint also increments tickCount,
            // so the delay counts both paints and updates.
            if (++tickCount > 3)
                display.setScene((byte) 9);
            break;
        }
    }

    public final void pause() {
    }

    /**
     * Clearing lastKey ends every held-key repeat in update and removes the arrow nudge in paint.
     */
    public final void keyReleased(int keyCode) {
        lastKey = 0;
    }

    /**
     * Stores the key first so update and paint see it, then applies the one-time action for the
     * current scene.
     */
    public final void keyPressed(int keyCode) {
        lastKey = keyCode;
        switch (display.currentIndex) {
        case 0:
            // The sound prompt accepts only -6 (sound on) and -7 (sound off); every other key is
            // ignored and the prompt stays.
            if (keyCode == -6) {
                SoundManager.setSoundEnabled(true);
                display.setScene((byte) 1);
            } else if (keyCode == -7) {
                SoundManager.setSoundEnabled(false);
                display.setScene((byte) 1);
            }
            break;

        case 2:
            display.setScene((byte) 3);
            break;

        // Scenes 3 to 8 share one key map: -7 or '0' backs out, -6, -5, '5' or '#' confirms, and
        // the direction keys move cursors.
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
            switch (keyCode) {
            case -7:
            case Canvas.KEY_NUM0:
                handleBack();
                break;

            case -6:
            case -5:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_POUND:
                handleFire();
                break;

            case -4:
            case Canvas.KEY_NUM6:
                // On settings, right acts like confirm: it raises the difficulty on row 0 or
                // toggles sound on row 1.
                if (4 == display.currentIndex)
                    handleFire();
                // Password cursor moves right up to position 9, the last of the ten digits paint
                // reads.
                if (screenMode == 5 && cursorIndex < 9)
                    cursorIndex++;
                break;

            case -3:
            case Canvas.KEY_NUM4:
                // Left on the difficulty row lowers it down to 0 and refreshes the shown name; on
                // the sound row it toggles like right does.
                if (4 == display.currentIndex)
                    if (menuRow == 0) {
                        if (config.difficulty > 0) {
                            config.difficulty--;
                            menuItems[0] = difficultyNames[config.difficulty];
                        }
                    } else {
                        handleFire();
                    }
                if (screenMode == 5 && cursorIndex > 0)
                    cursorIndex--;
                break;

            case -1:
            case Canvas.KEY_NUM2:
                switch (screenMode) {
                case 0:
                case 1:
                case 2:
                case 4:
                    // Settings leave cursorIndex alone because its rows are tracked in menuRow;
                    // elsewhere the cursor stops at 0.
                    if (4 != display.currentIndex && cursorIndex > 0)
                        cursorIndex--;
                    if (menuRow > 0)
                        menuRow--;
                    if (5 == display.currentIndex)
                        menuBox.scroll(12);
                    break;
                }
                break;

            case -2:
            case Canvas.KEY_NUM8:
                switch (screenMode) {
                case 0:
                case 1:
                    // The bound comes from the list the mode shows: menuItems in mode 0,
                    // chapterMenuItems in mode 1; the settings scene has screenMode 0, so menuRow
                    // stops at menuItems.length - 1, which is 1 there.
                    if (4 != display.currentIndex
                            && cursorIndex < (screenMode != 1 ? menuItems : chapterMenuItems).length - 1)
                        cursorIndex++;
                    if (menuRow < (screenMode != 1 ? menuItems : chapterMenuItems).length - 1)
                        menuRow++;
                    if (5 == display.currentIndex)
                        menuBox.scroll(-12);
                    break;

                case 2:
                    // In the stage list the bound is the number of loaded stage names from
                    // loadChapterTitles.
                    if (4 != display.currentIndex && cursorIndex < config.names.length - 1)
                        cursorIndex++;
                    break;

                case 4:
                    // Mode 4 has only two choices, so down can only move from 0 to 1.
                    if (cursorIndex == 0)
                        cursorIndex++;
                    break;
                }
                break;
            }
            break;
        }
    }

    /**
     * Draws the current scene from the shared fields each frame; it also scrolls the story text,
     * so scroll speed follows the paint rate.
     */
    public final void paint(ImageRenderer graphics) {
        display.setLayout(false, 0);
        int arrowY = 0;
        // Incremented before drawing, so the first paint of the sound prompt sees 1 and draws
        // nothing except the clip reset.
        tickCount++;
        switch (display.currentIndex) {
        case 0:
            // Skipping the first frame leaves the prompt empty for one paint after entering scene
            // 0.
            if (tickCount > 1) {
                graphics.setArgbColor(-8114591);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                paintSoftkeys(graphics);
                graphics.resetClip();
                menuBox.drawFrame(graphics, (screenWidth - 95) / 2, (screenHeight - 24) / 2 - 1, 95, 24);
                config.secondaryText.drawStringAligned(graphics, screenWidth / 2, screenHeight / 2 - 5,
                        "是否开启音效？", (byte) 1);
            }
            graphics.resetClip();
            break;

        case 1:
            paintIntro(graphics);
            break;

        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
            // Help and about pages are static once drawn, so their background is repainted only
            // while menuBox.drawn is false; the other scenes repaint it every frame.
            if (display.currentIndex != 5 && display.currentIndex != 6
                    || !menuBox.drawn) {
                graphics.resetClip();
                graphics.setArgbColor(-8114591);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // Image 6 is centred in the 176 by 208 area, and image 38 sits centred along the
                // screen bottom.
                graphics.drawImage(6, (screenWidth - 176) / 2, (screenHeight - 208) / 2);
                graphics.drawImage(38, (screenWidth - graphics.imageWidth(38)) / 2,
                        screenHeight - graphics.imageHeight(38));
            }
            graphics.resetClip();
            screens: switch (display.currentIndex) {
            case 2:
                menuBox.drawFrame(graphics, (screenWidth - 95) / 2,
                        (screenHeight + 208) / 2 - 43 - 1 - (24 - config.primaryText.lineHeight) / 2,
                        95, 24);
                // Visible for the part of each 600 ms cycle above 300 ms, giving a steady blink
                // independent of frame rate.
                if (System.currentTimeMillis() % 600L > 300L)
                    config.secondaryText.drawStringAligned(graphics, screenWidth / 2, (screenHeight + 208) / 2
                            - 43, "按任意键", (byte) 1);
                break;

            case 3:
                switch (screenMode) {
                case 0:
                    // The frame's top is the text line minus half the spare height; with
                    // lineHeight 12 and screenHeight 208, the text sits at 165 and the frame
                    // starts at 165 - 1 - 6 = 158.
                    menuBox.drawFrame(graphics, (screenWidth - 95) / 2,
                            (screenHeight + 208) / 2 - 43 - 1 - (24 - config.primaryText.lineHeight) / 2, 95, 24);
                    config.secondaryText.drawStringAligned(graphics, screenWidth / 2, (screenHeight + 208) / 2 - 43,
                            menuItems[cursorIndex], (byte) 1);
                    // Up and down arrows appear only when there is an entry in that direction;
                    // while the matching key is held the arrow is drawn one pixel further out.
                    if (cursorIndex > 0)
                        graphics.drawAligned(23, (screenWidth - 10) / 2,
                                (screenHeight + 208) / 2 - 43 - 1 - (24 - config.primaryText.lineHeight) / 2 - 7
                                        + (lastKey != -1 && lastKey != Canvas.KEY_NUM2 ? 0 : 1), 9, 6, 0, -12, 2);
                    // The down arrow mirrors the up arrow below the frame, shown while entries
                    // remain after the cursor.
                    if (cursorIndex < menuItems.length - 1)
                        graphics.drawImageAt(23, (screenWidth - 10) / 2,
                                (screenHeight + 208) / 2 - 43 - 1 + (24 + config.primaryText.lineHeight) / 2 + 1
                                        + (lastKey != -2 && lastKey != Canvas.KEY_NUM8 ? 0 : 1), 9, 6, 0, -12);
                    break screens;

                case 1:
                    menuBox.drawFrame(graphics, (screenWidth - 130) / 2,
                            (screenHeight + 208) / 2 - 43 - 1 - (24 - config.primaryText.lineHeight) / 2, 130, 24);
                    config.secondaryText.drawStringAligned(graphics, screenWidth / 2, (screenHeight + 208) / 2 - 43,
                            chapterMenuItems[cursorIndex], (byte) 1);
                    if (cursorIndex > 0)
                        graphics.drawAligned(23, (screenWidth - 10) / 2,
                                (screenHeight + 208) / 2 - 43 - 1 - (24 - config.primaryText.lineHeight) / 2 - 7
                                        + (lastKey != -1 && lastKey != Canvas.KEY_NUM2 ? 0 : 1), 9, 6, 0, -12, 2);
                    if (cursorIndex < chapterMenuItems.length - 1)
                        graphics.drawImageAt(23, (screenWidth - 10) / 2,
                                (screenHeight + 208) / 2 - 43 - 1 + (24 + config.primaryText.lineHeight) / 2 + 1
                                        + (lastKey != -2 && lastKey != Canvas.KEY_NUM8 ? 0 : 1), 9, 6, 0, -12);
                    break screens;

                case 2:
                    // The stage list is shown only when config.version is above 0; otherwise a
                    // fixed message is drawn and handleFire ignores confirm in this mode.
                    if (config.version > 0) {
                        menuBox.drawFrame(graphics, (screenWidth - 160) / 2,
                                (screenHeight + 208) / 2 - 43 - 1 - (24 - config.primaryText.lineHeight) / 2, 160, 24);
                        config.secondaryText.drawString(graphics, (screenWidth - 160) / 2 + 10,
                                (screenHeight + 208) / 2 - 43, config.names[cursorIndex]);
                        if (cursorIndex > 0)
                            graphics.drawAligned(23, (screenWidth - 10) / 2,
                                    (screenHeight + 208) / 2 - 43 - 1 - (24 - config.primaryText.lineHeight) / 2 - 7,
                                    9, 6, 0, -12, 2);
                        if (cursorIndex < config.names.length - 1)
                            graphics.drawImageAt(23, (screenWidth - 10) / 2,
                                    (screenHeight + 208) / 2 - 43 - 1 + (24 + config.primaryText.lineHeight) / 2 + 1,
                                    9, 6, 0, -12);
                        break screens;
                    }
                    // Locked variant: a wider box at a slightly lower offset holding the message
                    // text, with no arrows or cursor.
                    menuBox.drawFrame(graphics, (screenWidth - 130) / 2,
                            (screenHeight + 208) / 2 - 41 - 1 - (24 - config.primaryText.lineHeight) / 2, 130, 24);
                    config.secondaryText.drawString(graphics, (screenWidth - 130) / 2 + 13,
                            (screenHeight + 208) / 2 - 41, "\u5b8c\u6210\u6545\u4e8b\u6a21\u5f0f\u540e\u5f00\u542f");
                    config.secondaryText.drawString(graphics, (screenWidth - 130) / 2 + 13,
                            (screenHeight + 208) / 2 - 33, "");
                    break screens;

                case 3:
                    {
                        menuBox.drawFrame(graphics, (screenWidth - 130) / 2, (screenHeight + 208) / 2 - 28 - 24,
                                130, 24);
                        final String[] dialogLines = { "是否删除已存进度?", "", "" };
                        for (int i = 0; i < dialogLines.length; i++)
                            config.secondaryText.drawStringAligned(graphics, screenWidth / 2,
                                    (screenHeight + 208) / 2 - 28 - 24 + 8 + 8 * i, dialogLines[i], (byte) 1);
                        break screens;
                    }

                case 4:
                    {
                        menuBox.drawFrame(graphics, (screenWidth - 120) / 2, (screenHeight + 208) / 2 - 28 - 33,
                                120, 33);
                        config.secondaryText.drawStringAligned(graphics, screenWidth / 2,
                                (screenHeight + 208) / 2 - 28 - 33 + 10, "\u5bfc\u5165\u961f\u4f0d", (byte) 1);
                        config.secondaryText.drawStringAligned(graphics, screenWidth / 2,
                                (screenHeight + 208) / 2 - 28 - 33 + 10 + 8, "\u5bfc\u51fa\u961f\u4f0d", (byte) 1);
                        // The selector sits beside the first or second line, moving 8 pixels per
                        // cursorIndex step to match the 8-pixel line spacing above.
                        int cursorY = (screenHeight + 208) / 2 - 21 - 33 + 8 + 8 * cursorIndex;
                        graphics.drawImageAt(23, screenWidth / 2 - 50, cursorY, 6, 9, -9, -10);
                        break screens;
                    }

                case 5:
                    // Rebuilds the ten-character text from the digit indices each frame, then
                    // falls out of this inner switch into the password box below.
                    passwordText = (new StringBuffer()).append("").append(passwordCharset[passwordDigits[0]])
                            .append(passwordCharset[passwordDigits[1]]).append(passwordCharset[passwordDigits[2]])
                            .append(passwordCharset[passwordDigits[3]]).append(passwordCharset[passwordDigits[4]])
                            .append(passwordCharset[passwordDigits[5]]).append(passwordCharset[passwordDigits[6]])
                            .append(passwordCharset[passwordDigits[7]]).append(passwordCharset[passwordDigits[8]])
                            .append(passwordCharset[passwordDigits[9]]).toString();
                    break;

                // Mode 6 reuses the passwordText built while mode 5 was painted, drawing the same
                // box without a caret.
                case 6:
                    break;

                case 7:
                case 8:
                    {
                        String[] messageLines;
                        if (screenMode == 7) {
                            messageLines = new String[] { "\u5bc6\u7801\u9519\u8bef\uff0c", "\u8bf7\u518d\u6b21\u8f93\u5165", "" };
                        } else {
                            messageLines = new String[] { "\u5bfc\u5165\u6210\u529f\uff01",
                                    "\u9009\u62e9\u6b64\u961f\u4f0d\u8fdb\u5165",
                                    "\u6545\u4e8b\u6a21\u5f0f\u6216\u8005\u8fdb",
                                    "\u5165\u81ea\u7531\u6218\u5f79\u6a21\u5f0f\u3002" };
                        }
                        // Box height grows with the message: 48 pixels for four lines, 40 for
                        // three, and it is anchored so its bottom stays 28 pixels above the area's
                        // bottom edge.
                        menuBox.drawFrame(graphics, (screenWidth - 120) / 2,
                                (screenHeight + 208) / 2 - 28 - (48 + (messageLines.length - 4) * 8), 120,
                                48 + (messageLines.length - 4) * 8);
                        for (int i = 0; i < messageLines.length; i++)
                            config.secondaryText.drawString(graphics, (screenWidth - 120) / 2 + 9,
                                    (screenHeight + 208) / 2 - 28 - (48 + (messageLines.length - 4) * 8) + 7 + i * 9, messageLines[i]);
                        break screens;
                    }

                default:
                    break screens;
                }
                // password entry box, shown for modes 5 and 6
                menuBox.drawFrame(graphics, (screenWidth - 120) / 2, (screenHeight + 208) / 2 - 28 - 33, 120, 33);
                config.secondaryText.drawStringAligned(graphics, screenWidth / 2,
                        (screenHeight + 208) / 2 - 28 - 33 + 10, "\u8f93\u5165\u5bc6\u7801:", (byte) 1);
                config.primaryText.drawStringAligned(graphics, screenWidth / 2,
                        (screenHeight + 208) / 2 - 28 - 33 + 10 + 8, passwordText, (byte) 1);
                // The caret blinks on even paint counts and only while digits are being edited.
                if (tickCount % 2 == 0 && screenMode == 5) {
                    graphics.setArgbColor(-65536);
                    // Its start is the left edge of the centred text plus the width of the
                    // characters before the cursor, and its end adds the width of the cursor
                    // character, so it underlines exactly that character.
                    graphics.drawLine((screenWidth - config.primaryText.stringWidth(passwordText)) / 2
                            + config.primaryText.stringWidth(passwordText.substring(0, cursorIndex)) + 1,
                            (screenHeight + 208) / 2 - 20 - 33 + 10 + 8 + 6,
                            (screenWidth - config.primaryText.stringWidth(passwordText)) / 2
                                    + config.primaryText.stringWidth(passwordText.substring(0, cursorIndex + 1)),
                            (screenHeight + 208) / 2 - 20 - 33 + 10 + 8 + 6);
                }
                break;

            case 4:
                menuBox.drawFrame(graphics, (screenWidth - 90) / 2, 5, 90, 24);
                graphics.resetClip();
                menuBox.drawFrame(graphics, 0, 29, screenWidth, screenHeight - 5 - 24 - 24);
                config.secondaryText.drawStringAligned(graphics, screenWidth / 2, 12, "设置", (byte) 1);
                config.primaryText.drawStringAligned(graphics, screenWidth / 2 - 30, screenHeight / 2 - 31, "难度",
                        (byte) 1);
                config.primaryText.drawStringAligned(graphics, screenWidth / 2 + 25, screenHeight / 2 - 31,
                        menuItems[0], (byte) 1);
                config.primaryText.drawStringAligned(graphics, screenWidth / 2 - 30, screenHeight / 2 - 18, "音效",
                        (byte) 1);
                config.primaryText.drawStringAligned(graphics, screenWidth / 2 + 25, screenHeight / 2 - 18,
                        menuItems[1], (byte) 1);
                // Each row's arrow height sits one pixel below that row's text line; menuRow 2 is
                // given a third position 13 pixels lower.
                switch (menuRow) {
                case 0:
                    arrowY = screenHeight / 2 - 30;
                    break;

                case 1:
                    arrowY = screenHeight / 2 - 17;
                    break;

                case 2:
                    arrowY = screenHeight / 2 - 4;
                    break;
                }
                // Arrows bracket the value text, which is centred 25 pixels right of the screen
                // centre, so their x positions follow half its measured width.
                graphics.drawAligned(23, screenWidth / 2 + 25
                        - config.primaryText.stringWidth(menuItems[menuRow]) / 2 - 8, arrowY, 6, 9, -9, -10, 1);
                graphics.drawImageAt(23, screenWidth / 2 + 25
                        + config.primaryText.stringWidth(menuItems[menuRow]) / 2 + 3, arrowY, 6, 9, -9, -10);
                // All hint lines start at the x that centres the first line, keeping them
                // left-aligned with one another.
                for (int i = 0; i < helpLines.length; i++) {
                    config.primaryText.drawString(graphics,
                            (screenWidth - config.primaryText.stringWidth(helpLines[0])) / 2,
                            screenHeight / 2 + 7 + i * 8, helpLines[i]);
                }

                paintSoftkeys(graphics);
                break;

            case 5:
            case 6:
                // Draws the title band, text area, items and soft keys only while menuBox.drawn is
                // false; ListMenu owns that flag.
                if (!menuBox.drawn) {
                    menuBox.drawFrame(graphics, (screenWidth - 90) / 2, 5, 90, 24);
                    graphics.resetClip();
                    menuBox.drawFrame(graphics, 0, 29, screenWidth, screenHeight - 5 - 24 - 24);
                    menuBox.drawItems(graphics);
                    config.secondaryText.drawStringAligned(graphics, screenWidth / 2, 12,
                            display.currentIndex != 5 ? "关于" : "说明", (byte) 1);
                    paintSoftkeys(graphics);
                }
                break;

            case 7:
            case 8:
                menuBox.drawFrame(graphics, (screenWidth - 176) / 2 + 10, (screenHeight - 208) / 2 + 10,
                        156, 188);
                menuBox.drawItems(graphics);
                graphics.resetClip();
                graphics.setArgbColor(-8114591);
                // Refills the band above the story frame, hiding text that has scrolled above it.
                graphics.fillRect(0, 0, screenWidth, (screenHeight - 208) / 2);
                if (display.currentIndex == 8) {
                    // For the ending, the strip near the bottom of the frame is clipped and
                    // redrawn from the background and frame.
                    graphics.setClipRect(0, (screenHeight - 208) / 2 + 10 + 208 - 20 - 7, screenWidth,
                            17);
                    graphics.drawImage(6, (screenWidth - 176) / 2, (screenHeight - 208) / 2);
                    menuBox.drawFrame(graphics, (screenWidth - 176) / 2 + 10, (screenHeight - 208) / 2 +
                            10, 156, 188);
                }
                // Scrolls the story 2 pixels per frame, or 5 while the down key is held.
                menuBox.scroll(-2
                        - ((lastKey != Canvas.KEY_NUM8 && lastKey != -2) ? 0 : 3));
                break;

            default:
                break;
            }
            graphics.resetClip();
            paintSoftkeys(graphics);
            break;

        case 10:
            // Horizontal positions of the loading markers, relative to the box's left edge; only
            // the first eight are read below.
            int dotOffsets[] = { 10, 17, 24, 31, 38, 45, 52, 59, 52, 45,
                    38, 31, 24, 17, 10, 17, 24, 31, 38, 45, 52, 59 };
            graphics.resetClip();
            graphics.setArgbColor(-8114591);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            (new ListMenu()).drawFrame(graphics, (screenWidth - 69) / 2, (screenHeight - 59) / 2,
                    69, 59);
            graphics.resetClip();
            graphics.setArgbColor(-6458);
            // Outlines eight small squares, then a larger one around the first position.
            for (int i = 0; i < 8; i++)
                graphics.drawRectOutline((screenWidth - 69) / 2 + dotOffsets[i] - 2,
                        (screenHeight - 59) / 2 + 33 - 2, 4, 4);

            graphics.drawRectOutline((screenWidth - 69) / 2 + dotOffsets[0] - 3,
                    (screenHeight - 59) / 2 + 33 - 3, 6, 6);
            graphics.setArgbColor(-8114591);
            // Filling the interiors with the background colour leaves each marker as a hollow
            // outline.
            for (int i = 0; i < 8; i++)
                graphics.fillRect((screenWidth - 69) / 2 + dotOffsets[i] - 1,
                        (screenHeight - 59) / 2 + 33 - 1, 3, 3);

            graphics.fillRect((screenWidth - 69) / 2 + dotOffsets[0] - 2,
                    (screenHeight - 59) / 2 + 33 - 2, 5, 5);
            config.secondaryText.drawStringAligned(graphics, screenWidth / 2, (screenHeight - 59) / 2 + 16,
                    "\u8bfb\u53d6\u4e2d", (byte) 1);
            break;

        default:
            break;
        }
    }

    /**
     * Draws at fixed 176 by 208 coordinates rather than centring; phase 0 shows the first image in
     * two parts, phases 1 and 2 only repaint the lower-right region.
     */
    private final void paintIntro(ImageRenderer graphics) {
        switch (introPhase) {
        case 0:
            graphics.setColorRgb(255, 255, 255);
            // Phase 0 clears the whole fixed area white before drawing the two clipped parts of
            // image 36.
            graphics.fillRect(0, 0, 176, 208);
            graphics.drawImageAt(36, 30, 22, 116, 77, 0, 0);
            graphics.drawImageAt(36, 5, 121, 61, 77, -116, 0);
            graphics.resetClip();
            break;

        case 1:
            graphics.setColorRgb(255, 255, 255);
            graphics.fillRect(75, 119, 101, 89);
            // Phase 1 clears the region each frame and draws image 37 only on even timer values,
            // producing the blink.
            if (introTimer % 2 == 0)
                graphics.drawImage(37, 75, 119);
            break;

        case 2:
            graphics.setColorRgb(255, 255, 255);
            graphics.fillRect(75, 119, 101, 89);
            graphics.drawImage(37, 75, 119);
            break;
        }
    }

    /**
     * Draws the left and right soft-key boxes at the bottom corners; scenes 2, 3 and 8 use the
     * centred 176 by 208 area, all others the full screen.
     */
    public final void paintSoftkeys(ImageRenderer graphics) {
        int frameX = 0;
        int frameBottom = 0;
        int frameWidth = 0;
        switch (display.currentIndex) {
        default:
            frameBottom = screenHeight;
            frameX = 0;
            frameWidth = screenWidth;
            break;

        case 2:
        case 3:
        case 8:
            frameX = (screenWidth - 176) / 2;
            frameWidth = 176;
            frameBottom = (screenHeight + 208) / 2;
            break;
        }
        // A label is drawn only when it has width, so setting it to an empty string hides that
        // corner box entirely.
        if (config.secondaryText.stringWidth(leftLabel) != 0) {
            graphics.resetClip();
            menuBox.drawFrame(graphics, frameX, frameBottom - 24, 50, 24);
            config.secondaryText.drawStringAligned(graphics, frameX + 25, frameBottom - 24 + 7, leftLabel, (byte) 1);
        }
        if (config.secondaryText.stringWidth(rightLabel) != 0) {
            graphics.resetClip();
            menuBox.drawFrame(graphics, (frameX + frameWidth) - 50, frameBottom - 24, 50, 24);
            config.secondaryText.drawStringAligned(graphics, (frameX + frameWidth) - 25, frameBottom - 24 + 7,
                    rightLabel, (byte) 1);
        }
    }

    /**
     * Handles the back key: it leaves the help and about pages, steps back one level in scene 3,
     * and closes settings.
     */
    public final void handleBack() {
        switch (display.currentIndex) {
        default:
            break;

        case 5:
        case 6:
            display.setScene((byte) 3);
            break;

        case 3:
            leftLabel = "选择";
            rightLabel = "返回";

            // Backing out of scene 3 first resets both labels; mode 1 then changes the right one
            // again.
            switch (screenMode) {
            case 0:
                // Backing out of the main list calls display.stop, leaving the menus.
                display.stop();
                break;

            case 2:
            case 3:
                screenMode = 1;
                cursorIndex = config.mode;
                break;

            case 1:
                // screenMode is still 1 here, so the search always looks for the start entry and
                // puts the cursor on it; if none matches, the cursor keeps its value.
                for (int i = 0; i < menuItems.length; i++)
                    if (menuItems[i].equals(screenMode != 4 ? "开始游戏" : "输入密码")) {
                        cursorIndex = (byte) i;
                        break;
                    }

                screenMode = 0;
                rightLabel = "离开";
                break;
            }
            break;

        case 4:
            // Settings opened with config.state 6 continue to the loading scene with state 4;
            // otherwise settings return to the main menu.
            if (config.state == 6) {
                config.state = 4;
                display.setScene((byte) 10);
            } else {
                display.setScene((byte) 3);
            }
            break;
        }
    }

    /**
     * Handles the confirm key; in scene 3 it acts on the entry under the cursor for the current
     * screenMode, and in settings it changes the value on menuRow.
     */
    public final void handleFire() {
        switch (display.currentIndex) {
        default:
            break;

        case 7:
            display.setScene((byte) 10);
            break;

        case 8:
            display.setScene((byte) 3);
            break;

        case 3:
            switch (screenMode) {
            case 0:
                String selectedItem = menuItems[cursorIndex];
                // Remembering the chosen index lets enter and handleBack put the cursor back on
                // it later.
                config.mode = cursorIndex;
                // Entries are identified by their text, not position, because the list may or may
                // not start with the return entry.
                if (selectedItem.equals("\u8fd4\u56de\u6e38\u620f")) {
                    config.state = 5;
                    display.setScene((byte) 10);
                } else if (selectedItem.equals("\u5f00\u59cb\u6e38\u620f")) {
                    screenMode = 1;
                    cursorIndex = 0;
                    leftLabel = "选择";
                    rightLabel = "返回";
                } else if (selectedItem.equals("\u8f93\u5165\u5bc6\u7801")) {
                    screenMode = 4;
                    cursorIndex = 0;
                    leftLabel = "选择";
                    rightLabel = "返回";
                } else if (selectedItem.equals("\u8bbe\u7f6e")) {
                    display.setScene((byte) 4);
                } else if (selectedItem.equals("\u8bf4\u660e")) {
                    display.setScene((byte) 5);
                } else if (selectedItem.equals("\u5173\u4e8e")) {
                    display.setScene((byte) 6);
                }
                break;

            case 1:
                String selectedMode = chapterMenuItems[cursorIndex];
                // The chapter index is saved before cursorIndex is reset, so backing out of the
                // stage list returns to this entry.
                config.mode = cursorIndex;
                cursorIndex = 0;
                // Rebuilds the continue string exactly as enter did; continuing loads stage
                // config.unlocked through the loading scene with state 3.
                if (selectedMode.equals("\u7ee7\u7eed\u6e38\u620f:\u7b2c"
                        + Math.abs(config.unlocked) + "\u7ae0")) {
                    config.state = 3;
                    config.stage = config.unlocked;
                    display.setScene((byte) 10);
                } else if (selectedMode.equals("\u6545\u4e8b\u6a21\u5f0f")) {
                    // A new story starts at stage 1 with speed copied from the difficulty and
                    // muted 0, then shows the opening text in scene 7.
                    config.muted = 0;
                    config.state = 2;
                    config.speed = config.difficulty;
                    config.stage = 1;
                    config.mode = 0;
                    display.setScene((byte) 7);
                } else if (selectedMode.equals("\u81ea\u7531\u6218\u5f79\u6a21\u5f0f")) {
                    screenMode = 2;
                    // Without config.version above 0 the stage list is locked, so the confirm
                    // label is hidden.
                    if (config.version <= 0)
                        leftLabel = "";
                } else if (selectedMode.equals("\u5220\u9664\u6e38\u620f\u8bb0\u5f55")) {
                    screenMode = 3;
                    leftLabel = "是";
                    rightLabel = "否";
                }

                break;

            case 3:
                // The reset runs only when progress exists; otherwise confirming just returns to
                // the chapter list.
                if (config.unlocked > 0 || config.flags == 1) {
                    // The new record is 429 bytes, all zero except the first five, which store
                    // version, the now-cleared unlocked and flags, and two ones.
                    byte[] record = new byte[429];
                    config.flags = 0;
                    config.unlocked = 0;
                    config.stage = 1;
                    record[0] = config.version;
                    record[1] = config.unlocked;
                    record[2] = config.flags;
                    record[3] = 1;
                    record[4] = 1;
                    // The same reset record is written to records 1 and 2 of the FBR store.
                    StorageUtil.setRecord("FBR", 1, record);
                    StorageUtil.setRecord("FBR", 2, record);
                    chapterMenuItems = new String[] { "\u6545\u4e8b\u6a21\u5f0f", "\u81ea\u7531\u6218\u5f79\u6a21\u5f0f",
                            "\u5220\u9664\u6e38\u620f\u8bb0\u5f55" };
                    // The continue entry is removed from the list, and the cursor is placed on the
                    // last entry, the one just confirmed.
                    cursorIndex = (byte) (chapterMenuItems.length - 1);
                }
                screenMode = 1;
                leftLabel = "选择";
                rightLabel = "返回";
                break;

            case 2:
                if (config.version > 0) {
                    config.muted = 1;
                    config.speed = config.difficulty;
                    config.state = 2;
                    config.stage = (byte) (cursorIndex + 1);
                    config.mode = 0;
                    display.setScene((byte) 10);
                }
                break;
            }
            break;

        case 4:
            switch (menuRow) {
            case 0:
                // The ceiling is 1 + config.version: with version 0 difficulty can only reach 1,
                // with version 2 it reaches 3, and the clamp below stops higher versions from
                // passing 3.
                if (config.difficulty < difficultyNames.length - 3 + config.version) {
                    config.difficulty++;
                    if (config.difficulty > 3)
                        config.difficulty = 3;
                    menuItems[0] = difficultyNames[config.difficulty];
                }
                break;

            case 1:
                // Sounds stop before every toggle; turning sound back on restarts sound 0 looping.
                SoundManager.stopAllSounds();
                if (SoundManager.isSoundEnabled()) {
                    menuItems[1] = "关";
                    SoundManager.setSoundEnabled(false);
                } else {
                    menuItems[1] = "开";
                    SoundManager.setSoundEnabled(true);
                    SoundManager.playSound(0, true);
                }
                break;
            }
            break;
        }
    }

    /**
     * Fills config.names from resources: "/#" holds the entry count in one byte, and "/1" to
     * "/count" each hold one UTF name.
     */
    public final void loadChapterTitles() {
        config.names = new String[0];
        try {
            // names is set to an empty array first, so any failure before the new array is
            // assigned leaves a usable zero-length list.
            DataInputStream countStream = StorageUtil.openResource("/#");
            byte count = countStream.readByte();
            countStream.close();
            // A negative count byte throws here, before assignment, so names stays empty.
            config.names = new String[count];
            // Resources are numbered from 1 while the array is filled from 0, hence the i - 1
            // index.
            for (int i = 1; i < count + 1; i++) {
                DataInputStream entryStream = StorageUtil.openResource((new StringBuffer()).append("/").append(i).toString());
                // Numbers below 10 get a leading zero, giving labels like "01. " followed by the
                // stored name.
                config.names[i - 1] = (new StringBuffer()).append(i >= 10 ? "" : "0").append(i).append(". ").append(entryStream.readUTF()).toString();
                entryStream.close();
            }

            // Requests garbage collection after the streams are closed; any exception in the loop
            // is swallowed, leaving later entries null.
            System.gc();
        } catch (Exception exception) {
        }
    }
}
