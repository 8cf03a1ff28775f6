/*
 * Runs the game's front-end screens, choosing each branch by the host view's sceneIndex: a sound
 * prompt, an intro animation, the title screen, the main menu with its sub-modes, settings, two
 * text pages, the story and ending scrolls, and a loading screen. enter() builds the lists and
 * soft-key labels for the current scene. onKeyPressed(), onFireKey() and onLeftSoftKey() move
 * cursor and mode, write shared GameState fields and switch scenes through setScene. update() runs
 * timers and the actions that repeat while keyCode stays set between press and release. paint()
 * draws the current scene and mode, and loadChapterTitles() fills GameState's chapter titles from
 * resources.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

/**
 * One instance serves several scene indices, and enter() resets cursor, subCursor, mode and both
 * soft-key labels each time a scene starts, so state from the previous scene does not carry over.
 */
public final class MenuScreen implements Scene {

    /**
     * Host view; its sceneIndex picks the branch in every method here, and setScene moves to
     * another scene.
     */
    public GameView screen;
    /**
     * Shared game state read and written here: menu cursor, difficulty, chapter, phase, stars,
     * fonts and chapter titles.
     */
    public GameState gameData;
    public int screenWidth;
    public int screenHeight;
    /**
     * Grows on every paint(). Scene 0 waits for it to pass 1 before drawing, the password
     * underline blinks on its parity, and scene 10 also increments it in update() to time its
     * exit.
     */
    public int tickCount;
    /**
     * Reused per scene: main menu entries in scenes 2 and 3, the difficulty, sound and vibration
     * values in scene 4, or wrapped text lines for the text scenes.
     */
    public String[] menuItems;
    /**
     * Indexes menuItems in mode 0, chapterItems in mode 1, chapterTitles in mode 2, the
     * import/export row in mode 4, and the password position 0..9 in mode 5.
     */
    public byte cursor;
    /**
     * Selected settings row (0 difficulty, 1 sound, 2 vibration); up and down also move it in the
     * other scenes, bounded by the same list lengths as cursor.
     */
    public byte subCursor;
    /**
     * Soft-key captions; paintSoftKeys skips any caption whose text width is zero, so an empty
     * string hides that button.
     */
    public String rightLabel;
    public String leftLabel;
    public byte mode; // 0=main menu, 1=game mode list, 2=battle list, 3=delete confirm, 4=team import/export, 5,6=password, 7,8=message box
    /**
     * Last pressed key, set to 0 on release; while it is held, update() repeats scroll and
     * character steps and paint() shifts the list arrows by one pixel.
     */
    public int keyCode;
    /**
     * Four names, so difficultySetting must stay within 0..3 to index them.
     */
    public String[] difficultyNames = {"容易", "一般", "困难", "恶梦"};
    /**
     * Wrapped settings hint; paint() centres every line on the width of the first line.
     */
    public String[] helpLines;
    /**
     * Mode-1 list; onFireKey matches its entries by text, so the labels here and there must agree.
     */
    public String[] chapterItems;
    /**
     * Holds 85 characters, so a valid password index runs 0..84, which is exactly the wrap range
     * update() keeps.
     */
    public char[] charTable = ".ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+-*#/=_()@&?!;:'<>[]%,".toCharArray();
    /**
     * One charTable index for each of the ten password positions; paint() reads entries 0..9.
     */
    public byte[] passwordDigits;
    /**
     * Rebuilt from passwordDigits on each paint in mode 5 and shown unchanged in mode 6.
     */
    public String passwordText;
    /**
     * Draws frames and scrolling text; text scenes hand it their wrapped lines in enter().
     */
    public TextScroller dialog;
    /**
     * Intro stage 0..2 for scene 1; update() advances it using introTimer and paintIntro draws
     * each stage.
     */
    private byte introPhase;
    private int introTimer;

    /**
     * Screen size is read once here, and all later layout math uses these cached values.
     */
    public MenuScreen(GameView screen, GameState gameData) {
        this.screen = screen;
        this.gameData = gameData;
        this.screenWidth = this.screen.getWidth();
        this.screenHeight = this.screen.getHeight();
        this.screen.setFullScreen(false, 0);
        this.dialog = new TextScroller();
        this.tickCount = 0;
    }

