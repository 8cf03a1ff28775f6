public final class Creature {

    public byte kind;
    public int x;
    public int y;
    public byte rank;
    public byte disabledTurns;
    public int experience;
    public byte status;
    public byte mood;
    public byte tier;
    public byte stage;
    public int hp;
    public int mp;
    public byte speed;
    public byte armor;
    public byte rested;
    public boolean fallen;
    public byte luck;
    public short[] abilities;
    public byte[] equipment;
    public byte[] buffs;
    public byte[] traits;
    public byte[] flags;
    // Its place in its side's array.
    public byte index;
    // The enemy AI mode for the coming turn (BattleScreen's turn end sets it).
    public byte aiMode;
    // The turn before which it holds its ground.
    public byte holdTurn;
    // Its side: 0 the player's, 1 the enemy's.
    public byte sideFlag;

    public Creature(byte[] data) {
        this.status = 0;
        this.rested = 0;
        this.fallen = false;
        this.kind = data[0];
        // The position x and y, in pixels, is stored in cells of 24 in one byte; for example, a
        // stored 5 loads as 120.
        this.x = data[1] * 24;
        this.y = data[2] * 24;
        this.rank = data[3];
        this.experience = data[4] * 100;
        this.mood = data[5];
        this.tier = data[6];
        this.stage = data[7];
        this.luck = data[8];
    }

    public final boolean addExperience(int baseDamage, int damagePercent, int bonus, int targetLevel) {
        int oldExperience = this.experience;
        // The gain shrinks by 20% for each level above targetLevel and is floored at 10%. For
        // example, level 7 against level 4 gives 100-60=40%.
        int factor = 100 - (this.experience / 100 - targetLevel) * 20;
        if(factor < 10) {
            factor = 10;
        }

        this.experience += (baseDamage * damagePercent / 100 + bonus) * factor / 100;
        if(this.experience > 9900) {
            this.experience = 9900;
        }

        // The return is true only when the experience crosses a hundreds boundary, which is a
        // level change. Experience is capped at 9900, so the level stays at or below 99.
        return oldExperience / 100 != this.experience / 100;
    }

    public final byte[] toBytes() {
        // Byte 4 is rested and bytes 20 to 27 are left zero. The ints are packed at 8 (hp),
        // 12 (mp) and 16 (experience).
        byte[] result = new byte[28];
        result[0] = this.kind;
        result[1] = (byte)(this.x / 24);
        result[2] = (byte)(this.y / 24);
        result[3] = this.disabledTurns;
        result[4] = this.rested;
        result[5] = this.status;
        result[6] = (byte)(this.fallen ? 1 : 0);
        result[7] = this.luck;
        System.arraycopy(StoreUtil.intToBytes(this.hp), 0, result, 8, 4);
        System.arraycopy(StoreUtil.intToBytes(this.mp), 0, result, 12, 4);
        System.arraycopy(StoreUtil.intToBytes(this.experience), 0, result, 16, 4);
        return result;
    }

    public final void load(byte[] data, int offset, byte mode, BattleScreen battle) {
        // Fallen and experience are always restored. The remaining fields load only when
        // mode is 2.
        if(data[offset + 6] == 1) {
            this.fallen = true;
        }

        this.experience = StoreUtil.bytesToInt(data[offset + 16], data[offset + 17], data[offset + 18], data[offset + 19]);
        if(mode == 2) {
            this.kind = data[offset];
            this.x = data[offset + 1] * 24;
            this.y = data[offset + 2] * 24;
            this.disabledTurns = data[offset + 3];
            this.rested = data[offset + 4];
            this.status = data[offset + 5];
            this.luck = data[offset + 7];
            this.abilities = battle.getUnitStats(this.kind, this.experience / 100);
            this.hp = StoreUtil.bytesToInt(data[offset + 8], data[offset + 9], data[offset + 10], data[offset + 11]);
            this.mp = StoreUtil.bytesToInt(data[offset + 12], data[offset + 13], data[offset + 14], data[offset + 15]);
        }
    }
}
