/*
 * Shows an optional splash image for about four seconds, then the title image, and handles the
 * screen's commands: the sound on or off choice, help and about forms, and a sound toggle.
 * updateFrame adds time, drops the splash image once its phase ends, and calls finishSplash when
 * the five-second mark is crossed. renderScreen paints only when needsRedraw is set, and drawLogo
 * picks what to show from splashImage and elapsed. The help and about forms replace the current
 * Displayable and restore it when OK is pressed. isFinished reports true once a sound choice has
 * been submitted.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The splash screen, shown when the application is first run.
 */
public class SplashScreen extends BaseScreen {

    /**
     * Set during the splash phase, by loadTitle and by showNotify, and cleared after each paint,
     * so the title is drawn once per request.
     */
    private boolean needsRedraw = true;
    private Image titleImage;

    private Form helpForm;

    private AutoPauseScreen game;
    private boolean eventFired = false;
    private String helpText;
    private boolean firstFrame = true;
    private boolean finished;
    /**
     * The screen restored when the help or about form's OK is pressed.
     */
    private Displayable previousScreen;
    // 0 = no choice yet, 1 = sound on, 2 = sound off
    private int pendingAction;

    /**
     * Milliseconds since the splash started; it is reset to 0 when the splash image is dropped, so
     * the title phase is timed from there.
     */
    private int elapsed = 0;

    private Image splashImage;

    /**
     * Increments once for each period of more than 20 ms of accumulated ticks.
     */
    private int frameCount;
    private int tickAccum;

    /**
     * Sets help text.
     */
    public void setHelpText(String helpText) {
        this.helpText = helpText;
    }

    /**
     * Sets game.
     */
    public void setGame(AutoPauseScreen game) {
        this.game = game;
    }

    /**
     * Handle user choice.
     */
    private void submitChoice() {
        // Sound is enabled only for choice 1; resetting to 0 stops the sleep-skipping in
        // updateFrame.
        midlet.setSoundEnabled(pendingAction == 1);
        finished = true;
        pendingAction = 0;
    }

    /**
     * Notification that a command was selected.
     */
    public synchronized void commandAction(Command c, Displayable d) {
        super.commandAction(c, d);
        if (c == quitCommand) {
            midlet.quit();
        } else if (d == helpForm && c == okCommand) {
            Display display = Display.getDisplay(midlet);
            // Returning to this screen restarts its timer, so the title phase is timed again from
            // zero.
            if (previousScreen == this) {
                elapsed = 0;
            }
            display.setCurrent(previousScreen);
            previousScreen = null;
            helpForm = null;
        } else if (c == soundOnCommand) {
            pendingAction = 1;
            submitChoice();
        } else if (c == soundOffCommand) {
            pendingAction = 2;
            submitChoice();
        } else if (c == helpCommand) {
            helpForm = new Form("");
            helpForm.addCommand(okCommand);
            helpForm.setCommandListener(this);
            helpForm.setTitle(GameMIDlet.getCommandLabel(1));
            helpForm.append(helpText);

            Display display = Display.getDisplay(midlet);
            previousScreen = display.getCurrent();
            display.setCurrent(helpForm);
        } else if (c == aboutCommand) {
            helpForm = new Form("");
            helpForm.addCommand(okCommand);
            helpForm.setCommandListener(this);
            helpForm.setTitle(GameMIDlet.getCommandLabel(11));
            helpForm.append(
                "Survivor v1.0.1\n" +
                "(c) 2004 Acme Media Group\n" +
                "Survivor is a registered trademark of Acme Media.\n" +
                "Game (c) 2004 Example Games Co. " +
                "Example Games and the Example Games logo are trademarks of Example Games Co."
            );
    
            Display display = Display.getDisplay(midlet);
            previousScreen = display.getCurrent();
            display.setCurrent(helpForm);
        } else if (c == soundToggleCommand || c == soundToggleAltCommand) {
            // Index 1 holds the sound setting.
            SURVIVOR_SETTINGS[1]++;
            // Keeps the setting as 0 or 1.
            SURVIVOR_SETTINGS[1] %= 2;

            // Both screens are reset before the new setting is passed to the sound player and the
            // screen is refreshed.
            reset();
            game.reset();
            SoundPlayer.setEnabled (SURVIVOR_SETTINGS[1] == 1);
            refresh();
        }
    }

