import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The five rounds of screen 9, each reached with keys and played to an outcome. */
public class RoundsTest {
	Game game;

	@After
	public void stop() {
		if (game != null) game.emu.stop();
	}

	/** Office → map → plots → the player's licensed plot → drill → "drill it yourself". */
	void startDrilling() throws Exception {
		game = Game.office(0);
		int[][][] cells = game.get("cells");
		cells[0][0][0] |= 0x11;
		game.keys("1", "SELECT", "SELECT", "SELECT", "DOWN", "DOWN", "SELECT");
		assertEquals(5, (byte) game.get("action"));
		game.keys("RIGHT", "SELECT");
		assertEquals(game.text(550), game.message());
		game.keys("SELECT");
		assertEquals(1, (byte) game.get("roundType"));
		assertTrue("the round's music", ((java.util.Vector<?>) game.get("soundIds")).contains(68));
	}

	/** While the round runs: steers toward the centre when steer is set, else lets it drift. */
	void drill(boolean steer) throws Exception {
		int centre = 88;
		while ((byte) game.get("screenId") == 9 && game.message().isEmpty()) {
			int col = game.get("col");
			int heading = game.get("caseIndex");
			if (steer && col > centre && heading != 2) {
				game.emu.press("LEFT");
			} else if (steer && col < centre && heading != 5) {
				game.emu.press("RIGHT");
			}
			Thread.sleep(20);
		}
	}

	@Test
	public void drillingKeptCentredDrillsTheWell() throws Exception {
		startDrilling();
		long[] cash = game.get("amounts");
		drill(true);
		assertTrue(game.message(), game.message().startsWith(game.text(546)));
		long penalty = 1000000 - cash[0];
		assertEquals("the drift's share of key 1020", 20000L * (int) game.get("frame4") / 30000, penalty);
		assertTrue(penalty < 20000);
		assertEquals(0x31, ((int[][][]) game.get("cells"))[0][0][0] & 0xff);
		game.keys("SELECT");
		assertEquals("back on the plots", 3, (byte) game.get("screenId"));
	}

	@Test
	public void drillingAdriftFails() throws Exception {
		startDrilling();
		long[] cash = game.get("amounts");
		drill(false);
		assertEquals(game.text(547) + " 20.000 $", game.message());
		assertTrue((int) game.get("frame4") > 30000);
		assertEquals(980000, cash[0]);
		assertEquals("not drilled", 0x11, ((int[][][]) game.get("cells"))[0][0][0] & 0xff);
	}

	/** Office → map → sell all of region 0's stock, with the sale drawn for the pipeline round. */
	void startPipeline() throws Exception {
		game = Game.office(0);
		int[][][] storage = game.get("levelStats");
		storage[0][0][0] = 20000;
		storage[0][0][1] = 1000;
		game.keys("1", "SELECT", "DOWN", "SELECT");
		assertEquals(4, (byte) game.get("screenId"));
		game.emu.set(game.emu.midlet(), "randomSeed", 0L);
		game.keys("SELECT");
		assertEquals(game.text(603), game.message());
	}

	/** Lays the pipe with arrow keys along a shortest path around the obstacles to the target. */
	void layPipe() throws Exception {
		byte[][] board = game.get("board");
		int[] start = game.get("startCell");
		int[] target = game.get("counts");
		int rows = board.length, cols = board[0].length;
		int[][] from = new int[rows][cols];
		for (int[] r : from) java.util.Arrays.fill(r, -1);
		java.util.ArrayDeque<int[]> queue = new java.util.ArrayDeque<>();
		queue.add(start);
		from[start[0]][start[1]] = 4;
		int[][] steps = {{-1, 0}, {0, 1}, {1, 0}, {0, -1}}; // up right down left
		while (!queue.isEmpty()) {
			int[] c = queue.poll();
			for (int d = 0; d < 4; d++) {
				int r = c[0] + steps[d][0], k = c[1] + steps[d][1];
				if (r >= 0 && r < rows && k >= 0 && k < cols && from[r][k] < 0 && board[r][k] == -9) {
					from[r][k] = d;
					queue.add(new int[] {r, k});
				}
			}
		}
		java.util.LinkedList<Integer> path = new java.util.LinkedList<>();
		for (int r = target[0], k = target[1] - 1; from[r][k] != 4; ) {
			int d = from[r][k];
			path.addFirst(d);
			r -= steps[d][0];
			k -= steps[d][1];
		}
		path.add(1); // the last piece points into the target
		String[] keys = {"UP", "RIGHT", "DOWN", "LEFT"};
		int heading = 1;
		for (int i = 0; i < path.size(); i++) {
			int d = path.get(i);
			if (d != heading) {
				game.emu.press(keys[d]);
				heading = d;
			}
			if (i < path.size() - 1) {
				game.emu.press(keys[d]);
			}
		}
	}

