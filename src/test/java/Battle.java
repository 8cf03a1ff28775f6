import javax.microedition.lcdui.Image;

/** What the battle tests share: reading the screen's text, setting a situation up, and the player's key sequences. */
final class Battle {

    /**
     * True when the screen has exactly the ink the game's font leaves for this text at (x, y)
     * (align 0 left, 1 centred, 2 right), within the text's box.
     */
    static boolean shows(int[] screen, int x, int y, String text, int align) {
        Object font = Phone.get(Phone.gameState(), "primaryFont");
        Image image = Image.createImage(176, 208);
        int[] ink = new int[176 * 208];
        Phone.call(font, "drawAligned", bank(image), x, y, text, (byte) align);
        image.getRGB(ink, 0, 176, 0, 0, 176, 208);
        int width = (Integer) Phone.call(font, "textWidth", text.toCharArray(), 0, text.length()), left = x - (align == 1 ? width / 2 : align == 2 ? width : 0);
        int n = 0;
        for (int row = Math.max(0, y); row < Math.min(208, y + Phone.getInt(font, "height")); row++) {
            for (int col = Math.max(0, left); col < Math.min(176, left + width); col++) {
                boolean dark = (ink[row * 176 + col] & 0xFFFFFF) == 0;
                if (dark != ((screen[row * 176 + col] & 0xFFFFFF) == 0)) {
                    return false;
                }
                n += dark ? 1 : 0;
            }
        }
        return n > 0;
    }

    /** A new ImageBank of the game's that draws into the image. */
    static Object bank(Image image) {
        try {
            java.lang.reflect.Constructor<?> make = Phone.gameClass("ImageBank").getDeclaredConstructor(short.class);
            make.setAccessible(true);
            Object bank = make.newInstance((short) 1);
            Phone.set(bank, "graphics", image.getGraphics());
            return bank;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The canvas height (the emulated phone's screen is taller than 208). */
    static int height() {
        return (Integer) Phone.call(Phone.canvas(), "getHeight");
    }

    /** The top of a box of the given height centred on the screen, as OverlayRenderer places its boxes. */
    static int boxTop(int height) {
        return (height() - height) / 2;
    }

    static String cell(Object unit) {
        return Phone.getInt(unit, "x") / 24 + "," + Phone.getInt(unit, "y") / 24;
    }

    /** Puts a unit on a cell (or, with status 3, takes it out of the fight), as the battle keeps its grids. */
    static void place(Object unit, int col, int row) {
        Phone.set(unit, "x", col * 24);
        Phone.set(unit, "y", row * 24);
        Phone.call(Phone.battle(), "moveOccupancy", unit);
    }

    static void fell(Object unit) {
        Phone.set(unit, "status", (byte) 3);
        Phone.call(Phone.battle(), "moveOccupancy", unit);
    }

    static Object[] units(int side) {
        return (Object[]) Phone.get(Phone.battle(), side == 0 ? "playerUnits" : "enemyUnits");
    }

    static boolean waitState(final int state, final int subState, long millis) {
        return Phone.waitFor(() -> Phone.battleState() == state && Phone.getInt(Phone.battle(), "subState") == subState, millis);
    }

    /** Ends the player's turn as a player does: 9 to an ally that may act, confirm, left to 回合结束, confirm. */
    static void endTurn() {
        Phone.press(57);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
    }

    /**
     * Leaves the first enemy alone at 1 HP next to the first player unit, then strikes it with keys:
     * the unit, 攻击, the cell to its right, confirm. Returns once the battle is won (state 16).
     */
    static void winByKeys() {
        Object[] foes = units(1);
        for (int i = 1; i < foes.length; i++) {
            fell(foes[i]);
        }
        Object hero = Phone.unit(0, 0);
        place(foes[0], Phone.getInt(hero, "x") / 24 + 1, Phone.getInt(hero, "y") / 24);
        Phone.set(foes[0], "hp", 1);
        if (Phone.call(Phone.battle(), "unitAtCursor") != hero) {
            throw new IllegalStateException("the turn begins with the cursor on " + Phone.call(Phone.battle(), "unitAtCursor"));
        }
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitForBattleState(16, 5000);
    }
}
