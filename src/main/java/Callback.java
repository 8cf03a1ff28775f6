public interface Callback {

       public void onShow();

       public void onHide();

       public void update();

       public void onKeyPressed(int keyCode);

       public void onPointerPressed(int keyCode);

       /* called when the game view needs to be redrawn */
       public void render(GraphicsManager gm);
}
