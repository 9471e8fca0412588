/*
 * Checks the first start end to end: after startGame no install is pending, the game grid has 30
 * cells, and the database file ergsart exists in fdirDB.
 */
package com.velvoria.ergsart_game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import com.velvoria.ergsart_game.util.MainUtl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstStartInstallsTheDatabaseAndOpensTheGrid() throws Exception {
		main_find_game game = TestSupport.startGame().get();
		// checkInit is false once the installed database is current.
		assertFalse(MainUtl.checkInit());
		assertEquals(30, ((GridView) game.findViewById(R.id.gridViewFindGame)).getAdapter().getCount());
		assertTrue(new File(MainUtl.fdirDB, "ergsart").exists());
	}
}