    public final void enter() {
        // Text box for scenes 7 and 8, inset 20 px from a centred 176x208 area; on a 240x320
        // screen it spans x 52..157 and y 76..241 ((240-176)/2+20 = 52, (320-208)/2+185 = 241).
        int[] storyBounds = { (this.screenWidth - 176) / 2 + 20, (this.screenHeight - 208) / 2 + 20, (this.screenWidth - 176) / 2 + 125, (this.screenHeight - 208) / 2 + 185, 12 };
        // Text area for the help and about pages: 15 px in from the left, 42 from the top, down to
        // 36 above the bottom; the left inset also gives the wrap width screenWidth - 30.
        int[] textBounds = { 15, 42, this.screenWidth - 13, this.screenHeight - 24 - 12, 12 };
        this.tickCount = 0;
        // Menu cursor resumes from the stored menuCursor, which must stay below the length of the
        // list about to be shown.
        this.cursor = this.gameData.menuCursor;
        this.subCursor = 0;
        this.mode = 0;
        this.rightLabel = "";
        this.leftLabel = "";
        this.screen.setFullScreen(false, 0);

        // Every scene but 2 and 3 finishes its setup and returns inside this switch; only those
        // two break out to build the main menu list below.
        switch (this.screen.sceneIndex) {
        case 0:
            // Chapter titles are loaded here so the battle list in mode 2 has an array to index.
            this.loadChapterTitles();
            this.rightLabel = "是"; // yes
            this.leftLabel = "否"; // no
            return;
        case 1:
            // Restarts the intro animation at its first stage each time scene 1 is entered.
            this.introPhase = 0;
            this.introTimer = 0;
            this.rightLabel = "是"; // yes
            this.leftLabel = "否"; // no
            return;
        case 2:
            break;
        case 3:
            this.loadChapterTitles();
            this.mode = 0;
            this.rightLabel = "选择"; // select
            this.leftLabel = "离开"; // leave
            // A positive continueChapter adds a resume entry at index 0 and pushes the other three
            // down one row; continueChapter 3 gives a resume label for chapter 3.
            if (this.gameData.continueChapter > 0) {
                this.chapterItems = (new String[] { "继续游戏:第" +
                        Math.abs(this.gameData.continueChapter) + "章", "故事模式", // story mode
                        "自由战役模式", "删除游戏记录" }); // battle mode, delete
            }
            else {
                this.chapterItems = (new String[] { "故事模式", "自由战役模式", "删除游戏记录" });
            }
            break;
        case 4:
            // Entry 0 shows the current difficulty name and entries 1 and 2 the on/off state from
            // SoundManager; onFireKey and the left key rewrite these strings in place as settings
            // change.
            this.menuItems = (new String[] { this.difficultyNames[this.gameData.difficultySetting],
                    (SoundManager.isSoundEnabled() ? "开" : "关"), // on/off
                    (SoundManager.isVibrationEnabled() ? "开" : "关") }); // on/off
            // The hint is wrapped to screenWidth - 30, the width of the text area.
            this.helpLines = this.gameData.primaryFont.wrapText(("先选择哪种难度才开始游戏.").toCharArray(),
                    this.screenWidth - textBounds[0] * 2);
            this.rightLabel = "选择"; // select
            this.leftLabel = "确定"; // confirm
            return;
        case 5:
            // fall through
        case 6:
            // Scene 6 wraps the about text and scene 5 the instructions, both to screenWidth - 30,
            // and the lines go to dialog within textBounds.
            this.menuItems = this.gameData.primaryFont
                    .wrapText((this.screen.sceneIndex == 6 ? "梦幻战记II－复仇\n版本：V.1.0.0\n\n中国大陆地区由\n蓝海数码\n独家发行\n\n(C)示例工作室2006\nPower by SampleWorks"
                            : "消灭皇家骑士团，围攻敌人能提高对他们的伤害，团队行动能降低敌人对我军的伤害。\n\n完成所有战役后，可获得更高难度设定。\n\n按键：\n2/上：上\n8/下：下\n4/左：左\n6/右：右\n#/5/确定：确定\n0:取消\n9：选择下个友军\n功能左键：主菜单\n功能右键：暂停\n\nHP：生命值\nMP：魔法值\nLV：等级\nEXP：经验值\nSTR：力量\nDEF：防御\n\n游戏详情请浏览www.sample.example网站\n客服电话：\n000-00000000\n客服Email:\nhelp@sample.example")
                            .toCharArray(), this.screenWidth - textBounds[0] * 2);
            this.dialog.setContent(this.menuItems, true, textBounds, this.gameData, false);
            this.leftLabel = "返回"; // back
            return;
        case 7:
            // fall through
        case 8:
            // Only the ending scroll stops running sounds before its text starts.
            if (this.screen.sceneIndex == 8) {
                SoundManager.stopAll();
            }

            // Both texts start with a run of newlines ahead of the first words; they wrap to
            // screenWidth minus twice the story box's left inset.
            this.menuItems = this.gameData.primaryFont.wrapText((this.screen.sceneIndex == 7 ? "\n\n\n\n\n\n\n\n\n\n\n\n\n\n"
                    + "邪魔法师加林被皇家骑士团击败后，被封印在充满岩浆的火山底中，充满仇恨的他在一次大地震中逃脱了出来。\n\n复仇的怒火练就了他更强的魔法，他誓要向梦幻帝国报复。\n\n能否攻下大主教率领的皇家骑士团？全新战棋游戏，复仇之战一触即发！"
                    : "\n\n\n\n\n\n\n\n\n\n\n\n\n\n梦幻帝国已成为加林的囊中物，大主教被流放，一切黑暗势力重燃。鲜血、邪恶笼罩整个梦幻大陆。加林决定要选一位心仪的黑暗新娘作为皇后，不少少女被迫跪在他的黑暗圣殿前....\n\n\n\nStory by:\n"
                    + "  Alex Doe\n  Jamie Roe\n\nProgrammer:\n  Chris Poe\n  Taylor Moe\n\nGraphic Designer:\n"
                    + "  Robin\n  Kim\n\nProduced by\n  DemoGames 2006.\n\n全游戏完！谢谢！").toCharArray(),
                    this.screenWidth - storyBounds[0] * 2);
            this.dialog.setContent(this.menuItems, false, storyBounds, this.gameData, false);
            // The opening scroll offers a start button and the ending a finish button; onFireKey
            // sends them to scene 10 and scene 3 respectively.
            this.rightLabel = this.screen.sceneIndex == 7 ? "开始" : "完成"; // start / finish
            return;
        default:
            return;
        }

        // Title screen and main menu share the menu entries below
        if (this.screen.sceneIndex == 2 || ((GameScreen) this.screen).previousScene == 9) {
            SoundManager.stopAll();
            SoundManager.playSound(0, true);
        }

        // Phase 7 puts a return-to-game entry first, so the same cursor index names a different
        // entry in the five-entry and four-entry lists.
        if (this.gameData.phase == 7) {
            this.menuItems = (new String[] { "返回游戏", "开始游戏", "设置", "说明", "关于"});
        }
        else {
            this.menuItems = (new String[] { "开始游戏", "设置", "说明", "关于"});
        }
    }

