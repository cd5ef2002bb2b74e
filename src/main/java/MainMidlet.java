/*
 * Shows a new Display2 screen on the first startApp call only; later resumes keep the current
 * screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {
	
	
	public boolean started;

	public final void startApp() {	
		if(!started) {
			Display.getDisplay(this).setCurrent(new Display2(this));
			started = true;
		}
	}

	public final void pauseApp() {}

	public final void destroyApp(boolean unconditional) {}
}
