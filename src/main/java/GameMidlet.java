import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    
    private boolean started = false;

    public final void startApp() {
        if (!started) {
            (new GameScreen(this, (byte) 0, (short) 39, (short) 5)).start();
            started = true;
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
    }
}
