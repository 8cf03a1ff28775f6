public final class Creature {

    public byte kind;
    public int maxHealth;
    public int health;
    public byte rank;
    public byte weight;
    public int experience;
    public byte status;
    public byte mood;
    public byte tier;
    public byte stage;
    public int gold;
    public int score;
    public byte speed;
    public byte armor;
    public byte tickCount;
    public boolean alive;
    public byte luck;
    public short[] abilities;
    public byte[] equipment;
    public byte[] buffs;
    public byte[] traits;
    public byte[] flags;
    // Its place in its side's array.
    public byte index;
    // The enemy AI mode for the coming turn (BattleScreen's turn end sets it).
    public byte row;
    // The turn before which it holds its ground.
    public byte holdTurn;
    // Its side: 0 the player's, 1 the enemy's.
    public byte sideFlag;

    public Creature(byte[] unitName) {
        this.status = 0;
        this.tickCount = 0;
        this.alive = false;
        this.kind = unitName[0];
        // Health and max health are stored divided by 24 in one byte; for example, a stored 5
        // loads as 120.
        this.maxHealth = unitName[1] * 24;
        this.health = unitName[2] * 24;
        this.rank = unitName[3];
        this.experience = unitName[4] * 100;
        this.mood = unitName[5];
        this.tier = unitName[6];
        this.stage = unitName[7];
        this.luck = unitName[8];
    }

    public final boolean addExperience(int baseDamage, int unitCount, int enemyCount, int tierLevel) {
        int ep = this.experience;
        int factor;
        // The gain shrinks by 20% for each level above tierLevel and is floored at 10%. For
        // example, level 7 against tier 4 gives 100-60=40%.
        if((factor = 100 - (this.experience / 100 - tierLevel) * 20) < 10) {
            factor = 10;
        }

        this.experience += (baseDamage * unitCount / 100 + enemyCount) * factor / 100;
        if(this.experience > 9900) {
            this.experience = 9900;
        }

        // The return is true only when the experience crosses a hundreds boundary, which is a
        // level change. Experience is capped at 9900, so the level stays at or below 99.
        return ep / 100 != this.experience / 100;
    }

    public final byte[] toBytes() {
        // Byte 4 is tickCount and bytes 20 to 27 are left zero. The ints are packed at 8 (gold),
        // 12 (score) and 16 (experience).
        byte[] result = new byte[28];
        result[0] = this.kind;
        result[1] = (byte)(this.maxHealth / 24);
        result[2] = (byte)(this.health / 24);
        result[3] = this.weight;
        result[4] = this.tickCount;
        result[5] = this.status;
        result[6] = (byte)(this.alive ? 1 : 0);
        result[7] = this.luck;
        System.arraycopy(StoreUtil.intToBytes(this.gold), 0, result, 8, 4);
        System.arraycopy(StoreUtil.intToBytes(this.score), 0, result, 12, 4);
        System.arraycopy(StoreUtil.intToBytes(this.experience), 0, result, 16, 4);
        return result;
    }

    public final void load(byte[] data, int offset, byte spriteIndex, BattleScreen battleCanvas) {
        // Alive and experience are always restored. The remaining fields load only when
        // spriteIndex is 2.
        if(data[offset + 6] == 1) {
            this.alive = true;
        }

        this.experience = StoreUtil.bytesToInt(data[offset + 16], data[offset + 17], data[offset + 18], data[offset + 19]);
        if(spriteIndex == 2) {
            this.kind = data[offset];
            this.maxHealth = data[offset + 1] * 24;
            this.health = data[offset + 2] * 24;
            this.weight = data[offset + 3];
            this.tickCount = data[offset + 4];
            this.status = data[offset + 5];
            this.luck = data[offset + 7];
            this.abilities = battleCanvas.getUnitStats(this.kind, this.experience / 100);
            this.gold = StoreUtil.bytesToInt(data[offset + 8], data[offset + 9], data[offset + 10], data[offset + 11]);
            this.score = StoreUtil.bytesToInt(data[offset + 12], data[offset + 13], data[offset + 14], data[offset + 15]);
        }
    }
}
