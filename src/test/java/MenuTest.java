/*
 * Exercises the menu in the one headless MIDlet that all tests in the JVM share: the first screen,
 * switching language, pausing when the canvas is hidden, reading text lines and music tracks that
 * have no player. Each test that changes shared state puts it back before it ends, so later tests
 * still find the English menu with track 0 playing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest
extends HeadlessCase
{
	@Test
	public void startsOnTheMenuWithItsMusicAndTexts() throws Exception
	{
		assertEquals( 240, game.getWidth() );
		assertEquals( 320, game.getHeight() );
		assertEquals( PlagueGame.STATE_MENU, PlagueGame.state );
		// These are the texts the menu draws for its left and right soft keys, through
		// drawSoftKeys with positions 0 and 1. With language 0 they are English.
		assertEquals( "Play", PlagueGame.texts[ SoftKeys.ids[ 0 ] ] );
		assertEquals( "Exit", PlagueGame.texts[ SoftKeys.ids[ 1 ] ] );
		// Track 0 is the menu music that the constructor starts.
		assertEquals( 0, GameCanvasBase.getCurrentTrack() );
		long before = PlagueGame.lastUpdateTime;
		waitUpdates();
		// lastUpdateTime advances, so the update loop is running.
		assertTrue( PlagueGame.lastUpdateTime > before );
	}

	@Test
	public void poundSwitchesLanguageOncePerPressAndSavesIt() throws Exception
	{
		// held across several updates, the press counts for one update only
		game.keyPressed( Canvas.KEY_POUND );
		// If the held key counted on every update, language = 1 - language would flip on each of
		// the roughly five updates in a wait and could land on either value.
		waitUpdates();
		assertEquals( 1, PlagueGame.language );
		waitUpdates();
		assertEquals( 1, PlagueGame.language );
		game.keyReleased( Canvas.KEY_POUND );
		// The switch also reloads the texts, so the soft key reads Spanish.
		assertEquals( "Jugar", PlagueGame.texts[ SoftKeys.ids[ 0 ] ] );

		// what the next start reads
		PlagueGame.language = 0;
		// Setting language to 0 first proves that the 1 comes from the record writeSave stored
		// when the language was switched.
		PlagueGame.readSave();
		assertEquals( 1, PlagueGame.language );

		// Pressing again switches back to English, so tests that run later see English texts.
		press( Canvas.KEY_POUND );
		assertEquals( 0, PlagueGame.language );
		assertEquals( "Play", PlagueGame.texts[ SoftKeys.ids[ 0 ] ] );
	}

	@Test
	public void hiddenCanvasPausesLoopAndMusic() throws Exception
	{
		// The first wait lets an update that was already running finish. After that,
		// lastUpdateTime must not move and no track may be playing.
		game.hideNotify();
		waitUpdates();
		long pausedAt = PlagueGame.lastUpdateTime;
		waitUpdates();
		assertEquals( pausedAt, PlagueGame.lastUpdateTime );
		assertEquals( -1, GameCanvasBase.getCurrentTrack() );

		// Since the state is still the menu, showNotify restarts track 0.
		game.showNotify();
		waitUpdates();
		assertTrue( PlagueGame.lastUpdateTime > pausedAt );
		assertEquals( 0, GameCanvasBase.getCurrentTrack() );
	}

	@Test( timeout = 5000 )
	public void lastTextLineWithoutNewlineEndsAtTheEndOfTheFile() throws Exception
	{
		// readLine is private and uses the static textBuffer, so a fresh buffer is set by
		// reflection first. The timeout makes a read that never stops at the end of the stream
		// fail instead of hang.
		Field buffer = GameCanvasBase.class.getDeclaredField( "textBuffer" );
		buffer.setAccessible( true );
		buffer.set( null, new StringBuffer() );
		Method readLine = GameCanvasBase.class.getDeclaredMethod( "readLine", InputStream.class );
		readLine.setAccessible( true );
		assertEquals( "Play", readLine.invoke( null, new ByteArrayInputStream( "Play".getBytes() ) ) );
	}

	@Test
	public void trackWithNoPlayerPlaysNothing() throws Exception
	{
		GameCanvasBase.stopMusic();
		// Track 1 is given a null name, so it has no player, and asking for it leaves the current
		// track at -1.
		GameCanvasBase.loadMusic( new int[]{ 0, 1 }, new String[]{ "/menu.mid", null } );
		game.playMusic( 1, true );
		assertEquals( -1, GameCanvasBase.getCurrentTrack() );

		// The real tracks are loaded again and the menu music restarted, leaving the state the
		// other tests expect.
		GameCanvasBase.loadMusic( new int[]{ 0, 1 }, new String[]{ "/menu.mid", "/game.mid" } );
		game.playMusic( 0, true );
	}
}
