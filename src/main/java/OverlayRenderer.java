/**
 * Draws one modal overlay over the battle view, picked by an overlay type code: story dialogue
 * with a portrait, rising labels over units, the skill menu, a minimap, mission text, confirmation
 * and result messages, the pause menu, the action bar and numbered hints. All input comes from the
 * BattleScreen passed in: screen size, fonts and chapter data on its save, cursors, tick counters
 * and unit arrays. No battle field is assigned. Most cases size a box from constants or wrapped
 * text, centre it on the screen, frame it with a new TextScroller and then draw text and images
 * through the ImageBank. The battle state first decides which unit array is the acting side, and
 * the label and skill cases read it.
 */
public final class OverlayRenderer {
    public final void drawOverlay(ImageBank imageBank, byte overlayType, BattleScreen battle) {
        // units becomes the acting side and otherUnits the opposing side: state 6 makes the
        // players act and state 12 the enemies. In any other state both stay null, yet the
        // level-up label and skill menu cases still index units at activeIndex.
        Creature[] units = null;
        Creature[] otherUnits = null;
        switch (battle.state) {
            case 6: {
                units = battle.playerUnits;
                otherUnits = battle.enemyUnits;
                break;
            }
            case 12: {
                units = battle.enemyUnits;
                otherUnits = battle.playerUnits;
                break;
            }
        }
        imageBank.resetClip();
        // overlayType values without a case draw nothing beyond the clip reset above.
        switch (overlayType) {
            case 0: {
                // The current story line is wrapped to 120 pixels to fit inside the 130-wide
                // frame, with its 10-pixel text inset.
                String[] lines = battle.save.primaryFont.wrapText(battle.storyLines[battle.textIndex].toCharArray(), 120);
                // The frame is 130 wide but centred as if it were 100 wide, while the portrait box
                // takes its left edge from a 176 width. With a screen width of 176, the frame
                // starts at 38 and the portrait box covers 6 to 42, overlapping the frame by 4
                // pixels.
                int x = (battle.screenWidth - 100) / 2;
                // The frame's bottom sits 6 pixels above the screen edge, and the portrait box
                // starts 10 pixels higher at screenHeight - 52, so it stands above the frame.
                int y = battle.screenHeight - 42;
                imageBank.resetClip();
                new TextScroller().drawFrame(imageBank, x, y, 130, 36);
                imageBank.resetClip();
                // The portrait box is a 36-pixel square fill with a lighter outline, then darker
                // outlines just outside and just inside it; the order keeps each later outline on
                // top.
                imageBank.setArgbColor(-8114591);
                imageBank.fillRectangle((battle.screenWidth - 176) / 2 + 6, battle.screenHeight - 52, 36, 36);
                imageBank.setArgbColor(-1345905);
                imageBank.drawRectangle((battle.screenWidth - 176) / 2 + 6, battle.screenHeight - 52, 34, 34);
                imageBank.setArgbColor(-13432789);
                imageBank.drawRectangle((battle.screenWidth - 176) / 2 + 5, battle.screenHeight - 53, 37, 37);
                imageBank.drawRectangle((battle.screenWidth - 176) / 2 + 8, battle.screenHeight - 50, 31, 31);
                // storyPortraits holds the portrait index; with spriteColumns[0] = 4, index 6 gives
                // column 2 and row 1, so the sheet shifts by -60 and -30 to show the 30 by 30
                // cell.
                imageBank.drawImageOffset(34, (battle.screenWidth - 176) / 2 + 9, battle.screenHeight - 49, 30, 30, -30 * (battle.storyPortraits[battle.textIndex] % battle.spriteColumns[0]), -30 * (battle.storyPortraits[battle.textIndex] / battle.spriteColumns[0]));
                for (int i = 0; i < lines.length; ++i) {
                    battle.save.primaryFont.draw(imageBank, x + 10, y + 7 + 12 * i, lines[i]);
                }
                // The continuation marker is drawn only when another story line exists and uses
                // the same portrait index as this one.
                if (battle.storyPortraits.length <= battle.textIndex + 1 || battle.storyPortraits[battle.textIndex] != battle.storyPortraits[battle.textIndex + 1]) break;
                imageBank.resetClip();
                imageBank.setArgbColor(-5955288);
                imageBank.drawLine(x + 130 - 11, y + 36 - 9, x + 130 - 7, y + 36 - 9);
                imageBank.drawLine(x + 130 - 10, y + 36 - 8, x + 130 - 8, y + 36 - 8);
                imageBank.drawLine(x + 130 - 9, y + 36 - 7, x + 130 - 9, y + 36 - 7);
                break;
            }
            case 1: {
                // Labels show only for the first 10 ticks after effectTick. Every y term subtracts
                // the elapsed ticks, so a label rises one pixel per tick; after 3 ticks it sits 3
                // pixels higher.
                if (battle.tick - battle.effectTick >= 10) break;
                // Each target slot whose flag is 1 gets a label. targetSides chooses the array its
                // targetIds entry indexes: 0 for players, 1 for enemies. Any other side value
                // keeps the array from the previous slot or from the state switch.
                for (int i = 0; i < battle.targetIds.length; ++i) {
                    if (battle.levelUpFlags[i] != 1) continue;
                    switch (battle.targetSides[i]) {
                        case 0: {
                            otherUnits = battle.playerUnits;
                            break;
                        }
                        case 1: {
                            otherUnits = battle.enemyUnits;
                            break;
                        }
                    }
                    // x and y are the unit's map position; the clip and
                    // background are the text width plus 2 and one pixel above and to the left,
                    // centred on x + 12.
                    imageBank.setClip(otherUnits[battle.targetIds[i]].x - battle.viewX + 12 - 1 - battle.save.primaryFont.textWidth("升级了！") / 2, otherUnits[battle.targetIds[i]].y - battle.viewY - (battle.tick - battle.effectTick) - 1, battle.save.primaryFont.textWidth("升级了！") + 2, battle.save.primaryFont.height + 2);
                    imageBank.setArgbColor(-2);
                    imageBank.fillRectangle(otherUnits[battle.targetIds[i]].x - battle.viewX + 12 - 1 - battle.save.primaryFont.textWidth("升级了！") / 2, otherUnits[battle.targetIds[i]].y - battle.viewY - (battle.tick - battle.effectTick) - 1, battle.save.primaryFont.textWidth("升级了！") + 2, battle.save.primaryFont.height + 2);
                    battle.save.primaryFont.drawAligned(imageBank, otherUnits[battle.targetIds[i]].x - battle.viewX + 12, otherUnits[battle.targetIds[i]].y - battle.viewY - (battle.tick - battle.effectTick), "升级了！", (byte)1);
                }
                // Slot 4 of levelUpFlags stands for the acting unit itself, drawn from units rather
                // than the target arrays, so levelUpFlags needs at least five entries.
                if (battle.levelUpFlags[4] != 1) break;
                imageBank.setClip(units[battle.activeIndex].x - battle.viewX + 12 - 1 - battle.save.primaryFont.textWidth("升级了！") / 2, units[battle.activeIndex].y - battle.viewY - (battle.tick - battle.effectTick) - 1, battle.save.primaryFont.textWidth("升级了！") + 2, battle.save.primaryFont.height + 2);
                imageBank.setArgbColor(-2);
                imageBank.fillRectangle(units[battle.activeIndex].x - battle.viewX + 12 - 1 - battle.save.primaryFont.textWidth("升级了！") / 2, units[battle.activeIndex].y - battle.viewY - (battle.tick - battle.effectTick) - 1, battle.save.primaryFont.textWidth("升级了！") + 2, battle.save.primaryFont.height + 2);
                battle.save.primaryFont.drawAligned(imageBank, units[battle.activeIndex].x - battle.viewX + 12, units[battle.activeIndex].y - battle.viewY - (battle.tick - battle.effectTick), "升级了！", (byte)1);
                break;
            }
            case 2: {
                // The 90 by 105 frame holds a title row, a 75 by 28 description box at y + 20 and
                // list rows from y + 51 at 12-pixel pitch.
                int x = (battle.screenWidth - 90) / 2;
                int y = (battle.screenHeight - 105) / 2;
                new TextScroller().drawFrame(imageBank, x, y, 90, 105);
                battle.save.secondaryFont.drawAligned(imageBank, x + 45, y + 8, "- 魔法 -", (byte)1);
                imageBank.setArgbColor(-16777216);
                imageBank.drawRectangle(x + 7, y + 20, 75, 28);
                // A null skillOptions still leaves the frame, title and empty description box on
                // screen. An empty array skips the description and cursor but still reaches the
                // arrow checks.
                if (battle.skillOptions == null) break;
                if (battle.skillOptions.length > 0) {
                    // When cursorIndex equals textIndex, a fixed message replaces the description.
                    // Otherwise the description is looked up through the skill id stored at the
                    // cursor's entry.
                    String skillDesc = (battle.cursorIndex == battle.textIndex ? "魔法值不足" : battle.skillDescriptions[battle.skillOptions[battle.cursorIndex]]);
                    String[] lines = battle.save.primaryFont.wrapText(skillDesc.toCharArray(), 72);
                    if (lines.length > 0) {
                        // A single line is pushed 5 pixels down to sit near the middle of the
                        // 28-high box. A second line goes 12 pixels below the first, and any
                        // further wrapped lines are not drawn.
                        battle.save.primaryFont.draw(imageBank, x + 10, y + 23 + 0 + (lines.length > 1 ? 0 : 5), lines[0]);
                    }
                    if (lines.length > 1) {
                        battle.save.primaryFont.draw(imageBank, x + 10, y + 23 + 12, lines[1]);
                    }
                    // menuPos is the cursor's row within the visible window, so the pointer image
                    // lands on that row, 4 pixels left of the frame.
                    imageBank.drawImageOffset(23, x - 4, y + 51 + 12 * battle.menuPos, 14, 10, -16, 0);
                }
                for (int i = 0; i < battle.skillOptions.length; ++i) {
                    // At most four rows are visible, starting at cursorIndex - menuPos. With
                    // cursorIndex 5 and menuPos 2, items 3 to 6 are drawn in rows 0 to 3, and the
                    // cursor marks item 5.
                    if (i < battle.cursorIndex - battle.menuPos || i >= battle.cursorIndex - battle.menuPos + 4) continue;
                    battle.save.primaryFont.draw(imageBank, x + 11, y + 51 + 12 * (i - (battle.cursorIndex - battle.menuPos)), battle.skillNames[battle.skillOptions[i]]);
                    // The cost is the table's base value scaled by the acting unit's ability
                    // percentage, with integer division. For example, 20 * 150 / 100 gives 30, and
                    // 7 * 45 / 100 truncates to 3. It is drawn at x + 80 with alignment 2, the
                    // form this file uses for texts set against a right edge.
                    battle.save.primaryFont.drawAligned(imageBank, x + 80, y + 51 + 12 * (i - (battle.cursorIndex - battle.menuPos)), "" + battle.skillTable[battle.skillOptions[i]][0] * units[battle.activeIndex].abilities[1] / 100, (byte)2);
                }
                // The up marker appears when the window does not start at item 0. It uses the same
                // 9 by 6 sheet region as the down marker, passed with transform 2.
                if (battle.cursorIndex - battle.menuPos > 0) {
                    imageBank.drawTransformedRegion(23, (battle.screenWidth - 10) / 2, y, 9, 6, 0, -12, 2);
                }
                // The down marker is left out once the window reaches the last item. With 6
                // skills, it shows only while the first visible index is below 2.
                if (battle.cursorIndex - battle.menuPos >= battle.skillOptions.length - 4) break;
                imageBank.drawImageOffset(23, (battle.screenWidth - 10) / 2, y + 105 - 6, 9, 6, 0, -12);
                break;
            }
            case 3: {
                int i;
                int colorPrimary;
                int x;
                int j;
                // Each tile becomes a 4-pixel square. The frame adds 8 pixels on each side, 24
                // above for the title and 8 below, so a 20 by 15 tile map gives a 96 by 92 frame.
                int mapWidth = battle.mapTiles[0].length * 4 + 16;
                int mapHeight = battle.mapTiles.length * 4 + 32;
                int startX = (battle.screenWidth - mapWidth) / 2;
                int startY = (battle.screenHeight - mapHeight) / 2;
                new TextScroller().drawFrame(imageBank, startX, startY, mapWidth, mapHeight);
                // Stage numbers start at 1, so chapterTitles is read at chapter - 1.
                battle.save.secondaryFont.drawAligned(imageBank, battle.screenWidth / 2, startY + 8 + 3, battle.save.chapterTitles[battle.save.chapter - 1], (byte)1);
                imageBank.resetClip();
                boolean isTerrainCell = true;
                int colorSecondary = 0;
                // Skipped tiles show this background pair. Chapter 7 uses the pair that tiles 0
                // and 11 get elsewhere, then skips those tiles and draws 1 and 4 in the default
                // pair. Chapter 9 does the same with tiles 9, 12 and 13.
                switch (battle.save.chapter) {
                    case 7: {
                        colorPrimary = -1655178;
                        colorSecondary = -4353725;
                        break;
                    }
                    case 9: {
                        colorPrimary = -3815995;
                        colorSecondary = -7171438;
                        break;
                    }
                    default: {
                        colorPrimary = -11882436;
                        colorSecondary = -13986021;
                    }
                }
                imageBank.setArgbColor(colorPrimary);
                imageBank.fillRectangle(startX + 8, startY + 24, battle.mapTiles[0].length * 4, battle.mapTiles.length * 4);
                imageBank.setArgbColor(colorSecondary);
                // Grid lines run along the top of each row and down the right edge (offset 3) of
                // each column, leaving every 4-pixel cell a 3 by 3 body.
                for (i = 0; i < battle.mapTiles.length; ++i) {
                    imageBank.drawLine(startX + 8, startY + 24 + i * 4, startX + 8 + (battle.mapTiles[0].length - 1) * 4 + 3, startY + 24 + i * 4);
                }
                for (x = 0; x < battle.mapTiles[0].length; ++x) {
                    imageBank.drawLine(startX + 8 + x * 4 + 3, startY + 24, startX + 8 + x * 4 + 3, startY + 24 + (battle.mapTiles.length - 1) * 4 + 3);
                }
                for (i = 0; i < battle.mapTiles.length; ++i) {
                    for (x = 0; x < battle.mapTiles[0].length; ++x) {
                        // Tile codes with no case here leave isTerrainCell and both colours as the
                        // previous cell set them. Before the first cell, isTerrainCell is true and
                        // the colours are the background pair.
                        switch (battle.mapTiles[i][x]) {
                            case 0: 
                            case 11: {
                                if (battle.save.chapter == 7) {
                                    isTerrainCell = false;
                                    break;
                                }
                                isTerrainCell = true;
                                colorPrimary = -1655178;
                                colorSecondary = -4353725;
                                break;
                            }
                            case 1: 
                            case 4: {
                                if (battle.save.chapter == 7) {
                                    isTerrainCell = true;
                                    colorPrimary = -11882436;
                                    colorSecondary = -13986021;
                                    break;
                                }
                                isTerrainCell = false;
                                break;
                            }
                            case 2: 
                            case 3: 
                            case 15: {
                                isTerrainCell = true;
                                colorPrimary = -16225272;
                                colorSecondary = -16562941;
                                break;
                            }
                            case 6: {
                                isTerrainCell = true;
                                colorPrimary = -13148161;
                                colorSecondary = -16569397;
                                break;
                            }
                            case 5: 
                            case 7: 
                            case 8: {
                                isTerrainCell = true;
                                colorPrimary = -5739776;
                                colorSecondary = -5739776;
                                break;
                            }
                            case 10: 
                            case 14: {
                                isTerrainCell = true;
                                colorPrimary = -7171438;
                                colorSecondary = -14935526;
                                break;
                            }
                            case 9: 
                            case 12: 
                            case 13: {
                                if (battle.save.chapter == 9) {
                                    isTerrainCell = false;
                                    break;
                                }
                                isTerrainCell = true;
                                colorPrimary = -3815995;
                                colorSecondary = -7171438;
                            }
                        }
                        if (!isTerrainCell) continue;
                        // Advance over following identical tiles so the run is drawn as one block.
                        int rowSpan = 0;
                        // The run is compared against its first tile at x - rowSpan. For a row 2,
                        // 2, 2, 6 starting at column 0, the loop ends with x = 2 and rowSpan = 2,
                        // and the outer ++x resumes at column 3.
                        for (; x + 1 < battle.mapTiles[0].length && battle.mapTiles[i][x - rowSpan] == battle.mapTiles[i][x + 1]; ++x, ++rowSpan) {
                        }
                        imageBank.setArgbColor(colorPrimary);
                        // The fill covers the whole run, (rowSpan + 1) * 4 wide. The top border
                        // spans the run and each column in it gets its right border back, so
                        // merged runs keep the grid look.
                        imageBank.fillRectangle(startX + 8 + (x - rowSpan) * 4, startY + 24 + i * 4, (rowSpan + 1) * 4, 4);
                        imageBank.setArgbColor(colorSecondary);
                        imageBank.drawLine(startX + 8 + (x - rowSpan) * 4, startY + 24 + i * 4, startX + 8 + x * 4 + 3, startY + 24 + i * 4);
                        j = 0;
                        while (j < rowSpan + 1) {
                            imageBank.drawLine(startX + 8 + (x - j) * 4 + 3, startY + 24 + i * 4, startX + 8 + (x - j) * 4 + 3, startY + 24 + i * 4 + 3);
                            ++j;
                        }
                    }
                }
                // Pass 0 marks player units and pass 1 enemy units, reusing the units variable.
                // Units with status 3, 4 or 5 get no marker.
                for (i = 0; i < 2; ++i) {
                    switch (i) {
                        case 0: {
                            units = battle.playerUnits;
                            imageBank.setArgbColor(-15911236);
                            break;
                        }
                        case 1: {
                            units = battle.enemyUnits;
                            imageBank.setArgbColor(-3078912);
                            break;
                        }
                    }
                    for (x = 0; x < units.length; ++x) {
                        if (units[x].status == 5 || units[x].status == 3 || units[x].status == 4) continue;
                        // Pixel positions divide by 24 to get a tile, then scale by 4. The two
                        // lines form a 3 by 3 plus inside the cell, so a unit at 72, 48 is tile 3,
                        // 2, with its plus centred at minimap offset 13, 10.
                        imageBank.drawLine(startX + 8 + units[x].x / 24 * 4 + 0, startY + 24 + units[x].y / 24 * 4 + 2, startX + 8 + units[x].x / 24 * 4 + 2, startY + 24 + units[x].y / 24 * 4 + 2);
                        imageBank.drawLine(startX + 8 + units[x].x / 24 * 4 + 1, startY + 24 + units[x].y / 24 * 4 + 1, startX + 8 + units[x].x / 24 * 4 + 1, startY + 24 + units[x].y / 24 * 4 + 3);
                    }
                }
                break;
            }
            case 4: {
                // Name text is wrapped to 80 pixels inside a 100-wide frame that grows 12 pixels
                // per line; 2 lines give a height of 48. A 24-high titled frame then sits directly
                // above it at y - 24.
                String[] mapNameLines = battle.save.primaryFont.wrapText(battle.mapName.toCharArray(), 80);
                int x = (battle.screenWidth - 100) / 2;
                int y = (battle.screenHeight - 24 - 12 * mapNameLines.length) / 2;
                new TextScroller().drawFrame(imageBank, x, y, 100, 24 + 12 * mapNameLines.length);
                for (int i = 0; i < mapNameLines.length; ++i) {
                    battle.save.primaryFont.draw(imageBank, x + 10, y + 10 + 12 * i, mapNameLines[i]);
                }
                imageBank.resetClip();
                new TextScroller().drawFrame(imageBank, x, y - 24, 100, 24);
                battle.save.secondaryFont.drawAligned(imageBank, battle.screenWidth / 2, y - 24 + 7, "任务", (byte)1);
                break;
            }
            case 5: {
                // A fixed 80 by 38 box shows the question centred on row y + 8, with the # and 0
                // key choices at the left and right ends of row y + 20.
                int x = (battle.screenWidth - 80) / 2;
                int y = (battle.screenHeight - 38) / 2;
                new TextScroller().drawFrame(imageBank, x, y, 80, 38);
                battle.save.primaryFont.drawAligned(imageBank, battle.screenWidth / 2, y + 8, "撤退?", (byte)1);
                battle.save.primaryFont.draw(imageBank, x + 10, y + 20, "#: 是");
                battle.save.primaryFont.drawAligned(imageBank, x + 80 - 10, y + 20, "0: 否", (byte)2);
                break;
            }
            case 6: {
                int x = (battle.screenWidth - 100) / 2;
                int y = (battle.screenHeight - 24) / 2;
                new TextScroller().drawFrame(imageBank, x, y, 100, 24);
                // subState 19 shows the in-progress wording; any other subState shows the finished
                // wording.
                battle.save.secondaryFont.drawAligned(imageBank, battle.screenWidth / 2, y + 7, battle.subState == 19 ? "游戏保存中..." : "游戏已保存.", (byte)1);
                break;
            }
            case 7: {
                int x = (battle.screenWidth - 110) / 2;
                int y = (battle.screenHeight - 38) / 2;
                new TextScroller().drawFrame(imageBank, x, y, 110, 38);
                battle.save.secondaryFont.drawAligned(imageBank, battle.screenWidth / 2, y + 8, "回合 " + battle.turn, (byte)1);
                // States 6 and 14 get the player-side wording; every other state gets the
                // enemy-side wording.
                battle.save.secondaryFont.drawAligned(imageBank, battle.screenWidth / 2, y + 20, battle.state == 6 || battle.state == 14 ? "我方行动!" : "敌方行动!", (byte)1);
                break;
            }
            case 8: {
                // State 15 needs the 170-wide box for its longer message. Every other state uses
                // 80, with state 16 getting the win text and the rest the loss text.
                int msgWidth = battle.state == 15 ? 170 : 80;
                int x = (battle.screenWidth - msgWidth) / 2;
                int y = (battle.screenHeight - 24) / 2;
                new TextScroller().drawFrame(imageBank, x, y, msgWidth, 24);
                battle.save.secondaryFont.drawAligned(imageBank, battle.screenWidth / 2, y + 7, battle.state == 15 ? "你的军队已撤退" : battle.state == 16 ? "胜利！" : "失败！", (byte)1);
                break;
            }
            case 9: {
                int x = (battle.screenWidth - 100) / 2;
                int y = (battle.screenHeight - 90) / 2;
                new TextScroller().drawFrame(imageBank, x, y, 100, 90);
                // The wrapped message starts at y + 10 at 12 pixels per line, and the fixed rows
                // start at y + 46, so three wrapped lines fit before them.
                String[] lines = battle.save.primaryFont.wrapText("你已在梦幻战记中的任务失败。".toCharArray(), 80);
                for (int i = 0; i < lines.length; ++i) {
                    battle.save.primaryFont.draw(imageBank, x + 10, y + 10 + 12 * i, lines[i]);
                }
                battle.save.primaryFont.drawAligned(imageBank, battle.screenWidth / 2, y + 46, "重新尝试?", (byte)1);
                battle.save.primaryFont.drawAligned(imageBank, battle.screenWidth / 2, y + 58, "（保留等级）", (byte)1);
                battle.save.primaryFont.draw(imageBank, x + 10, y + 70, "#: 是");
                battle.save.primaryFont.drawAligned(imageBank, x + 100 - 10, y + 70, "0: 否", (byte)2);
                break;
            }
            case 10: {
                int x = (battle.screenWidth - 100) / 2;
                // The title frame sits about 20 pixels above the list frame. With a screen height
                // of 200, the list starts at 50 and the title at 30, so the 24-high title overlaps
                // the list's top by 4 pixels.
                int y = (battle.screenHeight - 100 - 24) / 2 - 8;
                new TextScroller().drawFrame(imageBank, (battle.screenWidth - 100) / 2, (battle.screenHeight - 100) / 2, 100, 100);
                imageBank.resetClip();
                new TextScroller().drawFrame(imageBank, x, y, 100, 24);
                battle.save.secondaryFont.drawAligned(imageBank, battle.screenWidth / 2, y + (24 - battle.save.primaryFont.height) / 2 + 1, "暂停游戏", (byte)1);
                String[] pauseOptions = new String[]{"返回游戏", "鸟瞰地图", "任务", "撤退", "保存游戏", "设置", "返回主菜单"};
                // Seven options are centred at 12-pixel pitch from the list top + 8, and
                // savedState is the row the pointer image marks.
                for (int i = 0; i < pauseOptions.length; ++i) {
                    battle.save.secondaryFont.drawAligned(imageBank, battle.screenWidth / 2, (battle.screenHeight - 100) / 2 + 8 + 12 * i, pauseOptions[i], (byte)1);
                }
                imageBank.drawImageOffset(23, (battle.screenWidth - 100) / 2 - 2, (battle.screenHeight - 100) / 2 + 8 + 12 * battle.savedState, 14, 10, -16, 0);
                imageBank.resetClip();
                // Two 50 by 24 soft-key boxes fill the bottom corners, each labelled at its centre
                // 25 pixels in.
                new TextScroller().drawFrame(imageBank, 0, battle.screenHeight - 24, 50, 24);
                imageBank.resetClip();
                new TextScroller().drawFrame(imageBank, battle.screenWidth - 50, battle.screenHeight - 24, 50, 24);
                battle.save.secondaryFont.drawAligned(imageBank, 25, battle.screenHeight - 24 + 7, "返回", (byte)1);
                battle.save.secondaryFont.drawAligned(imageBank, 25 + battle.screenWidth - 50, battle.screenHeight - 24 + 7, "选择", (byte)1);
                break;
            }
            case 12: {
                imageBank.setArgbColor(-3247447);
                // The label box is 50 by 16, just above image 33's top edge at the left, outlined
                // by a rounded rectangle one pixel larger on each side.
                imageBank.fillRectangle(2, battle.screenHeight - imageBank.getImageHeight(33) - 17, 50, 16);
                imageBank.setArgbColor(-13432789);
                imageBank.drawRoundRect(1, battle.screenHeight - imageBank.getImageHeight(33) - 18, 51, 17, 4, 4);
                imageBank.drawImage(33, (battle.screenWidth - imageBank.getImageWidth(33)) / 2, battle.screenHeight - imageBank.getImageHeight(33));
                battle.save.secondaryFont.drawAligned(imageBank, 27, battle.screenHeight - imageBank.getImageHeight(33) - 14, battle.menuLabels[battle.menuCursor], (byte)1);
                imageBank.resetClip();
                imageBank.setArgbColor(-1728053247);
                // There are six slots at 27-pixel pitch. A slot whose menuEnabled entry is 0 is
                // hatched with 12 lines, 2 pixels apart, across its 24-pixel width. Slot 2 starts
                // 62 pixels into the bar.
                for (int i = 0; i < 6; ++i) {
                    if (battle.menuEnabled[i] != 0) continue;
                    for (int j = 0; j < 24; j += 2) {
                        imageBank.drawLine((battle.screenWidth - imageBank.getImageWidth(33)) / 2 + 8 + i * 27, battle.screenHeight - imageBank.getImageHeight(33) + 3 + j, (battle.screenWidth - imageBank.getImageWidth(33)) / 2 + 8 + i * 27 + 23, battle.screenHeight - imageBank.getImageHeight(33) + 3 + j);
                    }
                }
                // The corner markers start 2 pixels left of the cursor's slot. They use style 2
                // while the clock remainder is 0 to 300 and style 1 from 301 to 599, so they flip
                // about every 300 ms, apart from the tick counter.
                new TextScroller().drawCorners(imageBank, (battle.screenWidth - imageBank.getImageWidth(33)) / 2 + 6 + battle.menuCursor * 27, battle.screenHeight - imageBank.getImageHeight(33) + 3, System.currentTimeMillis() % 600L > 300L ? 1 : 2);
                break;
            }
            case 13: {
                String[] lines;
                // turn chooses the hint, read at turn - 1, and turns past the last hint draw
                // nothing.
                if (battle.turn > battle.helpTexts.length) break;
                int width = 116;
                lines = battle.save.primaryFont.wrapText(battle.helpTexts[battle.turn - 1].toCharArray(), 96);
                // When wrapping at 96 gives ten or more lines, the text is wrapped again at 106 in
                // a 126-wide frame, keeping the 10-pixel margins.
                if (lines.length >= 10) {
                    width = 126;
                    lines = battle.save.primaryFont.wrapText(battle.helpTexts[battle.turn - 1].toCharArray(), 106);
                }
                // Height is lines plus two, plus one in state 18 when a later stage exists or
                // keepExperience is set, times 12, plus 16 padding and 15 for the header; 4 lines give
                // 103.
                int height = (lines.length + 2 + (battle.state == 18 && (battle.save.chapter < battle.maxStage || battle.save.keepExperience != 0) ? 1 : 0)) * 12 + 16 + (overlayType == 13 ? 15 : 0);
                int x = (battle.screenWidth - width) / 2;
                int y = (battle.screenHeight - height) / 2;
                new TextScroller().drawFrame(imageBank, x, y, width, height);
                battle.save.primaryFont.drawAligned(imageBank, battle.screenWidth / 2, y + 10, "--- 提示 #" + battle.turn + " ---", (byte)1);
                for (int i = 0; i < lines.length; ++i) {
                    battle.save.primaryFont.draw(imageBank, x + 10, y + 10 + 12 * i + 15, lines[i]);
                }
                // The prompt shows only on even ticks, so it blinks with the tick counter. It sits
                // 18 pixels above the frame bottom, in the rows the height formula reserves.
                if (battle.tick % 2 != 0) break;
                battle.save.primaryFont.drawAligned(imageBank, battle.screenWidth / 2, y + height - 10 - 8, "按＃确定", (byte)1);
                break;
            }
        }
    }
}
