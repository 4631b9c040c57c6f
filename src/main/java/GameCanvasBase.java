import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Clase que contiene la base del game-loop para ejecutar el loop principal
 */
public abstract class GameCanvasBase
extends Canvas
implements Runnable, PlayerListener
{

	/**
	 * Static state is shared by every canvas instance; the constructor clears finished, so a new
	 * canvas restarts the loop flag.
	 */
	private static boolean finished;
	private static boolean paused;
	// tecla presionada en el frame anterior
	private static int pressedLastFrame = 0;
	// tecla liberada en el frame anterior
	private static int releasedLastFrame = 0;
	// teclas presionadas actualmente
	private static int heldKeys = 0;
	// Estados de teclas que se encuentran almacenado en el buffer
	private static int pressedThisFrame = 0;
	/**
	 * Key events write into the ThisFrame masks; run() copies them into the LastFrame masks once
	 * per frame, so isPressed and isReleased report a whole frame's presses even when they arrive
	 * between updates.
	 */
	private static int releasedThisFrame = 0;
	// Buffer usado en readLine
	private static StringBuffer textBuffer;
	private static boolean loopMusic;
	private static int currentTrack = -1;
	private static int[] trackIds;
	private static Player[] players;
	/**
	 * Time of the last pause; used to throttle the loop so it sleeps at most once per 100 ms.
	 */
	private static long lastFrameTime;

	/**
	* La instancia se debe crear mediante la clase MIDlet
	*/
	GameCanvasBase()
	{
		finished = false;
	}

	/**
	* Para pintar en pantalla se configura a traves de este metodo heredado
	* de Canvas
	*/
	protected void paint( Graphics g )
	{
		// pinta la pantalla
		render( g );
	}

	/**
	* Se ejecuta dentro de un hilo para que el dispositivo no se quede pegado.
	* Este metodo debe ser llamado por el metodo startApp() del MIDlet. El
	* finished debe ser alterado cuando se requiera salir.
	* El bucle es interrumpido con el metodo requestStop().
	*/
	public void run()
	{
		lastFrameTime = System.currentTimeMillis();
		long time;

		// se establece un bucle while que se ejecutara mientras finished sea false
		while ( finished == false)
		{
			// si esta en pausa entonces se duerme
			if ( paused == true)
			{
				try
				{
					// While paused, the loop polls every 50 ms instead of spinning, and neither
					// update nor repaint runs.
					Thread.sleep( 50 );
				}
				catch ( Exception e )
				{
				}
			}
			else
			{
				// The copy and the clear hold the lock of keyPressed and keyReleased, so no key event
				// falls between them.
				synchronized ( this )
				{
					// Las veces anteriores, solo se vuelven a poner el estado actual en general en estados de las teclas despues de llamar a metodo update()
					pressedLastFrame = pressedThisFrame;
					releasedLastFrame = releasedThisFrame;
					// Borrando los estados guardados en el frame actual
					pressedThisFrame = 0;
					// Clear after the copy so events arriving during update() count toward the next
					// frame.
					releasedThisFrame = 0;
				}

				// llama al metodo update
				update();

				// vuelve a pintar la pantalla
				repaint();

				// Pinta los repaints (reentrant)
				serviceRepaints();

				// Calcula las diferencias de tiempo
				if ( ( time = System.currentTimeMillis() ) - lastFrameTime > 100 )
				{
					// A frame sleeps only when over 100 ms have passed since the last sleep, e.g.
					// 15 ms of sleep roughly every 100 ms; other frames run back to back.
					try
					{
						// este metodo le "roba tiempo" a la CPU
						Thread.sleep( 15 );
						lastFrameTime = System.currentTimeMillis();
					}
					catch ( Exception e )
					{
					}
				}
			}
		}

		// sale del midlet y lanza el evento destroyApp
		ThePlague.mMidlet.destroyApp( true );
		// notifica la finalizacion al sistema
		ThePlague.mMidlet.notifyDestroyed();
	}

	public static void requestStop()
	{
		// Only sets the flag; run() exits after finishing the current frame and then destroys the
		// MIDlet.
		finished = true;
	}

	/**
	* Activa o quita el estado de pausa del juego
	* @param pPaused
	*/
	protected static void setPaused( boolean pPaused )
	{
		paused = pPaused;
	}

	/**
	* Metodo heredado para actualizar logica de juego
	*/
	public abstract void update();

	/**
	* Metodo heredado para actualizar la parte grafica
	* @param g
	*/
	public abstract void render( Graphics g );

	protected synchronized void keyPressed( int keyCode )
	{
		// Convertir Codigo de Tecla a GA_
		int mask;

		// 9999 is the sentinel for an unmapped key; such keys leave every mask unchanged.
		mask = keyToMask( keyCode );

		// si se presiona una tecla desconocida
		if ( mask == 9999 )
		{
			return;
		}

		heldKeys |= mask;
		pressedThisFrame |= mask;
	}

	protected synchronized void keyReleased( int keyCode )
	{
		// Convertir Codigo de Tecla a GA_
		int mask;

		mask = keyToMask( keyCode );

		// si se libera una tecla desconocida
		if ( mask == 9999 )
		{
			return;
		}

		// Clears only this key's bit from heldKeys; releasedThisFrame records it for the next
		// frame.
		heldKeys &= ~mask;

		releasedThisFrame |= mask;
	}

	/**
	 * Informacion booleana si se presiona cualquier tecla
	 */
	public static boolean isAnyKeyHeld()
	{
		if ( heldKeys != 0 )
		{
			return true;
		}

		return false;
	}

	/**
	* Metodo que chequea si se presiona una tecla
	* @param keyMask
	*/
	public static boolean isPressed( int keyMask )
	{
		if ( ( pressedLastFrame & keyMask ) != 0 )
		{
			return true;
		}

		return false;
	}

	/**
	* Metodo que chequea si se libera una tecla
	* @param keyMask
	*/
	public static boolean isReleased( int keyMask )
	{
		if ( ( releasedLastFrame & keyMask ) != 0 )
		{
			return true;
		}
		return false;
	}

	/**
	 * Convierte un codigo de tecla a GA_tecla
	 * @param keyCode
	 * @return la mascara de la tecla, o 9999 si la tecla es desconocida
	 */
	private static int keyToMask( int keyCode )
	{
		// Each mapped key gets one distinct bit, so masks can be ORed to test several keys at
		// once.
		int mask = 9999;

        switch ( keyCode )
        {
			case Canvas.KEY_NUM0:
				mask = 1;
	    		break;
			case Canvas.KEY_NUM1:
				mask = 2;
	    		break;
			case Canvas.KEY_NUM2:
				mask = 4;
	    		break;
			case Canvas.KEY_NUM3:
				mask = 8;
	    		break;
			case Canvas.KEY_NUM4:
				mask = 16;
	    		break;
			case Canvas.KEY_NUM5:
				mask = 32;
	    		break;
			case Canvas.KEY_NUM6:
				mask = 64;
	    		break;
			case Canvas.KEY_NUM7:
				mask = 128;
	    		break;
			case Canvas.KEY_NUM8:
				mask = 256;
	    		break;
			case Canvas.KEY_NUM9:
				mask = 512;
	    		break;
			case Canvas.KEY_STAR:
				mask = 1024;
	    		break;
			case Canvas.KEY_POUND:
				mask = 2048;
	    		break;
			// codigos negativos dependientes del fabricante (cursores, softkeys y fuego)
			case -1:
				mask = 16384;
	    		break;
			case -2:
				mask = 32768;
	    		break;
			case -3:
				mask = 65536;
	    		break;
			case -4:
				mask = 131072;
	    		break;
			case -7:
				mask = 8192;
	    		break;
			case -6:
				mask = 4096;
	    		break;
			case -5:
				mask = 262144;
	    		break;
			default:
				break;
		}

		return mask;
	}

	/**
	* @param codFile idioma de los mensajes
	*/
	protected final String[] loadTexts( int codFile )
	{
		String fileName = null;
		InputStream is;
		String[] texts;

        // Any other code leaves fileName null, and the read below then has no stream.
        switch ( codFile )
        {
			case 0:
				fileName = "/text_en.txt";
		    	break;

			case 1:
				fileName = "/text_es.txt";
		    	break;
		}

		// se lee el archivo
		is = GameCanvasBase.class.getResourceAsStream( fileName );

		if ( textBuffer == null )
		{
			textBuffer = new StringBuffer ( 100 );
		}

		// The whole array is read in file order; a file shorter than 79 lines leaves the rest empty.
		texts = new String[ 79 ];

		for ( int i = 0; i < 79; i++ )
		{
			textBuffer.setLength( 0 );
			texts[ i ] = readLine( is );
		}

		try
		{
			is.close();
		}
		catch ( IOException e )
		{
		}

		// Released after loading; the next loadTexts call allocates it again.
		textBuffer = null;

		return texts;
	}

	/**
	* Se desplaza una vez por el fichero de lenguaje y obtiene en este caso
	* el mensaje del idioma actual!
	*/
	private static String readLine( InputStream is )
	{
		char c;
		char d;
		int r;

		try
		{
			// End of stream (-1) also ends the line, so past the end of a short file each line
			// is empty.
			while ( ( r = is.read() ) != -1 && ( c = (char)r ) != '\n' )
			{
				if ( c == '\\' )
				{
					// The two characters backslash and n become a real newline; any other escaped
					// pair is copied as is.
					if ( ( d = (char)is.read() ) == 'n' )
					{
						textBuffer.append( '\n' );
					}
		            else
		            {
						textBuffer.append( c ).append( d );
					}
		        }
		        else if ( c != '\n' && c != '\r'  )
		        {
					textBuffer.append( c );
		        }
			}
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		}

		return textBuffer.toString();
	}

	/**
	* @param trackIdsAux identificadores de las pistas
	* @param trackFiles ficheros midi de cada pista
	*/
	protected static void loadMusic( int[] trackIdsAux, String[] trackFiles )
	{
		// trackIds[i] pairs with players[i]; a null file name or a failed createPlayer leaves that
		// player null.
		trackIds = new int[ trackIdsAux.length ];
		players = new Player[ trackIdsAux.length ];

		for ( int i = 0; i < trackIdsAux.length; i++ )
		{
			try
			{
				trackIds[ i ] = trackIdsAux[ i ];
				if ( trackFiles[ i ] != null )
				{
					players[ i ] = Manager.createPlayer( GameCanvasBase.class.getResourceAsStream( trackFiles[ i ] ), "audio/midi" );
				}
			}
			catch ( IOException e1 )
			{}
			catch ( MediaException e )
			{}
		}

		currentTrack = -1;
	}

	/**
	* Inicia reproducion de sonido con el fichero pasado como parametro
	* @param nTrack
	* @param bucle
	* indica sobre se va a ejecutar en bucle (true) o no (false)
	*/
	public void playMusic( int nTrack, boolean bucle )
	{
		try
		{
			// si ya se esta reproduciendo la misma, no hay que cambiar
			if ( currentTrack == nTrack )
				return;

			if ( currentTrack >= 0 )
			{
				try
				{
					players[ currentTrack ].stop();
					players[ currentTrack ].removePlayerListener( this );
				}
				catch ( MediaException me )
				{
					me.printStackTrace();
				}
			}

			// a track whose player could not be created plays nothing
			if ( players[ nTrack ] == null )
			{
				currentTrack = -1;
				return;
			}

			loopMusic = bucle;

			// currentTrack holds the requested id, and it is later used to index players directly,
			// so ids are expected to equal their array positions.
			currentTrack = nTrack;

			// se busca el track por id y se intenta lanzar
			for ( int i = 0; i < trackIds.length; i++ )
			{
				if ( trackIds[ i ] == nTrack )
				{
					try
					{
						// Se añade el listener al reproductor de midi
						players[ currentTrack ].addPlayerListener( this );

						players[ i ].start();
					}
					catch ( MediaException e )
					{
						e.printStackTrace();
					}
				}
			}
		}
		catch ( ArrayIndexOutOfBoundsException e )
		{
			currentTrack = -1;
		}
	}

	/**
	* Detiene la pista que se esta reproduciendo
	*/
	public static void stopMusic()
	{
		try
		{
			// si no se esta reproduciendo se sale inmediatamente
			if ( currentTrack < 0 )
			{
				return;
			}

			try
			{
				players[ currentTrack ].stop();
				currentTrack = -1;
			}
			catch ( MediaException me )
			{
				me.printStackTrace();
			}
		}
		catch ( ArrayIndexOutOfBoundsException e )
		{
			currentTrack = -1;
		}
	}

	public static int getCurrentTrack()
	{
		return currentTrack;
	}

	/**
	* Cuando la pista ha terminado se informa para realizar otras acciones
	*/
	public void playerUpdate( Player player, String evento, Object eventData )
	{
		try
		{
			// si el evento no es finalizar la pista musical salimos
			if ( !evento.equals( END_OF_MEDIA ) )
			{
				return;
			}

			// When not looping, end of media just clears currentTrack; looping restarts the same
			// player from this event.
			if ( !loopMusic )
			{
				currentTrack = -1;
				return;
			}

			try
			{
				// a partir del fichero anterior se vuelve a generar la reproduccion
				players[ currentTrack ].start();
			}
			catch ( MediaException me )
			{
				me.printStackTrace();
			}
		}
		catch ( ArrayIndexOutOfBoundsException e )
		{
			currentTrack = -1;
		}
	}

}
