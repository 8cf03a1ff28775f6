public final class GameState {

    public BitmapFont primaryRecord;
    public BitmapFont backupRecord;
    public String[] labels;
    public byte phase = 0x0;
    public byte level;
    public byte stars;
    public byte difficulty = 0x0;
    public byte highestLevel;
    public byte sfxLevel = 0x1;
    public byte musicLevel = 0x1;
    public byte unlocked = 0x1;
    public byte hintCount = 0x0;

    public GameState() {
        this.primaryRecord = new BitmapFont("/font.bin", 0);
        this.backupRecord = this.primaryRecord;
        this.primaryRecord.adjustSpacing( -1);
        this.backupRecord.adjustSpacing( -1);
        loadSaveData();
        this.phase = 0x0;
    }

    public final void loadSaveData() {
        if (!StoreUtil.storeExists("FBR")) {
            byte[] defaultData = new byte[429];
            
            this.difficulty = 0x0;
            this.highestLevel = 0x0;
            this.unlocked = 0x1;
            
            defaultData[1] = this.highestLevel;
            defaultData[2] = this.difficulty;
            defaultData[3] = 0x1;
            defaultData[4] = 0x1;
            
            StoreUtil.createStore("FBR");
            StoreUtil.addRecord2("FBR", defaultData);
            StoreUtil.addRecord2("FBR", defaultData);
        } else {
            byte[] saveData;
            
            if ((saveData = StoreUtil.readRecord("FBR", 2)) != null) {
                this.stars = saveData[0];
                this.highestLevel = saveData[1];
                this.difficulty = saveData[2];
                this.sfxLevel = saveData[3];
                this.musicLevel = saveData[4];
                this.hintCount = saveData[5];
            }
        }
    }
}
