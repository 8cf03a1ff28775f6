/**
 * Sets up the game canvas with eleven scene slots, a shared Settings, an unbordered layout and 80
 * ms ticks. setScene records the previous index and drops the current scene unless settings.state
 * is 6 or 7. For index 9 it creates a GameState unless state 4 or 5 keeps the existing one; for 0
 * to 8 and 10 it creates a MainMenuScreen. It then calls enter on the new current scene.
 */
public final class MainCanvas extends GameCanvas {

   private Settings settings;
   public byte previousIndex = 0;

   public MainCanvas(final GameMidlet midlet, final byte sceneIndex, final short imageCount, final short soundCount) {
      super(midlet, imageCount, soundCount);
      settings = new Settings();
      scenes = new Scene[11];
      setScene(sceneIndex);
      setLayout(false, 0);
      frameDelay = 80;
   }

   public final synchronized void setScene(final byte index) {
      previousIndex = currentIndex;
      if (scenes[currentIndex] != null && settings.state != 6 && settings.state != 7) {
         scenes[currentIndex] = null;
      }
      System.gc();
      switch (index) {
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
            scenes[index] = new MainMenuScreen(this, settings);
            break;
         case 9:
            if (settings.state != 4 && settings.state != 5) {
               scenes[9] = new GameState(this, settings);
            }
            break;
      }
      currentIndex = index;
      scenes[currentIndex].enter();
   }
}
