public final class GameState {

    public BitmapFont primaryFont;
    public BitmapFont secondaryFont;
    public String[] chapterTitles;
    public byte phase = 0x0;
    public byte menuCursor;
    public byte stars;
    public byte keepExperience = 0x0;
    public byte continueChapter;
    public byte difficultySetting = 0x1;
    public byte gameDifficulty = 0x1;
    public byte chapter = 0x1;
    public byte freeBattle = 0x0;

    public GameState() {
        this.primaryFont = new BitmapFont("/font.bin", 0);
        this.secondaryFont = this.primaryFont;
        this.primaryFont.adjustSpacing( -1);
        this.secondaryFont.adjustSpacing( -1);
        loadSaveData();
        this.phase = 0x0;
    }

    public final void loadSaveData() {
        if (!StoreUtil.storeExists("FBR")) {
            byte[] defaultData = new byte[429];
            
            this.keepExperience = 0x0;
            this.continueChapter = 0x0;
            this.chapter = 0x1;
            
            defaultData[1] = this.continueChapter;
            defaultData[2] = this.keepExperience;
            defaultData[3] = 0x1;
            defaultData[4] = 0x1;
            
            StoreUtil.createStore("FBR");
            StoreUtil.addRecord("FBR", defaultData);
            StoreUtil.addRecord("FBR", defaultData);
        } else {
            byte[] saveData;
            
            if ((saveData = StoreUtil.readRecord("FBR", 2)) != null) {
                this.stars = saveData[0];
                this.continueChapter = saveData[1];
                this.keepExperience = saveData[2];
                this.difficultySetting = saveData[3];
                this.gameDifficulty = saveData[4];
                this.freeBattle = saveData[5];
            }
        }
    }
}
