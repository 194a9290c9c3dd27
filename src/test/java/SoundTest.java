import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Sound settings: options -> sound (screen 9) picks a mode or off; the pause menu's sound (screen 12)
 * turns it off and on. Tracks play through MMAPI (MicroEmulator's players over a silent sound card),
 * nothing plays when off, and the saved sound bit follows the setting.
 */
public class SoundTest {
	/**
	 * Needs both a live player and the track number.
	 */
	static boolean playing(int track) {
		return GameScreen.musicPlayer != null && GameScreen.currentMusic == track;
	}

	static boolean savedSoundBit() throws Exception {
		// The sound setting is bit 0 of the record's first byte.
		return (MathUtil.readRecord("RDR")[0] & 1) != 0;
	}

	static int openPacks() throws Exception {
		// packStack is private to MathUtil and is read by reflection, and null counts as no pack
		// open.
		java.lang.reflect.Field f = MathUtil.class.getDeclaredField("packStack");
		f.setAccessible(true);
		return f.get(null) == null ? 0 : ((java.util.Vector) f.get(null)).size();
	}

	@Test
	public void soundModesAndOnOffPlayOrSilenceTracksAndAreSaved() throws Exception {
		// On before start, so the intro music gets a line.
		NullAudioDevice.on = true;
		GameHarness.start();
		GameHarness.waitForScreen(3, 15000);
		assertTrue("the intro music (MathUtil) played", NullAudioDevice.started > 0);
		GameHarness.toMainMenuFromIntro(true);
		assertEquals(0, GameScreen.soundMode);
		assertTrue("menu music plays", playing(0));

		// options -> sound: the cursor is on the current mode; effects (12) = mode 1
		GameHarness.choose(33);
		GameHarness.waitForScreen(8, 3000);
		GameHarness.choose(10);
		GameHarness.waitForScreen(9, 3000);
		assertEquals(11, GameScreen.menuItems[GameScreen.cursorIndex]);
		// Taken before the change, so the check needs a new play after the mode is picked.
		int played = NullAudioDevice.started;
		GameHarness.choose(12);
		GameHarness.waitForScreen(8, 3000);
		assertEquals(1, GameScreen.soundMode);
		assertEquals(1, GameScreen.soundPreset);
		assertTrue("the menu music starts again", playing(0) && NullAudioDevice.started > played);
		// a chapter load's sound step (step 2) in this mode closes the sound pack it opens
		int packs = openPacks();
		// Runs the step directly on the test thread, and the pack count must not change.
		Collision.runScreenInit(2);
		assertEquals(packs, openPacks());

		// off (17): the music stops, and menu confirms play nothing
		GameHarness.choose(10);
		GameHarness.choose(17);
		GameHarness.waitForScreen(8, 3000);
		assertEquals(-1, GameScreen.soundMode);
		assertNull(GameScreen.musicPlayer);
		played = NullAudioDevice.started;
		GameHarness.choose(10);
		GameHarness.waitForScreen(9, 3000);
		// After off, the cursor opens on off (17), the current choice.
		assertEquals(17, GameScreen.menuItems[GameScreen.cursorIndex]);
		assertNull(GameScreen.musicPlayer);
		assertEquals("nothing plays when off", played, NullAudioDevice.started);

		// music (11) = mode 0, then a new game: the pause menu's sound screen 12
		GameHarness.choose(11);
		GameHarness.waitForScreen(8, 3000);
		assertEquals(0, GameScreen.soundMode);
		// The right soft key goes back to the main menu (screen 6).
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(6, 3000);
		GameHarness.newGame();
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.waitForScreen(10, 3000);
		GameHarness.choose(10);
		GameHarness.waitForScreen(12, 3000);
		assertEquals(16, GameScreen.menuItems[GameScreen.cursorIndex]); // on
		GameHarness.choose(17);
		GameHarness.waitForScreen(10, 3000);
		assertEquals(-1, GameScreen.soundMode);
		assertNull(GameScreen.musicPlayer);
		GameHarness.choose(10);
		GameHarness.waitForScreen(12, 3000);
		assertEquals(17, GameScreen.menuItems[GameScreen.cursorIndex]); // off
		GameHarness.choose(16);
		GameHarness.waitForScreen(10, 3000);
		assertEquals("on restores the preset", 0, GameScreen.soundMode);
		assertTrue("the confirm sound plays", playing(18));

		// saved with sound on (pause menu: save and return to the main menu)
		GameHarness.choose(26);
		GameHarness.answer(true);
		GameHarness.waitForScreen(6, 15000);
		assertTrue(savedSoundBit());

		// sound off in the options, then a save (new game over progress: question 24)
		GameHarness.choose(33);
		GameHarness.waitForScreen(8, 3000);
		GameHarness.choose(10);
		GameHarness.choose(17);
		GameHarness.waitForScreen(8, 3000);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(6, 3000);
		// A new game (28) over existing progress asks question 24, and yes saves with sound off
		// before loading.
		GameHarness.choose(28);
		GameHarness.answer(true);
		GameHarness.waitForScreen(4, 3000);
		assertFalse(savedSoundBit());
	}
}
