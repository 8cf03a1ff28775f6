public final class GameScreen extends GameView {
    
    private GameState gameState;
    public byte previousScene = 0x0;


    public GameScreen(GameMidlet midlet, byte initialScene, short imageCount, short soundCount) {
        super(midlet, imageCount, soundCount);
        this.gameState = new GameState();
        super.scenes = new Scene[11];
        setScene(initialScene);
        setFullScreen(false, 0x0);
        super.frameTime = 80;
    }

    public final synchronized void setScene(byte sceneIndex) {
        this.previousScene = super.sceneIndex;
        
        if (super.scenes[super.sceneIndex] != null && this.gameState.phase != 0x6 && this.gameState.phase != 0x7) {
            super.scenes[super.sceneIndex] = null;
        }
        
        for (int i = 0; i < 39; ++i) {
            super.images.unloadImage(i);
        }
        
        
        System.gc();
        
        switch (sceneIndex) {
            default:
                break;
            case 0x9:
                if (this.gameState.phase != 0x4 && this.gameState.phase != 0x5) {
                    super.scenes[0x9] = new BattleScreen(this, this.gameState);
                }
                break;
                
            case 0x0:
            case 0x1:
            case 0x2:
            case 0x3:
            case 0x4:
            case 0x5:
            case 0x6:
            case 0x7:
            case 0x8:
            case 0xa:
                super.scenes[sceneIndex] = new MenuScreen(this, this.gameState);
                break;
        }
        
        super.sceneIndex = sceneIndex;
        super.scenes[sceneIndex].enter();
    }
}
