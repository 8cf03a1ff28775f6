public interface Scene {

    void enter();

    void pause();

    void update();

    void onKeyReleased(int keyCode);

    void onKeyPressed(int keyCode);

    void paint(ImageBank graphicsController);
}
