import java.awt.image.BufferedImage;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;

/**
 * Plays GameMidlet from the carousel into the game: Play, the name form, a game mode; then keys,
 * the canvas's fields (by reflection, as the game's classes live in the emulator's class loader)
 * and the Displayable on the screen.
 */
class Game {
	final Emu emu;
	final Object canvas;

	private Game(Emu emu) throws Exception {
		this.emu = emu;
		this.canvas = emu.get(emu.midlet(), "game");
	}

	/** Emu.startToCarousel, Play and the names; the game-mode menu is then open. */
	static Game play() throws Exception {
		Game game = new Game(Emu.startToCarousel(null));
		game.keys("RIGHT", "SELECT"); // the first key arms the carousel
		game.names();
		return game;
	}

	/** Fills in and submits the name form that a fresh game shows; the game-mode menu is then open. */
	void names() throws Exception {
		if (!emu.waitFor(() -> !(current() instanceof javax.microedition.lcdui.Canvas), 5000)) {
			throw new IllegalStateException("no name form");
		}
		Object midlet = emu.midlet();
		Object[] fields = (Object[]) emu.get(midlet, "nameFields");
		for (int i = 0; i < 2; i++) {
			fields[i].getClass().getMethod("setString", String.class).invoke(fields[i], i == 0 ? "Hans" : "Oelco");
		}
		for (Method m : midlet.getClass().getMethods()) {
			if (m.getName().equals("commandAction")) {
				m.invoke(midlet, emu.get(midlet, "submitCommand"), emu.get(midlet, "nameForm"));
			}
		}
		if (!emu.waitFor(() -> current() == canvas && this.<Byte>get("menuId") == 10, 5000)) {
			throw new IllegalStateException("no game-mode menu");
		}
	}

	/** A frame painted from now on. */
	BufferedImage frame() throws Exception {
		emu.set(emu, "frame", null);
		emu.waitFor(() -> emu.frame() != null, 2000);
		return emu.frame();
	}

	/** play(), then game mode `mode` (0 endless, 1 best after 5 years, 2 first to 50 M, 3 last standing), with no hints. */
	static Game office(int mode) throws Exception {
		Game game = play();
		game.set("highlightIndex", 0);
		for (int i = 0; i < mode; i++) {
			game.keys("DOWN");
		}
		game.keys("SELECT");
		return game;
	}

	/**
	 * Presses device buttons (SOFT1 SOFT2 SELECT UP DOWN LEFT RIGHT 0..9 ASTERISK POUND) and then
	 * waits until the game loop has run the action a closed dialog left.
	 */
	void keys(String... names) throws Exception {
		for (String name : names) {
			emu.press(name);
			emu.waitFor(() -> !(this.<Byte>get("action") != 0 && message().isEmpty()), 2000);
		}
	}

	/** Presses the keys of these characters as raw key codes, as the cheat codes are typed. */
	void type(String chars) throws Exception {
		for (char c : chars.toCharArray()) {
			emu.keyCode(c);
		}
	}

	/** Opens the month-end dialog with '3' and confirms it; the ranking screen follows. */
	void endMonth() throws Exception {
		keys("3", "SELECT");
		if (!emu.waitFor(() -> this.<Byte>get("screenId") == 10, 3000)) {
			throw new IllegalStateException("the month did not end");
		}
	}

	@SuppressWarnings("unchecked")
	<T> T get(String field) {
		try {
			return (T) emu.get(canvas, field);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	void set(String field, Object value) throws Exception {
		emu.set(canvas, field, value instanceof Integer && emu.get(canvas, field) instanceof Byte ? (Object) ((Integer) value).byteValue() : value);
	}

	String message() {
		return get("message");
	}

	String text(int id) {
		try {
			return ((String[]) emu.get(emu.midlet(), "localizedStrings"))[id];
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The labels of a sub-menu: n strings from id first on. */
	String[] texts(int first, int n) {
		String[] labels = new String[n];
		for (int i = 0; i < n; i++) {
			labels[i] = text(first + i);
		}
		return labels;
	}

	int state() {
		try {
			return (Integer) emu.get(emu.midlet(), "currentState");
		} catch (Exception e) {
			return -1;
		}
	}

	Object current() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
	}
}
