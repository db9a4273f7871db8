import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Incubus extends MIDlet {
    public static IncubusCanvas canvas;
    public Display display;
    public Timer timer;
    public RepaintTask task;

    public static class RepaintTask extends TimerTask {
        private final Incubus outer;

        public RepaintTask(Incubus incubus) {
            this.outer = incubus;
        }

        @Override  // java.util.TimerTask, java.lang.Runnable
        public void run() {
            // Runs on the timer thread every 30 ms; it reads the static canvas, so it must not be
            // scheduled before startApp assigns it.
            Incubus.canvas.repaint();
        }
    }

    public Incubus() {
        this.timer = new Timer();
        this.task = new RepaintTask(this);
    }

    @Override  // javax.microedition.midlet.MIDlet
    protected void pauseApp() {
    }

    @Override  // javax.microedition.midlet.MIDlet
    protected void startApp() {
        // On a resume after pauseApp the canvas, its game and the scheduled repaint task carry on.
        if (this.display != null) return;
        this.display = Display.getDisplay(this);
        // Assigned before the timer starts so the repaint task never sees a null canvas.
        canvas = new IncubusCanvas(this);
        this.display.setCurrent(canvas);
        canvas.repaint();
        canvas.loadResources();
        // The first repaint fires immediately, then one every 30 ms with fixed delay.
        this.timer.schedule(this.task, 0L, 30L);
    }

    @Override  // javax.microedition.midlet.MIDlet
    protected void destroyApp(boolean unconditional) {
        this.display.setCurrent(null);
        this.timer.cancel();
        notifyDestroyed();
    }
}
