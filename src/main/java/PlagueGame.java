import java.util.Random;
import java.util.Vector;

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
	static final int STATE_GAME_OVER = 2;

	// mascaras de tecla de GameCanvasBase.keyToMask; la del digito d es 1 << d
	private static final int MASK_STAR = 1024;
	private static final int MASK_POUND = 2048;
	private static final int MASK_SOFT_LEFT = 4096;
	private static final int MASK_SOFT_RIGHT = 8192;
	private static final int MASK_SELECT = 262144;

	// lineas de los ficheros de texto
	private static final int TEXT_HELP = 6;
	private static final int TEXT_BEST = 7;
	private static final int TEXT_LANGUAGE = 8;
	private static final int TEXT_SCORE = 9;
	private static final int TEXT_LIVES = 10;
	private static final int TEXT_LEVEL = 11;
	private static final int TEXT_GAME_OVER = 12;

	// pistas de musica; el id es su posicion en loadMusic
	private static final int TRACK_MENU = 0;
	private static final int TRACK_GAME = 1;

	// milisegundos por actualizacion: cerca de 25 por segundo
	private static final int FRAME_TIME = 40;

	// actualizaciones que dura una fuente de petalos antes de reiniciarla
	private static final int PETAL_TIME = 125;

	// actualizaciones entre la aparicion de dos gremlins
	private static final int SPAWN_TIME = 50;

	// milisegundos que dura el limpiador
	private static final int CLEANER_TIME = 3000;

	static int state;
	// 0: ingles, 1: espanol
	static int language;
	static int bestScore;
	static String[] texts;
	private static PetalSystem petals;
	private static int petalTicks;
	static long lastUpdateTime;

	// estado de la partida
	static Vector gremlins;
	static String typed;
	static int score;
	static int lives;
	static int level;
	private static int spawnTicks;
	private static long cleanerTime;

	/**
	* La instancia se crea desde el MIDlet
	*/
	PlagueGame()
	{
		random = new Random( System.currentTimeMillis() );

		numberFont = new SpriteSheet( loadResource( "/numbers.bsprite" ), loadResource( "/numbers.png" ) );
		// Sized '9' + 1 so that a digit character indexes it directly. '0' + i maps to sprite part
		// i, so '7' maps to 7.
		short[] charIndex = new short[ '9' + 1 ];
		for ( int i = 0; i < 10; i++ )
		{
			charIndex[ '0' + i ] = (short)i;
		}
		numberFont.setCharIndex( charIndex );
		// RulesTest expects this spacing of 2 to make "12" measure 22.
		numberFont.setSpacing( 0, 2, 0 );

		// Must run before loadTexts, because the saved language picks the text file.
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
	static byte[] loadResource( String name )
	{
		return PetalSystem.readResource( name );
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
			// Read in the same order that writeSave writes: language, then best score.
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
		// Negative when the last update overran FRAME_TIME, and then there is no sleep. With the
		// last update at 1000 ms and now at 1025, this sleeps 15.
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
		// Taken after the sleep, so the next wait is measured from here. Tests read it to check
		// that the loop is running.
		lastUpdateTime = System.currentTimeMillis();

		if ( state == STATE_MENU )
		{
			updateMenu();
		}
		else if ( state == STATE_PLAY )
		{
			updatePlay();
		}
		else if ( isPressed( MASK_SOFT_RIGHT ) )
		{
			showMenu();
		}
	}

	private void updateMenu()
	{
		petals.update();
		// At 40 ms per update, 125 updates restart the petals about every 5 seconds.
		if ( ++petalTicks >= PETAL_TIME )
		{
			petals.reset();
			petalTicks = 0;
		}

		if ( isPressed( MASK_SOFT_LEFT | MASK_SELECT ) )
		{
			startGame();
		}
		else if ( isPressed( MASK_SOFT_RIGHT ) )
		{
			// Music is stopped before leaving, and ExitTest expects track -1 afterwards.
			stopMusic();
			requestStop();
		}
		else if ( isPressed( MASK_POUND ) )
		{
			// Flips between 0 and 1. It is saved at once so the next start uses it.
			language = 1 - language;
			texts = loadTexts( language );
			writeSave();
		}
	}

	private void showMenu()
	{
		state = STATE_MENU;
		// Ball reads this static flag, so leaving play clears it.
		cleanerActive = false;
		playMusic( TRACK_MENU, true );
	}

	private void startGame()
	{
		gremlins = new Vector();
		typed = "";
		score = 0;
		lives = 3;
		level = 1;
		// el primer gremlin aparece enseguida
		spawnTicks = SPAWN_TIME;
		cleanerActive = false;
		state = STATE_PLAY;
		playMusic( TRACK_GAME, true );
	}

	private void updatePlay()
	{
		Ball gremlin;

		// Returns so that nothing else moves on the update that leaves the game.
		if ( isPressed( MASK_SOFT_RIGHT ) )
		{
			showMenu();
			return;
		}

		if ( ++spawnTicks >= SPAWN_TIME )
		{
			spawnTicks = 0;
			gremlin = Ball.createGremlin();
			// x runs from 12 to width - 13, which is 12..227 at width 240. The width must be more
			// than 24.
			gremlin.setPosition( 12 + random.nextInt( getWidth() - 24 ), 0 );
			// Labels are always two digits, 10..99. Two labels can be the same.
			gremlin.setLabel( String.valueOf( 10 + random.nextInt( 90 ) ) );
			// cada nivel caen mas rapido y esconden antes su numero
			gremlin.setSpeed( level + 2 );
			// Level 1 gives 100, level 6 gives 50, and from level 11 on it stays at 0.
			gremlin.setHealth( Math.max( 0, 110 - level * 10 ), false );
			gremlins.addElement( gremlin );
		}

		// el limpiador quita los mocos y durante un tiempo no hay ataques nuevos
		if ( isPressed( MASK_POUND ) )
		{
			for ( int i = 0; i < gremlins.size(); i++ )
			{
				( (Ball)gremlins.elementAt( i ) ).cancelAttack( true );
			}
			cleanerActive = true;
			cleanerTime = System.currentTimeMillis();
		}
		else if ( cleanerActive && System.currentTimeMillis() - cleanerTime > CLEANER_TIME )
		{
			cleanerActive = false;
		}

		if ( isPressed( MASK_STAR ) )
		{
			typed = "";
		}
		// Digit d has mask 1 << d. Several digits pressed in one update are appended in increasing
		// order.
		for ( int d = 0; d < 10; d++ )
		{
			if ( isPressed( 1 << d ) )
			{
				typed += d;
			}
		}

		if ( typed.length() > 0 )
		{
			for ( int i = 0; i < gremlins.size(); i++ )
			{
				gremlin = (Ball)gremlins.elementAt( i );
				// Only gremlins in state 0 can be hit. With duplicate labels, the first match in
				// the Vector wins.
				if ( gremlin.getState() == 0 && typed.equals( gremlin.getLabel() ) )
				{
					gremlin.setState( 1 );
					// cada 10 gremlins se sube de nivel
					if ( ++score % 10 == 0 )
					{
						level++;
					}
					typed = "";
					break;
				}
			}

			// dos digitos que no son de ningun gremlin se borran
			if ( typed.length() >= 2 )
			{
				typed = "";
			}
		}

		// Runs backwards so that removeElementAt does not skip the next gremlin.
		for ( int i = gremlins.size() - 1; i >= 0; i-- )
		{
			gremlin = (Ball)gremlins.elementAt( i );
			gremlin.update();
			if ( gremlin.getPosY() > getHeight() )
			{
				// solo cuesta una vida el gremlin que no se ha disparado
				if ( gremlin.getState() == 0 )
				{
					lives--;
				}
				gremlins.removeElementAt( i );
			}
		}

		// Checked once per update after all removals, so several misses in one update can take
		// lives below 0.
		if ( lives <= 0 )
		{
			state = STATE_GAME_OVER;
			stopMusic();
			// The save is written only when the record is beaten.
			if ( score > bestScore )
			{
				bestScore = score;
				writeSave();
			}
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
		else if ( state == STATE_PLAY )
		{
			// los mocos se pintan despues, sobre todos los gremlins
			for ( int i = 0; i < gremlins.size(); i++ )
			{
				( (Ball)gremlins.elementAt( i ) ).render( g );
			}
			for ( int i = 0; i < gremlins.size(); i++ )
			{
				( (Ball)gremlins.elementAt( i ) ).drawAttack( g );
			}

			g.setColor( 0xFFFFFF );
			g.drawString( texts[ TEXT_SCORE ], 2, 2, Graphics.TOP | Graphics.LEFT );
			g.drawString( texts[ TEXT_LEVEL ], width / 2, 2, Graphics.TOP | Graphics.HCENTER );
			g.drawString( texts[ TEXT_LIVES ], width - 2, 2, Graphics.TOP | Graphics.RIGHT );
			numberFont.drawText( g, String.valueOf( score ), 2, 20, 0 );
			numberFont.drawText( g, String.valueOf( level ), width / 2, 20, 16 );
			numberFont.drawText( g, String.valueOf( lives ), width - 2, 20, 2 );
			numberFont.drawText( g, typed, width / 2, getHeight() - 40, 16 );
			drawSoftKeys( g, -1, 2 );
		}
		else
		{
			g.setColor( 0xFFFFFF );
			g.drawString( texts[ TEXT_GAME_OVER ], width / 2, 60, Graphics.TOP | Graphics.HCENTER );
			g.drawString( texts[ TEXT_SCORE ], width / 2, 110, Graphics.TOP | Graphics.HCENTER );
			numberFont.drawText( g, String.valueOf( score ), width / 2, 130, 16 );
			g.drawString( texts[ TEXT_BEST ], width / 2, 170, Graphics.TOP | Graphics.HCENTER );
			numberFont.drawText( g, String.valueOf( bestScore ), width / 2, 190, 16 );
			drawSoftKeys( g, -1, 2 );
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
			// left and right must be valid positions in SoftKeys.ids.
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

		// Each line moves down by the current font height. A trailing '\n' draws an empty last
		// line.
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
		// While paused, update stops running, so lastUpdateTime stays fixed.
		setPaused( true );
		stopMusic();
	}

	protected void showNotify()
	{
		setPaused( false );
		// The game over screen has no music, as when the game ended.
		if ( state != STATE_GAME_OVER )
		{
			playMusic( state == STATE_MENU ? TRACK_MENU : TRACK_GAME, true );
		}
	}

}
