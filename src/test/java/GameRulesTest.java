import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Test;

/** Rules the game's screens rest on: production, the graph's months, and what paid actions book. */
public class GameRulesTest {
	Game game;

	@After
	public void stop() {
		if (game != null) game.emu.stop();
	}

	@Test
	public void aMarkedWellProducesNothing() throws Exception {
		game = Game.office(0);
		int[][][] cells = game.get("cells");
		int[][][] storage = game.get("levelStats");
		cells[0][0][0] = 40 << 8 | 0x31 | 1 << 24; // burning
		cells[1][0][0] = 40 << 8 | 0x31;
		storage[0][0][0] = storage[0][1][0] = 50000;
		game.emu.set(game.emu.midlet(), "randomSeed", 3L); // the five days bring no offer for "#" to show
		for (int day = 0; day < 5; day++) {
			game.keys("POUND", "SELECT"); // "no offers" takes a day
		}
		assertEquals(6, ((int[]) game.get("calendar"))[1]);
		assertEquals(0, storage[0][0][1]);
		assertEquals(5 * ((40 << 8) / 30), storage[0][1][1]);
	}

	@Test
	public void graphNamesTheMonthsBeforeJanuary() throws Exception {
		game = Game.office(0);
		game.keys("7", "DOWN", "DOWN", "SELECT");
		// the cursor on the first of 4 columns in February is November, as in December of 2 columns
		int[] calendar = game.get("calendar");
		calendar[0] = 1;
		game.set("currentSlot", 3);
		BufferedImage wrapped = label();
		calendar[0] = 11;
		game.set("currentSlot", 1);
		BufferedImage plain = label();
		for (int y = 0; y < plain.getHeight(); y++) {
			for (int x = 0; x < plain.getWidth(); x++) {
				assertEquals(plain.getRGB(x, y), wrapped.getRGB(x, y));
			}
		}
	}

	/** The month label under the graph (y from 169 on). */
	BufferedImage label() throws Exception {
		return game.frame().getSubimage(0, 169, 100, 14);
	}

	@Test
	public void rankingScalesTheBarsByTheLargestAmount() throws Exception {
		game = Game.office(0);
		game.endMonth();
		for (int[][] region : (int[][][]) game.get("cells")) {
			for (int[] plot : region) {
				plot[0] = 0;
			}
		}
		for (int[][] company : (int[][][]) game.get("levelStats")) {
			for (int[] stock : company) {
				stock[1] = 0;
			}
		}
		long[] cash = game.get("amounts");
		cash[0] = cash[2] = cash[3] = 0;
		cash[1] = -1000000;
		// no amount above 0: the second company's debt, the largest, spans the bars' width (x 5 to 171)
		assertTrue(game.emu.waitFor(() -> {
			try {
				BufferedImage frame = game.frame();
				return (frame.getRGB(150, 81) & 0xffffff) == 0x003080 && (frame.getRGB(173, 81) & 0xffffff) != 0x003080;
			} catch (Exception e) {
				return false;
			}
		}, 3000));
	}

	@Test
	public void paidActionsBookWhatTheyCharge() throws Exception {
		game = Game.office(0);
		long[] cash = game.get("amounts");
		long[][] stats = game.get("statistics");
		cash[0] = stats[0][0] = stats[6][0] = 4000000;
		game.keys("9", "DOWN", "SELECT", "SELECT", "SELECT", "DOWN", "SELECT", "SELECT"); // burn a well
		assertEquals(3500000, cash[0]);
		game.keys("SELECT", "9", "DOWN", "SELECT", "DOWN", "SELECT", "SELECT", "DOWN", "SELECT", "SELECT"); // blow up a storage
		assertEquals(3500000 - 437500, cash[0]);
		assertEquals(cash[0], stats[0][0]);
		assertEquals(cash[0], stats[6][0]);
	}

	@Test
	public void noDayLeftForTheResultEndsTheMonth() throws Exception {
		game = Game.office(0);
		int[][][] cells = game.get("cells");
		cells[0][0][0] = 40 << 8 | 0x31 | 1 << 24;
		((int[]) game.get("calendar"))[1] = 31;
		game.keys("9", "SELECT", "SELECT", "DOWN", "SELECT", "SELECT"); // the fire crew
		assertEquals(game.text(558), game.message());
		game.keys("SELECT");
		assertArrayEquals(new int[] {1, 1, 0}, (int[]) game.get("calendar"));
	}
}
