/*
 * Checks the name form shown before a fresh game, then the saved game across a quit and restart
 * that share one RMS directory. play opens the carousel and starts Play until the state is 2.
 * submit fills both name fields and confirms with SOFT2. The test rejects a two-letter name,
 * accepts a full one, ends a month and injects contracts and offers. After quitting and
 * restarting, it checks the month, cash, both lists in order and the saved play time.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The name form before a fresh game, and the saved game across a restart. */
public class SaveTest {
	Emu emu;
	Object midlet;
	Object game;

	@After
	public void stop() {
		if (emu != null) emu.stop();
	}

	void play(File rms) throws Exception {
		emu = Emu.startToCarousel(rms);
		midlet = emu.midlet();
		game = emu.get(midlet, "game");
		emu.press("RIGHT"); // arms the carousel, whose first command is Play
		emu.press("SELECT");
		assertTrue(emu.waitFor(() -> emu.state() == 2, 3000));
	}

	Object current() throws Exception {
		return emu.get(emu.get(midlet, "display"), "current");
	}

	void submit(String name, String company) throws Exception {
		TextField[] fields = (TextField[]) emu.get(midlet, "nameFields");
		fields[0].setString(name);
		fields[1].setString(company);
		emu.press("SOFT2");
	}

	@Test
	@SuppressWarnings("unchecked")
	public void namedGameIsContinuedAfterQuit() throws Exception {
		File rms = Files.createTempDirectory("rms").toFile();
		play(rms);
		Object form = emu.get(midlet, "nameForm");
		assertTrue("name form on a fresh game", emu.waitFor(() -> {
			try {
				return current() == form;
			} catch (Exception e) {
				return false;
			}
		}, 3000));
		submit("Al", "Petrox");
		assertSame("a short name changes nothing", form, current());
		assertEquals("", emu.get(game, "playerName"));
		submit("Hans", "Petrox");
		assertTrue(emu.waitFor(() -> {
			try {
				return current() == game;
			} catch (Exception e) {
				return false;
			}
		}, 2000));
		assertEquals("Hans", emu.get(game, "playerName"));
		assertEquals("Petrox", emu.get(game, "companyName"));

		emu.press("SELECT"); // game mode
		emu.press("SOFT2"); // closes the hint
		emu.press("3"); // end the month
		emu.press("SOFT2"); // closes its hint
		emu.press("SELECT");
		assertTrue("next month", emu.waitFor(() -> {
			try {
				return ((int[]) emu.get(game, "calendar"))[0] == 1;
			} catch (Exception e) {
				return false;
			}
		}, 3000));
		long money = ((long[]) emu.get(game, "amounts"))[0];
		Vector<Integer> contracts = (Vector<Integer>) emu.get(game, "items");
		Vector<Integer> offers = (Vector<Integer>) emu.get(game, "activeList");
		// Each entry packs its values with shifts of 0, 3, 8 and 16. The first contract is 0 + 160
		// + 512 + 327680000 = 327680672.
		contracts.addAll(Arrays.asList(0 | 20 << 3 | 2 << 8 | 5000 << 16, 1 | 25 << 3 | 3 << 8 | 2000 << 16));
		offers.addAll(Arrays.asList(3 | 20 << 3 | 6 << 8 | 1000 << 16, 4 | 20 << 3 | 6 << 8 | 2000 << 16));
		// The copies fix the expected contents, so the comparison after the restart does not
		// depend on the old game's live vectors.
		contracts = new Vector<>(contracts);
		offers = new Vector<>(offers);
		emu.press("SOFT1"); // back to the carousel
		assertTrue(emu.waitFor(() -> emu.state() == 1, 2000));
		emu.turnTo("quitCommand");
		emu.press("SELECT");
		assertTrue("Quit ends the MIDlet", emu.waitFor(() -> emu.midlet() != midlet, 2000));
		emu.stop();

		play(rms);
		assertEquals(1, ((int[]) emu.get(game, "calendar"))[0]);
		assertEquals(money, ((long[]) emu.get(game, "amounts"))[0]);
		assertEquals("in their order", contracts, emu.get(game, "items"));
		assertEquals(offers, emu.get(game, "activeList"));
		long saved = (Long) emu.get(midlet, "playTime");
		// A multiple of 1000 shows the time was stored in whole seconds. Under 60000 ms before now
		// shows it came from this run.
		assertTrue("a time of this run, kept in seconds: " + saved, saved % 1000 == 0 && System.currentTimeMillis() - saved < 60000);
		// A restored game skips the name form.
		assertNotSame(emu.get(midlet, "nameForm"), current());
	}
}
