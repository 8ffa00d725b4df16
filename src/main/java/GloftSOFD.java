/*
 * MIDlet lifecycle entry point: the first start builds the GameWorld screen, shows it and runs it
 * on a new thread, later starts show and resume it, pause forwards to it, and destroy quits a
 * running game first.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftSOFD extends MIDlet  {

	/**
	 * Static reference to the running instance, set by the constructor.
	 */
	static GloftSOFD app=null;

	static GameWorld screen =null;
	static Display	display =null;

	public GloftSOFD(){
		app = this;
	}
	public final void startApp() {
		if(display == null){
			display = Display.getDisplay(this);
		}
		if(screen == null){		
		 	screen	= new GameWorld();
		 	display.setCurrent(screen);
			// GameWorld is the thread's Runnable, so its work runs off the lifecycle thread.
			Thread	t	= new Thread(screen);
			t.start();
		}else{
			// Coming back from a pause: show the game again and let it continue
			display.setCurrent(screen);
			screen.resume();
		}
	}
	
	public final void pauseApp() {
		this.notifyPaused();
		screen.pause();
	}
	
	public final void destroyApp(boolean unconditional) {
		if(screen != null){
			// Only a running game is quit.
			if(GameWorld.isRunning){
				GameWorld.quitGame(true);
			}
		}
		this.notifyDestroyed();
	}
}
