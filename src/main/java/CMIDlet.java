/*
 * Bridges MIDP lifecycle callbacks to static application state: the constructor publishes this
 * instance and a new lifecycle, and start, pause and destroy forward to it.
 */
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {
    public static CMIDlet midlet; public static AppLifecycle lifecycle;
    public CMIDlet() { midlet = this; lifecycle = new AppLifecycle(); }
    // Waits until the constructor has created the lifecycle before starting it.
    public final void startApp() { while(lifecycle==null) Thread.yield(); AppLifecycle.started = true; lifecycle.start(); }
    public final void pauseApp() { AppState.paused=true; AppLifecycle.pause(); }
    /**
     * notifyDestroyed comes last, so the lifecycle's destroy finishes before the platform is told
     * the MIDlet has ended.
     */
    public final void destroyApp(boolean unconditional) { System.gc(); AppLifecycle.destroy(); notifyDestroyed(); }
}
