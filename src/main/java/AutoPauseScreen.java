/**
 * Pauses the screen when it is hidden, but only if auto-pause is on and it was running before the
 * base handler ran.
 */
public class AutoPauseScreen extends BaseScreen {
   public void hideNotify() {
      boolean paused = autoPause && isRunning();
      super.hideNotify();
      if (paused) {
         pause();
      }
   }
}
