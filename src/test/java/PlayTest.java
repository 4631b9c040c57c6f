/*
 * Plays through the game by sending key codes to the shared headless MIDlet: shooting gremlins,
 * losing the last life and using the cleaner. The tests share static game state, so each one first
 * goes back to the menu and starts a new game. Key -6 starts a game from the menu; key -7 returns
 * from play or game over to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlayTest
extends HeadlessCase
{
	/**
	 * Key -7 on the menu itself would end the MIDlet, so it is only pressed when the game is not
	 * on the menu.
	 */
	private static void startGame() throws Exception
	{
		if ( PlagueGame.state != PlagueGame.STATE_MENU )
		{
			press( -7 );
		}
		press( -6 );
		assertEquals( PlagueGame.STATE_PLAY, PlagueGame.state );
		// Track 1 is the game music.
		assertEquals( 1, GameCanvasBase.getCurrentTrack() );
	}

	private static boolean anyAttacking()
	{
		for ( int i = 0; i < PlagueGame.gremlins.size(); i++ )
		{
			if ( ( (Ball)PlagueGame.gremlins.elementAt( i ) ).isAttacking() )
			{
				return true;
			}
		}
		return false;
	}

	@Test
	public void typingAGremlinsLabelShootsIt() throws Exception
	{
		startGame();
		// startGame sets spawnTicks to SPAWN_TIME, so the first update already adds a gremlin, and
		// element 0 exists by the time press returns.
		Ball gremlin = (Ball)PlagueGame.gremlins.elementAt( 0 );
		String label = gremlin.getLabel();
		// KEY_NUM0 plus the digit is the key code for that digit, which keyToMask turns into the
		// mask 1 << d.
		press( Canvas.KEY_NUM0 + label.charAt( 0 ) - '0' );
		// Labels are two digits, from 10 to 99, so one digit matches no gremlin and stays typed.
		assertEquals( label.substring( 0, 1 ), PlagueGame.typed );
		press( Canvas.KEY_NUM0 + label.charAt( 1 ) - '0' );
		assertTrue( gremlin.getState() != 0 );
		assertEquals( 1, PlagueGame.score );
		assertEquals( "", PlagueGame.typed );

		// two digits that name no gremlin clear
		press( Canvas.KEY_NUM0 );
		press( Canvas.KEY_NUM0 );
		assertEquals( "", PlagueGame.typed );
		assertEquals( 1, PlagueGame.score );
	}

	@Test
	public void losingTheLastLifeEndsTheGameAndSavesTheBest() throws Exception
	{
		startGame();
		// With one life left, the next gremlin that gets past unshot ends the game.
		PlagueGame.score = 5;
		PlagueGame.lives = 1;

		// a shot gremlin leaving the screen costs nothing
		Ball shot = (Ball)PlagueGame.gremlins.elementAt( 0 );
		// State 2 is not 0, and y 330 is below the 320-pixel screen, so the next update removes
		// this gremlin without taking a life.
		shot.setState( 2 );
		shot.setPosition( 100, 330 );
		waitUpdates();
		assertFalse( PlagueGame.gremlins.contains( shot ) );
		assertEquals( PlagueGame.STATE_PLAY, PlagueGame.state );

		// A new gremlin has state 0, so when it drops off the screen it costs the last life, and
		// the game is over with the music stopped.
		Ball missed = Ball.createGremlin();
		missed.setPosition( 100, 330 );
		PlagueGame.gremlins.addElement( missed );
		waitUpdates();
		assertEquals( PlagueGame.STATE_GAME_OVER, PlagueGame.state );
		assertEquals( -1, GameCanvasBase.getCurrentTrack() );

		// bestScore is reset to 0 before reading, which shows that the 5 comes from the record
		// saved at game over.
		PlagueGame.bestScore = 0;
		PlagueGame.readSave();
		assertEquals( 5, PlagueGame.bestScore );
		press( -7 );
		assertEquals( PlagueGame.STATE_MENU, PlagueGame.state );
	}

	@Test
	public void cleanerWipesAttacksAndHoldsNewOnesForThreeSeconds() throws Exception
	{
		startGame();
		// Twenty gremlins that do not move give many chances for a random attack to start. The
		// loop waits up to 50 × 200 ms, which is 10 seconds.
		for ( int y = 80; y < 100; y++ )
		{
			Ball gremlin = Ball.createGremlin();
			gremlin.setPosition( 120, y );
			gremlin.setSpeed( 0 );
			PlagueGame.gremlins.addElement( gremlin );
		}
		for ( int i = 0; i < 50 && !anyAttacking(); i++ )
		{
			waitUpdates();
		}
		assertTrue( anyAttacking() );

		// Pressing pound cancels the attack on every gremlin and starts the cleaner's 3000 ms.
		press( Canvas.KEY_POUND );
		assertTrue( PlagueGame.cleanerActive );
		assertFalse( anyAttacking() );
		// press has already waited about 400 ms, so this check falls near 2.4 seconds into the
		// cleaner, when no new attack may have started. The next check falls near 3.4 seconds,
		// past the 3000 ms limit.
		Thread.sleep( 2000 );
		assertFalse( anyAttacking() );
		Thread.sleep( 1000 );
		assertFalse( PlagueGame.cleanerActive );
	}
}
