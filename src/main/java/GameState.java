public final class GameState {

    public BitmapFont primaryFont;
    public BitmapFont secondaryFont;
    public String[] chapterTitles;
    public byte phase = 0;
    public byte menuCursor;
    public byte stars;
    public byte keepExperience = 0;
    public byte continueChapter;
    public byte difficultySetting = 1;
    public byte gameDifficulty = 1;
    public byte chapter = 1;
    public byte freeBattle = 0;

    public GameState() {
        this.primaryFont = new BitmapFont("/font.bin", 0);
        this.secondaryFont = this.primaryFont;
        this.primaryFont.adjustSpacing( -1);
        this.secondaryFont.adjustSpacing( -1);
        loadSaveData();
        this.phase = 0;
    }

    public final void loadSaveData() {
        if (!StoreUtil.storeExists("FBR")) {
            byte[] defaultData = new byte[429];
            
            this.keepExperience = 0;
            this.continueChapter = 0;
            this.chapter = 1;
            
            defaultData[1] = this.continueChapter;
            defaultData[2] = this.keepExperience;
            defaultData[3] = 1;
            defaultData[4] = 1;
            
            StoreUtil.createStore("FBR");
            StoreUtil.addRecord("FBR", defaultData);
            StoreUtil.addRecord("FBR", defaultData);
        } else {
            byte[] saveData = StoreUtil.readRecord("FBR", 2);
            
            if (saveData != null) {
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
