/*
 * Runs the game as a MIDlet. The first startApp creates the shared canvas, shows it and asks it to
 * load resources, then schedules a timer task that repaints that canvas every 30 ms until
 * destroyApp cancels the timer.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Incubus extends MIDlet {
    /**
     * Static so that RepaintTask and ResourceLoader can reach the running canvas as
     * Incubus.canvas; it stays null until startApp runs.
     */
    public static IncubusCanvas canvas;
    public Display display;
    public Timer timer;
    public RepaintTask task;

    public static class RepaintTask extends TimerTask {
        private final Incubus midlet;

        public RepaintTask(Incubus midlet) {
            this.midlet = midlet;
        }

        @Override
        public void run() {
            Incubus.canvas.repaint();
        }
    }

    public Incubus() {
        this.timer = new Timer();
        this.task = new RepaintTask(this);
    }

    @Override
    protected void pauseApp() {
    }

    @Override
    protected void startApp() {
        // On a resume after pauseApp the canvas, its game and the scheduled repaint task carry on.
        if (this.display != null) return;
        this.display = Display.getDisplay(this);
        canvas = new IncubusCanvas(this);
        this.display.setCurrent(canvas);
        canvas.repaint();
        canvas.loadResources();
        // Scheduled last because run dereferences canvas; a 30 ms period gives about 33 repaint
        // requests a second.
        this.timer.schedule(this.task, 0L, 30L);
    }

    @Override
    protected void destroyApp(boolean unconditional) {
        this.display.setCurrent(null);
        this.timer.cancel();
        notifyDestroyed();
    }
}
