import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/**
 * In a JVM of its own: once the MIDlet is destroyed it cannot be started again.
 */
public class ExitTest
extends HeadlessCase
{
	@Test
	public void rightSoftKeyEndsTheMidlet() throws Exception
	{
		// -7 is sent as the right soft key.
		press( -7 );
		long endedAt = PlagueGame.lastUpdateTime;
		waitUpdates();
		// A frozen timestamp means the loop has stopped.
		assertEquals( endedAt, PlagueGame.lastUpdateTime );
		assertEquals( -1, GameCanvasBase.getCurrentTrack() );
		try
		{
			// getDisplay is expected to throw once the MIDlet has been destroyed.
			Display.getDisplay( ThePlague.mMidlet );
			fail( "the MIDlet is still alive" );
		}
		catch ( RuntimeException destroyed )
		{
		}
	}
}
