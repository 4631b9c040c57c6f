import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Clase que contiene el juego: el menu, la partida y el fin de partida
 */
public class PlagueGame
extends GameCanvasBase
{
	// Random compartido; Ball lo usa para variantes y ataques
	static Random random;
	// mientras esta activo, ningun gremlin empieza un ataque nuevo
	static boolean cleanerActive;
	// fuente de numeros: la parte i del sprite es el digito i
	static SpriteSheet numberFont;

	// pantallas del juego
	static final int STATE_MENU = 0;
	static final int STATE_PLAY = 1;

	// mascaras de tecla de GameCanvasBase.keyToMask
	private static final int MASK_POUND = 2048;
	private static final int MASK_SOFT_LEFT = 4096;
	private static final int MASK_SOFT_RIGHT = 8192;
	private static final int MASK_SELECT = 262144;

	// lineas de los ficheros de texto
	private static final int TEXT_HELP = 6;
	private static final int TEXT_BEST = 7;
	private static final int TEXT_LANGUAGE = 8;

	// pistas de musica; el id es su posicion en loadMusic
	private static final int TRACK_MENU = 0;
	private static final int TRACK_GAME = 1;

	// milisegundos por actualizacion: cerca de 25 por segundo
	private static final int FRAME_TIME = 40;

	// actualizaciones que dura una fuente de petalos antes de reiniciarla
	private static final int PETAL_TIME = 125;

	static int state;
	// 0: ingles, 1: espanol
	static int language;
	static int bestScore;
	static String[] texts;
	private static PetalSystem petals;
	private static int petalTicks;
	static long lastUpdateTime;

	/**
	* La instancia se crea desde el MIDlet
	*/
	PlagueGame()
	{
		random = new Random( System.currentTimeMillis() );

		numberFont = new SpriteSheet( loadClass( "/numbers.bsprite" ), loadClass( "/numbers.png" ) );
		short[] charIndex = new short[ '9' + 1 ];
		for ( int i = 0; i < 10; i++ )
		{
			charIndex[ '0' + i ] = (short)i;
		}
		numberFont.setCharIndex( charIndex );
		numberFont.setSpacing( 0, 2, 0 );

		readSave();
		texts = loadTexts( language );
		loadMusic( new int[]{ TRACK_MENU, TRACK_GAME }, new String[]{ "/menu.mid", "/game.mid" } );
		petals = PetalSystem.create( getWidth() / 2, getHeight(), 0, 0 );
		state = STATE_MENU;
	}

	/**
	* Lee un recurso entero; un nombre sin barra se busca junto a la clase
	* @param name nombre del recurso
	*/
	static byte[] loadClass( String name )
	{
		InputStream is = PlagueGame.class.getResourceAsStream( name );
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[ 1024 ];
		int n;

		try
		{
			while ( ( n = is.read( buffer ) ) > 0 )
			{
				out.write( buffer, 0, n );
			}
			is.close();
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		}

		return out.toByteArray();
	}

	/**
	* Lee el idioma y el record guardados
	*/
	static void readSave()
	{
		SaveStore.open( true );

		// sin registro guardado el lector es null
		if ( SaveStore.getDataLength() > 0 )
		{
			language = SaveStore.readInt();
			bestScore = SaveStore.readInt();
		}

		SaveStore.close();
	}

	private static void writeSave()
	{
		SaveStore.open( false );
		SaveStore.writeInt( language );
		SaveStore.writeInt( bestScore );
		SaveStore.close();
	}

	public void update()
	{
		// GameCanvasBase.run casi no duerme: se espera hasta completar FRAME_TIME
		long wait = lastUpdateTime + FRAME_TIME - System.currentTimeMillis();
		if ( wait > 0 )
		{
			try
			{
				Thread.sleep( wait );
			}
			catch ( InterruptedException e )
			{
			}
		}
		lastUpdateTime = System.currentTimeMillis();

		if ( state == STATE_MENU )
		{
			updateMenu();
		}
	}

	private void updateMenu()
	{
		petals.update();
		if ( ++petalTicks >= PETAL_TIME )
		{
			petals.reset();
			petalTicks = 0;
		}

		if ( isPressed( MASK_SOFT_LEFT | MASK_SELECT ) )
		{
			state = STATE_PLAY;
			playMusic( TRACK_GAME, true );
		}
		else if ( isPressed( MASK_SOFT_RIGHT ) )
		{
			stopMusic();
			requestStop();
		}
		else if ( isPressed( MASK_POUND ) )
		{
			language = 1 - language;
			texts = loadTexts( language );
			writeSave();
		}
	}

	public void render( Graphics g )
	{
		int width = getWidth();

		g.setColor( 0x000000 );
		g.fillRect( 0, 0, width, getHeight() );

		if ( state == STATE_MENU )
		{
			petals.render( g );
			g.setColor( 0xFFFFFF );
			drawLines( g, texts[ TEXT_HELP ], width / 2, 40 );
			g.drawString( texts[ TEXT_BEST ], width / 2, 120, Graphics.TOP | Graphics.HCENTER );
			numberFont.drawText( g, String.valueOf( bestScore ), width / 2, 140, 16 );
			g.drawString( texts[ TEXT_LANGUAGE ], width / 2, 180, Graphics.TOP | Graphics.HCENTER );
			drawSoftKeys( g, 0, 1 );
		}
	}

	/**
	* Pinta los textos de las teclas de funcion; la pantalla completa no pinta los suyos
	* @param left posicion en SoftKeys.ids, o -1 si no hay
	* @param right posicion en SoftKeys.ids, o -1 si no hay
	*/
	private void drawSoftKeys( Graphics g, int left, int right )
	{
		g.setColor( 0xFFFFFF );
		if ( left >= 0 )
		{
			g.drawString( texts[ SoftKeys.ids[ left ] ], 2, getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT );
		}
		if ( right >= 0 )
		{
			g.drawString( texts[ SoftKeys.ids[ right ] ], getWidth() - 2, getHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT );
		}
	}

	/**
	* Pinta un texto centrado en x, una linea bajo otra en cada salto de linea
	*/
	private static void drawLines( Graphics g, String text, int x, int y )
	{
		int start = 0;
		int end;

		while ( ( end = text.indexOf( '\n', start ) ) >= 0 )
		{
			g.drawString( text.substring( start, end ), x, y, Graphics.TOP | Graphics.HCENTER );
			y += g.getFont().getHeight();
			start = end + 1;
		}
		g.drawString( text.substring( start ), x, y, Graphics.TOP | Graphics.HCENTER );
	}

	/**
	* Al ocultarse el canvas se pausa el loop y se para la musica
	*/
	protected void hideNotify()
	{
		setPaused( true );
		stopMusic();
	}

	protected void showNotify()
	{
		setPaused( false );
		playMusic( state == STATE_MENU ? TRACK_MENU : TRACK_GAME, true );
	}

}