	@Test
	public void pipelineLaidToTheTargetSells() throws Exception {
		startPipeline();
		long[] cash = game.get("amounts");
		int price = ((int[]) game.get("prices"))[0];
		game.keys("SELECT");
		layPipe();
		assertTrue(game.emu.waitFor(() -> !game.message().isEmpty(), 20000));
		assertEquals(game.text(602), game.message());
		assertEquals(1000000 + 1000 * price, cash[0]);
		assertEquals(0, ((int[][][]) game.get("levelStats"))[0][0][1]);
		game.keys("SELECT");
		assertEquals("back on the map", 2, (byte) game.get("screenId"));
	}

	@Test
	public void pipelineLeftOpenLeaks() throws Exception {
		startPipeline();
		game.keys("SELECT");
		game.emu.press("UP");
		game.emu.press("LEFT"); // the start cell's pipe, turned up, has nothing left of it to go back to
		assertEquals(0, (int) game.get("cursorX"));
		game.emu.press("DOWN");
		assertTrue(game.emu.waitFor(() -> !game.message().isEmpty(), 20000));
		assertEquals(game.text(601), game.message());
		assertEquals("nothing sold", 1000000, ((long[]) game.get("amounts"))[0]);
		assertEquals(1000, ((int[][][]) game.get("levelStats"))[0][0][1]);
	}

	/** Office → incidents → attack → storage or well → the first rival → "do it yourself" → yes. */
	void startRaid(boolean storage) throws Exception {
		game = Game.office(0);
		int[][][] cells = game.get("cells");
		int[][][] stock = game.get("levelStats");
		for (int plot = 0; plot < cells[1].length; plot++) {
			cells[1][plot][0] |= 2; // the first rival owns the plots of region 1 and keeps oil in storage
		}
		stock[1][0][0] = 20000;
		stock[1][0][1] = 5000;
		game.keys("9", "DOWN", "SELECT");
		if (storage) game.keys("DOWN");
		game.keys("SELECT", "SELECT", "SELECT");
		assertEquals(19, (byte) game.get("action"));
		game.keys("SELECT");
		assertEquals(game.text(storage ? 852 : 851), game.message());
	}

	int x(Object sprite) {
		return field(sprite, "offsetX");
	}

	int y(Object sprite) {
		return field(sprite, "offsetY");
	}

