/**
 * Draws one overlay onto an ImageRenderer, chosen by a type code: a portrait dialogue box, rising
 * unit labels, a spell list, a minimap, message, prompt and status boxes, a pause menu, a slot bar
 * and a hint box. Every branch only reads GameState (positions, text, selection, counters) and
 * writes nothing back, so it can be called once per frame. Most boxes are centered by subtracting
 * their fixed or text-derived size from the screen size and halving. A ListMenu frame is drawn
 * first, and text and images are layered over it. Text is wrapped with the font's wrap before the
 * boxes that grow with it are sized.
 */
public final class PopupRenderer {

    /**
     * Renders the popup for type onto g; type 11 and any value outside 0 to 13 fall to the default
     * case, which does nothing after the clip reset.
     */
    public final void drawPopup(ImageRenderer g,
        byte type, GameState state) {
        // units is the acting side's array and otherUnits the opposite side's; both stay null
        // unless mode is 6 or 12, and cases 1 and 2 index units.
        Unit[] units = null;
        Unit[] otherUnits = null;

        // Determine units based on mode (used by multiple case branches)
        switch (state.mode) {
            // Mode 6 makes the player side the acting one; mode 12 below swaps the two roles.
            case 6:
                units = state.playerUnits;
                otherUnits = state.enemyUnits;
                break;
            case 12:
                units = state.enemyUnits;
                otherUnits = state.playerUnits;
                break;
            default:
                break;
        }

        // Every popup starts with no clip, so a clip left by earlier drawing cannot cut its frame.
        g.resetClip();

        switch (type) {
            // Dialogue box: the wrapped entry names[index] sits in a 130x36 frame beside a
            // 36-pixel portrait square, both anchored near the bottom of the screen.
            case 0: {
                    String[] lines = state.textRenderer.font.wrap(
                        state.names[state.index].toCharArray(), 120);
                    // On a 176-wide screen the text frame starts at x = 38 and the portrait square
                    // at (176 - 176) / 2 + 6 = 6, so the portrait lies left of the frame, 52
                    // pixels up from the bottom against the frame's 42.
                    int x = (state.screenWidth - 100) / 2;
                    int y = state.screenHeight - 42;
                    g.resetClip();
                    ListMenu tempMenu = new ListMenu();
                    tempMenu.drawFrame(g, x, y, 130, 36);
                    g.resetClip();
                    g.setArgbColor(0xFF842E61);
                    g.fillRect((state.screenWidth - 176) / 2 + 6,
                        state.screenHeight - 52, 36, 36);
                    g.setArgbColor(0xFFEB768F);
                    g.drawRectOutline((state.screenWidth - 176) / 2 + 6,
                        state.screenHeight - 52, 34, 34);
                    g.setArgbColor(0xFF33082B);
                    g.drawRectOutline((state.screenWidth - 176) / 2 + 5,
                        state.screenHeight - 53, 37, 37);
                    g.drawRectOutline((state.screenWidth - 176) / 2 + 8,
                        state.screenHeight - 50, 31, 31);
                    // Image 34 is cut into 30-pixel cells laid out columns[0] across, and the
                    // negative offsets shift it so that one cell shows in the 30x30 window; frame
                    // 7 with 4 columns gives offsets -90 and -30, which selects column 3 of row 1.
                    g.drawImageAt(34,
                        (state.screenWidth - 176) / 2 + 9,
                        state.screenHeight - 49, 30, 30,
                        -30 * (state.frames[state.index]
                        % state.columns[0]),
                        -30 * (state.frames[state.index]
                        / state.columns[0]));
                    // Wrapped lines are 12 pixels apart, starting 7 below the frame top and 10 in
                    // from its left edge.
                    int i = 0;
                    while (i < lines.length) {
                        state.textRenderer.font.drawText(g, x + 10,
                            y + 7 + 12 * i, lines[i]);
                        i++;
                    }
                    if (state.frames.length > state.index + 1
                        && state.frames[state.index]
                        == state.frames[state.index + 1]) {
                        g.resetClip();
                        g.setArgbColor(0xFFA52128);
                        g.drawLine(x + 130 - 11, y + 36 - 9, x + 130 - 7,
                            y + 36 - 9);
                        g.drawLine(x + 130 - 10, y + 36 - 8, x + 130 - 8,
                            y + 36 - 8);
                        g.drawLine(x + 130 - 9, y + 36 - 7, x + 130 - 9,
                            y + 36 - 7);
                    }
                    break;
                }
            // Labels rising over units, drawn for each flagged unit and for the selected unit.
            case 1: {
                    int i;
                    // Labels appear only while fewer than 10 turns have passed since turnStart.
                    // Each turn lifts a label by one pixel, so it climbs at most 9 pixels before
                    // it stops being drawn.
                    if (state.turn - state.turnStart < 10) {
                        i = 0;
                        // indices, flags and sides are parallel arrays: entry i names a unit
                        // index on the side given by sides[i] (0 player, 1 enemy), and it is
                        // labelled only when flags[i] is 1. The loop bound comes from indices, so
                        // flags and sides must be at least as long.
                        while (i < state.indices.length) {
                            if (state.flags[i] == 1) {
                                switch (state.sides[i]) {
                                    case 0:
                                        otherUnits = state.playerUnits;
                                        break;
                                    case 1:
                                        otherUnits = state.enemyUnits;
                                        break;
                                    default:
                                        break;
                                }
                                // The backing rectangle is centered on unit x + 12 with a
                                // one-pixel margin on each side; a label 40 wide starts it at x -
                                // camX - 9 and makes it 42 wide, one line plus 2 high. The clip
                                // set here also bounds the centered text drawn after it.
                                g.setClipRect(
                                    otherUnits[state.indices[i]].x
                                    - state.camX
                                    + 12 - 1 - state.textRenderer.font.width(
                                    "\u5347\u7ea7\u4e86\uff01") / 2,
                                    otherUnits[state.indices[i]].y
                                    - state.camY - (state.turn - state.turnStart) - 1,
                                    state.textRenderer.font.width(
                                    "\u5347\u7ea7\u4e86\uff01") + 2,
                                    state.textRenderer.font.lineHeight + 2);
                                // Fills the clipped rectangle as a near-white plate behind the
                                // label text.
                                g.setArgbColor(0xFFFFFFFE);
                                g.fillRect(otherUnits[state.indices[i]].x
                                    - state.camX
                                    + 12 - 1 - state.textRenderer.font.width(
                                    "\u5347\u7ea7\u4e86\uff01") / 2,
                                    otherUnits[state.indices[i]].y
                                    - state.camY - (state.turn - state.turnStart) - 1,
                                    state.textRenderer.font.width(
                                    "\u5347\u7ea7\u4e86\uff01") + 2,
                                    state.textRenderer.font.lineHeight + 2);
                                state.textRenderer.font.drawText(g,
                                    otherUnits[state.indices[i]].x - state.camX + 12,
                                    otherUnits[state.indices[i]].y
                                    - state.camY - (state.turn - state.turnStart),
                                    "\u5347\u7ea7\u4e86\uff01",
                                    (byte) 1);
                            }
                            i++;
                        }
                        // Slot 4 of flags stands for the acting side's selected unit, which is
                        // looked up in units rather than through indices and sides, so this part
                        // relies on mode 6 or 12 having set units.
                        if (state.flags[4] == 1) {
                            g.setClipRect(
                                units[state.selectedUnit].x - state.camX
                                + 12 - 1
                                - state.textRenderer.font.width(
                                "\u5347\u7ea7\u4e86\uff01") / 2,
                                units[state.selectedUnit].y - state.camY
                                - (state.turn - state.turnStart) - 1,
                                state.textRenderer.font.width(
                                "\u5347\u7ea7\u4e86\uff01") + 2,
                                state.textRenderer.font.lineHeight + 2);
                            g.setArgbColor(0xFFFFFFFE);
                            g.fillRect(
                                units[state.selectedUnit].x - state.camX
                                + 12 - 1
                                - state.textRenderer.font.width(
                                "\u5347\u7ea7\u4e86\uff01") / 2,
                                units[state.selectedUnit].y - state.camY
                                - (state.turn - state.turnStart) - 1,
                                state.textRenderer.font.width(
                                "\u5347\u7ea7\u4e86\uff01") + 2,
                                state.textRenderer.font.lineHeight + 2);
                            state.textRenderer.font.drawText(g,
                                units[state.selectedUnit].x - state.camX + 12,
                                units[state.selectedUnit].y - state.camY
                                - (state.turn - state.turnStart),
                                "\u5347\u7ea7\u4e86\uff01",
                                (byte) 1);
                        }
                    }
                    break;
                }
            // Spell selection: a 90x105 frame with a title, a 75x28 description box, and a
            // four-row list starting 51 pixels below the top.
            case 2: {
                    int x = (state.screenWidth - 90) / 2;
                    int y = (state.screenHeight - 105) / 2;
                    ListMenu lMenu2 = new ListMenu();
                    lMenu2.drawFrame(g, x, y,
                        90, 105);
                    state.textRenderer.titleFont.drawText(g, x + 45, y + 8,
                        "- \u9b54\u6cd5 -",
                        (byte) 1);
                    g.setArgbColor(0xFF000000);
                    g.drawRectOutline(x + 7, y + 20, 75, 28);
                    if (state.choices != null) {
                        if (state.choices.length > 0) {
                            String msg = null;
                            // When cursor equals index, the box shows a fixed message instead of
                            // the spellNames entry for the highlighted choice.
                            if (state.cursor == state.index) {
                                msg = "\u9b54\u6cd5\u503c\u4e0d\u8db3";
                            } else {
                                msg = state.spellNames[state.choices[state.cursor]];
                            }
                            String[] descLines =
                                state.textRenderer.font.wrap(msg.toCharArray(), 72);
                            // The description box holds two lines; a single line is pushed down 5
                            // pixels to sit in the middle, and any third wrapped line is not
                            // drawn.
                            if (descLines.length > 0) {
                                state.textRenderer.font.drawText(g, x + 10,
                                    y + 23 + 0
                                    + (descLines.length > 1 ? 0 : 5),
                                    descLines[0]);
                            }
                            if (descLines.length > 1) {
                                state.textRenderer.font.drawText(g, x + 10,
                                    y + 23 + 12, descLines[1]);
                            }
                            // The pointer icon goes on visible row scrollTop, which is the
                            // cursor's position inside the four-row window.
                            g.drawImageAt(23,
                                x - 4,
                                y + 51 + 12 * state.scrollTop,
                                14, 10,
                                -16,
                                0);
                        }
                        // The window's first choice is cursor - scrollTop; with cursor 5 and
                        // scrollTop 2, choices 3 to 6 fill rows 0 to 3 and the pointer sits on row
                        // 2, beside choice 5.
                        int i = 0;
                        while (i < state.choices.length) {
                            if (i >= state.cursor - state.scrollTop
                                && i < state.cursor - state.scrollTop
                                + 4) {
                                state.textRenderer.font.drawText(g, x + 11,
                                    y + 51 + 12 * (i - (state.cursor - state.scrollTop)),
                                    state.labels[state.choices[i]]);
                                // The shown cost is costs[c][0] scaled by the selected unit's
                                // stats[1] as a percentage, with integer truncation: 50 * 120 /
                                // 100 = 60, and 15 * 90 / 100 = 13. It is anchored at x + 80 with
                                // mode 2 as the right-hand column.
                                state.textRenderer.font.drawText(g, x + 80,
                                    y + 51 + 12 * (i - (state.cursor - state.scrollTop)),
                                    ""
                                    + state.costs[state.choices[i]][0]
                                    * units[state.selectedUnit].stats[1]
                                    / 100,
                                    (byte) 2);
                            }
                            i++;
                        }
                        // An up arrow appears when choices lie above the window, and a down arrow
                        // when more than four remain from the first visible one; with 6 choices
                        // and the first visible at 2, only the up arrow shows.
                        if (state.cursor - state.scrollTop > 0) {
                            g.drawTransformedRegion(23,
                                (state.screenWidth - 10) / 2, y,
                                9, 6,
                                0,
                                -12,
                                2);
                        }
                        if (state.cursor - state.scrollTop
                            < state.choices.length
                            - 4) {
                            g.drawImageAt(23,
                                (state.screenWidth - 10) / 2,
                                y + 105 - 6,
                                9, 6,
                                0,
                                -12);
                        }
                    }
                    break;
                }
            // Minimap: one 4-pixel cell per grid entry, over a background image, with a cross
            // marking each unit.
            case 3: {
                    // Leaves 8 pixels of margin on each side and 24 at the top for the title; a
                    // grid of 20 columns by 15 rows gives a 96 by 92 frame.
                    int w = state.grid[0].length * 4 + 16;
                    int h = state.grid.length * 4 + 32;
                    int x = (state.screenWidth - w) / 2;
                    int y = (state.screenHeight - h) / 2;
                    ListMenu lMenu3 = new ListMenu();
                    lMenu3.drawFrame(g, x, y,
                        w, h);
                    // step is 1-based: stepNames[step - 1] titles the map, and image 24 + step - 1
                    // is drawn at the grid origin (x + 8, y + 24).
                    state.textRenderer.titleFont.drawText(g, state.screenWidth / 2, y + 8 + 3,
                        state.textRenderer.stepNames[state.textRenderer.step - 1],
                        (byte) 1);
                    g.resetClip();
                    g.drawImage(24 + state.textRenderer.step - 1,
                        x + 8, y + 24);
                    // Pass 0 marks the player units and pass 1 the enemy units, each in its own
                    // color; units is reassigned here, replacing the array chosen from mode.
                    int i = 0;
                    while (i < 2) {
                        switch (i) {
                            case 0:
                                units = state.playerUnits;
                                g.setArgbColor(0xFF0D36BC);
                                break;
                            case 1:
                                units = state.enemyUnits;
                                g.setArgbColor(0xFFD10500);
                                break;
                            default:
                                break;
                        }
                        int j = 0;
                        while (j < units.length) {
                            // Units of kind 3, 4 and 5 are left off the map.
                            if (units[j].kind != 5
                                && units[j].kind != 3
                                && units[j].kind != 4) {
                                // Unit positions are in pixels of 24-pixel tiles. A unit at (100,
                                // 50) falls in cell (4, 2) and gets a 3-pixel cross centered at (x
                                // + 25, y + 34).
                                int cellX = units[j].x / 24;
                                int cellY = units[j].y / 24;
                                g.drawLine(x + 8 + cellX * 4 + 0,
                                    y + 24 + cellY * 4 + 2,
                                    x + 8 + cellX * 4 + 2,
                                    y + 24 + cellY * 4 + 2);
                                g.drawLine(x + 8 + cellX * 4 + 1,
                                    y + 24 + cellY * 4 + 1,
                                    x + 8 + cellX * 4 + 1,
                                    y + 24 + cellY * 4 + 3);
                            }
                            j++;
                        }
                        i++;
                    }
                    break;
                }
            // Message box sized to text wrapped at 80: its height is 24 plus 12 per line, so three
            // lines give 60, and it is centered vertically on that height.
            case 4: {
                    String[] lines = state.textRenderer.font.wrap(
                        state.message.toCharArray(), 80);
                    int x = (state.screenWidth - 100) / 2;
                    int y = (state.screenHeight - (24 + 12 * lines.length)) / 2;
                    ListMenu lMenu4 = new ListMenu();
                    lMenu4.drawFrame(g, x, y,
                        100, 24 + 12 * lines.length);
                    int i = 0;
                    while (i < lines.length) {
                        state.textRenderer.font.drawText(g, x + 10,
                            y + 10 + 12 * i,
                            lines[i]);
                        i++;
                    }
                    // A separate 24-high title frame sits directly above the message box, its
                    // bottom edge on the box's top.
                    g.resetClip();
                    ListMenu lMenu5 = new ListMenu();
                    lMenu5.drawFrame(g, x, y - 24,
                        100, 24);
                    state.textRenderer.titleFont.drawText(g,
                        state.screenWidth / 2, y - 24 + 7,
                        "\u4efb\u52a1",
                        (byte) 1);
                    break;
                }
            // Fixed yes/no prompt; the two choices are placed 10 pixels in from the left and right
            // inner edges of the 80-wide frame.
            case 5: {
                    int x = (state.screenWidth - 80) / 2;
                    int y = (state.screenHeight - 38) / 2;
                    ListMenu lMenu6 = new ListMenu();
                    lMenu6.drawFrame(g, x, y,
                        80, 38);
                    state.textRenderer.font.drawText(g, state.screenWidth / 2, y + 8,
                        "\u64a4\u9000?",
                        (byte) 1);
                    state.textRenderer.font.drawText(g, x + 10, y + 20,
                        "#: \u662f");
                    state.textRenderer.font.drawText(g, x + 80 - 10, y + 20,
                        "0: \u5426",
                        (byte) 2);
                    break;
                }
            // Save status: a saveState of 19 selects the first string, and any other value selects
            // the second.
            case 6: {
                    int x = (state.screenWidth - 100) / 2;
                    int y = (state.screenHeight - 24) / 2;
                    ListMenu lMenu7 = new ListMenu();
                    lMenu7.drawFrame(g, x, y,
                        100, 24);
                    state.textRenderer.titleFont.drawText(g, state.screenWidth / 2, y + 7,
                        state.saveState == 19
                        ? "\u6e38\u620f\u4fdd\u5b58\u4e2d..."
                        : "\u6e38\u620f\u5df2\u4fdd\u5b58.",
                        (byte) 1);
                    break;
                }
            // The first line shows hintNumber after a fixed word; the second line picks its first
            // string unless mode is 6 or 14.
            case 7: {
                    int x = (state.screenWidth - 110) / 2;
                    int y = (state.screenHeight - 38) / 2;
                    ListMenu lMenu8 = new ListMenu();
                    lMenu8.drawFrame(g, x, y,
                        110, 38);
                    state.textRenderer.titleFont.drawText(g, state.screenWidth / 2,
                        y + 8,
                        "\u56de\u5408 " + state.hintNumber,
                        (byte) 1);
                    state.textRenderer.titleFont.drawText(g, state.screenWidth / 2,
                        y + 20,
                        state.mode != 6
                        && state.mode != 14
                        ? "\u654c\u65b9\u884c\u52a8!"
                        : "\u6211\u65b9\u884c\u52a8!",
                        (byte) 1);
                    break;
                }
            // Mode 15 widens the box to 170 for its longer text; otherwise mode 16 and all other
            // modes each get a short string in an 80-wide box.
            case 8: {
                    int w = state.mode == 15
                        ? 170 : 80;
                    int x = (state.screenWidth - w) / 2;
                    int y = (state.screenHeight - 24) / 2;
                    ListMenu lMenu9 = new ListMenu();
                    lMenu9.drawFrame(g, x, y,
                        w, 24);
                    state.textRenderer.titleFont.drawText(g, state.screenWidth / 2,
                        y + 7,
                        state.mode == 15
                        ? "\u4f60\u7684\u519b\u961f\u5df2\u64a4\u9000"
                        : state.mode == 16
                        ? "\u80dc\u5229\uff01" : "\u5931\u8d25\uff01",
                        (byte) 1);
                    break;
                }
            // Fixed text wrapped at 80 starts at y + 10, followed by two centered lines at y + 46
            // and y + 58 and a yes/no row at y + 70; the wrapped text must stay within three lines
            // to clear y + 46.
            case 9: {
                    int x = (state.screenWidth - 100) / 2;
                    int y = (state.screenHeight - 90) / 2;
                    ListMenu lMenu10 = new ListMenu();
                    lMenu10.drawFrame(g, x, y,
                        100, 90);
                    String[] lines = state.textRenderer.font.wrap(
                        ("\u4f60\u5df2\u5728\u68a6\u5e7b\u6218\u8bb0\u4e2d\u7684\u4efb\u52a1"
                        + "\u5931\u8d25\u3002").toCharArray(),
                        80);
                    int i = 0;
                    while (i < lines.length) {
                        state.textRenderer.font.drawText(g, x + 10,
                            y + 10 + 12 * i,
                            lines[i]);
                        i++;
                    }
                    state.textRenderer.font.drawText(g, state.screenWidth / 2, y + 46,
                        "\u91cd\u65b0\u5c1d\u8bd5?",
                        (byte) 1);
                    state.textRenderer.font.drawText(g, state.screenWidth / 2, y + 58,
                        "\uff08\u4fdd\u7559\u7b49\u7ea7\uff09",
                        (byte) 1);
                    state.textRenderer.font.drawText(g, x + 10, y + 70,
                        "#: \u662f");
                    state.textRenderer.font.drawText(g, x + 100 - 10, y + 70,
                        "0: \u5426",
                        (byte) 2);
                    break;
                }
            // Pause menu: a 100x100 frame with seven centered items 12 pixels apart, a title frame
            // above it, and two 50x24 frames in the bottom corners.
            case 10: {
                    ListMenu pauseFrame = new ListMenu();
                    pauseFrame.drawFrame(g, (state.screenWidth - 100) / 2,
                        (state.screenHeight - 100) / 2, 100, 100);
                    g.resetClip();
                    ListMenu titleFrame = new ListMenu();
                    // The title frame is raised 8 pixels from flush; on a 208-high screen the menu
                    // frame starts at 54 and the title frame at 34, so the two overlap by 4
                    // pixels.
                    titleFrame.drawFrame(g, (state.screenWidth - 100) / 2,
                        -8 + ((state.screenHeight - 100)
                        - 24) / 2, 100, 24);
                    // The title is centered vertically in its 24-pixel frame using
                    // font.lineHeight, plus one pixel.
                    state.textRenderer.titleFont.drawText(g, state.screenWidth / 2,
                        -8 + ((state.screenHeight - 100) - 24) / 2
                        + (24 - state.textRenderer.font.lineHeight) / 2
                        + 1,
                        "\u6682\u505c\u6e38\u620f",
                        (byte) 1);
                    String[] items = {
                        "\u8fd4\u56de\u6e38\u620f", "\u9e1f\u77b0\u5730\u56fe",
                        "\u4efb\u52a1", "\u64a4\u9000",
                        "\u4fdd\u5b58\u6e38\u620f", "\u8bbe\u7f6e",
                        "\u8fd4\u56de\u4e3b\u83dc\u5355"
                    };
                    int i = 0;
                    while (i < 7) {
                        state.textRenderer.titleFont.drawText(g, state.screenWidth / 2,
                            (state.screenHeight - 100) / 2 + 8 + 12 * i,
                            items[i],
                            (byte) 1);
                        i++;
                    }
                    // The pointer follows menuIndex and is drawn 2 pixels left of the frame on
                    // that item's row; menuIndex must be 0 to 6 to land on an item.
                    g.drawImageAt(23,
                        (state.screenWidth - 100) / 2 - 2,
                        (state.screenHeight - 100) / 2 + 8 + 12 * state.menuIndex,
                        14, 10,
                        -16,
                        0);
                    g.resetClip();
                    ListMenu selectFrame = new ListMenu();
                    selectFrame.drawFrame(g, 0, state.screenHeight - 24,
                        50, 24);
                    g.resetClip();
                    ListMenu backFrame = new ListMenu();
                    backFrame.drawFrame(g, state.screenWidth - 50,
                        state.screenHeight - 24, 50, 24);
                    state.textRenderer.titleFont.drawText(g, 25, state.screenHeight - 24 + 7,
                        "\u9009\u62e9",
                        (byte) 1);
                    state.textRenderer.titleFont.drawText(g, 0 + state.screenWidth - 25,
                        state.screenHeight - 24 + 7,
                        "\u8fd4\u56de",
                        (byte) 1);
                    break;
                }
            // Slot bar: image 33 is drawn bottom-centered, with a 50x16 tab above its left end
            // showing dirNames[dirIndex].
            case 12:
                g.setArgbColor(0xFFCE72A9);
                g.fillRect(2, state.screenHeight - g.imageHeight(33) - 17, 50,
                    16);
                g.setArgbColor(0xFF33082B);
                g.drawRoundRect(1, state.screenHeight - g.imageHeight(33) - 18, 51,
                    17, 4, 4);
                g.drawImage(33,
                    (state.screenWidth - g.imageWidth(33)) / 2,
                    state.screenHeight - g.imageHeight(33));
                state.textRenderer.titleFont.drawText(g, 27, state.screenHeight
                    - g.imageHeight(33) - 14,
                    state.dirNames[state.dirIndex],
                    (byte) 1);
                g.resetClip();
                // An alpha of 0x99 keeps the shading partly transparent. Every other row of a
                // 24-pixel band is drawn over each of the six 27-pixel slots whose blocked entry
                // is 0.
                g.setArgbColor(0x99000001);
                int slot = 0;
                while (slot < 6) {
                    if (state.blocked[slot] == 0) {
                        int y = 0;
                        while (y < 24) {
                            g.drawLine((state.screenWidth - g.imageWidth(33)) / 2
                                + 8 + slot * 27, state.screenHeight - g.imageHeight(33)
                                + 3 + y,
                                (state.screenWidth - g.imageWidth(33)) / 2
                                + 8 + slot * 27 + 23, state.screenHeight - g.imageHeight(33)
                                + 3 + y);
                            y += 2;
                        }
                    }
                    slot++;
                }
                ListMenu lMenu11 = new ListMenu();
                // The highlight frame on slot dirIndex uses the four-argument drawFrame. Its last
                // argument flips between 1 and 2 every 300 ms, taken from the millisecond clock
                // modulo 600, so the highlight blinks.
                lMenu11.drawFrame(g, (state.screenWidth - g.imageWidth(33)) / 2
                    + 6 + state.dirIndex * 27,
                    state.screenHeight - g.imageHeight(33) + 3,
                    System.currentTimeMillis() % 600L > 300L ? 1 : 2);
                break;
            // Hint box: hintNumber is 1-based, and a number past the end of hints draws nothing.
            case 13:
                if (state.hintNumber > state.hints.length) {
                    break;
                }
                int width = 116;
                String[] lines = state.textRenderer.font.wrap(
                    state.hints[state.hintNumber - 1].toCharArray(), 96);
                // Text is first wrapped at 96 in a 116-wide box; ten or more lines trigger a
                // rewrap at 106 in a 126-wide box to shorten it.
                if (lines.length >= 10) {
                    width = 126;
                    lines = state.textRenderer.font.wrap(
                        state.hints[state.hintNumber - 1].toCharArray(), 106);
                }
                // The row count is the text lines plus 2, plus one more in mode 18 when step is
                // below maxStep or flag is nonzero. Each row is 12 pixels, plus 16 of padding and
                // 15 for the header, since type is always 13 here. Five lines and no extra row
                // give 7 * 12 + 16 + 15 = 115.
                int height = (lines.length + 2
                    + (state.mode == 18
                    && (state.textRenderer.step < state.maxStep
                    || state.textRenderer.flag != 0) ? 1 : 0))
                    * 12 + 16
                    + (type == 13 ? 15 : 0);
                int x = (state.screenWidth - width) / 2;
                int y = (state.screenHeight - height) / 2;
                ListMenu lMenu12 = new ListMenu();
                lMenu12.drawFrame(g, x, y,
                    width, height);
                state.textRenderer.font.drawText(g, state.screenWidth / 2, y + 10,
                    "--- \u63d0\u793a #" + state.hintNumber + " ---",
                    (byte) 1);
                int i = 0;
                while (i < lines.length) {
                    state.textRenderer.font.drawText(g, x + 10,
                        y + 10 + 12 * i
                        + 15,
                        lines[i]);
                    i++;
                }
                // The confirm prompt shows only on even turns, so it blinks as turn advances; it
                // is drawn 18 pixels above the box bottom.
                if (state.turn % 2 == 0) {
                    state.textRenderer.font.drawText(g,
                        state.screenWidth / 2, y + height - 10 - 8,
                        "\u6309\uff03\u786e\u5b9a",
                        (byte) 1);
                }
                break;
            default:
                break;
        }
    }
}
