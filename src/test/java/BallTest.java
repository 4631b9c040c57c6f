/*
 * Checks Ball on its own, without the game loop: whether its label shows, how its explosion ends
 * and how long an attack lasts. Each check reads what the tests can see: a pixel drawn by render,
 * or the state, position and attack values that Ball reports.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Ball's own rules, on gremlins outside the running game.
 */
public class BallTest
extends HeadlessCase
{
	/** Whether the top bar of the label's first digit shows at the gremlin's position. */
	private static boolean labelShown( Ball gremlin, int y )
	{
		// A new 240x320 image is used for each render, so nothing drawn by an earlier call can
		// make a pixel white. The sampled column only fits gremlins placed at x 120, as every test
		// here places them.
		Image image = Image.createImage( 240, 320 );
		gremlin.render( image.getGraphics() );
		int[] pixel = new int[ 1 ];
		image.getRGB( pixel, 0, 1, 120 - 11 + 4, y, 1, 1 );
		return ( pixel[ 0 ] & 0xFFFFFF ) == 0xFFFFFF;
	}

	@Test
	public void labelBlinksThenHidesFromTheHeightOfItsHealth()
	{
		Ball gremlin = Ball.createGremlin();
		gremlin.setLabel( "88" );
		// In the game, health 50 is what level 6 sets, because the health is 110 minus 10 per
		// level.
		gremlin.setHealth( 50, false );
		gremlin.setSpeed( 0 );
		gremlin.setPosition( 120, 159 );
		gremlin.update();
		for ( int i = 0; i < 6; i++ )
		{
			// The label is still shown after six renders at 159, one pixel above the height where
			// health 50 starts hiding it.
			assertTrue( labelShown( gremlin, 159 ) );
		}

		// health 50 hides the label from 160 on, after five blinking frames
		gremlin.setPosition( 120, 160 );
		gremlin.update();
		for ( int i = 0; i < 5; i++ )
		{
			assertTrue( labelShown( gremlin, 160 ) );
		}
		assertFalse( labelShown( gremlin, 160 ) );
	}

	@Test
	public void explosionEndsThenTheGremlinFalls()
	{
		Ball gremlin = Ball.createGremlin();
		gremlin.setPosition( 120, 100 );
		gremlin.setState( 1 );
		// two steps of five updates
		for ( int i = 0; i < 9; i++ )
		{
			// Nine updates are one short of the two five-update steps, so the explosion has not
			// yet finished.
			gremlin.update();
		}
		assertEquals( 1, gremlin.getState() );
		gremlin.update();
		assertEquals( 2, gremlin.getState() );
		gremlin.update();
		// No speed was set, and the first update after the explosion moves the gremlin down by 3,
		// from 100 to 103.
		assertEquals( 103, gremlin.getPosY() );
	}

	@Test
	public void attackEndsAfterThreeSeconds() throws Exception
	{
		Ball gremlin = Ball.createGremlin();
		gremlin.setSpeed( 0 );
		gremlin.setPosition( 120, 80 );
		long start = System.currentTimeMillis();
		// Attacks start at random, so the loop updates until one begins, giving up after 10
		// seconds.
		while ( !gremlin.isAttacking() && System.currentTimeMillis() - start < 10000 )
		{
			gremlin.update();
			Thread.sleep( 1 );
		}
		assertTrue( gremlin.isAttacking() );
		assertEquals( 80, gremlin.getHitY() );

		// After 2.5 seconds the attack is still running; after 3.1 seconds it has ended.
		Thread.sleep( 2500 );
		gremlin.update();
		assertTrue( gremlin.isAttacking() );
		Thread.sleep( 600 );
		gremlin.update();
		assertFalse( gremlin.isAttacking() );
	}
}