	/** A field of a sprite; read, not called, as the MIDlet's class loader refuses many reflective calls. */
	int field(Object sprite, String name) {
		try {
			return (Integer) game.emu.get(sprite, name);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	Object player() {
		return ((Object[]) game.get("sprites"))[0];
	}

	/** Walks the raid player to x, then to y, with the arrow keys (held, as a player holds them). */
	void walk(int toX, int toY) throws Exception {
		walk('4', '6', () -> x(player()), toX);
		walk('2', '8', () -> y(player()), toY);
	}

	/** Holds the key toward `to` (back for less, ahead for more) until pos gets there, again after an overshoot; not once caught. */
	void walk(char back, char ahead, java.util.function.IntSupplier pos, int to) throws Exception {
		for (int i = 0; i < 6 && pos.getAsInt() != to && game.message().isEmpty(); i++) {
			boolean more = pos.getAsInt() < to;
			game.emu.hold(more ? ahead : back, () -> more ? pos.getAsInt() >= to : pos.getAsInt() <= to, 2000);
		}
	}

	/** Walks up until a blocker stops the player, who then faces it, and plants with fire until the game's loop lights a fuse. */
	void plant() throws Exception {
		long[] since = {0, -1}; // time of the last move, last y
		game.emu.hold('2', () -> {
			if (y(player()) != since[1]) {
				since[0] = System.currentTimeMillis();
				since[1] = y(player());
			}
			return System.currentTimeMillis() - since[0] > 100;
		}, 3000);
		int held = fusesHeld();
		game.emu.hold('5', () -> fusesHeld() < held, 2000);
	}

	/** The fuses of frame4 (a byte each) that still have their hold bit 0x10. */
	int fusesHeld() {
		return Integer.bitCount((int) game.get("frame4") & 0x10101010);
	}

	/** The centre x of the gap in the wall row whose left part is particles[i]. */
	int gap(int i) throws Exception {
		return field(((Object[]) game.get("particles"))[i], "boxWidth") + 8;
	}

	/** Moves the patrollers or guards out of the play area, facing up, so that none sees the player. */
	void guardsAway() throws Exception {
		Object[] sprites = game.get("sprites");
		for (int i = 1; i < sprites.length; i++) {
			game.emu.call(sprites[i], "setOffset", -400, -400 * i);
			game.emu.call(sprites[i], "setFrame", 0);
		}
	}

	@Test
	public void storageRaidPlantedAndEscapedDestroysTheRivalsStock() throws Exception {
		startRaid(true);
		guardsAway();
		game.keys("SELECT");
		for (int row = 0; row < 5; row++) { // up through the gap of each wall
			walk(gap(2 * row), 196 - 25 * row);
			walk(gap(2 * row), 171 - 25 * row);
		}
		walk(88, 60);
		plant();
		int fuse = (int) game.get("frame4") & 0xff;
		assertTrue("the fuse burns: " + fuse, fuse >= 1 && fuse <= 12); // 12, less the 500 ms ticks since
		for (int row = 4; row >= 0; row--) {
			walk(gap(2 * row), 171 - 25 * row);
			walk(gap(2 * row), 196 - 25 * row);
		}
		assertTrue(game.emu.waitFor(() -> !game.message().isEmpty(), 10000));
		assertEquals(game.text(853), game.message());
		int[][][] stock = game.get("levelStats");
		assertEquals(0, stock[1][0][0]);
		assertEquals(0, stock[1][0][1]);
		game.keys("SELECT");
		assertEquals("back in the office", 1, (byte) game.get("screenId"));
	}

	@Test
	public void storageRaidCaught() throws Exception {
		startRaid(true);
		game.keys("SELECT");
		walk(gap(0), 196);
		walk(gap(0), 171); // into the first patroller's row, until he turns to the player
		assertTrue(game.emu.waitFor(() -> !game.message().isEmpty(), 10000));
		assertEquals(game.text(854), game.message());
		assertEquals(5000, ((int[][][]) game.get("levelStats"))[1][0][1]);
	}

	@Test
	public void wellRaidPlantedAtAllFourSetsTheRivalsWellOnFire() throws Exception {
		startRaid(false);
		guardsAway();
		game.keys("SELECT");
		walk(gap(0), 196);
		walk(gap(0), 165);
		for (int site : new int[] {56, 120}) { // below the lower two sites
			walk(site, 165);
			plant();
		}
		walk(88, 165);
		walk(88, 88);
		for (int site : new int[] {56, 120}) { // between the rows, below the upper two
			walk(site, 88);
			plant();
		}
		walk(88, 88);
		walk(88, 165);
		walk(gap(0), 165);
		walk(gap(0), 196);
		assertTrue(game.emu.waitFor(() -> !game.message().isEmpty(), 10000));
		assertEquals(game.text(853), game.message());
		assertEquals("one rival well burns", 1, burning());
	}

	@Test
	public void wellRaidCaught() throws Exception {
		startRaid(false);
		guardsAway();
		Object guard = ((Object[]) game.get("sprites"))[1];
		game.emu.call(guard, "setOffset", 168, 165); // at the right end of the field's lowest row
		game.emu.call(guard, "setFrame", 3); // facing left, along that row
		((int[][]) game.get("enemyMoves"))[0][2] = 100000; // and standing, as in a guard's pause
		game.keys("SELECT");
		walk(gap(0), 196);
		walk(gap(0), 165); // through the wall's gap into the guard's row
		assertTrue(game.emu.waitFor(() -> !game.message().isEmpty(), 10000));
		assertEquals(game.text(854), game.message());
		assertEquals(0, burning());
	}

	/** The rival's plots (region 1) marked with bit 24, the player as the attacker. */
	int burning() {
		int n = 0;
		for (int[] plot : ((int[][][]) game.get("cells"))[1]) {
			n += (plot[0] & 0xf1000000) == 0x11000000 ? 1 : 0;
		}
		return n;
	}

	/** Office → incidents → the fire → "fight it yourself", on the player's burning well. */
	void startFire() throws Exception {
		game = Game.office(0);
		int[][][] cells = game.get("cells");
		cells[0][0][0] = 40 << 8 | 0x31 | 1 << 24;
		game.keys("9", "SELECT", "SELECT", "SELECT");
		assertEquals(game.text(850), game.message());
		game.keys("SELECT");
		for (int i = 0; i < 4; i++) {
			game.emu.keyCode('2'); // five sticks
		}
	}

	/** Moves the sticks so that the first stands at x, and throws them; returns once they are back. */
	void throwAt(int toX) throws Exception {
		Object stick = ((Object[]) game.get("cars"))[0];
		boolean right = x(stick) < toX;
		if (x(stick) != toX) {
			game.emu.hold(right ? '6' : '4', () -> right ? x(stick) >= toX - 2 : x(stick) <= toX + 2, 2000);
		}
		game.emu.keyCode('5');
		game.emu.waitFor(() -> game.<Boolean>get("busy"), 1000);
		game.emu.waitFor(() -> !game.<Boolean>get("busy") || !game.message().isEmpty(), 3000);
	}

	@Test
	public void fireBlownOutClearsTheWell() throws Exception {
		startFire();
		while (game.message().isEmpty()) {
			// where five sticks, 8 px apart, leave the least flame of the five (35 px wide) standing
			int[] flames = game.get("flags");
			int best = 9, least = Integer.MAX_VALUE;
			for (int x0 = 9; x0 < 136; x0 += 4) {
				int[] f = flames.clone();
				for (int k = 0; k < 5; k++) {
					int x = x0 + 8 * k, col = x / 35, side = x > 17 + 35 * col ? col + 1 : col - 1;
					f[col] = Math.abs(f[col] - 500);
					if (side >= 0 && side < 5) f[side] = Math.abs(f[side] + 250 * (f[side] > 500 ? -1 : 1));
				}
				int left = 0;
				for (int v : f) left += v >= 1000 ? v : v / 4;
				if (left < least) {
					least = left;
					best = x0;
				}
			}
			throwAt(best);
		}
		assertEquals(game.text(853), game.message());
		assertEquals("the fire is out", 40 << 8 | 0x31, ((int[][][]) game.get("cells"))[0][0][0]);
	}

	@Test
	public void fireOutlastsTheDynamite() throws Exception {
		startFire();
		while (game.message().isEmpty()) {
			throwAt(9); // always at the first flame
		}
		assertEquals(game.text(855), game.message());
		assertEquals(50, (int) game.get("frame4"));
		assertEquals("still burning", 40 << 8 | 0x31 | 1 << 24, ((int[][][]) game.get("cells"))[0][0][0]);
	}
}
