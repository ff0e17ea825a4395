/*
 * Drives the game's MIDlet in an emulator from its launcher carousel. It reads and writes the
 * MIDlet's fields through Emu to check the help screen and its scrolling, the sound toggle kept
 * across a quit, the trial lock-out from a stored usage record, and pause and resume. start opens
 * the carousel and caches the MIDlet and its game object. reaches polls emu.state(), where the
 * assertions take 1 as the carousel, 2 as a running game and 4 as help. ended is true once
 * MIDletBridge reports another current MIDlet.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The launcher: splash, carousel, Info, toggles, Quit, trial check, pause and resume. */
public class LauncherTest {
	Emu emu;
	Object midlet;
	Object game;

	@After
	public void stop() {
		if (emu != null) emu.stop();
	}

	void start(File rms) throws Exception {
		emu = Emu.startToCarousel(rms);
		midlet = emu.midlet();
		// game is read from the new MIDlet on every start, so a test that restarts must call start
		// again before touching it.
		game = emu.get(midlet, "game");
	}

	boolean reaches(int state, long ms) throws Exception {
		return emu.waitFor(() -> emu.state() == state, ms);
	}

	boolean ended() {
		return MIDletBridge.getCurrentMIDlet() != midlet;
	}

	@Test
	public void infoShowsHelpScrollsAndReturns() throws Exception {
		start(null);
		assertNotNull("res.raw preloaded", emu.get(midlet, "preloadedData"));
		emu.turnTo("infoCommand");
		emu.press("LEFT");
		emu.press("RIGHT");
		emu.press("5");
		assertTrue("help screen", reaches(4, 2000));
		String help = (String) emu.get(game, "helpText");
		// String 200 marks line breaks with backslashes, so swapping them for newlines gives the
		// text the help must begin with.
		String first = ((String[]) emu.get(midlet, "localizedStrings"))[200].replace('\\', '\n');
		assertTrue(help, help.startsWith(first) && help.endsWith("Version: 1.0.0"));
		// Key code -2 goes straight to the display and stays down until scrollOffset rises, so the
		// help scrolls while it is held.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(-2);
		assertTrue("scrolls down", emu.waitFor(() -> {
			try {
				return (Integer) emu.get(game, "scrollOffset") > 0;
			} catch (Exception e) {
				return false;
			}
		}, 2000));
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(-2);
		emu.press("SOFT1");
		assertTrue("back to the carousel", reaches(1, 2000));
		((String[]) emu.get(midlet, "localizedStrings"))[200] = "Kurz";
		// With string 200 cut to one word and aboutText emptied, the help text fits on the screen.
		emu.set(midlet, "aboutText", "");
		emu.press("SELECT");
		assertTrue("a help text shorter than the screen", reaches(4, 2000));
		// The condition never ends the hold early, so key -2 stays down the full 300 ms.
		emu.hold(-2, () -> false, 300);
		assertEquals("does not scroll", 0, emu.get(game, "scrollOffset"));
	}

	@Test
	public void togglesSwitchAndAreKeptAfterQuit() throws Exception {
		File rms = Files.createTempDirectory("rms").toFile();
		start(rms);
		Object icon = ((java.util.Vector<?>) emu.get(game, "commandSprites")).elementAt((Integer) emu.get(midlet, "soundIndex"));
		assertEquals(1, emu.get(icon, "cellIndex"));
		emu.turnTo("soundOffCommand");
		emu.press("SELECT");
		assertEquals(false, emu.get(midlet, "soundEnabled"));
		assertEquals(0, emu.get(icon, "cellIndex"));
		Object[] commands = (Object[]) emu.get(midlet, "commands");
		// The slot at soundIndex now holds soundOnCommand, so the carousel offers the opposite
		// toggle.
		assertSame(emu.get(midlet, "soundOnCommand"), commands[(Integer) emu.get(midlet, "soundIndex")]);
		emu.turnTo("quitCommand");
		emu.press("SOFT2");
		assertTrue("Quit ends the MIDlet", emu.waitFor(this::ended, 2000));
		emu.stop();
		start(rms);
		assertEquals(false, emu.get(midlet, "soundEnabled"));
		assertEquals(true, emu.get(midlet, "musicEnabled"));
		emu.turnTo("soundOnCommand");
		emu.press("SELECT");
		Player music = (Player) ((java.util.Vector<?>) emu.get(game, "players")).elementAt(0);
		assertEquals("the carousel's music", "[67]", emu.get(game, "soundIds").toString());
		assertEquals(Player.STARTED, music.getState());
		emu.turnTo("soundOffCommand");
		emu.press("SELECT");
		// Turning sound off stops the music but keeps the player, which is left PREFETCHED.
		assertEquals(Player.PREFETCHED, music.getState());
	}

	@Test
	public void trialEndsAfterItsDaysInUse() throws Exception {
		File rms = Files.createTempDirectory("rms").toFile();
		start(rms);
		ByteArrayOutputStream used = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(used);
		out.writeLong(System.currentTimeMillis());
		// The TS record holds two longs: the current time and 31 days in ms. The L suffix keeps 31
		// * 86400000 = 2678400000 from overflowing int.
		out.writeLong(31 * 86400000L);
		emu.call(midlet, "writeRecord", "TS", used.toByteArray());
		emu.stop();
		// Emu.start, not startToCarousel, because a locked trial shows a form instead of the
		// carousel.
		emu = Emu.start(rms);
		midlet = emu.midlet();
		Object form = emu.get(emu.get(midlet, "display"), "current");
		assertTrue(form instanceof javax.microedition.lcdui.Form);
		assertEquals(((String[]) emu.get(midlet, "localizedStrings"))[14], ((javax.microedition.lcdui.Form) form).getTitle());
		assertNull("no game screen behind it", emu.get(midlet, "commands"));
		emu.press("SOFT1");
		assertTrue("Exit ends the MIDlet", emu.waitFor(this::ended, 2000));
	}

	@Test
	public void pauseStopsTheScreenAndResumeRestartsIt() throws Exception {
		start(null);
		emu.turnTo("infoCommand");
		emu.press("SELECT");
		assertTrue(reaches(4, 2000));
		MIDletBridge.getMIDletAccess().pauseApp();
		assertNull(emu.get(game, "helpThread"));
		MIDletBridge.getMIDletAccess().startApp();
		assertTrue("help restarts", emu.waitFor(() -> {
			try {
				return emu.get(game, "helpThread") != null;
			} catch (Exception e) {
				return false;
			}
		}, 2000));
		// Two items after a resume show that startApp did not add the name fields again.
		assertEquals("name fields built once", 2, ((javax.microedition.lcdui.Form) emu.get(midlet, "nameForm")).size());
		emu.press("SELECT");
		emu.turnTo("playCommand");
		emu.press("SELECT");
		assertTrue(reaches(2, 3000));
		MIDletBridge.getMIDletAccess().pauseApp();
		assertTrue("a running game goes to the carousel", reaches(1, 2000));
	}
}
