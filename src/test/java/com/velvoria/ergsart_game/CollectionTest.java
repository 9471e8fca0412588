/*
 * Checks artworksCollection against its file under MainUtl.fdirCollection. A collection is written
 * by add and remove, read back into a second instance with updateFromFile, and deleted. A second
 * test checks that the artworkInfos and artistInfos formatters leave out fields holding "?". The
 * second instance keeps the path from its first updateFromFile, so the later calls without
 * arguments reread the same file.
 */
package com.velvoria.ergsart_game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velvoria.ergsart_game.artwork.artistInfos;
import com.velvoria.ergsart_game.artwork.artworkInfos;
import com.velvoria.ergsart_game.artwork.artworksCollection;
import com.velvoria.ergsart_game.util.MainUtl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CollectionTest {

	@Test
	public void collectionIsWrittenReadBackAndDeleted() throws Exception {
		TestSupport.phone();
		MainUtl.initSDDir();
		artworksCollection c = new artworksCollection("c1", "Favourites", "me");
		artworkInfos sunflowers = new artworkInfos();
		sunflowers.title_var = "sunflowers";
		sunflowers.artist_var = "vincent_van_gogh";
		sunflowers.title = "Sunflowers";
		sunflowers.date_completion = "1888";
		assertTrue(c.add(sunflowers));
		// Adding the same artwork a second time returns false and adds no entry; the read-back
		// below has two.
		assertFalse(c.add(sunflowers));
		// '#' in the info would split the line: it is written as '-'
		assertTrue(c.add("the_bedroom", "vincent_van_gogh", "The Bedroom #2"));

		artworksCollection read = new artworksCollection();
		assertTrue(read.updateFromFile(new File(MainUtl.fdirCollection, "c1.txt").toString()));
		assertEquals("c1", read.getId());
		// Entries are numbered from 1 in file order and show the title, plus the completion date
		// when it is given.
		assertEquals("Favourites\n1 - Sunflowers, 1888\n2 - The Bedroom -2\n", read.toString());
		assertEquals(Arrays.asList("vincent_van_gogh", "vincent_van_gogh"), read.getListArtworksArtistVar());

		c.remove("sunflowers");
		assertTrue(read.updateFromFile());
		assertEquals(Arrays.asList("the_bedroom"), read.getListArtworksTitleVar());
		// a file with its header only reads as no collection
		c.remove("the_bedroom");
		assertFalse(read.updateFromFile());
		// The failed read keeps the state of the previous read, which held one artwork.
		assertEquals(1, read.size());

		assertTrue(c.delete());
		assertFalse(new File(read.getFilepath()).exists());
		// delete also empties the in-memory list.
		assertEquals(0, c.size());
	}

	@Test
	public void formattersLeaveOutUnknownFields() {
		artworkInfos art = new artworkInfos();
		art.title = "T";
		art.date_completion = "?";
		art.medium = "Oil";
		art.dimension = "?";
		art.location = "?";
		art.prices = "9 EUR";
		art.description = "?";
		art.information = "I";
		// Only the title is known, so the lite form is "T" alone, with no separator.
		assertEquals("T", art.toStrInfosLite());
		assertEquals("Title: T\nMedium: Oil\n\nPrices: 9 EUR", art.toStrInfos());
		assertEquals("I", art.toStrDescription());
		artistInfos artist = new artistInfos();
		artist.name = "?";
		artist.alias = "?";
		artist.art_movement = "Cubism";
		artist.full_contacts = "?";
		artist.website = "?";
		artist.events = "E";
		artist.press_release = "?";
		artist.statement = "?";
		// the name is always shown
		assertEquals("Name: ?\nArt movement: Cubism\n\nEvents: E", artist.toStrBiz());
		// With the name and contacts unknown, only the blank lines and the events remain.
		assertEquals("\n\nEvents: E", artist.toStrContacts());
		assertEquals("?, Cubism", artist.toStrInfosLite());
		assertEquals("", artist.toStrStatement());
	}
}