    /**
     * Runs once per tick; handles timed scene changes and the actions that repeat while the key
     * recorded by onKeyPressed stays held.
     */
    public final void update() {
        switch (this.screen.sceneIndex) {
        case 1:
            switch (this.introPhase) {
            case 0:
                // Phase 0 lasts two ticks (timer 0, then 1). Phase 1 restarts at 5 and counts down
                // until the check sees -2, which is eight ticks, and phase 2 then holds for eleven
                // ticks (0..10) before moving to scene 2.
                if (this.introTimer++ >= 1) {
                    this.introPhase = 1;
                    this.introTimer = 5;
                }
                break;
            case 1:
                if (this.introTimer-- <= -2) {
                    this.introPhase = 2;
                    this.introTimer = 0;
                }
                break;
            case 2:
                if (this.introTimer++ >= 10) {
                    this.screen.setScene((byte) 2);
                }
                break;
            }
            break;
        case 3:
            // Holding up or down keeps stepping the character at cursor on every tick, wrapping 0
            // to 84 and 84 to 0 so the index stays inside charTable.
            if (this.mode == 5) {
                switch (this.keyCode) {
                case 1:
                case Canvas.KEY_NUM2:
                    this.passwordDigits[this.cursor]--;
                    if (this.passwordDigits[this.cursor] < 0) {
                        this.passwordDigits[this.cursor] = 84;
                    }
                    break;
                case 6:
                case Canvas.KEY_NUM8:
                    this.passwordDigits[this.cursor]++;
                    if (this.passwordDigits[this.cursor] > 84) {
                        this.passwordDigits[this.cursor] = 0;
                    }
                    break;
                }
            }
            break;
        case 5:
            switch (this.keyCode) {
            case 1:
            case Canvas.KEY_NUM2:
                // Held up/down keeps scrolling the instructions by 12 per tick, on top of the
                // single scroll step onKeyPressed makes.
                this.dialog.scroll(12);
                break;
            case 6:
            case Canvas.KEY_NUM8:
                this.dialog.scroll(-12);
                break;
            }
            break;
        case 7:
            // paint() does the scrolling; once dialog reports the text is past its end, the story
            // moves on to the loading scene.
            if (this.dialog.isScrolledPastEnd()) {
                this.screen.setScene((byte) 10);
            }
            break;
        case 8:
            // The ending returns to the main menu once its text has scrolled past the end.
            if (this.dialog.isScrolledPastEnd()) {
                this.screen.setScene((byte) 3);
            }
            break;
        case 10:
            // enter() resets tickCount to 0, so the loading screen lasts at most four update()
            // ticks; every paint() also adds one, which can end it sooner.
            if (++this.tickCount > 3) {
                this.screen.setScene((byte) 9);
            }
            break;
        }
    }

    public final void pause() {
    }

    public final void onKeyReleased(int keyCode) {
        // Clearing keyCode stops the held-key repeats in update() and the arrow nudge in paint().
        this.keyCode = 0;
    }

    public final void onKeyPressed(int keyCode) {
        // The key is stored before anything else so update() and paint() see it until release.
        this.keyCode = keyCode;

        switch (this.screen.sceneIndex) {
        case 0:
            // On the sound prompt, key 21 continues with sound off and key 22 with sound on; any
            // other key is ignored.
            if (keyCode == 21) {
                SoundManager.setSoundEnabled(false);
                this.screen.setScene((byte) 1);
            }
            else if (keyCode == 22) {
                SoundManager.setSoundEnabled(true);
                this.screen.setScene((byte) 1);
            }
            break;
        case 2:
            // Any key leaves the title screen for the main menu.
            this.screen.setScene((byte) 3);
            break;
            
        case 3: // fall through
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
            switch (keyCode) {
            case 1:
            case Canvas.KEY_NUM2:
                // Up moves the cursor in modes 0, 1, 2 and 4 only; mode 5 changes characters in
                // update() instead, and mode 3 ignores it.
                switch (this.mode) {
                case 0: // fall through
                case 1:
                case 2:
                case 4:
                    // The settings scene moves only subCursor, so cursor is left alone there.
                    if (4 != this.screen.sceneIndex && this.cursor > 0) {
                        this.cursor--;
                    }

                    if (this.subCursor > 0) {
                        this.subCursor--;
                    }

                    // On the instructions page up also scrolls the text once on the press itself.
                    if (5 == this.screen.sceneIndex) {
                        this.dialog.scroll(12);
                    }
                    break;
                }
                break;
            case 2:
            case Canvas.KEY_NUM4:
                // On settings, left lowers the difficulty on row 0, never below 0; on the sound
                // and vibration rows it toggles the same way fire does.
                if (4 == this.screen.sceneIndex) {
                    if (this.subCursor == 0) {
                        if (this.gameData.difficultySetting > 0) {
                            this.gameData.difficultySetting--;
                            this.menuItems[0] = this.difficultyNames[this.gameData.difficultySetting];
                        }
                    }
                    else {
                        this.onFireKey();
                    }
                }
                
                // In password entry, left and right move between the ten positions 0..9.
                if (this.mode == 5 && this.cursor > 0) {
                    this.cursor--;
                }
                break;
                
            case 5:
            case Canvas.KEY_NUM6:
                // On settings, right acts like fire: it raises the difficulty or toggles sound or
                // vibration.
                if (4 == this.screen.sceneIndex) {
                    this.onFireKey();
                }
                
                if (this.mode == 5 && this.cursor < 9) {
                    this.cursor++;
                }
                break;
            case 6:
            case Canvas.KEY_NUM8:
                switch (this.mode) {
                case 0:
                case 1:
                    // The lower limit comes from chapterItems in mode 1 and from menuItems
                    // otherwise; with four main entries cursor stops at 3.
                    if (4 != this.screen.sceneIndex &&
                        this.cursor < (this.mode == 1 ? this.chapterItems : this.menuItems).length - 1) {
                        this.cursor++;
                    }

                    // subCursor shares this limit; on settings menuItems has three entries, so it
                    // stops at row 2, matching the three arrow rows in paint().
                    if (this.subCursor < (this.mode == 1 ? this.chapterItems : this.menuItems).length - 1) {
                        this.subCursor++;
                    }

                    if (5 == this.screen.sceneIndex) {
                        this.dialog.scroll(-12);
                    }
                    break;
                case 2:
                    // Battle mode cursor is bounded by the chapter title count rather than the
                    // menu list.
                    if (4 != this.screen.sceneIndex && this.cursor < this.gameData.chapterTitles.length - 1) {
                        this.cursor++;
                    }
                    break;
                // Mode 4 has two rows, import and export, so down only moves cursor from 0 to 1.
                case 4:
                    if (this.cursor == 0) {
                        this.cursor++;
                    }
                    break;
                }
                break;
            case 20:
            case 22:
            case Canvas.KEY_POUND:
            case Canvas.KEY_NUM5:
                // Both fire and the numeric 5 and pound keys confirm, through onFireKey().
                this.onFireKey();
                break;
            case 21:
            case Canvas.KEY_NUM0:
                // Key 21 and 0 act as back, through onLeftSoftKey().
                this.onLeftSoftKey();
                break;
            }
            break;
        }
    }

