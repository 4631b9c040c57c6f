/*
 * Checks the loaded resources and the helpers that read them: the text file, the saved record, the
 * size of text in the number font and how animation steps advance.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RulesTest
extends HeadlessCase
{
	@Test
	public void textsReadEveryLineAndTurnBackslashNIntoLineBreaks()
	{
		assertEquals( 79, PlagueGame.texts.length );
		assertEquals( "Type the number of a gremlin\nto blow it up.\n# wipes the snot away.", PlagueGame.texts[ 6 ] );
		assertEquals( "", PlagueGame.texts[ 78 ] );
	}

	@Test
	public void saveIsReadOnlyWhenARecordExists()
	{
		// A data length of 0 means there is no record yet, so readSave leaves the language at 0.
		SaveStore.open( true );
		assertEquals( 0, SaveStore.getDataLength() );
		SaveStore.close();
		PlagueGame.readSave();
		assertEquals( 0, PlagueGame.language );

		// Values are written in the order readSave reads them: language first, then the best
		// score.
		SaveStore.open( false );
		SaveStore.writeInt( 1 );
		SaveStore.writeInt( 42 );
		SaveStore.close();
		PlagueGame.readSave();
		assertEquals( 1, PlagueGame.language );
		assertEquals( 42, PlagueGame.bestScore );
	}

	@Test
	public void fontMeasuresTheFirstLine()
	{
		// each digit is 8 wide, plus 1 and the spacing of 2; 14 high
		assertEquals( 22, PlagueGame.numberFont.getTextWidth( "12" ) );
		// Only the first line is measured: 8 + 1 + 2 = 11. For "12" the width is 2 × 11 = 22, and
		// two lines are 2 × 14 = 28 high.
		assertEquals( 11, PlagueGame.numberFont.getTextWidth( "1\n23" ) );
		assertEquals( 28, PlagueGame.numberFont.getTextHeight( "1\n2" ) );
	}

	@Test
	public void animationStepsEndOrLoop()
	{
		// two steps, each lasting delay + 1 updates
		SpriteSheet sheet = new SpriteSheet( PlagueGame.loadResource( "/explosion.bsprite" ), PlagueGame.loadResource( "/explosion.png" ) );
		// With delay 1, each step lasts 2 updates. After 3 updates both states are 1 update into
		// step 1. The fourth update ends that step: the one-shot state stays on step 1 and is
		// finished, while the looping state goes back to step 0.
		Petal once = sheet.createState();
		Petal looping = sheet.createState();
		once.delay = 1;
		looping.delay = 1;
		sheet.initState( once, 0, false );
		sheet.initState( looping, 0, true );
		for ( int i = 0; i < 3; i++ )
		{
			sheet.updateState( once );
			sheet.updateState( looping );
		}
		assertEquals( 1, once.step );
		assertFalse( once.finished );
		sheet.updateState( once );
		sheet.updateState( looping );
		assertEquals( 1, once.step );
		assertTrue( once.finished );
		assertEquals( 0, looping.step );
		assertFalse( looping.finished );
	}
}
