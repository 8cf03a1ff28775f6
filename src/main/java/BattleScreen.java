import java.io.DataInputStream;

/**
 * 战斗场景 - 游戏主要交互界面(战斗/移动/技能)
 */
public final class BattleScreen implements Scene {
    public GameState save;
    public GameView canvas;
    public int viewX;
    public int viewY;
    public int screenWidth;
    public int screenHeight;
    public int tick;
    public int cursorX;
    public int cursorY;
    public byte subState;
    public byte prevSubState;
    public byte menuCursor;
    public String[] menuLabels = {"\u79fb\u52a8", "\u653b\u51fb", "\u9b54\u6cd5", "\u4f11\u606f", "\u72b6\u6001",
            "\u56de\u5408\u7ed3\u675f"};
    public byte[] menuEnabled = {1, 0, 1, 1, 1, 1};
    public String[] helpTexts = {"\u6309#\u952e\u786e\u5b9a\uff0c\u63090\u952e\u53d6\u6d88\uff0c\u6309\u529f\u80fd\u53f3\u952e\u8fdb\u5165\u6e38\u620f\u83dc\u5355\u3002",
            "\u5f53\u654c\u4eba\u5904\u4e8e\u4f60\u7684\u653b\u51fb\u8303\u56f4\u5185\u624d\u80fd\u653b\u51fb\u3002",
            "\u9b54\u6cd5\u53ef\u4ee5\u65bd\u5728\u81ea\u5df1\uff0c\u540c\u4f34\u6216\u654c\u4eba\u8eab\u4e0a\u3002\u6bcf\u56de\u5408\u7ed3\u675f\uff0c\u4f1a\u56de\u590d\u4e00\u5b9a\u9b54\u6cd5\u503c\u3002",
            "\u9009\u62e9\u89d2\u8272\u540e\uff0c\u63090\u952e\u6d4f\u89c8\u5176\u72b6\u6001\u3002",
            "\u9009\u62e9<\u4f11\u606f>\u6307\u4ee4\uff0c\u4f1a\u56de\u590d\u4e00\u5b9a\u751f\u547d\u503c\u3002",
            "\u6bcf\u5f53\u7ecf\u9a8c\u503c\u7d2f\u79ef\u5230\n100\u65f6\uff0c\u89d2\u8272\u4f1a\u5347\u4e00\u7ea7\u3002"};
    public int pressedKey;
    public int keyPending;
    public int keyHeld;
    public int lastMoveTick;
    public int lastInputTick;
    public byte turn;
    public int activeIndex;
    public int[] pendingDamage;
    public byte[] dirtyFlags;
    public byte[][] reachMap;
    public byte[][] pathTiles;
    public int mapLeft;
    public int mapTop;
    public boolean actionDone;
    public byte[] targetIds;
    public byte[] targetSides;
    public int[] targetCell;
    public int[] moveTarget;
    public int chosenSkill;
    public byte[][] unitGridAlly;
    public byte[][] unitGridFoe;
    public byte state;
    public int stateStartTick;
    public int waitTick;
    public int spawnTick;
    public int effectTick;
    public int cursorIndex;
    public byte menuPos;
    public byte optionCount;
    public byte savedState;
    public byte textIndex;
    public byte pulse;
    public int[] skillOptions;
    public int savedX;
    public int savedY;
    public byte saveFlag = 0;
    public TextScroller dialog;
    public byte maxStage;
    public int[] tileSize;
    public int[] spriteColumns;
    public int[] iconColumns;
    public byte[] levelThresholds;
    public byte[][] terrainStats;
    public int[][] terrainRules;
    public String[] unitClassNames;
    public int[][] unitClassStats;
    public byte[][] classGrowth;
    public byte[][] skillIds;
    public byte[][] skillLevels;
    public String[] classDescriptions;
    public byte[] effectIds;
    public byte[] soundIds;
    public String[] skillNames;
    public byte[][] skillTable;
    public String[] skillDescriptions;
    public String[] storyLines;
    public byte[] storyFlags;
    public String mapName;
    public byte mapKind;
    public int scrollMinX;
    public int scrollMinY;
    public int scrollMaxX;
    public int scrollMaxY;
    public short baseExp;
    public byte[][] mapTiles;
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
        SoundManager.setFlashEnabled(false);
    }

    public final void enter() {
        subState = 0;
        state = 0;
        stateStartTick = tick;
        waitTick = -1;
        cursorIndex = 0;
    }

    public final void pause() {
        if (save.phase != 6) {
            onKeyPressed(22);
        }
    }

    /**
     * 按等级重新计算角色属性, 并回满生命与魔法
     */
    public final void refreshUnit(Creature unit) {
        // Level is experience / 100, so 250 experience gives level 2. The new stat row replaces
        // abilities, and gold and score are then filled to its first two entries.
        unit.abilities = getUnitStats(unit.kind, unit.experience / 100);
        unit.gold = unit.abilities[0];
        unit.score = unit.abilities[1];
    }

    public final void update() {
        // Both turn phases share one body: state 12 runs the enemy side, so these defaults are the
        // player view and the switch below swaps them.
        Creature[] currentUnits = this.playerUnits;
        Creature[] foeUnits = enemyUnits;
        Creature[] units = this.playerUnits;
        Creature[] recoverUnits = this.playerUnits;
        byte[][] allyGrid = this.unitGridAlly;
        byte[][] foeGrid = this.unitGridFoe;
        switch (state) {
            case 12:
                // On the enemy turn the roles flip: enemies act, players are the foes, and each
                // side's occupancy grid swaps with them.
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
            case 0:
                cursorIndex = 0;
                state = 1;
                return;
            case 1:
                {
                    // Phases 4 and 5 resume a battle already in memory, so the map, units and
                    // grids are kept and only the images are loaded again.
                    if (save.phase != 4 && save.phase != 5) {
                        mapTiles = null;
                        this.playerUnits = null;
                        enemyUnits = null;
                        // The old map and both unit arrays are dropped before the new stage loads,
                        // so both sets never sit in memory together.
                        System.gc();
                        loadMapData();
                        loadStage(save.unlocked);
                        saveFlag = 0;
                        turn = 1;
                        // Each grid row is sized from the matching map row, but the inner loop is
                        // bounded by row 0's length. Every cell starts at -1, which the heal scan
                        // treats as an empty cell.
                        this.unitGridAlly = new byte[mapTiles.length][];
                        for (int row = 0; row < this.unitGridAlly.length; row++) {
                            this.unitGridAlly[row] = new byte[mapTiles[row].length];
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
                        if (save.difficulty == 1) {
                            syncSave((byte) 1);
                        }
                        int totalExperience = 0;
                        for (int i = 0; i < this.playerUnits.length; i++) {
                            this.playerUnits[i].index = (byte) i;
                            if (this.playerUnits[i].status != 4 && this.playerUnits[i].status != 5) {
                                this.playerUnits[i].status = 1;
                            }
                            // On difficulty 0 every player unit is reset to baseExp / 10.
                            // Otherwise baseExp / 10 is only a floor, so with baseExp 300 a unit
                            // below 30 experience is raised to 30.
                            if (save.difficulty == 0 || this.playerUnits[i].experience < baseExp / 10) {
                                this.playerUnits[i].experience = baseExp / 10;
                            }
                            refreshUnit(this.playerUnits[i]);
                            // This runs after refreshUnit and reads alive before it is cleared
                            // below. A unit marked alive starts with half its first stat, so 80
                            // gives 40, and any other unit starts full.
                            this.playerUnits[i].gold = this.playerUnits[i].abilities[0] / (this.playerUnits[i].alive ? 2 : 1);
                            totalExperience += this.playerUnits[i].experience;
                            // alive is cleared only after it has been read for the starting gold
                            // above.
                            this.playerUnits[i].alive = false;
                        }
                        int experienceBonus = 0;
                        // The enemy experience offset depends on musicLevel: 0 gives -200, 2 gives
                        // +100, 3 gives +200, and any other value gives 0.
                        switch (save.musicLevel) {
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
                            // Enemies scale with the party: each gets the party's average
                            // experience above baseExp / 10, plus the bonus. With a party average
                            // of 150, baseExp 300 and bonus 100, that adds 120 + 100 = 220.
                            enemyUnits[i].experience = enemyUnits[i].experience
                                    + (totalExperience / this.playerUnits.length - baseExp / 10) + experienceBonus;
                            // Experience is clamped to 0..9900, so the level that refreshUnit
                            // derives stays between 0 and 99.
                            if (enemyUnits[i].experience < 0) {
                                enemyUnits[i].experience = 0;
                            } else if (enemyUnits[i].experience > 9900) {
                                enemyUnits[i].experience = 9900;
                            }
                            refreshUnit(enemyUnits[i]);
                            // flags gets one slot per enemy and traits gets 16 slots. The loop
                            // after the optional syncSave fills both with -1.
                            enemyUnits[i].flags = new byte[enemyUnits.length];
                            enemyUnits[i].traits = new byte[16];
                        }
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
                        // Units with status 5 are not placed on the grid. Every enemy is placed.
                        for (int i = 0; i < this.playerUnits.length; i++) {
                            if (this.playerUnits[i].status != 5) {
                                moveOccupancy(this.playerUnits[i]);
                            }
                        }
                        for (int i = 0; i < enemyUnits.length; i++) {
                            moveOccupancy(enemyUnits[i]);
                        }
                        // The cursor starts centred on a 24-pixel cell, and the height leaves 22
                        // pixels for the bottom bar.
                        cursorX = (screenWidth - 24) / 2;
                        cursorY = (screenHeight - 24 - 22) / 2;
                        viewX = 0;
                        viewY = 0;
                        subState = 0;
                        setCamera(new int[]{this.playerUnits[0].maxHealth, this.playerUnits[0].health});
                        saveGame((byte) 1);
                    }
                    int[] preloadImages = {0, 3, 18};
                    for (int i = 0; i < preloadImages.length; i++) {
                        canvas.images.loadImage(preloadImages[i]);
                    }
                    state = 2;
                    return;
                }
            case 2:
                // 读取动画播放结束
                if (cursorIndex == 21) {
                    SoundManager.stopAll();
                    if (save.phase != 4 && save.phase != 5) {
                        SoundManager.playSound(2, true);
                        if (save.hintCount == 0 && save.phase == 2) {
                            state = 3;
                            textIndex = 0;
                            // If the first story line has flag 8, the camera centres on the first
                            // enemy of kind 7. If there is none, the camera is left where it is.
                            if (storyFlags[textIndex] == 8) {
                                for (int i = 0; i < enemyUnits.length; i++) {
                                    if (enemyUnits[i].kind == 7) {
                                        setCamera(new int[]{enemyUnits[i].maxHealth, enemyUnits[i].health});
                                        return;
                                    }
                                }
                                return;
                            }
                            setCamera(new int[]{this.playerUnits[0].maxHealth, this.playerUnits[0].health});
                            return;
                        }
                        state = 4;
                        subState = 15;
                        return;
                    }
                    // A resumed battle goes back to the state stored in savedState and uses the
                    // enemy-turn music if that state is the enemy turn.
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
                break;
            case 8:
            // Both turn ends go through here. State 8 ends the player turn, so the players recover
            // and the enemies are prepared. State 14 ends the enemy turn, so the enemies recover
            // and the players act next.
            case 14:
                stateStartTick = tick;
                saveGame((byte) 1);
                switch (state) {
                    case 8:
                        SoundManager.stopAll();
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
                    // score. A unit still in status 1 with weight 0 gains a further 15% of both
                    // stats. Both are then capped at their maximum.
                    if (recoverUnits[i].status != 3 && recoverUnits[i].status != 4) {
                        recoverUnits[i].score += recoverUnits[i].abilities[1] * 10 / 100;
                        if (recoverUnits[i].status == 1 && recoverUnits[i].weight <= 0) {
                            recoverUnits[i].gold += recoverUnits[i].abilities[0] * 15 / 100;
                            recoverUnits[i].score += recoverUnits[i].abilities[1] * 15 / 100;
                        }
                        if (recoverUnits[i].gold > recoverUnits[i].abilities[0]) {
                            recoverUnits[i].gold = recoverUnits[i].abilities[0];
                        }
                        if (recoverUnits[i].score > recoverUnits[i].abilities[1]) {
                            recoverUnits[i].score = recoverUnits[i].abilities[1];
                        }
                        if (recoverUnits[i].weight > 0) {
                            // weight counts down by one each turn end. While it is above 0, the
                            // unit gets no rest bonus and its AI mode is 2.
                            recoverUnits[i].weight--;
                        }
                    }
                }
                // row holds the AI mode for the coming enemy turn. 2 means weight is still
                // counting down, 3 means hold position, 5 means heal itself, and 6 means other
                // low-health behaviour. It is only set when enemies are about to act.
                if (state != 14) {
                    for (int i = 0; i < currentUnits.length; i++) {
                        currentUnits[i].row = 0;
                        if (currentUnits[i].status != 3 && currentUnits[i].status != 4) {
                            if (currentUnits[i].weight > 0) {
                                currentUnits[i].row = 2;
                            } else if (currentUnits[i].armor >= 0 && currentUnits[i].mood >= 0 && currentUnits[i].holdTurn > turn
                                    && currentUnits[i].gold == currentUnits[i].abilities[0]) {
                                currentUnits[i].row = 3;
                            } else if (currentUnits[i].gold != currentUnits[i].abilities[0] && currentUnits[i].gold + calcAttackScore(currentUnits[i], foeUnits[0],
                                    evaluateTile(foeUnits[0], new int[]{currentUnits[i].maxHealth / 24, currentUnits[i].health / 24}), (byte) 0) <= 0) {
                                boolean canHeal = false;
                                byte healSkill = findSkill(currentUnits[i], (byte) 0);
                                // A heal is affordable when score covers the skill's cost, taken
                                // as a percentage of max score. A cost of 20 with max 50 needs 10.
                                if (-1 != healSkill && currentUnits[i].score >= skillTable[healSkill][0] * currentUnits[i].abilities[1] / 100) {
                                    canHeal = true;
                                }
                                if (canHeal) {
                                    currentUnits[i].row = 5;
                                } else {
                                    currentUnits[i].row = 6;
                                }
                            }
                        }
                    }
                }
                activeIndex = -1;
                // Statuses 1 and 2 on the side that just recovered go back to 0, so that side
                // starts its next turn fresh.
                for (int i = 0; i < recoverUnits.length; i++) {
                    if (recoverUnits[i].status == 2 || recoverUnits[i].status == 1) {
                        recoverUnits[i].status = 0;
                    }
                }
                for (int i = 0; i < currentUnits.length; i++) {
                    if (currentUnits[i].status != 3 && currentUnits[i].status != 4) {
                        // activeIndex becomes the first unit that can act. If every unit is status
                        // 3 or 4, it falls back to 0 so that it is never left at -1.
                        if (activeIndex == -1) {
                            activeIndex = i;
                        }
                        if (currentUnits[i].status == 0) {
                            currentUnits[i].status = 1;
                        }
                    }
                }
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
                        // The tutorial state 21 only runs on stage 1 with no hints recorded, while
                        // turn is no greater than the number of help texts.
                        if (turn <= helpTexts.length && save.hintCount == 0 && save.unlocked == 1) {
                            state = 21;
                        } else {
                            state = 6;
                        }
                        SoundManager.playSound(2, true);
                        setCamera(new int[]{currentUnits[activeIndex].maxHealth, currentUnits[activeIndex].health});
                        break;
                    default:
                        break;
                }
                checkBattleEnd();
                return;
            case 12:
                {
                    // 敌方回合: AI 决策
                    if (save.phase != 1 && save.phase != 2 || tick - stateStartTick <= 5) {
                        return;
                    }
                    int action = 3;
                    if (subState != 9 && subState != 8 && subState != 12 && subState != 22) {
                        if (waitTick < 0) {
                            boolean turnEnded = false;
                            // The loop skips units with status 2, 3 or 4. Passing the last index
                            // ends the enemy turn: the state moves to 14 and turn goes up.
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
                            setCamera(new int[]{currentUnits[activeIndex].maxHealth, currentUnits[activeIndex].health});
                            if (currentUnits[activeIndex].row != 2) {
                                // 可治疗的同伴
                                byte[] healTargets = new byte[0];
                                byte[] extraHealTargets = new byte[units.length];
                                int extraHealCount = 0;
                                byte healSkill;
                                if ((healSkill = findSkill(currentUnits[activeIndex], (byte) 0)) != -1) {
                                    // Pixel positions are divided by 24 to get cells. Reach is
                                    // first computed with a fixed range of 4 so that allies
                                    // standing in heal range can be collected.
                                    computeReach(new int[]{currentUnits[activeIndex].maxHealth / 24, currentUnits[activeIndex].health / 24}, (byte) 4, (byte) 4, currentUnits[activeIndex].sideFlag);
                                    if (reachMap != null) {
                                        int count = 0;
                                        for (int row = 0; row < reachMap.length; row++) {
                                            for (int col = 0; col < reachMap[0].length; col++) {
                                                // reachMap is a window whose origin is at mapLeft,
                                                // mapTop, so its cells are offset by that origin
                                                // when indexing the full grid.
                                                if (reachMap[row][col] >= 0 && allyGrid[row + mapTop][col + mapLeft] >= 0) {
                                                    count++;
                                                }
                                            }
                                        }
                                        // The first pass counts targets so the array can be sized
                                        // exactly, and the second pass fills it with the ally
                                        // indices.
                                        healTargets = new byte[count];
                                        if (count > 0) {
                                            int n = 0;
                                            for (int row = 0; row < reachMap.length; row++) {
                                                for (int col = 0; col < reachMap[0].length; col++) {
                                                    if (reachMap[row][col] >= 0 && allyGrid[row + mapTop][col + mapLeft] >= 0) {
                                                        healTargets[n++] = allyGrid[row + mapTop][col + mapLeft];
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Reach is computed again using the unit's own range from
                                    // abilities[4].
                                    computeReach(new int[]{currentUnits[activeIndex].maxHealth / 24, currentUnits[activeIndex].health / 24}, (byte) currentUnits[activeIndex].abilities[4], (byte) 1,
                                            currentUnits[activeIndex].sideFlag);
                                }
                            }
                        }
                    }
                }
        }
    }

    public final short[] getUnitStats(byte kind, int level) { return new short[7]; }
    public final void loadMapData() {}
    public final void loadStage(byte n) {}
    public final void syncSave(byte n) {}
    public final void saveGame(byte n) {}
    public final void moveOccupancy(Creature unit) {}
    public final void setCamera(int[] pos) {}
    public final void checkBattleEnd() {}
    public final int evaluateTile(Creature unit, int[] cell) { return 0; }
    public final int calcAttackScore(Creature target, Creature attacker, int tileValue, byte mode) { return 0; }
    public final byte findSkill(Creature unit, byte type) { return -1; }
    public final void computeReach(int[] cell, byte range, byte mode, byte side) {}
    public final void paint(ImageBank g) {}
    public final void onKeyPressed(int keyCode) {}
    public final void onKeyReleased(int keyCode) {}
}