    /**
     * Redraws the whole scene on every call; the tickCount increment here drives the blink and the
     * start-up delays.
     */
    public final void paint(ImageBank g) {
        this.screen.setFullScreen(false, 0);
        int arrowY = 0;
        ++this.tickCount;

        switch (this.screen.sceneIndex) {
        case 0:
            // The sound prompt is drawn only from the second paint on, so the first frame leaves
            // the screen unpainted.
            if (this.tickCount > 1) {
                g.setArgbColor(-8114591);
                g.fillRectangle(0, 0, this.screenWidth, this.screenHeight);
                this.paintSoftKeys(g);
                g.resetClip();
                this.dialog.drawFrame(g, (this.screenWidth - 95) / 2, (this.screenHeight - 24) / 2 - 1, 95, 24);
                this.gameData.secondaryFont.drawAligned(g, this.screenWidth / 2, this.screenHeight / 2 - 5, "是否开启音效？", (byte) 1);
            }
            g.resetClip();
            break;
        case 1:
            this.paintIntro(g);
            break;
        case 2:
        case 3:
        case 4: // fall through
        case 5:
        case 6:
        case 7:
        case 8:
            // The full-screen text pages skip the background while their scroll bar is shown
            if (this.screen.sceneIndex != 5 && this.screen.sceneIndex != 6 || !this.dialog.scrollbarDrawn) {
                g.resetClip();
                g.setArgbColor(-8114591);
                g.fillRectangle(0, 0, this.screenWidth, this.screenHeight);
                g.drawImage(6, (this.screenWidth - 176) / 2, (this.screenHeight - 208) / 2);
                g.drawImage(38, (this.screenWidth - g.getImageWidth(38)) / 2, this.screenHeight - g.getImageHeight(38));
            }
            g.resetClip();

            switch (this.screen.sceneIndex) {
            case 2:
                // The 95x24 box sits near the bottom of the centred 176x208 area and is raised by
                // half the gap between 24 and the font height so the text sits mid-box; a font
                // height of 10 raises it by 7.
                this.dialog.drawFrame(g, (this.screenWidth - 95) / 2, (this.screenHeight + 208) / 2 - 43 - 1 -
                        (24 - this.gameData.primaryFont.height) / 2, 95, 24);

                // Blinks the prompt: it shows during the second 300 ms of every 600 ms cycle.
                if (System.currentTimeMillis() % 600L > 300L) {
                    this.gameData.secondaryFont.drawAligned(g, this.screenWidth / 2, (this.screenHeight + 208) / 2 - 43,
                            "按任意键", (byte) 1);
                }
                break;
            case 3:
                switch (this.mode) {
                case 0:
                    this.dialog.drawFrame(g, (this.screenWidth - 95) / 2, (this.screenHeight + 208) / 2 - 43 - 1 -
                            (24 - this.gameData.primaryFont.height) / 2, 95, 24);
                    this.gameData.secondaryFont.drawAligned(g, this.screenWidth / 2, (this.screenHeight + 208) / 2 - 43,
                            this.menuItems[this.cursor], (byte) 1);
                    // An arrow is drawn only when there is an entry above or below, and each one
                    // drops one pixel while its direction key is held.
                    if (this.cursor > 0) {
                        g.drawTransformedRegion(23, (this.screenWidth - 10) / 2, (this.screenHeight + 208) / 2 - 43 -
                                1 - (24 - this.gameData.primaryFont.height) / 2 - 7 +
                                (this.keyCode == 1 || this.keyCode == Canvas.KEY_NUM2 ? 1 : 0), 9, 6, 0, -12, 2);
                    }

                    if (this.cursor < this.menuItems.length - 1) {
                        g.drawImageOffset(23, (this.screenWidth - 10) / 2, (this.screenHeight + 208) / 2 - 43 -
                                1 + (24 + this.gameData.primaryFont.height) / 2 + 1 +
                                (this.keyCode == 6 || this.keyCode == Canvas.KEY_NUM8 ? 1 : 0), 9, 6, 0, -12);
                    }
                    break;
                case 1:
                    this.dialog.drawFrame(g, (this.screenWidth - 130) / 2, (this.screenHeight + 208) / 2 - 43 -
                            1 - (24 - this.gameData.primaryFont.height) / 2, 130, 24);
                    this.gameData.secondaryFont.drawAligned(g, this.screenWidth / 2, (this.screenHeight + 208) / 2 - 43,
                            this.chapterItems[this.cursor], (byte) 1);
                    if (this.cursor > 0) {
                        g.drawTransformedRegion(23, (this.screenWidth - 10) / 2, (this.screenHeight + 208) / 2 - 43 -
                                1 - (24 - this.gameData.primaryFont.height) / 2 - 7 +
                                (this.keyCode == 1 || this.keyCode == Canvas.KEY_NUM2 ? 1 : 0), 9, 6, 0, -12, 2);
                    }

                    if (this.cursor < this.chapterItems.length - 1) {
                        g.drawImageOffset(23, (this.screenWidth - 10) / 2, (this.screenHeight + 208) / 2 - 43 -
                                1 + (24 + this.gameData.primaryFont.height) / 2 + 1 +
                                (this.keyCode == 6 || this.keyCode == Canvas.KEY_NUM8 ? 1 : 0), 9, 6, 0, -12);
                    }
                    break;
                case 2:
                    // The battle list is drawn only when stars is positive; otherwise a two-line
                    // locked notice takes its place and fire does nothing.
                    if (this.gameData.stars > 0) {
                        this.dialog.drawFrame(g, (this.screenWidth - 160) / 2, (this.screenHeight + 208) / 2 - 43 -
                                1 - (24 - this.gameData.primaryFont.height) / 2, 160, 24);
                        this.gameData.secondaryFont.draw(g,
                                (this.screenWidth - 160) / 2 + 10, (this.screenHeight + 208) / 2 - 43,
                                this.gameData.chapterTitles[this.cursor]);
                        if (this.cursor > 0) {
                            g.drawTransformedRegion(23, (this.screenWidth - 10) / 2,
                                    (this.screenHeight + 208) / 2 - 43 - 1 -
                                    (24 - this.gameData.primaryFont.height) / 2 - 7,
                                    9, 6, 0, -12, 2);
                        }

                        if (this.cursor < this.gameData.chapterTitles.length - 1) {
                            g.drawImageOffset(23, (this.screenWidth - 10) / 2, (this.screenHeight + 208) / 2 - 43 -
                                    1 + (24 + this.gameData.primaryFont.height) / 2 + 1, 9, 6, 0, -12);
                        }
                    }
                    else {
                        this.dialog.drawFrame(g, (this.screenWidth - 130) / 2, (this.screenHeight + 208) / 2 - 41 -
                                1 - (24 - this.gameData.primaryFont.height) / 2, 130, 24);
                        this.gameData.secondaryFont.draw(g, (this.screenWidth - 130) / 2 + 13,
                                (this.screenHeight + 208) / 2 - 41, "完成故事模式后开启");

                        this.gameData.secondaryFont.draw(g, (this.screenWidth - 130) / 2 + 13,
                                (this.screenHeight + 208) / 2 - 33,
                                "");
                    }
                    break;
                case 3:
                    this.dialog.drawFrame(g, (this.screenWidth - 130) / 2, (this.screenHeight + 208) / 2 - 28 - 24, 130, 24);
                    
                    // Three lines spaced 8 px apart, each centred on the screen.
                    String[] dialogLines = { "是否删除已存进度?", "", "" };
                    for (int i = 0; i < dialogLines.length; i++) {
                        this.gameData.secondaryFont.drawAligned(g, this.screenWidth / 2, (this.screenHeight + 208) / 2 - 28 - 24 + 8 + 8 * i,
                        	dialogLines[i], (byte) 1);
                    }
                    break;
                case 4:
                    this.dialog.drawFrame(g, (this.screenWidth - 120) / 2, (this.screenHeight + 208) / 2 - 28 - 33, 120, 33);
                    this.gameData.secondaryFont.drawAligned(g, this.screenWidth / 2, (this.screenHeight + 208) / 2 - 28 - 33 + 10,
                            "导入队伍", (byte) 1);
                    this.gameData.secondaryFont.drawAligned(g, this.screenWidth / 2, (this.screenHeight + 208) / 2 - 28 - 33 + 10 + 8,
                            "导出队伍", (byte) 1);
                    // The marker moves 8 px per cursor step, matching the 8 px spacing of the two
                    // rows.
                    int arrowBase = (this.screenHeight + 208) / 2 - 21 - 33;
                    g.drawImageOffset(23, this.screenWidth / 2 - 50, arrowBase + 8 + 8 * this.cursor, 6, 9, -9, -10);
                    break;
                case 5: // password entry
                    // Build the password text from the selected characters
                    this.passwordText = new StringBuffer().append("")
                        .append(this.charTable[this.passwordDigits[0]])
                        .append(this.charTable[this.passwordDigits[1]])
                        .append(this.charTable[this.passwordDigits[2]])
                        .append(this.charTable[this.passwordDigits[3]])
                        .append(this.charTable[this.passwordDigits[4]])
                        .append(this.charTable[this.passwordDigits[5]])
                        .append(this.charTable[this.passwordDigits[6]])
                        .append(this.charTable[this.passwordDigits[7]])
                        .append(this.charTable[this.passwordDigits[8]])
                        .append(this.charTable[this.passwordDigits[9]]).toString();

                    // no break - fall through to draw prompt
                case 6:
                    // In mode 6 this draws the last passwordText built in mode 5 without
                    // rebuilding it.
                    this.dialog.drawFrame(g, (this.screenWidth - 120) / 2, (this.screenHeight + 208) / 2 - 28 - 33, 120, 33);
                    this.gameData.secondaryFont.drawAligned(g, this.screenWidth / 2, (this.screenHeight + 208) / 2 - 28 - 33 + 10,
                    	"输入密码:", (byte) 1);
                    this.gameData.primaryFont.drawAligned(g, this.screenWidth / 2, (this.screenHeight + 208) / 2 - 28 - 33 + 10 + 8,
                    	this.passwordText, (byte) 1);

                    // The underline blinks on even ticks and only while editing in mode 5. It runs
                    // from the width of the text before the cursor to the width through the
                    // cursor's character, shifted by where the centred text starts.
                    if (this.tickCount % 2 == 0 && this.mode == 5) {
                        g.setArgbColor(-65536);
                        g.drawLine((this.screenWidth - this.gameData.primaryFont.textWidth(this.passwordText)) / 2 +
                                this.gameData.primaryFont.textWidth(this.passwordText.substring(0, this.cursor)) + 1,
                                (this.screenHeight + 208) / 2 - 20 - 33 + 10 + 8 + 6,
                                (this.screenWidth - this.gameData.primaryFont.textWidth(this.passwordText)) / 2 +
                                this.gameData.primaryFont.textWidth(this.passwordText.substring(0, this.cursor + 1)),
                                (this.screenHeight + 208) / 2 - 20 - 33 + 10 + 8 + 6);
                    }
                    break;
                case 7: // incorrect password dialog
                    // fall through
                case 8: // team import succeeded dialog
                    // Box height grows 8 for each line beyond four: the three-line error box is 40
                    // high and the four-line success box 48.
                    String[] messageLines = this.mode == 7 ? (new String[] { "密码错误，", "请再次输入", "" }) // incorrect password, please input again
                                : (new String[] { "导入成功！", "选择此队伍进入", "故事模式或者进", "入自由战役模式。" }); // successfully imported, select this team into story mode or enter free battle mode
                    
                    // Both message boxes end 28 px above the bottom of the centred area; the
                    // height computed from the line count decides how far up they start.
                    this.dialog.drawFrame(g, (this.screenWidth - 120) / 2, (this.screenHeight + 208) / 2 - 28 -
                            (48 + (messageLines.length - 4) * 8), 120, 48 + (messageLines.length - 4) * 8);
                    for (int i = 0; i < messageLines.length; i++) {
                        this.gameData.secondaryFont.draw(g, (this.screenWidth - 120) / 2 + 9,
                                (this.screenHeight + 208) / 2 - 28 - (48 + (messageLines.length - 4) * 8) + 7 + i * 9, messageLines[i]);
                    }
                    break;
                }
                break;
            case 4:
                // Title frame at the top, then a full-width body frame below it that ends 24 px
                // above the soft-key row.
                this.dialog.drawFrame(g, (this.screenWidth - 90) / 2, 5, 90, 24);
                
                g.resetClip();
                this.dialog.drawFrame(g, 0, 29, this.screenWidth, this.screenHeight - 5 - 24 - 24);
                this.gameData.secondaryFont.drawAligned(g, this.screenWidth / 2, 12, "设置", (byte) 1);
                this.gameData.primaryFont.drawAligned(g, this.screenWidth / 2 - 30, this.screenHeight / 2 - 31, "难度", (byte) 1);
                this.gameData.primaryFont.drawAligned(g, this.screenWidth / 2 + 25, this.screenHeight / 2 - 31,
                        this.menuItems[0], (byte) 1);
                this.gameData.primaryFont.drawAligned(g, this.screenWidth / 2 - 30, this.screenHeight / 2 - 18, "音效", (byte) 1);
                this.gameData.primaryFont.drawAligned(g, this.screenWidth / 2 + 25, this.screenHeight / 2 - 18,
                        this.menuItems[1], (byte) 1);
                this.gameData.primaryFont.drawAligned(g, this.screenWidth / 2 - 30, this.screenHeight / 2 - 5, "震动", (byte) 1);
                this.gameData.primaryFont.drawAligned(g, this.screenWidth / 2 + 25, this.screenHeight / 2 - 5,
                        this.menuItems[2], (byte) 1);
                
                // Each row's arrows sit one pixel below its label, e.g. y - 30 against y - 31 for
                // difficulty.
                switch (this.subCursor) {
                case 0:
                    arrowY = this.screenHeight / 2 - 30;
                    break;
                case 1:
                    arrowY = this.screenHeight / 2 - 17;
                    break;
                case 2:
                    arrowY = this.screenHeight / 2 - 4;
                    break;
                }

                // The arrows bracket the current value, which is centred at screenWidth/2 + 25:
                // the left one sits 8 px before the text's start and the right one 3 px past its
                // end.
                g.drawTransformedRegion(23, this.screenWidth / 2 + 25 -
                        this.gameData.primaryFont.textWidth(this.menuItems[this.subCursor]) / 2 - 8,
                        arrowY, 6, 9, -9, -10, 1);
                g.drawImageOffset(23, this.screenWidth / 2 + 25 +
                        this.gameData.primaryFont.textWidth(this.menuItems[this.subCursor]) / 2 + 3,
                        arrowY, 6, 9, -9, -10);
                
                for (int i = 0; i < this.helpLines.length; i++) {
                    // Every line uses the first line's width for its x, so all lines share one
                    // left edge.
                    this.gameData.primaryFont.draw(g, (this.screenWidth - this.gameData.primaryFont.textWidth(this.helpLines[0])) / 2,
                            this.screenHeight / 2 + 22 + i * 8, this.helpLines[i]);
                }
                
                this.paintSoftKeys(g);
                break;
            case 5:
		    // fall through
            case 6:
                // The text pages draw their frames and text only while dialog's scrollbar flag is
                // clear.
                if (!this.dialog.scrollbarDrawn) {
                    this.dialog.drawFrame(g, (this.screenWidth - 90) / 2, 5, 90, 24);
                    g.resetClip();
                    this.dialog.drawFrame(g, 0, 29, this.screenWidth, this.screenHeight - 5 - 24 - 24);
                    this.dialog.draw(g);
                    this.gameData.secondaryFont.drawAligned(g, this.screenWidth / 2, 12, this.screen.sceneIndex == 5 ? "说明" : "关于", (byte) 1);
                    this.paintSoftKeys(g);
                }
                break;
            case 7:
            case 8:
                // The text is drawn first, then the band above the centred area is filled with the
                // background so anything scrolled above it is covered.
                this.dialog.drawFrame(g, (this.screenWidth - 176) / 2 + 10, (this.screenHeight - 208) / 2 + 10, 156, 188);
                this.dialog.draw(g);
                g.resetClip();
                g.setArgbColor(-8114591);
                g.fillRectangle(0, 0, this.screenWidth, (this.screenHeight - 208) / 2);
                
                if (this.screen.sceneIndex == 8) {
                    // For the ending, a 17 px clip near the bottom repaints the background and
                    // frame over the text in that band.
                    g.setClip(0, (this.screenHeight - 208) / 2 + 10 + 208 - 20 - 7, this.screenWidth, 17);
                    g.drawImage(6, (this.screenWidth - 176) / 2, (this.screenHeight - 208) / 2);
                    this.dialog.drawFrame(g, (this.screenWidth - 176) / 2 + 10, (this.screenHeight - 208) / 2 + 10, 156, 188);
                }

                // Scrolls 2 per frame on its own, or 5 while down is held; update() watches for
                // the end of the text to leave the scene.
                this.dialog.scroll(-2 - (this.keyCode == Canvas.KEY_NUM8 || this.keyCode == 6 ? 3 : 0));
                break;
            }
            
            g.resetClip();
            this.paintSoftKeys(g);
            break;
        case 10:
            // x offsets within the 69-wide box; only the first eight (10 to 59 in steps of 7) are
            // used below, and the first also gets a larger square.
            int[] dotOffsets = new int[] { 10, 17, 24, 31, 38, 45, 52, 59, 52, 45, 38, 31, 24, 17, 10, 17, 24, 31, 38, 45, 52, 59 };
            g.resetClip();
            g.setArgbColor(-8114591);
            g.fillRectangle(0, 0, this.screenWidth, this.screenHeight);
            new TextScroller().drawFrame(g, (this.screenWidth - 69) / 2, (this.screenHeight - 59) / 2, 69, 59);
            g.resetClip();
            g.setArgbColor(-6458);
            
            // Each dot is drawn as a 4x4 outline and then filled in the background colour at 3x3,
            // which leaves a one-pixel ring.
            for (int i = 0; i < 8; i++) {
                g.drawRectangle((this.screenWidth - 69) / 2 + dotOffsets[i] - 2, (this.screenHeight - 59) / 2 + 33 - 2, 4, 4);
            }
            g.drawRectangle((this.screenWidth - 69) / 2 + dotOffsets[0] - 3, (this.screenHeight - 59) / 2 + 33 - 3, 6, 6);
            g.setArgbColor(-8114591);
            for (int i = 0; i < 8; i++) {
                g.fillRectangle((this.screenWidth - 69) / 2 + dotOffsets[i] - 1, (this.screenHeight - 59) / 2 + 33 - 1, 3, 3);
            }
            g.fillRectangle((this.screenWidth - 69) / 2 + dotOffsets[0] - 2, (this.screenHeight - 59) / 2 + 33 - 2, 5, 5);
            this.gameData.secondaryFont.drawAligned(g, this.screenWidth / 2, (this.screenHeight - 59) / 2 + 16, "读取中", (byte) 1);  // loading
            break;
        }
    }

