import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The launcher: splash, carousel and Info, driven with keys as a player would. */
public class LauncherTest {
	Emu emu;

	@After
	public void stop() {
		if (emu != null) emu.stop();
	}

	boolean reaches(int state, long ms) throws Exception {
		return emu.waitFor(() -> {
			try {
				return (Integer) emu.get(emu.midlet(), "currentState") == state;
			} catch (Exception e) {
				return false;
			}
		}, ms);
	}

	@Test
	public void infoShowsHelpAndSelectReturns() throws Exception {
		emu = Emu.start();
		assertTrue("carousel after the splash", reaches(1, 5000));
		Object game = emu.get(emu.midlet(), "game");
		emu.press("RIGHT"); // the first key arms the carousel
		emu.press("RIGHT");
		Thread.sleep(400);
		emu.press("RIGHT");
		Thread.sleep(400);
		assertEquals(2, emu.get(game, "selectedIndex"));
		emu.press("SELECT");
		assertTrue("help screen", reaches(4, 2000));
		String help = (String) emu.get(game, "supperText");
		String first = ((String[]) emu.get(emu.midlet(), "localizedStrings"))[200].replace('\\', '\n');
		assertTrue(help, help.startsWith(first) && help.endsWith("Version: 1.0.0"));
		emu.press("SELECT");
		assertTrue("back to the carousel", reaches(1, 2000));
	}
}
