/*
 * Runs a turn-based tactics battle on a grid of 24-pixel tiles. Shared tables and a chapter file
 * are loaded into fields, and the two sides are placed on occupancy grids that hold unit indices
 * by cell. update() advances a state machine once per tick, onKeyPressed() steers it, and paint()
 * draws it: state selects the phase (loading, story, mission, player turn, turn-end bookkeeping,
 * enemy turn, endings), and subState selects the step within a turn. Both sides act through
 * startStrike, runAction and endAction, the enemy planning through planEnemyAction and the player
 * through playerKey. computeReach must run before findPath or planEnemyAction, and moveOccupancy
 * after any move or fall, because those read its window and the grids.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

/**
 * 战斗场景 - 游戏主要交互界面(战斗/移动/技能)
 */
public final class BattleScreen implements Scene {
    /**
     * Shared game progress (chapter, phase, difficulty, fonts); this class both reads it and
     * writes it, and its fields are copied into the first bytes of each saved record.
     */
    public GameState save;
    public GameView canvas;
    /**
     * Scroll offset of the map in pixels, kept by setCamera between scrollMin and scrollMax.
     */
    public int viewX;
    public int viewY;
    public int screenWidth;
    public int screenHeight;
    /**
     * Counts update() calls; every delay in this class is measured in these ticks against one of
     * the *Tick fields.
     */
    public int tick;
    /**
     * Cursor position in screen pixels, relative to the view; cursorCell adds viewX and viewY back
     * and divides by 24 to get a map cell.
     */
    public int cursorX;
    public int cursorY;
    /**
     * Step within the current state: 0 free cursor, 1 command bar, 2, 3 and 5 target choice, 4
     * skill list, 6 and 13 status box, 8 walking, 9 strike, 12 skill cast, 15 mission, 19 and 20
     * saving, 22 level-up notice, 30 to 33 pause menu.
     */
    public byte subState;
    /**
     * The subState the pause menu returns to when it closes.
     */
    public byte prevSubState;
    /**
     * Selected command-bar entry, 0 to 5; playerKey wraps it with modulo 6.
     */
    public byte menuCursor;
    /**
     * Six command-bar labels in the order playerKey handles them: move, attack, skill, rest,
     * status, and the last entry, which ends the turn.
     */
    public String[] menuLabels = {"\u79fb\u52a8", "\u653b\u51fb", "\u9b54\u6cd5", "\u4f11\u606f", "\u72b6\u6001",
            "\u56de\u5408\u7ed3\u675f"};
    /**
     * Parallel to menuLabels; confirm acts only on entries holding 1. openCommands rewrites
     * entries 0 to 4, so entry 5 keeps its 1.
     */
    public byte[] menuEnabled = {1, 0, 1, 1, 1, 1};
    /**
     * Six hint texts; their count also bounds the number of turns on which the tutorial state 21
     * is entered in chapter 1.
     */
    public String[] helpTexts = {"\u6309#\u952e\u786e\u5b9a\uff0c\u63090\u952e\u53d6\u6d88\uff0c\u6309\u529f\u80fd\u53f3\u952e\u8fdb\u5165\u6e38\u620f\u83dc\u5355\u3002",
            "\u5f53\u654c\u4eba\u5904\u4e8e\u4f60\u7684\u653b\u51fb\u8303\u56f4\u5185\u624d\u80fd\u653b\u51fb\u3002",
            "\u9b54\u6cd5\u53ef\u4ee5\u65bd\u5728\u81ea\u5df1\uff0c\u540c\u4f34\u6216\u654c\u4eba\u8eab\u4e0a\u3002\u6bcf\u56de\u5408\u7ed3\u675f\uff0c\u4f1a\u56de\u590d\u4e00\u5b9a\u9b54\u6cd5\u503c\u3002",
            "\u9009\u62e9\u89d2\u8272\u540e\uff0c\u63090\u952e\u6d4f\u89c8\u5176\u72b6\u6001\u3002",
            "\u9009\u62e9<\u4f11\u606f>\u6307\u4ee4\uff0c\u4f1a\u56de\u590d\u4e00\u5b9a\u751f\u547d\u503c\u3002",
            "\u6bcf\u5f53\u7ecf\u9a8c\u503c\u7d2f\u79ef\u5230\n100\u65f6\uff0c\u89d2\u8272\u4f1a\u5347\u4e00\u7ea7\u3002"};
    /**
     * pressedKey is the last key code pressed; keyHeld is the same code until any key is released,
     * and update() repeats held arrow keys from it.
     */
    public int pressedKey;
    public int keyPending;
    public int keyHeld;
    /**
     * Tick at which the current walk along movePath began; runAction and paintMap derive the walk
     * step from it.
     */
    public int lastMoveTick;
    /**
     * Tick of the last key press; a held arrow starts repeating 4 ticks after it.
     */
    public int lastInputTick;
    /**
     * Turn counter, starting at 1; it grows when the enemy side runs out of units to act, and is
     * stored in byte 7 of a saved record.
     */
    public byte turn;
    /**
     * Index of the acting unit in the acting side's array; -1 means the command bar was opened on
     * an empty cell with no unit.
     */
    public int activeIndex;
    /**
     * Entry 0 holds the hp change of the current strike, computed by startStrike and applied by
     * runAction 8 ticks later; positive values heal.
     */
    public int[] pendingDamage;
    /**
     * Entry 4 is set to 1 while the level-up notice (subState 22) shows and cleared when it ends.
     */
    public byte[] levelUpFlags;
    /**
     * Reach window filled by computeReach: each cell holds a value of 0 or more when reachable and
     * -1 otherwise; null while no reach is in use.
     */
    public byte[][] reachMap;
    /**
     * Movement points left on arriving at each window cell, as filled by computeReach; findPath
     * walks back over these values.
     */
    public byte[][] pathTiles;
    /**
     * Map cell of the reach window's top-left corner; subtract it from a map cell to index
     * reachMap or pathTiles.
     */
    public int reachLeft;
    public int reachTop;
    /**
     * True while the selected player unit has walked but not yet finished its action; it lets key
     * 0 or leaving the scene put the unit back.
     */
    public boolean actionDone;
    /**
     * Entry 0 of each holds the current target: its index and its side, 0 for playerUnits and 1
     * for enemyUnits.
     */
    public byte[] targetIds;
    public byte[] targetSides;
    public int[] targetCell;
    /**
     * Cells of a walk as flat x, y pairs, from the start cell to the destination.
     */
    public int[] movePath;
    /**
     * Skill being used: a skill index, -1 for a plain strike, or -2 when an enemy only walks.
     */
    public int chosenSkill;
    /**
     * Player unit index by map cell, or -1; unitGridFoe does the same for enemies. Both are sized
     * like mapTiles and kept current by moveOccupancy.
     */
    public byte[][] unitGridAlly;
    public byte[][] unitGridFoe;
    /**
     * Battle phase: 0 to 2 loading, 3 story, 4 mission, 6 player turn, 8 and 14 turn-end
     * bookkeeping, 12 enemy turn, 15 retreat, 16 victory, 17 defeat, 21 tutorial hint.
     */
    public byte state;
    /**
     * Tick at which the current state or turn began; banners and the ending delays count from it.
     */
    public int stateStartTick;
    /**
     * Pause before the next enemy acts: endAction sets it to 3 and update counts it down; below 0
     * the next enemy is chosen.
     */
    public int waitTick;
    public int spawnTick;
    /**
     * Start tick of the strike animation, the level-up notice or the save boxes.
     */
    public int effectTick;
    /**
     * Loading-dot index 0 to 21 while state is below 3; in the skill list, the selected entry of
     * skillOptions.
     */
    public int cursorIndex;
    /**
     * Row of the selected skill within the visible part of the list, held between 0 and 3.
     */
    public byte menuPos;
    public byte optionCount;
    /**
     * State to resume after returning from another scene; while the pause menu shows it also
     * serves as that menu's cursor, 0 to 6.
     */
    public byte savedState;
    /**
     * Index of the story line on show; in the skill list, the entry whose cost the unit's mp
     * cannot cover, or -1.
     */
    public byte textIndex;
    public byte pulse;
    /**
     * Skills the unit knows, taken when the skill list opens.
     */
    public int[] skillOptions;
    /**
     * Pixel position of the selected unit before it walked, used to take the walk back.
     */
    public int savedX;
    public int savedY;
    /**
     * State stored in byte 8 of a saved record: 0 when no battle is in progress, otherwise the
     * state the pause menu saved in, where 12 resumes the enemy turn.
     */
    public byte saveFlag = 0;
    /**
     * Draws the box frames and cursor corners used by paint, paintMap and paintStatus.
     */
    public TextScroller dialog;
    /**
     * Number of the last chapter; winning it leads to scene 8 instead of another chapter.
     */
    public byte maxStage;
    /**
     * Entry 1 is the number of columns in the tile sheet, used to turn a tile kind into a sheet
     * cell.
     */
    public int[] tileSize;
    /**
     * Entry 1 is the number of columns in the unit sheet, image 3.
     */
    public int[] spriteColumns;
    /**
     * Entry 0 is the number of columns in the effect sheet, image 18.
     */
    public int[] iconColumns;
    /**
     * Rates passed to addExperience: entry 0 for every strike, then entry 1 if the target fell or
     * entry 2 if it did not.
     */
    public byte[] experienceRates;
    /**
     * Per tile kind: entry 0 is the movement cost and entry 1 is a defence percentage taken off
     * damage.
     */
    public byte[][] terrainStats;
    /**
     * Per map kind: entry 0 is the image id of the tile sheet and entry 1 is the background
     * colour.
     */
    public int[][] mapKinds;
    /**
     * The class tables below are indexed by Creature.kind.
     */
    public String[] unitClassNames;
    /**
     * Base stats per class in the order hp, mp, strength, defence, movement; classGrowth adds its
     * entries once per level.
     */
    public int[][] unitClassStats;
    public byte[][] classGrowth;
    /**
     * Per class, the skills it can learn and, in the same positions, the level each one needs.
     */
    public byte[][] skillIds;
    public byte[][] skillLevels;
    public String[] classDescriptions;
    /**
     * Per skill, the frame in the effect sheet and the sound played when it is cast.
     */
    public byte[] effectIds;
    public byte[] soundIds;
    public String[] skillNames;
    /**
     * Per skill: entry 0 is the mp cost as a percentage of max mp, entry 1 the type (0 heals,
     * anything else harms), entry 2 the power and entry 3 the range.
     */
    public byte[][] skillTable;
    public String[] skillDescriptions;
    /**
     * Story lines of the chapter, each with a portrait code in storyPortraits; code 8 points the
     * camera at the first enemy of kind 7.
     */
    public String[] storyLines;
    public byte[] storyPortraits;
    public String mapName;
    public byte mapKind;
    /**
     * Scroll bounds set by loadStage so that the view stays inside the map.
     */
    public int scrollMinX;
    public int scrollMinY;
    public int scrollMaxX;
    public int scrollMaxY;
    /**
     * Chapter base experience; a tenth of it is the starting experience for player units.
     */
    public short baseExp;
    /**
     * Tile kinds by row and column, indexing terrainStats; loadStage makes every row the same
     * width.
     */
    public byte[][] mapTiles;
    /**
     * The two sides; index in the array is each unit's index in the grids, targetIds and saved
     * records.
     */
    public Creature[] playerUnits;
    public Creature[] enemyUnits;