    /**
     * Draws at fixed 176x208 coordinates rather than centring on the screen; in phase 1 image 37
     * shows only on even introTimer values, which makes it blink.
     */
    private final void paintIntro(ImageBank g) {
        switch (this.introPhase) {
        case 0:
            g.setColorRgb(255, 255, 255);
            g.fillRectangle(0, 0, 176, 208);
            g.drawImageOffset(36, 30, 22, 116, 77, 0, 0);
            g.drawImageOffset(36, 5, 121, 61, 77, -116, 0);
            g.resetClip();
            return;
        case 1:
            g.setColorRgb(255, 255, 255);
            g.fillRectangle(75, 119, 101, 89);

            if (this.introTimer % 2 == 0) {
                g.drawImage(37, 75, 119);
            }
            return;
        case 2:
            g.setColorRgb(255, 255, 255);
            g.fillRectangle(75, 119, 101, 89);
            g.drawImage(37, 75, 119);
            return;
        }
    }

    /**
     * Scenes 2, 3 and 8 place the buttons inside the centred 176x208 area, and every other scene
     * uses the full screen. Each button is 50x24 in a bottom corner with its label centred 25 px
     * in; on a 240-wide screen the right button starts at 32 + 176 - 50 = 158.
     */
    public final void paintSoftKeys(ImageBank g) {
        int left;
        int bottom;
        int width;

        switch (this.screen.sceneIndex) {
        case 2: // fall through
        case 3:
        case 8:
            left = (this.screenWidth - 176) / 2;
            bottom = (this.screenHeight + 208) / 2;
            width = 176;
            break;
        default:
            left = 0;
            bottom = this.screenHeight;
            width = this.screenWidth;
            break;
        }

        if (this.gameData.secondaryFont.textWidth(this.leftLabel) != 0) {
            g.resetClip();
            this.dialog.drawFrame(g, left, bottom - 24, 50, 24);
            this.gameData.secondaryFont.drawAligned(g, left + 25, bottom - 24 + 7, this.leftLabel, (byte) 1);
        }

        if (this.gameData.secondaryFont.textWidth(this.rightLabel) != 0) {
            g.resetClip();
            this.dialog.drawFrame(g, left + width - 50, bottom - 24, 50, 24);
            this.gameData.secondaryFont.drawAligned(g, left + width - 25, bottom - 24 + 7, this.rightLabel, (byte) 1);
        }
    }

