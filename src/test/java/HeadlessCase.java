import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once per test JVM in MicroEmulator's Headless host, 240x320.
 */
public abstract class HeadlessCase
{
	static PlagueGame game;

	@BeforeClass
	public static void startMidlet() throws Exception
	{
		// game is static, so every test class in the same JVM shares one started MIDlet.
		if ( game == null )
		{
			Headless.main( new String[]{ "--usesystemclassloader", "--resizableDevice", "240", "320", "ThePlague" } );
			game = ThePlague.mGameCanvas;
			waitUpdates();
		}
	}

	/** Sleeps long enough for a few updates at 25 a second. */
	static void waitUpdates() throws InterruptedException
	{
		// 200 ms is about five updates of 40 ms.
		Thread.sleep( 200 );
	}

	/** A key held across several updates, then released. */
	static void press( int keyCode ) throws InterruptedException
	{
		game.keyPressed( keyCode );
		waitUpdates();
		// The key is held across several updates before release, so the game sees it.
		game.keyReleased( keyCode );
		waitUpdates();
	}
}
