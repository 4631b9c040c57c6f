import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ThePlague
extends MIDlet
{
	/**
	* referencia a esta instancia del MIDlet. Permite terminar la aplicación desde GameCanvasBase.
	*/
	public static ThePlague mMidlet;

	/**
	 * Canvas created once in startApp and shared statically; the game thread runs its run() loop.
	 */
	public static PlagueGame mGameCanvas;

    public void pauseApp()
    {
	}

	public void destroyApp( boolean unconditional )
	{
	}

    public void startApp()
    {
		// startApp runs again after a resume; the null check keeps a second canvas and game thread
		// from being created.
		if ( mGameCanvas == null )
		{
			// Se guarda la referencia a esta instancia del MIDlet
			mMidlet = this;

			// Se crea la instancia del GameCanvasBase
			mGameCanvas = new PlagueGame();

			// se crea el loop del juego a partir del GameCanvasBase
			Thread thread;
			thread = new Thread( mGameCanvas );

			// ejecuta el flujo del juego
			thread.start();
		}

		// establece la pantalla activa de J2ME
		Display.getDisplay( this ).setCurrent( mGameCanvas );

		// fuerza el pantalla completa
		mGameCanvas.setFullScreenMode( true );
    }

}