    /**
     * @param canvas 画布视图
     * @param save 游戏状态
     */
    public BattleScreen(GameView canvas, GameState save) {
        this.canvas = canvas;
        this.save = save;
        reachMap = null;
        screenWidth = this.canvas.getWidth();
        screenHeight = this.canvas.getHeight();
        dialog = new TextScroller();
        // Only entry 0 of pendingDamage, targetIds and targetSides, and entry 4 of levelUpFlags,
        // are read or written in this class.
        pendingDamage = new int[4];
        targetIds = new byte[4];
        targetSides = new byte[4];
        levelUpFlags = new byte[5];
        SoundManager.setFlashEnabled(false);
    }

    public final void enter() {
        // Coming back to this scene restarts at state 0. Case 1 of update then reloads the chapter
        // unless phase is 4 or 5, and in that case case 2 resumes savedState with the battle still
        // in memory.
        subState = 0;
        state = 0;
        stateStartTick = tick;
        waitTick = -1;
        cursorIndex = 0;
    }

    public final void pause() {
        // Hidden while the pause menu shows, the menu stays: 22 there would choose its entry.
        if (save.phase != 6 && subState != 30) {
            // In states 6 and 12 key 22 stores subState in prevSubState and opens the pause menu
            // at subState 30; other states ignore it.
            onKeyPressed(22);
        }
    }

    /**
     * 按等级重新计算角色属性, 并回满生命与魔法
     */
    public final void refreshUnit(Creature unit) {
        // Level is experience / 100, so 250 experience gives level 2. The new stat row replaces
        // abilities, and hp and mp are then filled to its first two entries.
        unit.abilities = getUnitStats(unit.kind, unit.experience / 100);
        unit.hp = unit.abilities[0];
        unit.mp = unit.abilities[1];
    }