    /**
     * Loads splash resources.
     */
    public void initialize(Object parent) throws Exception {
        super.initialize(parent);
        try {
            // A missing image leaves splashImage null, which skips the splash phase in updateFrame
            // and drawLogo.
            splashImage = Image.createImage("/splash.png");
        } catch (Exception e) {
            splashImage = null;
        }
    }

    /**
     * Loads resources.
     */
    public void loadTitle() {
        try {
            titleImage = Image.createImage("/title.png");
        } catch (Exception e) { }
        pendingAction = 0;
        finished = false;
        needsRedraw = true;
        super.loadTitle();
    }

    /**
     * Starts logo timer from the beginning.
     */
    public void restartTimer() {
        elapsed = 0;
    }

    /**
     * Updates animation state with a facility to skip logo.
     */
    public void updateFrame(int elapsed, int gameTime) {
        try {
            tickAccum += elapsed;
            if (tickAccum > 20) {
                tickAccum = 0;
                ++frameCount;
            }

            this.elapsed += elapsed;
            // While the splash is shown, every update requests a repaint and returns until 4000
            // ms. The image is then dropped and the timer restarts for the title phase.
            if (splashImage != null) {
                needsRedraw = true;
                if (this.elapsed < 4000) {
                    return;
                }
                splashImage = null;
                this.elapsed = 0;
            }

            // Fires only on the update that crosses 5000 ms: a previous value of 4980 with a delta
            // of 40 gives 5020, and 5020 - 40 < 5000.
            if (this.elapsed >= 5000 && this.elapsed - elapsed < 5000 && !eventFired) {
                finishSplash();
            }

            if (firstFrame) {
                firstFrame = false;
                SoundPlayer.playFirst();
            }

            // Sleeps 10 ms per update while no sound choice is pending.
            switch (pendingAction) {
                case 2:
                case 1:
                    break;
                default:
                    Thread.sleep(10);
                    break;
            }
        } catch (Exception e) { }
    }

    /**
     * Paints current frame.
     */
    public void renderScreen(Graphics g) {
        // Clears to black on colour displays and to white otherwise.
        if (needsRedraw) {
            if (Display.getDisplay(midlet).isColor()) {
                g.setColor(0, 0, 0);
            } else {
                g.setColor(255, 255, 255);
            }
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        if (needsRedraw) {
            needsRedraw = false;
            drawLogo(g);
        }
    }

    /**
     * Draws the logo.
     */
    private void drawLogo(Graphics g) {
        if (titleImage == null) {
            return;
        }
        // Centres a 128 by 128 area on the screen.
        final int x = (getWidth() - 128) / 2;
        final int y = (getHeight() - 128) / 2;

        if (splashImage != null) {
            // Splash timeline: background only before 1000 ms, the splash image from 1000 to 2999
            // ms, and a cleared screen from 3000 ms until updateFrame drops it at 4000.
            if (elapsed >= 3000) {
                if (Display.getDisplay(midlet).isColor()) {
                    g.setColor(0, 0, 0);
                } else {
                    g.setColor(255, 255, 255);
                }
                g.fillRect(0, 0, getWidth(), getHeight());
            } else if (elapsed >= 1000) {
                final int dx = (128 - splashImage.getWidth()) / 2;
                final int dy = (128 - splashImage.getHeight()) / 2;
                g.drawImage(splashImage, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            final int dx = (128 - titleImage.getWidth()) / 2;
            final int dy = (128 - titleImage.getHeight()) / 2;
            g.drawImage(titleImage, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Process key press event.
     */
    public void handleKey(int key, int tpe) {
        // Any key ends the splash at once.
        finishSplash();
    }

    /**
     * Notification that this screen is visible now.
     */
    public void showNotify() {
        super.showNotify();
        needsRedraw = true;
    }

    /**
     * Called when screen is about to be discarded.
     */
    public void release() {
        super.release();
        SoundPlayer.stop();
        // Moves the timer past every threshold used by updateFrame and drawLogo.
        elapsed = 100000;
        titleImage = null;
        splashImage = null;
    }

    /**
     * Tells whether the player has made the sound choice.
     */
    public boolean isFinished() {
        return finished;
    }

}