    public final void onLeftSoftKey() {
        switch (this.screen.sceneIndex) {
        case 3:
            // In scene 3 the labels are reset before the mode switch, and mode 1 then sets its own
            // left label.
            this.rightLabel = "选择"; // select
            this.leftLabel = "返回"; // back
            
            switch (this.mode) {
            case 0:
                // Back from the top-level menu asks the host to exit.
                this.screen.requestExit();
                break;
            case 1:
                // Finds the start-game entry in menuItems and puts cursor on it; if none matches,
                // cursor keeps its current value.
                for (int i = 0; i < this.menuItems.length; i++) {
                    if (this.menuItems[i].equals(this.mode == 4 ? "输入密码" : "开始游戏")) { // enter password, start/resume game
                        this.cursor = (byte) i;
                        break;
                    }
                }
                
                this.mode = 0;
                this.leftLabel = "离开"; // exit
                break;
            case 2: // fall through
            case 3:
                // Battle list and delete prompt return to the mode list, restoring the index
                // onFireKey saved in menuCursor when the list was used.
                this.mode = 1;
                this.cursor = this.gameData.menuCursor;
                break;
            }
            break;
        case 4:
            // Confirming settings while phase is 6 sets phase 4 and goes to loading; otherwise it
            // returns to the main menu.
            if (this.gameData.phase == 6) {
                this.gameData.phase = 4;
                this.screen.setScene((byte) 10);
            }
            else {
                this.screen.setScene((byte) 3);
            }
            break;
        case 5: // fall through
        case 6:
            this.screen.setScene((byte) 3);
            break;
        }
    }

