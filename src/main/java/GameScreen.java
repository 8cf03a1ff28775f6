public final class GameScreen extends GameView {
    
    private GameState gameState;
    public byte previousScene = 0;


    public GameScreen(GameMidlet midlet, byte initialScene, short imageCount, short soundCount) {
        super(midlet, imageCount, soundCount);
        this.gameState = new GameState();
        super.scenes = new Scene[11];
        setScene(initialScene);
        setFullScreen(false, 0);
        super.frameTime = 80;
    }

    public final synchronized void setScene(byte sceneIndex) {
        this.previousScene = super.sceneIndex;
        
        if (super.scenes[super.sceneIndex] != null && this.gameState.phase != 6 && this.gameState.phase != 7) {
            super.scenes[super.sceneIndex] = null;
        }
        
        for (int i = 0; i < 39; ++i) {
            super.images.unloadImage(i);
        }
        
        
        System.gc();
        
        switch (sceneIndex) {
            default:
                break;
            case 9:
                if (this.gameState.phase != 4 && this.gameState.phase != 5) {
                    super.scenes[9] = new BattleScreen(this, this.gameState);
                }
                break;
                
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 10:
                super.scenes[sceneIndex] = new MenuScreen(this, this.gameState);
                break;
        }
        
        super.sceneIndex = sceneIndex;
        super.scenes[sceneIndex].enter();
    }
}