    public final void update() {
        // The aliases default to the player acting: currentUnits is the acting side, foeUnits the
        // other side, and recoverUnits the side that recovers at turn end. State 12 swaps them so
        // the same turn code serves the enemies.
        Creature[] currentUnits = this.playerUnits;
        Creature[] foeUnits = enemyUnits;
        Creature[] units = this.playerUnits;
        Creature[] recoverUnits = this.playerUnits;
        byte[][] allyGrid = this.unitGridAlly;
        byte[][] foeGrid = this.unitGridFoe;
        // One tick per call; all delays below compare tick with a start tick.
        tick++;
        // The pause menu and its boxes hold the battle still; only saving moves on by itself.
        if (subState >= 30 || subState == 19 || subState == 20) {
            // The save waits 5 ticks so the saving box is drawn first. saveFlag takes the current
            // state, 6 or 12, so record 2 marks a battle in progress and which turn it was.
            if (subState == 19 && tick - effectTick > 5) {
                save.continueChapter = save.chapter;
                saveFlag = state;
                saveGame((byte) 2);
                subState = 20;
                effectTick = tick;
            } else if (subState == 20 && tick - effectTick > 12) {
                subState = 30;
            }
            return;
        }
        switch (state) {
            case 12:
                currentUnits = enemyUnits;
                foeUnits = this.playerUnits;
                units = enemyUnits;
                allyGrid = this.unitGridFoe;
                foeGrid = this.unitGridAlly;
                break;
            default:
                break;
        }
        switch (state) {
            // Resetting the dot and moving on lets the loading box draw once before the heavy work
            // of case 1.
            case 0:
                cursorIndex = 0;
                state = 1;
                return;
            case 1:
                {
                    // Dropping the old map and units before collecting garbage frees their memory
                    // before the chapter tables are read again.
                    if (save.phase != 4 && save.phase != 5) {
                        mapTiles = null;
                        this.playerUnits = null;
                        enemyUnits = null;
                        System.gc();
                        loadCommonData();
                        loadStage(save.chapter);
                        saveFlag = 0;
                        turn = 1;
                        // Both grids copy the map's shape and start with -1, meaning an empty
                        // cell.
                        this.unitGridAlly = new byte[mapTiles.length][];
                        for (int row = 0; row < this.unitGridAlly.length; row++) {
                            this.unitGridAlly[row] = new byte[mapTiles[row].length];
                            // The width of row 0 is used for every row; loadStage makes the map
                            // rectangular, so all rows match.
                            for (int col = 0; col < this.unitGridAlly[0].length; col++) {
                                this.unitGridAlly[row][col] = -1;
                            }
                        }
                        this.unitGridFoe = new byte[mapTiles.length][];
                        for (int row = 0; row < this.unitGridFoe.length; row++) {
                            this.unitGridFoe[row] = new byte[mapTiles[row].length];
                            for (int col = 0; col < this.unitGridFoe[0].length; col++) {
                                this.unitGridFoe[row][col] = -1;
                            }
                        }
                        // Record 1 is read in mode 1 into each player unit, which is then
                        // refreshed; this happens before the experience floor below is applied.
                        if (save.keepExperience == 1) {
                            syncSave((byte) 1);
                        }
                        // The sum of player experience after the floor; divided by the unit count
                        // it sets the enemies' level.
                        int totalExperience = 0;
                        for (int i = 0; i < this.playerUnits.length; i++) {
                            this.playerUnits[i].index = (byte) i;
                            // Units in status 4 or 5 keep that status; every other player unit
                            // gets status 1 and can act on the first turn.
                            if (this.playerUnits[i].status != 4 && this.playerUnits[i].status != 5) {
                                this.playerUnits[i].status = 1;
                            }
                            // On keepExperience 0 every player unit is reset to baseExp / 10.
                            // Otherwise baseExp / 10 is only a floor, so with baseExp 300 a unit
                            // below 30 experience is raised to 30.
                            if (save.keepExperience == 0 || this.playerUnits[i].experience < baseExp / 10) {
                                this.playerUnits[i].experience = baseExp / 10;
                            }
                            refreshUnit(this.playerUnits[i]);
                            // This runs after refreshUnit and reads fallen before it is cleared
                            // below. A unit marked fallen starts with half its first stat, so 80
                            // gives 40, and any other unit starts full.
                            this.playerUnits[i].hp = this.playerUnits[i].abilities[0] / (this.playerUnits[i].fallen ? 2 : 1);
                            totalExperience += this.playerUnits[i].experience;
                            // fallen is cleared only after it has been read for the starting hp
                            // above.
                            this.playerUnits[i].fallen = false;
                        }
                        int experienceBonus = 0;
                        // The enemy experience offset depends on gameDifficulty: 0 gives -200, 2 gives
                        // +100, 3 gives +200, and any other value gives 0.
                        switch (save.gameDifficulty) {
                            case 0:
                                experienceBonus = -200;
                                break;
                            case 2:
                                experienceBonus = 100;
                                break;
                            case 3:
                                experienceBonus = 200;
                                break;
                            default:
                                break;
                        }
                        for (int i = 0; i < enemyUnits.length; i++) {
                            enemyUnits[i].index = (byte) i;
                            if (enemyUnits[i].status != 4) {
                                enemyUnits[i].status = 0;
                            }
                            // Enemies gain the average player experience above the floor plus the
                            // difficulty offset, clamped to 0..9900 so the level stays within
                            // 0..99. Example: average 250, baseExp 300 (floor 30), offset +100 and
                            // 200 in the file give 200 + 220 + 100 = 520, which is level 5.
                            enemyUnits[i].experience = enemyUnits[i].experience
                                    + (totalExperience / this.playerUnits.length - baseExp / 10) + experienceBonus;
                            if (enemyUnits[i].experience < 0) {
                                enemyUnits[i].experience = 0;
                            } else if (enemyUnits[i].experience > 9900) {
                                enemyUnits[i].experience = 9900;
                            }
                            refreshUnit(enemyUnits[i]);
                            // flags gets one byte per enemy and traits 16 bytes; both are filled
                            // with -1 after the record-2 restore below.
                            enemyUnits[i].flags = new byte[enemyUnits.length];
                            enemyUnits[i].traits = new byte[16];
                        }
                        // Phase 3 tries record 2. syncSave restores the whole battle only if that
                        // record was saved mid-battle in this chapter; otherwise it works as in
                        // mode 1. Enemies must exist first, since mode 2 loads them too.
                        if (save.phase == 3) {
                            syncSave((byte) 2);
                        }
                        for (int i = 0; i < enemyUnits.length; i++) {
                            for (int j = 0; j < enemyUnits[i].traits.length; j++) {
                                enemyUnits[i].traits[j] = -1;
                            }
                            for (int j = 0; j < enemyUnits[i].flags.length; j++) {
                                enemyUnits[i].flags[j] = -1;
                            }
                        }
                        // Grids are filled only now, after any restore has moved units, so each
                        // cell holds the units' final positions.
                        for (int i = 0; i < this.playerUnits.length; i++) {
                            if (this.playerUnits[i].status != 5) {
                                moveOccupancy(this.playerUnits[i]);
                            }
                        }
                        for (int i = 0; i < enemyUnits.length; i++) {
                            moveOccupancy(enemyUnits[i]);
                        }
                        cursorX = (screenWidth - 24) / 2;
                        cursorY = (screenHeight - 24 - 22) / 2;
                        viewX = 0;
                        viewY = 0;
                        subState = 0;
                        // setCamera centres on the first player unit and replaces the cursor
                        // position set just above.
                        setCamera(new int[]{this.playerUnits[0].x, this.playerUnits[0].y});
                        // Record 1 now holds the starting line-up with saveFlag 0.
                        saveGame((byte) 1);
                    }
                    // 3 and 18 are the unit and effect sheets drawn by paintMap and paint.
                    int[] preloadImages = {0, 3, 18};
                    for (int i = 0; i < preloadImages.length; i++) {
                        canvas.images.loadImage(preloadImages[i]);
                    }
                    state = 2;
                    return;
                }
            case 2:
                // The dot walks through the 22 offsets of paint's dotOffsets, so loading lasts at
                // least 21 ticks.
                if (cursorIndex < 21) {
                    cursorIndex++;
                }
                // 读取动画播放结束
                if (cursorIndex == 21) {
                    SoundManager.stopAll();
                    // Phases 4 and 5 mean the battle in memory is resumed from savedState instead
                    // of started.
                    if (save.phase != 4 && save.phase != 5) {
                        SoundManager.playSound(2, true);
                        // The story plays only in a story battle entered with phase 2; otherwise
                        // play goes straight to the mission box.
                        if (save.freeBattle == 0 && save.phase == 2) {
                            state = 3;
                            textIndex = 0;
                            // If the first story line has portrait 8, the camera centres on the first
                            // enemy of kind 7. If there is none, the camera is left where it is.
                            if (storyPortraits[textIndex] == 8) {
                                for (int i = 0; i < enemyUnits.length; i++) {
                                    if (enemyUnits[i].kind == 7) {
                                        setCamera(new int[]{enemyUnits[i].x, enemyUnits[i].y});
                                        return;
                                    }
                                }
                                return;
                            }
                            setCamera(new int[]{this.playerUnits[0].x, this.playerUnits[0].y});
                            return;
                        }
                        state = 4;
                        subState = 15;
                        return;
                    }
                    // Resuming: the enemy turn, state 12, plays music 1 and every other state
                    // plays music 2.
                    state = savedState;
                    stateStartTick = tick;
                    save.phase = 1;
                    if (state == 12) {
                        SoundManager.playSound(1, true);
                        return;
                    }
                    SoundManager.playSound(2, true);
                }
                return;
            case 6:
                // Each tick advances any walk, strike or notice of the player's unit.
                this.runAction(this.playerUnits, enemyUnits);
                // A held arrow key keeps the cursor moving.
                if ((keyHeld == 1 || keyHeld == 2 || keyHeld == 5 || keyHeld == 6 || keyHeld == Canvas.KEY_NUM2 || keyHeld == Canvas.KEY_NUM4 || keyHeld == Canvas.KEY_NUM6 || keyHeld == Canvas.KEY_NUM8)
                        && tick - lastInputTick >= 4 && tick % 2 == 0) {
                    // After a 4-tick delay since the press, the held key moves the cursor again on
                    // every even tick.
                    this.playerKey(keyHeld, false);
                }
                break;
            case 15:
            case 16:
                // The retreat and victory screens end by themselves after 25 ticks, as they would
                // on a confirm key.
                if (tick - stateStartTick > 25) {
                    this.finishBattle();
                }
                return;
            case 17:
                // The defeat screen shows its first overlay for 25 ticks, then the retry prompt of
                // subState 1.
                if (subState == 0 && tick - stateStartTick > 25) {
                    subState = 1;
                }
                return;
            case 8:
            case 14:
                // States 8 and 14 take one tick each: 8 ends the player turn and hands over to the
                // enemies, 14 ends the enemy turn and hands back. Record 1 is written at each
                // change.
                stateStartTick = tick;
                saveGame((byte) 1);
                switch (state) {
                    case 8:
                        SoundManager.stopAll();
                        // In state 8 the players recover and the enemies act next; in state 14 the
                        // enemies recover and the players act next.
                        currentUnits = enemyUnits;
                        foeUnits = this.playerUnits;
                        recoverUnits = this.playerUnits;
                        break;
                    case 14:
                        SoundManager.stopAll();
                        recoverUnits = enemyUnits;
                        currentUnits = this.playerUnits;
                        break;
                    default:
                        break;
                }
                // 回合结束时的恢复
                for (int i = 0; i < recoverUnits.length; i++) {
                    // Statuses 3 and 4 get no recovery. Everyone else gains 10% of their max
                    // mp. A unit still in status 1 with disabledTurns 0 gains a further 15% of both
                    // stats. Both are then capped at their maximum.
                    if (recoverUnits[i].status != 3 && recoverUnits[i].status != 4) {
                        recoverUnits[i].mp += recoverUnits[i].abilities[1] * 10 / 100;
                        if (recoverUnits[i].status == 1 && recoverUnits[i].disabledTurns <= 0) {
                            // Example: max hp 80 and max mp 50 give +5 mp to anyone, and a resting
                            // unit gains 12 hp and 7 more mp.
                            recoverUnits[i].hp += recoverUnits[i].abilities[0] * 15 / 100;
                            recoverUnits[i].mp += recoverUnits[i].abilities[1] * 15 / 100;
                        }
                        if (recoverUnits[i].hp > recoverUnits[i].abilities[0]) {
                            recoverUnits[i].hp = recoverUnits[i].abilities[0];
                        }
                        if (recoverUnits[i].mp > recoverUnits[i].abilities[1]) {
                            recoverUnits[i].mp = recoverUnits[i].abilities[1];
                        }
                        if (recoverUnits[i].disabledTurns > 0) {
                            // disabledTurns counts down by one each turn end. While it is above 0, the
                            // unit gets no rest bonus and its AI mode is 2.
                            recoverUnits[i].disabledTurns--;
                        }
                    }
                }
                // aiMode holds the AI mode for the coming enemy turn. 2 means disabledTurns is still
                // counting down, 3 means hold position, 5 means heal itself, and 6 means other
                // low-health behaviour. It is only set when enemies are about to act.
                if (state != 14) {
                    // The tests run in order: disabled gives 2; holding gives 3; otherwise a
                    // damaged unit that one plain strike from foeUnits[0] would fell gives 5 if it
                    // can afford a heal, else 6. Example: hp 10 against strength 8 and defence 5
                    // on an even tile gives 10 - 11 = -1, so it is in danger.
                    for (int i = 0; i < currentUnits.length; i++) {
                        currentUnits[i].aiMode = 0;
                        if (currentUnits[i].status != 3 && currentUnits[i].status != 4) {
                            if (currentUnits[i].disabledTurns > 0) {
                                currentUnits[i].aiMode = 2;
                            } else if (currentUnits[i].armor >= 0 && currentUnits[i].mood >= 0 && currentUnits[i].holdTurn > turn
                                    && currentUnits[i].hp == currentUnits[i].abilities[0]) {
                                // Holding needs armor and mood of 0 or more, full hp, and a
                                // holdTurn from the chapter file still above the current turn.
                                currentUnits[i].aiMode = 3;
                            } else if (currentUnits[i].hp != currentUnits[i].abilities[0] && currentUnits[i].hp + calcAttackScore(currentUnits[i], foeUnits[0],
                                    evaluateTile(foeUnits[0], new int[]{currentUnits[i].x / 24, currentUnits[i].y / 24}), (byte) 0) <= 0) {
                                byte healSkill = findSkill(currentUnits[i], (byte) 0);
                                // A heal is affordable when mp covers the skill's cost, taken
                                // as a percentage of max mp. A cost of 20 with max 50 needs 10.
                                if (healSkill != -1 && currentUnits[i].mp >= skillTable[healSkill][0] * currentUnits[i].abilities[1] / 100) {
                                    currentUnits[i].aiMode = 5;
                                } else {
                                    currentUnits[i].aiMode = 6;
                                }
                            }
                        }
                    }
                }
                // The acting side's first unit that is not in status 3 or 4 becomes activeIndex.
                activeIndex = -1;
                for (int i = 0; i < recoverUnits.length; i++) {
                    // The side that just finished drops from statuses 1 and 2 back to 0 and clears
                    // rested; the side about to act then turns 0 into 1.
                    if (recoverUnits[i].status == 2 || recoverUnits[i].status == 1) {
                        recoverUnits[i].status = 0;
                    }
                    recoverUnits[i].rested = 0;
                }
                for (int i = 0; i < currentUnits.length; i++) {
                    if (currentUnits[i].status != 3 && currentUnits[i].status != 4) {
                        if (activeIndex == -1) {
                            activeIndex = i;
                        }
                        if (currentUnits[i].status == 0) {
                            currentUnits[i].status = 1;
                        }
                    }
                }
                // If no unit can act, index 0 keeps later lookups valid; checkBattleEnd then ends
                // the battle.
                if (activeIndex == -1) {
                    activeIndex = 0;
                }
                subState = 0;
                stateStartTick = tick;
                switch (state) {
                    case 8:
                        SoundManager.stopAll();
                        state = 12;
                        SoundManager.playSound(1, true);
                        break;
                    case 14:
                        SoundManager.stopAll();
                        // The tutorial state 21 only runs on stage 1 of a story battle, while
                        // turn is no greater than the number of help texts.
                        if (turn <= helpTexts.length && save.freeBattle == 0 && save.chapter == 1) {
                            state = 21;
                        } else {
                            state = 6;
                        }
                        SoundManager.playSound(2, true);
                        // The camera starts the player turn on the first unit that can act.
                        setCamera(new int[]{currentUnits[activeIndex].x, currentUnits[activeIndex].y});
                        break;
                    default:
                        break;
                }
                // Checked after recovery so a side with no units left ends the battle at once.
                checkBattleEnd();
                return;
            case 12:
                {
                    // 敌方回合: AI 决策
                    if (save.phase != 1 && save.phase != 2 || tick - stateStartTick <= 5) {
                        return;
                    }
                    int action = 3;
                    // Subs 8, 9, 12 and 22 are animations; runAction plays them out before the
                    // next decision.
                    if (subState != 9 && subState != 8 && subState != 12 && subState != 22) {
                        // endAction sets waitTick to 3, so it goes 3, 2, 1, 0, -1 over four ticks
                        // and the next enemy is picked on the fifth.
                        if (waitTick < 0) {
                            boolean turnEnded = false;
                            // Enemies that have acted (2) or are in status 3 or 4 are skipped;
                            // passing the last one wraps to 0, hands the turn to state 14 and
                            // counts the turn.
                            while (currentUnits[activeIndex].status == 2 || currentUnits[activeIndex].status == 4
                                    || currentUnits[activeIndex].status == 3) {
                                activeIndex++;
                                if (activeIndex != currentUnits.length) {
                                    continue;
                                }
                                activeIndex = 0;
                                if (state == 12) {
                                    state = 14;
                                    turn++;
                                }
                                turnEnded = true;
                                break;
                            }
                            if (turnEnded) {
                                return;
                            }
                            setCamera(new int[]{currentUnits[activeIndex].x, currentUnits[activeIndex].y});
                            if (currentUnits[activeIndex].aiMode != 2) {
                                // 可治疗的同伴
                                byte[] healTargets = new byte[0];
                                byte[] extraHealTargets = new byte[units.length];
                                int extraHealCount = 0;
                                byte healSkill = findSkill(currentUnits[activeIndex], (byte) 0);
                                if (healSkill != -1) {
                                    // Heal targets are every ally within 4 cells in straight
                                    // distance, including the unit itself, because its own index
                                    // is in allyGrid.
                                    computeReach(new int[]{currentUnits[activeIndex].x / 24, currentUnits[activeIndex].y / 24}, (byte) 4, (byte) 4, currentUnits[activeIndex].sideFlag);
                                    if (reachMap != null) {
                                        int count = 0;
                                        for (int row = 0; row < reachMap.length; row++) {
                                            for (int col = 0; col < reachMap[0].length; col++) {
                                                // reachMap is a window whose origin is at reachLeft,
                                                // reachTop, so its cells are offset by that origin
                                                // when indexing the full grid.
                                                if (reachMap[row][col] >= 0 && allyGrid[row + reachTop][col + reachLeft] >= 0) {
                                                    count++;
                                                }
                                            }
                                        }
                                        healTargets = new byte[count];
                                        if (count > 0) {
                                            int n = 0;
                                            for (int row = 0; row < reachMap.length; row++) {
                                                for (int col = 0; col < reachMap[0].length; col++) {
                                                    if (reachMap[row][col] >= 0 && allyGrid[row + reachTop][col + reachLeft] >= 0) {
                                                        healTargets[n++] = allyGrid[row + reachTop][col + reachLeft];
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Reach is computed again using the unit's own range from
                                    // abilities[4].
                                    computeReach(new int[]{currentUnits[activeIndex].x / 24, currentUnits[activeIndex].y / 24}, (byte) currentUnits[activeIndex].abilities[4], (byte) 1,
                                            currentUnits[activeIndex].sideFlag);
                                }
                                if (healSkill == -1) {
                                    computeReach(new int[]{currentUnits[activeIndex].x / 24, currentUnits[activeIndex].y / 24}, (byte) currentUnits[activeIndex].abilities[4], (byte) 1,
                                            currentUnits[activeIndex].sideFlag);
                                }
                                // The heal targets must be collected before the second
                                // computeReach, which replaces reachMap with the movement window
                                // that planEnemyAction walks.
                                this.planEnemyAction(currentUnits, foeUnits, healSkill, healTargets);
                                return;
                            }
                            // A disabled unit (aiMode 2) skips its action.
                            this.endAction(currentUnits[activeIndex]);
                            return;
                        }
                        // Still waiting out the pause after the previous enemy's action.
                        waitTick--;
                        return;
                    }
                    // Animations are played with the swapped aliases, so the enemy is the acting
                    // side.
                    this.runAction(currentUnits, foeUnits);
                    return;
                }
            default:
                break;
        }
    }

    /**
     * 读取共用数据表("/#": 章节数之后)
     */
    public final void loadCommonData() {
        try {
            // Each list in "/#" is a count byte followed by its items; readInts and readBytes read
            // that count first. Fields are filled in file order, so a change to the file layout
            // must match these reads.
            DataInputStream in = StoreUtil.openResource("/#");
            maxStage = in.readByte();
            tileSize = readInts(in);
            spriteColumns = readInts(in);
            iconColumns = readInts(in);
            experienceRates = readBytes(in);
            terrainStats = new byte[in.readByte()][];
            for (int i = 0; i < terrainStats.length; i++) {
                terrainStats[i] = readBytes(in);
            }
            mapKinds = new int[in.readByte()][];
            for (int i = 0; i < mapKinds.length; i++) {
                mapKinds[i] = readInts(in);
            }
            // Counts are read as signed bytes, so each table holds at most 127 entries.
            int count = in.readByte();
            unitClassNames = new String[count];
            unitClassStats = new int[count][];
            classGrowth = new byte[count][];
            skillIds = new byte[count][];
            skillLevels = new byte[count][];
            classDescriptions = new String[count];
            for (int i = 0; i < count; i++) {
                unitClassNames[i] = in.readUTF();
                unitClassStats[i] = readInts(in);
                classGrowth[i] = readBytes(in);
                skillIds[i] = readBytes(in);
                // skillLevels has no count of its own; it takes the length of the class's skill
                // list.
                skillLevels[i] = new byte[skillIds[i].length];
                in.readFully(skillLevels[i]);
                classDescriptions[i] = in.readUTF();
            }
            // The skill tables come next, one record per skill: name, effect, sound, table row and
            // description.
            count = in.readByte();
            skillNames = new String[count];
            effectIds = new byte[count];
            soundIds = new byte[count];
            skillTable = new byte[count][];
            skillDescriptions = new String[count];
            for (int i = 0; i < count; i++) {
                skillNames[i] = in.readUTF();
                effectIds[i] = in.readByte();
                soundIds[i] = in.readByte();
                skillTable[i] = readBytes(in);
                skillDescriptions[i] = in.readUTF();
            }
            in.close();
        } catch (Exception e) {
        }
    }

    /**
     * 读取第 stage 章: 剧情, 任务, 地图与双方角色
     */
    public final void loadStage(byte stage) {
        try {
            // Chapters are files named by number, so chapter 3 reads "/3". Order: chapter name,
            // map name, map kind, base experience, the story, the map, then both unit lists.
            DataInputStream in = StoreUtil.openResource("/" + stage);
            // The chapter's name comes first; MenuScreen lists it.
            in.readUTF();
            mapName = in.readUTF();
            mapKind = in.readByte();
            baseExp = in.readShort();
            storyLines = new String[in.readByte()];
            storyPortraits = new byte[storyLines.length];
            for (int i = 0; i < storyLines.length; i++) {
                storyPortraits[i] = in.readByte();
                storyLines[i] = in.readUTF();
            }
            // Java evaluates dimensions left to right, so the first byte is the row count and the
            // second the column count.
            mapTiles = new byte[in.readByte()][in.readByte()];
            for (int row = 0; row < mapTiles.length; row++) {
                in.readFully(mapTiles[row]);
            }
            this.playerUnits = readUnits(in, 9, (byte) 0);
            enemyUnits = readUnits(in, 10, (byte) 1);
            in.close();
        } catch (Exception e) {
        }
        // The view scrolls over the map above the 22 pixel bottom bar.
        scrollMinX = 0;
        scrollMinY = 0;
        // Example: 20 columns of 24 pixels on a 240-pixel screen allow scrolling up to 240; a map
        // narrower than the screen gives 0.
        scrollMaxX = Math.max(0, mapTiles[0].length * 24 - screenWidth);
        scrollMaxY = Math.max(0, mapTiles.length * 24 - (screenHeight - 22));
    }

    private final Creature[] readUnits(DataInputStream in, int size, byte side) throws java.io.IOException {
        // A count byte, then size bytes per unit: 9 for players and 10 for enemies, whose tenth
        // byte is holdTurn.
        Creature[] units = new Creature[in.readByte()];
        for (int i = 0; i < units.length; i++) {
            byte[] data = new byte[size];
            in.readFully(data);
            units[i] = new Creature(data);
            units[i].sideFlag = side;
            // sideFlag 0 marks a player unit and 1 an enemy; it selects the grid in moveOccupancy
            // and evaluateTile.
            if (size > 9) {
                units[i].holdTurn = data[9];
            }
        }
        return units;
    }

    private static final int[] readInts(DataInputStream in) throws java.io.IOException {
        // The count byte is signed, and readInt reads 4 bytes big-endian for each value.
        int[] values = new int[in.readByte()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    private static final byte[] readBytes(DataInputStream in) throws java.io.IOException {
        byte[] values = new byte[in.readByte()];
        in.readFully(values);
        return values;
    }

    /**
     * 职业与等级决定的属性: 最大生命, 最大魔法, 力量, 防御, 移动力
     */
    public final short[] getUnitStats(byte kind, int level) {
        // Each stat is the class base plus its growth times the level; stats with no growth entry
        // stay at base. Example: base hp 40 and growth 5 at level 3 give 55.
        short[] stats = new short[unitClassStats[kind].length];
        for (int i = 0; i < stats.length; i++) {
            stats[i] = (short) (unitClassStats[kind][i] + (i < classGrowth[kind].length ? classGrowth[kind][i] * level : 0));
        }
        return stats;
    }

    /**
     * 按角色当前位置更新占位表; 离场或未出场的角色不占格
     */
    public final void moveOccupancy(Creature unit) {
        byte[][] grid = unit.sideFlag == 0 ? this.unitGridAlly : this.unitGridFoe;
        for (int row = 0; row < grid.length; row++) {
            for (int col = 0; col < grid[row].length; col++) {
                // Every cell holding this index on the unit's side is cleared first, so a unit
                // that walked or fell never stays in two cells.
                if (grid[row][col] == unit.index) {
                    grid[row][col] = -1;
                }
            }
        }
        // Statuses 3, 4 and 5 take no cell; other units go on the cell under their pixel position,
        // which is a multiple of 24.
        if (unit.status != 3 && unit.status != 4 && unit.status != 5) {
            grid[unit.y / 24][unit.x / 24] = unit.index;
        }
    }

    /**
     * 镜头对准地图上的一点(像素), 不超出卷动范围; 光标落在该格
     */
    public final void setCamera(int[] position) {
        // The cell's centre (+12) is placed at the middle of the view above the 22-pixel bar, then
        // clamped to the scroll bounds. Example: on a 240-pixel-wide screen a unit at x 264 gives
        // viewX 156 if the map allows it.
        viewX = Math.max(scrollMinX, Math.min(scrollMaxX, position[0] + 12 - screenWidth / 2));
        viewY = Math.max(scrollMinY, Math.min(scrollMaxY, position[1] + 12 - (screenHeight - 22) / 2));
        // The cursor sits on the given cell in screen pixels; the example above gives cursorX 108.
        cursorX = position[0] - viewX;
        cursorY = position[1] - viewY;
    }

    /**
     * 一方全部离场时战斗结束: 敌人全灭为胜利(16), 我方全灭为失败(17)
     */
    public final void checkBattleEnd() {
        // Enemies in status 5 count as remaining; player units in status 5 do not.
        boolean foesLeft = false;
        boolean alliesLeft = false;
        for (int i = 0; i < enemyUnits.length; i++) {
            if (enemyUnits[i].status != 3 && enemyUnits[i].status != 4) {
                foesLeft = true;
            }
        }
        for (int i = 0; i < this.playerUnits.length; i++) {
            if (this.playerUnits[i].status != 3 && this.playerUnits[i].status != 4 && this.playerUnits[i].status != 5) {
                alliesLeft = true;
            }
        }
        if (!foesLeft || !alliesLeft) {
            // If both sides are gone, foesLeft is false and the result is victory, 16.
            state = (byte) (foesLeft ? 17 : 16);
            subState = 0;
            stateStartTick = tick;
            SoundManager.stopAll();
        }
    }

    /**
     * 攻击落在 cell 上时的伤害修正(百分比): 地形防御降低伤害, unit 一方每个相邻的同伴(包围)
     * 提高伤害, 目标一方每个相邻的同伴(团队)降低伤害
     */
    public final int evaluateTile(Creature unit, int[] cell) {
        // own is the grid of unit's side and other the grid of the opposite side.
        byte[][] own = unit.sideFlag == 0 ? this.unitGridAlly : this.unitGridFoe;
        byte[][] other = unit.sideFlag == 0 ? this.unitGridFoe : this.unitGridAlly;
        // The target cell's terrain defence comes off first; then each of its four neighbours adds
        // 10 for one of unit's side, other than unit's own cell, and subtracts 10 for one of the
        // other side.
        int value = -terrainStats[mapTiles[cell[1]][cell[0]]][1];
        int[][] steps = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
        for (int i = 0; i < steps.length; i++) {
            int col = cell[0] + steps[i][0];
            int row = cell[1] + steps[i][1];
            if (row < 0 || col < 0 || row >= mapTiles.length || col >= mapTiles[0].length) {
                continue;
            }
            // Excluding unit's own cell keeps the attacker standing next to the target from
            // counting as its own surround.
            if (own[row][col] >= 0 && (col != unit.x / 24 || row != unit.y / 24)) {
                value += 10;
            }
            if (other[row][col] >= 0) {
                value -= 10;
            }
        }
        // Example: defence 20, two neighbours of unit's side and one of the other side give -20 +
        // 20 - 10 = -10, so damage becomes 90%.
        return value;
    }

    /**
     * 目标生命值的变化: mode 0 为普通攻击, 否则为技能 mode - 1(治疗为正, 伤害为负)
     */
    public final int calcAttackScore(Creature target, Creature attacker, int tileValue, byte mode) {
        int damage;
        // Plain strike: twice the attacker's strength less the target's defence.
        if (mode == 0) {
            damage = attacker.abilities[2] * 2 - target.abilities[3];
        } else {
            byte[] skill = skillTable[mode - 1];
            // Heals ignore the tile and return power plus a quarter of the caster's max mp: power
            // 20 and max mp 40 give +30.
            if (skill[1] == 0) {
                return skill[2] + attacker.abilities[1] / 4;
            }
            damage = skill[2] + attacker.abilities[2] - target.abilities[3] / 2;
        }
        // Both clamps keep at least 1 damage. Example: strength 12 against defence 10 gives 14; at
        // -10 percent that is 14 * 90 / 100 = 12, returned as -12.
        damage = Math.max(1, damage) * (100 + tileValue) / 100;
        return -Math.max(1, damage);
    }

    /**
     * 角色在当前等级已学会的某类技能(0 治疗, 1 伤害), 没有则为 -1
     */
    public final byte findSkill(Creature unit, byte type) {
        // The first skill in class order of the given type whose level the unit has reached; the
        // level is experience / 100, as elsewhere.
        for (int i = 0; i < skillIds[unit.kind].length; i++) {
            if (skillTable[skillIds[unit.kind][i]][1] == type && skillLevels[unit.kind][i] <= unit.experience / 100) {
                return skillIds[unit.kind][i];
            }
        }
        return -1;
    }

    /**
     * reachMap: 以 cell 为中心 range 格内的窗口(原点 reachLeft, reachTop), >= 0 可到达, -1 不可.
     * mode 1 为移动: 按地形消耗, 敌方角色挡路, 有人的格不能停留; 其他 mode 为直线距离(技能, 治疗).
     * pathTiles 留下移动的剩余点数, 供 findPath 找出路线.
     */
    public final void computeReach(int[] cell, byte range, byte mode, byte side) {
        // The window is the range diamond's bounding box clipped to the map. Example: cell (1, 5),
        // range 3 on a 10-wide map gives left 0 and width min(9, 4) - 0 + 1 = 5.
        reachLeft = Math.max(0, cell[0] - range);
        reachTop = Math.max(0, cell[1] - range);
        int width = Math.min(mapTiles[0].length - 1, cell[0] + range) - reachLeft + 1;
        int height = Math.min(mapTiles.length - 1, cell[1] + range) - reachTop + 1;
        // Only units of the other side block movement; units of the same side can be walked
        // through.
        byte[][] foeGrid = side == 0 ? this.unitGridFoe : this.unitGridAlly;
        pathTiles = new byte[height][width];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // For modes other than 1 a cell holds the straight distance still left, so the
                // start cell gets range and the diamond's rim gets 0.
                int left = range - Math.abs(col + reachLeft - cell[0]) - Math.abs(row + reachTop - cell[1]);
                pathTiles[row][col] = (byte) (mode == 1 || left < 0 ? -1 : left);
            }
        }
        if (mode == 1) {
            // Movement spreads from the start cell, which has the full range as points.
            pathTiles[cell[1] - reachTop][cell[0] - reachLeft] = range;
            boolean changed = true;
            // Passes repeat until nothing improves, so each cell ends with the most points any
            // route can leave on it.
            while (changed) {
                changed = false;
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        for (int i = 0; i < 4 && pathTiles[row][col] > 0; i++) {
                            int r = row + (i == 0 ? -1 : i == 1 ? 1 : 0);
                            int c = col + (i == 2 ? -1 : i == 3 ? 1 : 0);
                            if (r < 0 || c < 0 || r >= height || c >= width || foeGrid[r + reachTop][c + reachLeft] >= 0) {
                                continue;
                            }
                            // Entering a cell costs its terrain's movement cost. Example: range 4,
                            // plains cost 1 and forest 2 leave 3 on a plain next to the start and
                            // 1 on a forest after it.
                            int left = pathTiles[row][col] - terrainStats[mapTiles[r + reachTop][c + reachLeft]][0];
                            // A cell is kept only when points do not go negative and the route
                            // beats the one already found.
                            if (left >= 0 && left > pathTiles[r][c]) {
                                pathTiles[r][c] = (byte) left;
                                changed = true;
                            }
                        }
                    }
                }
            }
        }
        // pathTiles keeps the raw points for findPath; reachMap is the copy used for choosing.
        reachMap = new byte[height][width];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                reachMap[row][col] = pathTiles[row][col];
                // In mode 1 any occupied cell other than the start is marked unreachable in
                // reachMap, so a unit can pass through allies but cannot stop on them; it can stay
                // where it is.
                if (mode == 1 && (row + reachTop != cell[1] || col + reachLeft != cell[0])
                        && (this.unitGridAlly[row + reachTop][col + reachLeft] >= 0 || this.unitGridFoe[row + reachTop][col + reachLeft] >= 0)) {
                    reachMap[row][col] = -1;
                }
            }
        }
    }

    /**
     * reachMap 中某格(地图坐标)的值, 窗口外为 -1
     */
    public final int reachAt(int[] cell) {
        // Converts a map cell to window indices; null reachMap or a cell outside the window gives
        // -1.
        int row = cell[1] - reachTop;
        int col = cell[0] - reachLeft;
        return reachMap == null || row < 0 || col < 0 || row >= reachMap.length || col >= reachMap[0].length ? -1 : reachMap[row][col];
    }

    /**
     * 移动路线: 从 to 沿 pathTiles 的剩余点数倒推回 from, 结果为 from 到 to 的格子(x, y 依次排列)
     */
    public final int[] findPath(int[] from, int[] to) {
        // Room for every window cell plus the start cell caps the backward walk.
        int[] cells = new int[2 * pathTiles.length * pathTiles[0].length + 2];
        int count = 0;
        int x = to[0];
        int y = to[1];
        // Walks back from the destination: the previous cell holds the current cell's points plus
        // its terrain cost, as computeReach left them.
        while (count < cells.length - 2 && (x != from[0] || y != from[1])) {
            cells[count++] = x;
            cells[count++] = y;
            // Example: a destination with 1 point on a tile costing 2 steps back to the neighbour
            // holding 3.
            int before = pathTiles[y - reachTop][x - reachLeft] + terrainStats[mapTiles[y][x]][0];
            int[][] steps = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
            for (int i = 0; i < steps.length; i++) {
                int r = y + steps[i][1] - reachTop;
                int c = x + steps[i][0] - reachLeft;
                if (r >= 0 && c >= 0 && r < pathTiles.length && c < pathTiles[0].length && pathTiles[r][c] == before) {
                    x += steps[i][0];
                    y += steps[i][1];
                    break;
                }
            }
        }
        // The start cell closes the list, which was built destination first.
        cells[count++] = from[0];
        cells[count++] = from[1];
        int[] path = new int[count];
        // The pairs are copied in reverse, so the path begins at from. With cells tx, ty, mx, my,
        // fx, fy the result is fx, fy, mx, my, tx, ty.
        for (int i = 0; i < count; i += 2) {
            path[i] = cells[count - 2 - i];
            path[i + 1] = cells[count - 1 - i];
        }
        return path;
    }

    /**
     * 存档: 记录 n 为 9 字节的进度(星数, 继续的章节, 难度标记, 设定, 提示, 章节, 回合, 存档时的
     * 状态)之后每个角色 28 字节, 我方在前
     */
    public final void saveGame(byte n) {
        // 9 header bytes plus 420 bytes, that is 15 units of 28 bytes.
        byte[] data = new byte[429];
        data[0] = save.stars;
        data[1] = save.continueChapter;
        data[2] = save.keepExperience;
        data[3] = save.difficultySetting;
        data[4] = save.gameDifficulty;
        data[5] = save.freeBattle;
        data[6] = save.chapter;
        data[7] = turn;
        data[8] = saveFlag;
        int offset = 9;
        // Players are written first, then enemies, each unit's 28 bytes taken from toBytes.
        for (int side = 0; side < 2; side++) {
            Creature[] units = side == 0 ? this.playerUnits : enemyUnits;
            for (int i = 0; i < units.length; i++) {
                System.arraycopy(units[i].toBytes(), 0, data, offset, 28);
                offset += 28;
            }
        }
        // Record 1 is written at battle start, at each turn change, on retry and on victory;
        // record 2 on a pause-menu save and on victory.
        StoreUtil.setRecord("FBR", n, data);
    }

    /**
     * 读档: 暂停菜单在本章存下的记录 2 恢复整场战斗(双方角色, 回合, 状态); 否则只带回我方的
     * 经验值
     */
    public final void syncSave(byte n) {
        byte[] data = StoreUtil.readRecord("FBR", n);
        // Mode 2 needs record 2, a saveFlag other than 0 and the same chapter. Example: a save in
        // chapter 3 on the player turn stores saveFlag 6 and restores fully in chapter 3; victory
        // writes saveFlag 0, so afterwards mode 1 applies.
        byte mode = (byte) (n == 2 && data[8] != 0 && data[6] == save.chapter ? 2 : 1);
        int offset = 9;
        for (int i = 0; i < this.playerUnits.length; i++) {
            // Player units are read in the order saveGame wrote them, 28 bytes each.
            this.playerUnits[i].load(data, offset, mode, this);
            if (mode != 2) {
                refreshUnit(this.playerUnits[i]);
            }
            offset += 28;
        }
        // Only mode 2 goes past the player units, on to turn, saveFlag, battle kind and enemies.
        if (mode == 2) {
            turn = data[7];
            saveFlag = data[8];
            // A story battle stays one (hints, progress) even after a free battle, and the reverse.
            save.freeBattle = data[5];
            for (int i = 0; i < enemyUnits.length; i++) {
                enemyUnits[i].load(data, offset, mode, this);
                offset += 28;
            }
        }
    }

    /**
     * 敌方角色的决定: 治疗同伴或自己, 或移动到能打击我方的格子再攻击或施法
     */
    public final void planEnemyAction(Creature[] units, Creature[] foes, byte healSkill, byte[] healTargets) {
        Creature unit = units[activeIndex];
        int[] here = {unit.x / 24, unit.y / 24};
        // The heal is affordable when mp covers its cost as a percentage of max mp.
        if (healSkill != -1 && unit.mp >= skillTable[healSkill][0] * unit.abilities[1] / 100) {
            // Mode 5 heals itself; otherwise the ally in healTargets with the most hp missing is
            // chosen. Example: allies missing 20 and 35 give the second.
            int best = unit.aiMode == 5 ? unit.index : -1;
            for (int i = 0; i < healTargets.length && unit.aiMode != 5; i++) {
                Creature ally = units[healTargets[i]];
                if (ally.hp < ally.abilities[0] && (best == -1 || ally.abilities[0] - ally.hp > units[best].abilities[0] - units[best].hp)) {
                    best = healTargets[i];
                }
            }
            if (best != -1) {
                this.startStrike(unit, units[best], healSkill);
                return;
            }
        }
        // A harmful skill whose cost the unit cannot pay is treated as absent.
        byte harmSkill = findSkill(unit, (byte) 1);
        if (harmSkill != -1 && unit.mp < skillTable[harmSkill][0] * unit.abilities[1] / 100) {
            harmSkill = -1;
        }
        int bestScore = -1;
        int[] bestCell = here;
        Creature bestFoe = null;
        byte bestSkill = -1;
        // Each reachable cell is tried against each standing foe, with a plain strike and then the
        // skill.
        for (int row = 0; row < reachMap.length; row++) {
            for (int col = 0; col < reachMap[0].length; col++) {
                int[] cell = {col + reachLeft, row + reachTop};
                // A holding unit stays where it is; one in danger strikes no one.
                if (reachMap[row][col] < 0 || unit.aiMode == 3 && (cell[0] != here[0] || cell[1] != here[1])) {
                    continue;
                }
                // Mode 6 skips this search, so bestFoe stays null and the unit moves instead.
                for (int i = 0; i < foes.length && unit.aiMode != 6; i++) {
                    if (foes[i].status == 3 || foes[i].status == 4 || foes[i].status == 5) {
                        continue;
                    }
                    int[] foeCell = {foes[i].x / 24, foes[i].y / 24};
                    int distance = Math.abs(foeCell[0] - cell[0]) + Math.abs(foeCell[1] - cell[1]);
                    // A strike needs the foe next to the cell, a harmful skill its range.
                    byte[] options = harmSkill == -1 ? new byte[]{-1} : new byte[]{-1, harmSkill};
                    // options[k] of -1 is the plain strike; passing it plus 1 gives
                    // calcAttackScore mode 0.
                    for (int k = 0; k < options.length; k++) {
                        if (options[k] == -1 ? distance != 1 : distance > skillTable[options[k]][3]) {
                            continue;
                        }
                        int damage = -calcAttackScore(foes[i], unit, evaluateTile(unit, foeCell), (byte) (options[k] + 1));
                        // Score: damage, plus 100 when it would fell the foe, plus the movement
                        // points left on the cell. Example: 12 damage on a foe with 10 hp from a
                        // cell with 2 points left scores 114.
                        int score = damage + (damage >= foes[i].hp ? 100 : 0) + reachMap[row][col];
                        // Only a higher score replaces, so ties keep the first pair found in row
                        // order, with the plain strike before the skill.
                        if (score > bestScore) {
                            bestScore = score;
                            bestCell = cell;
                            bestFoe = foes[i];
                            bestSkill = options[k];
                        }
                    }
                }
            }
        }
        // A holding unit with no one to strike stays, and bestCell remains its own cell.
        if (bestFoe == null && unit.aiMode != 3) {
            // No one in reach: walk toward the nearest foe, or away from it when in danger.
            int bestDistance = unit.aiMode == 6 ? -1 : 1000;
            for (int row = 0; row < reachMap.length; row++) {
                for (int col = 0; col < reachMap[0].length; col++) {
                    if (reachMap[row][col] < 0) {
                        continue;
                    }
                    int nearest = 1000;
                    for (int i = 0; i < foes.length; i++) {
                        if (foes[i].status != 3 && foes[i].status != 4 && foes[i].status != 5) {
                            nearest = Math.min(nearest, Math.abs(foes[i].x / 24 - col - reachLeft) + Math.abs(foes[i].y / 24 - row - reachTop));
                        }
                    }
                    if (unit.aiMode == 6 ? nearest > bestDistance : nearest < bestDistance) {
                        bestDistance = nearest;
                        bestCell = new int[]{col + reachLeft, row + reachTop};
                    }
                }
            }
        }
        // chosenSkill -2 tells runAction to end the action after the walk.
        targetIds[0] = bestFoe == null ? -1 : bestFoe.index;
        targetSides[0] = bestFoe == null ? 0 : bestFoe.sideFlag;
        chosenSkill = bestFoe == null ? -2 : bestSkill;
        // A walk comes first and runAction strikes on arrival; without one the strike starts at
        // once, and with no target the action ends.
        if (bestCell[0] != here[0] || bestCell[1] != here[1]) {
            movePath = findPath(here, bestCell);
            lastMoveTick = tick;
            subState = 8;
        } else if (bestFoe != null) {
            this.startStrike(unit, bestFoe, bestSkill);
        } else {
            this.endAction(unit);
        }
    }

    /**
     * 开始攻击(skill -1)或施法: 算出效果, 扣除魔法值, 播放动画
     */
    public final void startStrike(Creature unit, Creature target, int skill) {
        targetIds[0] = target.index;
        targetSides[0] = target.sideFlag;
        chosenSkill = skill;
        // The hp change is fixed now, with the grids as they are at the start of the strike.
        pendingDamage[0] = calcAttackScore(target, unit, evaluateTile(unit, new int[]{target.x / 24, target.y / 24}), (byte) (skill + 1));
        subState = 9;
        // A skill casts in subState 12 and pays its mp now. Example: cost 20 with max mp 50 takes
        // 10.
        if (skill >= 0) {
            unit.mp -= skillTable[skill][0] * unit.abilities[1] / 100;
            subState = 12;
            SoundManager.playSound(soundIds[skill], false);
        }
        // Clearing the reach window hides its outline during the animation.
        reachMap = null;
        effectTick = tick;
    }

    /**
     * 双方共用的动作动画: 8 行走, 9 攻击, 12 施法, 22 升级提示
     */
    public final void runAction(Creature[] units, Creature[] foes) {
        // No unit is acting, so there is nothing to animate.
        if (activeIndex < 0) {
            return;
        }
        Creature unit = units[activeIndex];
        switch (subState) {
            case 8:
                // Three ticks a cell along movePath.
                if ((tick - lastMoveTick) / 3 < movePath.length / 2 - 1) {
                    return;
                }
                // A walk of n cells ends after 3 * (n - 1) ticks; 4 cells take 9. The unit then
                // stands on the last pair.
                unit.x = movePath[movePath.length - 2] * 24;
                unit.y = movePath[movePath.length - 1] * 24;
                moveOccupancy(unit);
                // A player's walk reopens the command bar with actionDone set, so the unit can
                // still strike, act or take the walk back.
                if (state == 6) {
                    actionDone = true;
                    setCamera(new int[]{unit.x, unit.y});
                    this.openCommands();
                } else if (chosenSkill != -2) {
                    // An enemy strikes the target planEnemyAction chose.
                    Creature[] side = targetSides[0] == 0 ? this.playerUnits : enemyUnits;
                    this.startStrike(unit, side[targetIds[0]], chosenSkill);
                } else {
                    this.endAction(unit);
                }
                return;
            case 9:
            case 12:
                // The effect plays 8 ticks before the hp change lands.
                if (tick - effectTick < 8) {
                    return;
                }
                Creature target = (targetSides[0] == 0 ? this.playerUnits : enemyUnits)[targetIds[0]];
                // Heals stop at max hp; damage makes hp smaller.
                target.hp = Math.min(target.abilities[0], target.hp + pendingDamage[0]);
                // A unit at 0 hp takes status 3 and leaves the grid.
                boolean felled = target.hp <= 0;
                if (felled) {
                    target.hp = 0;
                    target.status = 3;
                    moveOccupancy(target);
                }
                // Experience comes from the size of the hp change and the target's level; a level
                // gained recomputes stats without refilling hp or mp and shows the notice.
                if (unit.addExperience(Math.abs(pendingDamage[0]), experienceRates[0], felled ? experienceRates[1] : experienceRates[2], target.experience / 100)) {
                    unit.abilities = getUnitStats(unit.kind, unit.experience / 100);
                    levelUpFlags[4] = 1;
                    effectTick = tick;
                    subState = 22;
                    return;
                }
                this.endAction(unit);
                return;
            case 22:
                // The level-up notice lasts 10 ticks.
                if (tick - effectTick < 10) {
                    return;
                }
                levelUpFlags[4] = 0;
                this.endAction(unit);
                return;
            default:
                return;
        }
    }

    /**
     * 角色行动结束; 施过法则恢复回合音乐
     */
    public final void endAction(Creature unit) {
        // After a cast, or a level-up that followed one, the turn's music starts again: 1 for the
        // enemy turn, 2 otherwise.
        if (subState == 12 || chosenSkill >= 0 && subState == 22) {
            SoundManager.playSound(state == 12 ? 1 : 2, true);
        }
        // Status 2 marks the unit as having acted; the turn-end step sets it back.
        unit.status = 2;
        subState = 0;
        reachMap = null;
        actionDone = false;
        // The enemy turn waits on this before choosing the next unit.
        waitTick = 3;
        checkBattleEnd();
    }

    /**
     * 打开指令栏, 不能用的指令变灰
     */
    public final void openCommands() {
        Creature unit = activeIndex >= 0 ? this.playerUnits[activeIndex] : null;
        boolean foeNear = false;
        for (int i = 0; unit != null && i < enemyUnits.length; i++) {
            // A pixel distance of 24 means an orthogonally adjacent cell.
            if (enemyUnits[i].status != 3 && enemyUnits[i].status != 4
                    && Math.abs(enemyUnits[i].x - unit.x) + Math.abs(enemyUnits[i].y - unit.y) == 24) {
                foeNear = true;
            }
        }
        // Move is offered only before walking; attack needs an adjacent foe; skill needs a known
        // skill; rest and status need a unit. With no unit only ending the turn remains.
        menuEnabled[0] = (byte) (unit != null && !actionDone ? 1 : 0);
        menuEnabled[1] = (byte) (foeNear ? 1 : 0);
        menuEnabled[2] = (byte) (unit != null && this.knownSkills(unit).length > 0 ? 1 : 0);
        menuEnabled[3] = (byte) (unit != null ? 1 : 0);
        menuEnabled[4] = (byte) (unit != null ? 1 : 0);
        // The cursor starts on ending the turn with no unit, on attack after a walk, otherwise on
        // move.
        menuCursor = (byte) (unit == null ? 5 : actionDone ? 1 : 0);
        subState = 1;
    }

    /**
     * 角色在当前等级会的全部技能
     */
    public final int[] knownSkills(Creature unit) {
        int count = 0;
        int[] skills = new int[skillIds[unit.kind].length];
        for (int i = 0; i < skills.length; i++) {
            // Same level rule as findSkill, but for every type, in class order.
            if (skillLevels[unit.kind][i] <= unit.experience / 100) {
                skills[count++] = skillIds[unit.kind][i];
            }
        }
        int[] known = new int[count];
        System.arraycopy(skills, 0, known, 0, count);
        return known;
    }

    public final int[] cursorCell() {
        // Example: viewX 156 and cursorX 108 give column 264 / 24 = 11.
        return new int[]{(viewX + cursorX) / 24, (viewY + cursorY) / 24};
    }

    /**
     * 光标下的角色(任一方), 没有则为 null
     */
    public final Creature unitAtCursor() {
        int[] cell = cursorCell();
        // A player unit on the cell is returned before an enemy.
        if (this.unitGridAlly[cell[1]][cell[0]] >= 0) {
            return this.playerUnits[this.unitGridAlly[cell[1]][cell[0]]];
        }
        return this.unitGridFoe[cell[1]][cell[0]] >= 0 ? enemyUnits[this.unitGridFoe[cell[1]][cell[0]]] : null;
    }

    /**
     * 镜头转到下一个还能行动的我方角色
     */
    public final void nextAlly() {
        for (int n = 1; n <= this.playerUnits.length; n++) {
            // Starts after the current unit and wraps, so the current one is tried last; from -1
            // the first unit tried is 0. With no unit ready, nothing changes.
            int i = (activeIndex + n + this.playerUnits.length) % this.playerUnits.length;
            if (this.playerUnits[i].status == 1 && this.playerUnits[i].rested == 0) {
                activeIndex = i;
                setCamera(new int[]{this.playerUnits[i].x, this.playerUnits[i].y});
                return;
            }
        }
    }

    /**
     * 剧情的下一句; 说完后显示任务
     */
    public final void nextStoryLine() {
        // After the last line the mission box follows; the camera follows the portrait rule used
        // in update case 2.
        textIndex++;
        if (textIndex >= storyLines.length) {
            textIndex = 0;
            state = 4;
            subState = 15;
            return;
        }
        if (storyPortraits[textIndex] == 8) {
            for (int i = 0; i < enemyUnits.length; i++) {
                if (enemyUnits[i].kind == 7) {
                    setCamera(new int[]{enemyUnits[i].x, enemyUnits[i].y});
                    return;
                }
            }
            return;
        }
        setCamera(new int[]{this.playerUnits[0].x, this.playerUnits[0].y});
    }

    /**
     * 看过任务后开战: 第一回合的提示(21), 我方回合(6), 或在敌方回合存下的战斗回到敌方回合
     */
    public final void beginBattle() {
        // Phase 1 marks the battle as running, and activeIndex -1 makes nextAlly try unit 0 first.
        save.phase = 1;
        subState = 0;
        stateStartTick = tick;
        activeIndex = -1;
        // A battle saved in the enemy turn resumes there at unit 0 without the state 8
        // bookkeeping.
        if (saveFlag == 12) {
            state = 12;
            activeIndex = 0;
            SoundManager.stopAll();
            SoundManager.playSound(1, true);
            return;
        }
        state = (byte) (turn <= helpTexts.length && save.freeBattle == 0 && save.chapter == 1 ? 21 : 6);
        nextAlly();
    }

    /**
     * 撤退或胜利之后: 胜利时写下进度, 进入下一章或结局
     */
    public final void finishBattle() {
        SoundManager.stopAll();
        // A retreat or a free battle returns to scene 3 and writes no progress.
        if (state == 15 || save.freeBattle != 0) {
            save.phase = 0;
            canvas.setScene((byte) 3);
            return;
        }
        // fallen is read by update case 1 of the next chapter for the starting hp.
        for (int i = 0; i < this.playerUnits.length; i++) {
            // A unit that fell starts the next chapter at half HP.
            this.playerUnits[i].fallen = this.playerUnits[i].status == 3;
        }
        saveFlag = 0;
        save.keepExperience = 1;
        // The next chapter becomes the one to continue; after the last one the continue slot
        // clears and a star is added.
        if (save.chapter < maxStage) {
            save.continueChapter = (byte) (save.chapter + 1);
        } else {
            save.continueChapter = 0;
            save.stars++;
        }
        // Both records get saveFlag 0, so record 2 no longer restores a battle in progress.
        saveGame((byte) 1);
        saveGame((byte) 2);
        // Phase 2 with state 0 reloads and plays the next chapter's story.
        if (save.chapter < maxStage) {
            save.chapter++;
            save.phase = 2;
            state = 0;
            subState = 0;
            return;
        }
        save.phase = 0;
        canvas.setScene((byte) 8);
    }

    /**
     * 离开战斗去设置(4)或主菜单(3), 战斗留在后台, 回来时从 savedState 继续
     */
    public final void leaveBattle(byte phase, byte scene) {
        // enter() starts the battle again at subState 0, so a move whose command is still open
        // is taken back, as 0 would.
        if (state == 6 && actionDone) {
            this.playerUnits[activeIndex].x = savedX;
            this.playerUnits[activeIndex].y = savedY;
            moveOccupancy(this.playerUnits[activeIndex]);
            actionDone = false;
        }
        // Case 2 of update goes back to this state when the scene returns.
        savedState = state;
        save.phase = phase;
        SoundManager.stopAll();
        canvas.setScene(scene);
    }

    public final void onKeyReleased(int keyCode) {
        // Any release stops the repeat in update, whichever key it is.
        keyHeld = 0;
    }

    public final void onKeyPressed(int keyCode) {
        pressedKey = keyCode;
        keyHeld = keyCode;
        lastInputTick = tick;
        // Keys 20, 5 and # all confirm.
        boolean confirm = keyCode == 20 || keyCode == Canvas.KEY_NUM5 || keyCode == Canvas.KEY_POUND;
        switch (state) {
            case 3:
                if (confirm) {
                    this.nextStoryLine();
                }
                return;
            case 4:
                if (confirm) {
                    this.beginBattle();
                }
                return;
            case 21:
                if (confirm) {
                    state = 6;
                    stateStartTick = tick;
                }
                return;
            case 15:
            case 16:
                if (confirm) {
                    this.finishBattle();
                }
                return;
            case 17:
                // The first confirm skips the defeat screen's wait; the second retries the
                // chapter.
                if (subState == 0 && confirm) {
                    subState = 1;
                } else if (subState == 1 && confirm) {
                    // Retry: the levels gained stay, through record 1 and the keepExperience flag.
                    save.keepExperience = 1;
                    saveGame((byte) 1);
                    save.phase = 1;
                    state = 0;
                    subState = 0;
                } else if (subState == 1 && keyCode == Canvas.KEY_NUM0) {
                    // 0 on the retry prompt leaves for scene 3 without saving.
                    save.phase = 0;
                    canvas.setScene((byte) 3);
                }
                return;
            case 6:
            case 12:
                // While the pause menu or save boxes show, pauseKey handles every key.
                if (subState >= 30 || subState == 19 || subState == 20) {
                    this.pauseKey(keyCode, confirm);
                } else if (keyCode == 22) {
                    // The menu cursor, held in savedState, starts on entry 0.
                    prevSubState = subState;
                    subState = 30;
                    savedState = 0;
                } else if (keyCode == 21) {
                    this.leaveBattle((byte) 7, (byte) 3);
                } else if (state == 6) {
                    // Keys in the enemy turn only open the pause menu or leave; all others are
                    // ignored.
                    this.playerKey(keyCode, confirm);
                }
                return;
            default:
                return;
        }
    }

    /**
     * 暂停菜单(30)与其中的鸟瞰地图(31), 任务(32), 撤退确认(33)
     */
    public final void pauseKey(int keyCode, boolean confirm) {
        switch (subState) {
            case 30:
                if (keyCode == 1 || keyCode == Canvas.KEY_NUM2) {
                    // Up steps back by adding 6 modulo 7, so entry 0 moves to 6.
                    savedState = (byte) ((savedState + 6) % 7);
                } else if (keyCode == 6 || keyCode == Canvas.KEY_NUM8) {
                    savedState = (byte) ((savedState + 1) % 7);
                } else if (keyCode == 21 || keyCode == Canvas.KEY_NUM0) {
                    subState = prevSubState;
                } else if (confirm || keyCode == 22) {
                    // Entries: 0 resume, 1 map, 2 mission, 3 retreat, 4 save, 5 settings, 6 main
                    // menu.
                    switch (savedState) {
                        case 0:
                            subState = prevSubState;
                            break;
                        case 1:
                            subState = 31;
                            break;
                        case 2:
                            subState = 32;
                            break;
                        case 3:
                            subState = 33;
                            break;
                        // Saving runs in update through subStates 19 and 20.
                        case 4:
                            subState = 19;
                            effectTick = tick;
                            break;
                        // leaveBattle overwrites savedState with state, so the menu cursor is not
                        // carried into the return.
                        case 5:
                            subState = prevSubState;
                            this.leaveBattle((byte) 6, (byte) 4);
                            break;
                        default:
                            subState = prevSubState;
                            this.leaveBattle((byte) 7, (byte) 3);
                            break;
                    }
                }
                return;
            case 31:
            case 32:
                subState = 30;
                return;
            case 33:
                // Confirming retreat enters state 15, which update ends after 25 ticks.
                if (confirm) {
                    state = 15;
                    subState = 0;
                    stateStartTick = tick;
                    SoundManager.stopAll();
                } else if (keyCode == Canvas.KEY_NUM0 || keyCode == 21) {
                    subState = 30;
                }
                return;
            default:
                return;
        }
    }

    /**
     * 我方回合的按键: 光标(0), 指令栏(1), 选择移动(2), 攻击(3)与施法(5)的目标, 魔法列表(4),
     * 状态(6: 光标下的角色, 13: 从指令栏打开)
     */
    public final void playerKey(int keyCode, boolean confirm) {
        // The player turn banner lasts 12 ticks; any key during it ends it.
        if (tick - stateStartTick < 12) {
            // The turn banner: a key cuts it short.
            stateStartTick = tick - 12;
            return;
        }
        // Keys 1, 2, 5 and 6 and number keys 2, 4, 6 and 8 give the direction.
        int dx = keyCode == 2 || keyCode == Canvas.KEY_NUM4 ? -1 : keyCode == 5 || keyCode == Canvas.KEY_NUM6 ? 1 : 0;
        int dy = keyCode == 1 || keyCode == Canvas.KEY_NUM2 ? -1 : keyCode == 6 || keyCode == Canvas.KEY_NUM8 ? 1 : 0;
        Creature unit = activeIndex >= 0 ? this.playerUnits[activeIndex] : null;
        int[] cell = cursorCell();
        // In cursor and target modes an arrow moves one cell, clamped to the map, and setCamera
        // keeps the cursor on it.
        if ((dx != 0 || dy != 0) && (subState == 0 || subState == 2 || subState == 3 || subState == 5)) {
            setCamera(new int[]{Math.max(0, Math.min(mapTiles[0].length - 1, cell[0] + dx)) * 24,
                    Math.max(0, Math.min(mapTiles.length - 1, cell[1] + dy)) * 24});
            return;
        }
        switch (subState) {
            case 0:
                if (keyCode == Canvas.KEY_NUM9) {
                    this.nextAlly();
                } else if (confirm && this.unitGridAlly[cell[1]][cell[0]] >= 0 && this.playerUnits[this.unitGridAlly[cell[1]][cell[0]]].status == 1
                        && this.playerUnits[this.unitGridAlly[cell[1]][cell[0]]].rested == 0) {
                    // The unit is selected and its position saved for undo before the bar opens.
                    activeIndex = this.unitGridAlly[cell[1]][cell[0]];
                    savedX = this.playerUnits[activeIndex].x;
                    savedY = this.playerUnits[activeIndex].y;
                    actionDone = false;
                    this.openCommands();
                } else if ((confirm || keyCode == Canvas.KEY_NUM0) && this.unitAtCursor() != null) {
                    // The hint: 0 on a unit shows its status.
                    subState = 6;
                } else if (confirm) {
                    // An empty cell: the bar offers only the end of the turn.
                    activeIndex = -1;
                    this.openCommands();
                }
                return;
            case 1:
                if (dx != 0) {
                    menuCursor = (byte) ((menuCursor + dx + 6) % 6);
                } else if (keyCode == Canvas.KEY_NUM0 && actionDone) {
                    // 0 takes a move back while no other command has followed it.
                    unit.x = savedX;
                    unit.y = savedY;
                    moveOccupancy(unit);
                    actionDone = false;
                    setCamera(new int[]{savedX, savedY});
                    this.openCommands();
                } else if (keyCode == Canvas.KEY_NUM0) {
                    subState = 0;
                } else if (confirm && menuEnabled[menuCursor] == 1) {
                    // Entries 0 to 4 are enabled only with a unit, so unit is not null in them.
                    int[] here = unit == null ? cell : new int[]{unit.x / 24, unit.y / 24};
                    switch (menuCursor) {
                        case 0:
                            // Movement reach uses the unit's movement stat, abilities[4].
                            computeReach(here, (byte) unit.abilities[4], (byte) 1, (byte) 0);
                            subState = 2;
                            break;
                        case 1:
                            // Attack reach is the 1-cell diamond; a foe must stand on the
                            // confirmed cell.
                            computeReach(here, (byte) 1, (byte) 2, (byte) 0);
                            subState = 3;
                            break;
                        case 2:
                            // markShortSkill marks the first entry if the unit cannot pay for it.
                            skillOptions = this.knownSkills(unit);
                            cursorIndex = 0;
                            menuPos = 0;
                            this.markShortSkill(unit);
                            subState = 4;
                            break;
                        case 3:
                            // Rest: a unit that has not moved keeps status 1, which the turn end
                            // rewards with recovery, and rested marks its action as over; one
                            // that moved has acted.
                            if (actionDone) {
                                unit.status = 2;
                            } else {
                                unit.rested = 1;
                            }
                            subState = 0;
                            actionDone = false;
                            this.nextAlly();
                            break;
                        case 4:
                            subState = 13;
                            break;
                        default:
                            // As with rest, a unit that moved has acted: no rest bonus.
                            if (actionDone) {
                                unit.status = 2;
                            }
                            subState = 0;
                            // State 8 runs the turn-end step on the next tick.
                            state = 8;
                            break;
                    }
                }
                return;
            case 2:
                if (keyCode == Canvas.KEY_NUM0) {
                    reachMap = null;
                    subState = 1;
                } else if (confirm && reachAt(cell) >= 0) {
                    // findPath uses pathTiles from the movement reach, so it must run before the
                    // window is cleared.
                    movePath = findPath(new int[]{unit.x / 24, unit.y / 24}, cell);
                    lastMoveTick = tick;
                    reachMap = null;
                    subState = 8;
                }
                return;
            case 3:
                if (keyCode == Canvas.KEY_NUM0) {
                    reachMap = null;
                    subState = 1;
                } else if (confirm && reachAt(cell) >= 0 && this.unitGridFoe[cell[1]][cell[0]] >= 0) {
                    // -1 makes this a plain strike.
                    this.startStrike(unit, enemyUnits[this.unitGridFoe[cell[1]][cell[0]]], -1);
                }
                return;
            case 4:
                // The selection stays inside the list; menuPos follows it within the four visible
                // rows.
                if (dy != 0 && cursorIndex + dy >= 0 && cursorIndex + dy < skillOptions.length) {
                    cursorIndex += dy;
                    menuPos = (byte) Math.max(0, Math.min(3, menuPos + dy));
                    this.markShortSkill(unit);
                } else if (keyCode == Canvas.KEY_NUM0) {
                    subState = 1;
                } else if (confirm && cursorIndex != textIndex) {
                    // Confirm is refused on the entry marked as too costly.
                    chosenSkill = skillOptions[cursorIndex];
                    // Mode 4 is straight distance, so units do not block a cast.
                    computeReach(new int[]{unit.x / 24, unit.y / 24}, skillTable[chosenSkill][3], (byte) 4, (byte) 0);
                    subState = 5;
                }
                return;
            case 5:
                if (keyCode == Canvas.KEY_NUM0) {
                    reachMap = null;
                    subState = 4;
                } else if (confirm && reachAt(cell) >= 0) {
                    // Heals go to self or an ally, harm to a foe.
                    byte[][] grid = skillTable[chosenSkill][1] == 0 ? this.unitGridAlly : this.unitGridFoe;
                    if (grid[cell[1]][cell[0]] >= 0) {
                        this.startStrike(unit, (grid == this.unitGridAlly ? this.playerUnits : enemyUnits)[grid[cell[1]][cell[0]]], chosenSkill);
                    }
                }
                return;
            case 6:
            case 13:
                // Any key closes the status box: 13 returns to the command bar, 6 to the cursor.
                subState = (byte) (subState == 13 ? 1 : 0);
                return;
            default:
                return;
        }
    }

    /**
     * textIndex 标出魔法值不够的那一项(魔法列表显示"魔法值不足")
     */
    public final void markShortSkill(Creature unit) {
        // Example: cost 30 with max mp 40 needs 12, so a unit with 10 mp has the entry marked.
        textIndex = (byte) (skillOptions.length > 0 && unit.mp < skillTable[skillOptions[cursorIndex]][0] * unit.abilities[1] / 100 ? cursorIndex : -1);
    }

    public final void paint(ImageBank g) {
        g.resetClip();
        // States below 3 show only the loading box.
        if (state < 3) {
            // 读取中: the same box as MenuScreen's loading scene, its dot at cursorIndex.
            int[] dotOffsets = {10, 17, 24, 31, 38, 45, 52, 59, 52, 45, 38, 31, 24, 17, 10, 17, 24, 31, 38, 45, 52, 59};
            // The 69 by 59 box is centred on the screen.
            int x = (screenWidth - 69) / 2;
            int y = (screenHeight - 59) / 2;
            g.setArgbColor(-8114591);
            g.fillRectangle(0, 0, screenWidth, screenHeight);
            dialog.drawFrame(g, x, y, 69, 59);
            g.resetClip();
            g.setArgbColor(-6458);
            // Outlines sit at the first eight offsets; the filled dot moves back and forth across
            // them as cursorIndex grows.
            for (int i = 0; i < 8; i++) {
                g.drawRectangle(x + dotOffsets[i] - 2, y + 31, 4, 4);
            }
            g.fillRectangle(x + dotOffsets[cursorIndex] - 2, y + 31, 5, 5);
            save.secondaryFont.drawAligned(g, screenWidth / 2, y + 16, "读取中", (byte) 1);
            return;
        }
        // The map is drawn under every overlay.
        this.paintMap(g);
        OverlayRenderer overlay = new OverlayRenderer();
        switch (state) {
            case 3:
                overlay.drawOverlay(g, (byte) 0, this);
                return;
            case 4:
                overlay.drawOverlay(g, (byte) 4, this);
                return;
            case 21:
                overlay.drawOverlay(g, (byte) 13, this);
                return;
            case 15:
            case 16:
                overlay.drawOverlay(g, (byte) 8, this);
                return;
            case 17:
                overlay.drawOverlay(g, (byte) (subState == 0 ? 8 : 9), this);
                return;
            default:
                break;
        }
        if (state != 6 && state != 12) {
            return;
        }
        // While a strike or cast plays, its effect and number are drawn on the target.
        if (subState == 9 || subState == 12) {
            Creature target = (targetSides[0] == 0 ? this.playerUnits : enemyUnits)[targetIds[0]];
            int x = target.x - viewX;
            int y = target.y - viewY;
            // A plain strike uses effect frame 0; a skill uses its own frame.
            int effect = chosenSkill >= 0 ? effectIds[chosenSkill] : 0;
            if (tick % 2 == 0) {
                // The effect flashes on even ticks. Example: frame 5 in a 4-column sheet is column
                // 1, row 1.
                g.drawImageOffset(18, x, y, 24, 24, -24 * (effect % iconColumns[0]), -24 * (effect / iconColumns[0]));
            }
            // Heals show a plus sign; damage is already negative.
            String text = (pendingDamage[0] > 0 ? "+" : "") + pendingDamage[0];
            g.resetClip();
            g.setArgbColor(-2);
            // The number rises 1 pixel per tick from effectTick on a box as wide as the text.
            g.fillRectangle(x + 11 - save.primaryFont.textWidth(text) / 2, y - 3 - (tick - effectTick), save.primaryFont.textWidth(text) + 2, save.primaryFont.height + 2);
            save.primaryFont.drawAligned(g, x + 12, y - 2 - (tick - effectTick), text, (byte) 1);
        }
        switch (subState) {
            case 1:
                overlay.drawOverlay(g, (byte) 12, this);
                break;
            case 4:
                overlay.drawOverlay(g, (byte) 2, this);
                break;
            case 6:
            case 13:
                this.paintStatus(g, this.unitAtCursor());
                break;
            case 22:
                overlay.drawOverlay(g, (byte) 1, this);
                break;
            case 30:
            case 31:
            case 32:
            case 33:
                // The pause menu, its minimap, the mission and the retreat box.
                overlay.drawOverlay(g, new byte[]{10, 3, 4, 5}[subState - 30], this);
                break;
            case 19:
            case 20:
                overlay.drawOverlay(g, (byte) 6, this);
                break;
            default:
                break;
        }
        // The turn banner matches the input delays: 12 ticks on the player turn, 5 on the enemy
        // turn.
        if (subState == 0 && (state == 6 ? tick - stateStartTick < 12 : tick - stateStartTick <= 5)) {
            overlay.drawOverlay(g, (byte) 7, this);
        }
    }

    /**
     * 地图, 可到达的格子, 双方角色与生命值, 光标和底栏
     */
    public final void paintMap(ImageBank g) {
        // The background colour fills any area the map does not cover.
        g.setArgbColor(mapKinds[mapKind][1]);
        g.fillRectangle(0, 0, screenWidth, screenHeight);
        // Drawing starts at the first visible tile and stops past the screen edge or the map end.
        for (int row = viewY / 24; row < mapTiles.length && row * 24 - viewY < screenHeight; row++) {
            for (int col = viewX / 24; col < mapTiles[0].length && col * 24 - viewX < screenWidth; col++) {
                int tile = mapTiles[row][col];
                // A tile kind picks its sheet cell: column kind % tileSize[1], row kind /
                // tileSize[1].
                g.drawImageOffset(mapKinds[mapKind][0], col * 24 - viewX, row * 24 - viewY, 24, 24, -24 * (tile % tileSize[1]), -24 * (tile / tileSize[1]));
            }
        }
        g.resetClip();
        // The reach outline shows only while choosing a target, and its colour marks move, attack
        // or skill.
        if (reachMap != null && (subState == 2 || subState == 3 || subState == 5)) {
            g.setArgbColor(subState == 2 ? 0x3050F0 : subState == 3 ? 0xF03030 : 0xC040F0);
            for (int row = 0; row < reachMap.length; row++) {
                for (int col = 0; col < reachMap[0].length; col++) {
                    if (reachMap[row][col] >= 0) {
                        g.drawRectangle((col + reachLeft) * 24 - viewX + 1, (row + reachTop) * 24 - viewY + 1, 21, 21);
                        g.drawRectangle((col + reachLeft) * 24 - viewX + 2, (row + reachTop) * 24 - viewY + 2, 19, 19);
                    }
                }
            }
        }
        // Players use sheet row 0 and enemies row 1; units in statuses 3, 4 and 5 are not drawn.
        for (int side = 0; side < 2; side++) {
            Creature[] units = side == 0 ? this.playerUnits : enemyUnits;
            for (int i = 0; i < units.length; i++) {
                if (units[i].status == 3 || units[i].status == 4 || units[i].status == 5) {
                    continue;
                }
                int x = units[i].x - viewX;
                int y = units[i].y - viewY;
                if (subState == 8 && i == activeIndex && side == (state == 12 ? 1 : 0)) {
                    // Walking: between the cells of movePath, 8 pixels a tick.
                    int step = Math.min((tick - lastMoveTick) / 3, movePath.length / 2 - 1);
                    int part = step == movePath.length / 2 - 1 ? 0 : (tick - lastMoveTick) % 3 * 8;
                    int next = Math.min(step + 1, movePath.length / 2 - 1);
                    x = movePath[step * 2] * 24 + (movePath[next * 2] - movePath[step * 2]) * part - viewX;
                    y = movePath[step * 2 + 1] * 24 + (movePath[next * 2 + 1] - movePath[step * 2 + 1]) * part - viewY;
                }
                // The sprite column is the unit kind modulo the sheet's column count.
                g.drawImageOffset(3, x, y, 24, 24, -24 * (units[i].kind % spriteColumns[1]), -24 * side);
                g.resetClip();
                // Units that acted or rested are striped grey.
                if (units[i].status == 2 || units[i].rested != 0) {
                    g.setArgbColor(0x404040);
                    for (int j = 0; j < 20; j += 3) {
                        g.drawLine(x, y + j, x + 23, y + j);
                    }
                }
                g.setArgbColor(0);
                g.fillRectangle(x + 1, y + 20, 22, 3);
                g.setArgbColor(side == 0 ? 0x30E030 : 0xF04040);
                // The hp bar is 22 pixels at full health: 40 of 80 hp gives 11.
                g.fillRectangle(x + 1, y + 20, 22 * units[i].hp / units[i].abilities[0], 3);
            }
        }
        // The bottom bar shows only in the player turn's cursor and target modes.
        if (state == 6 && (subState == 0 || subState == 2 || subState == 3 || subState == 5)) {
            dialog.drawCorners(g, cursorX, cursorY, tick % 4 < 2 ? 0 : 1);
            g.resetClip();
            dialog.drawFrame(g, 0, screenHeight - 24, screenWidth - 1, 24);
            // With no unit under the cursor the bar shows the turn number; otherwise the unit's
            // class and hp.
            Creature unit = this.unitAtCursor();
            save.secondaryFont.draw(g, 10, screenHeight - 17, unit == null ? "回合 " + turn
                    : unitClassNames[unit.kind] + "  HP " + unit.hp + "/" + unit.abilities[0]);
        }
    }

    /**
     * 状态: 生命, 魔法, 等级, 经验, 力量, 防御与职业说明
     */
    public final void paintStatus(ImageBank g, Creature unit) {
        if (unit == null) {
            return;
        }
        // The class description is wrapped to 120 pixels inside the 140-pixel box.
        String[] lines = save.primaryFont.wrapText(classDescriptions[unit.kind].toCharArray(), 120);
        String[] stats = {"HP " + unit.hp + "/" + unit.abilities[0], "MP " + unit.mp + "/" + unit.abilities[1],
                "LV " + unit.experience / 100 + "  EXP " + unit.experience % 100, "STR " + unit.abilities[2] + "  DEF " + unit.abilities[3]};
        // 30 pixels plus 12 per line: four stat lines and three description lines give 114.
        int height = 30 + 12 * (stats.length + lines.length);
        int x = (screenWidth - 140) / 2;
        int y = (screenHeight - 24 - height) / 2;
        g.resetClip();
        dialog.drawFrame(g, x, y, 140, height);
        save.secondaryFont.drawAligned(g, screenWidth / 2, y + 8, unitClassNames[unit.kind], (byte) 1);
        for (int i = 0; i < stats.length + lines.length; i++) {
            save.primaryFont.draw(g, x + 10, y + 22 + 12 * i, i < stats.length ? stats[i] : lines[i - stats.length]);
        }
    }
}