    public final void onFireKey() {
        switch (this.screen.sceneIndex) {
        case 3:
            switch (this.mode) {
            case 0:
                String selectedItem = this.menuItems[this.cursor];
                // The menu position is stored as menuCursor, which enter() later restores as the
                // cursor.
                this.gameData.menuCursor = this.cursor;
                
                // Returning to the game sets phase 5 and goes through the loading scene.
                if (selectedItem.equals("返回游戏")) { // back to game
                    this.gameData.phase = 5;
                    this.screen.setScene((byte) 10);
                }
                else if (selectedItem.equals("开始游戏")) { // start/resume game
                    // Opening the mode list starts at its top entry and turns the left key into
                    // back.
                    this.mode = 1;
                    this.cursor = 0;
                    this.rightLabel = "选择"; // select
                    this.leftLabel = "返回"; // back
                }
                else if (selectedItem.equals("输入密码")) { // enter password
                    this.mode = 4;
                    this.cursor = 0;
                    this.rightLabel = "选择"; // select
                    this.leftLabel = "返回"; // back
                }
                else if (selectedItem.equals("设置")) { // settings
                    this.screen.setScene((byte) 4);
                }
                else if (selectedItem.equals("说明")) { // instructions
                    this.screen.setScene((byte) 5);
                }
                else if (selectedItem.equals("关于")) { // about
                    this.screen.setScene((byte) 6);
                }

                break;
            case 1:
                String selectedMode = this.chapterItems[this.cursor];
                // Saves the mode-list index so back from the battle list or delete prompt returns
                // to it; story mode clears it again below.
                this.gameData.menuCursor = this.cursor;
                this.cursor = 0;

                // The resume label is rebuilt the same way enter() built it, so the text
                // comparison matches.
                if (selectedMode.equals("继续游戏:第" + Math.abs(this.gameData.continueChapter)
                        + "章")) {
                    this.gameData.phase = 3;
                    // Resumes at the saved chapter; enter() shows the absolute value of
                    // continueChapter, but the raw value is copied here.
                    this.gameData.chapter = this.gameData.continueChapter;
                    this.screen.setScene((byte) 10);
                }
                else if (selectedMode.equals("故事模式")) { // story mode
                    // Story mode starts at chapter 1 with freeBattle 0, copies difficultySetting
                    // into gameDifficulty and shows the opening scroll (scene 7) before loading.
                    this.gameData.freeBattle = 0;
                    this.gameData.phase = 2;
                    this.gameData.gameDifficulty = this.gameData.difficultySetting;
                    this.gameData.chapter = 1;
                    this.gameData.menuCursor = 0;
                    this.screen.setScene((byte) 7);
                }
                else if (selectedMode.equals("删除游戏记录")) { // delete game record
                    this.mode = 3;
                    this.rightLabel = "是"; // yes
                    this.leftLabel = "否"; // no
                }
                else if (selectedMode.equals("自由战役模式")) { // battle mode
                    this.mode = 2;
                    // With no stars the battle list is locked: the right label is blanked, and
                    // case 2 below ignores fire.
                    if (this.gameData.stars <= 0) {
                        this.rightLabel = "";
                    }
                }

                break;
            case 2:
                if (this.gameData.stars > 0) {
                    this.gameData.freeBattle = 1;
                    this.gameData.gameDifficulty = this.gameData.difficultySetting;
                    this.gameData.phase = 2;
                    // The chapter is cursor + 1, so the third title (cursor 2) starts chapter 3,
                    // matching the 1-based titles from loadChapterTitles.
                    this.gameData.chapter = (byte) (this.cursor + 1);
                    this.gameData.menuCursor = 0;
                    this.screen.setScene((byte) 10);
                }

                break;
            case 3:
                // Resets only when there is progress or keepExperience is 1; the same zeroed record is
                // written to both slots 1 and 2 of the store.
                if (this.gameData.continueChapter > 0 || this.gameData.keepExperience == 1) {
                    // Only the first five bytes are set: stars, the cleared continueChapter and
                    // keepExperience, then two 1s; the rest stay zero.
                    byte[] record = new byte[429];

                    this.gameData.keepExperience = 0;
                    this.gameData.continueChapter = 0;
                    this.gameData.chapter = 1;
                    record[0] = this.gameData.stars;
                    record[1] = this.gameData.continueChapter;
                    record[2] = this.gameData.keepExperience;
                    record[3] = 1;
                    record[4] = 1;
                    
                    StoreUtil.setRecord("FBR", 1, record);
                    StoreUtil.setRecord("FBR", 2, record);
                    // With progress gone the resume entry is dropped, and cursor stays on the
                    // delete entry at index 2.
                    this.chapterItems = new String[] { "故事模式", "自由战役模式", "删除游戏记录" };
                    this.cursor = (byte) (this.chapterItems.length - 1);
                }

                // Whether or not anything was cleared, the prompt closes back to the mode list.
                this.mode = 1;
                this.rightLabel = "选择"; // select
                this.leftLabel = "返回"; // back
                break;
            }
	    
            break;
        case 4:
            switch (this.subCursor) {
            case 0:
                // The limit grows with stars: with no stars the first two indices (0 and 1) are reachable;
                // each star opens one more level, and the clamp below keeps difficultySetting at most 3,
                // the last difficultyNames index.
                if (this.gameData.difficultySetting < this.difficultyNames.length - 3 + this.gameData.stars) {
                    this.gameData.difficultySetting++;
                    
                    // With enough stars the limit above exceeds 3; with 5 stars it is 6, and this
                    // clamp stops the setting at 3.
                    if (this.gameData.difficultySetting > 3) {
                        this.gameData.difficultySetting = 3;
                    }
                    
                    this.menuItems[0] = this.difficultyNames[this.gameData.difficultySetting];
                }
                break;
            case 1:
                // Any playing sound is stopped before the toggle; switching sound on then makes
                // the same playSound call enter() uses on the title screen.
                SoundManager.stopAll();
                if (SoundManager.isSoundEnabled()) {
                    this.menuItems[1] = "关";
                    SoundManager.setSoundEnabled(false);
                }
                else {
                    this.menuItems[1] = "开";
                    SoundManager.setSoundEnabled(true);
                    SoundManager.playSound(0, true);
                }
                break;
            case 2:
                if (SoundManager.isVibrationEnabled()) {
                    this.menuItems[2] = "关";
                    SoundManager.setVibrationEnabled(false);
                }
                else {
                    this.menuItems[2] = "开";
                    SoundManager.setVibrationEnabled(true);
                    // vibrate() is called right after vibration is switched on.
                    SoundManager.vibrate();
                }
            }
            
            break;
        case 7:
            // Fire on the opening scroll skips straight to loading.
            this.screen.setScene((byte) 10);
            break;
        case 8:
            // Fire on the ending returns to the main menu.
            this.screen.setScene((byte) 3);
            break;
        }
    }

    public final void loadChapterTitles() {
        // Starts from an empty array so callers indexing chapterTitles get a valid array even if opening
        // the count resource throws.
        this.gameData.chapterTitles = new String[] {};
        
        try {
            // Resource "/#" holds the count as a single byte; each title is a UTF string read from
            // resource "/1", "/2" and so on up to that count.
            DataInputStream countStream = StoreUtil.openResource("/#");
            byte count = countStream.readByte();
            countStream.close();
            // If a chapter read fails partway, the remaining slots stay null while chapterTitles keeps
            // its full length.
            this.gameData.chapterTitles = new String[count];
            
            // Titles are numbered from 1 and padded to two digits, e.g. chapter 7 becomes "07. "
            // followed by its name; a count of 0 or less leaves an empty array.
            for (int i = 1; i < count + 1; i++) {
                DataInputStream chapterStream = StoreUtil.openResource("/" + i);
                this.gameData.chapterTitles[i - 1] = (i < 10 ? "0" : "") + i +
                        ". " + chapterStream.readUTF();
                        
                chapterStream.close();
            }
            // Requests a collection once all resource streams have been read and closed.
            System.gc();
        }
        catch (Exception e) {
            // keep whatever chapter names were read so far
        }
    }
}
