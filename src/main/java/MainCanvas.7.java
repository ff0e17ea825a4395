/*
 * Draws the game screen, turns key bit masks into state changes for the current mode, and renders
 * text with a bitmap font cut from an image. loadImages fills the image fields and allocates the
 * game arrays, so it has to run before drawScreen or the key handlers touch cells, bank, history
 * or menuItems. drawScreen picks the splash path, the scene path or the tiled-logo path, then
 * hands off to drawMenu for any open menu or dialog. handleKeyMask2 uses mode, kind, fired and
 * message to choose one branch and updates cursor fields such as dirtyFlag, activeSlot,
 * currentSlot and chartIndex. measureChar and measureText supply widths to drawGlyphs, which clips
 * each character cell out of fontImage or cursorImage.
 */
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

// Drawing, key handling, the text-measuring helpers and image/resource loading for the game screen.
public class MainCanvas extends FullCanvas implements CommandListener, SoundListener, Runnable {
    public GameConfig config;
    protected Thread thread;
    private int frameDelay;
    /**
     * Signed table read by drawGlyphs at an index taken modulo 256 and by drawSplash2 through
     * chained lookups, so it needs at least 256 entries.
     */
    public byte[] lookupTable;
    private static final boolean featureEnabled = getConfig(5055) != 0;
    public Image overlayImage;
    public Image bufferImage;
    public int resultCode;
    boolean needsRedraw;
    protected int viewX;
    protected int viewY;
    protected int viewStep;
    int loadStep;
    boolean[] optionFlags;
    private Vector eventQueue = new Vector();
    static final int configVariant = getConfig(5053);
    protected Vector menuItems;
    protected Vector bonusList;
    protected Image[] digitImages;
    protected Image panelImage;
    protected Image backgroundImage;
    protected Image fontImage;
    protected Image cursorImage;
    public static final Font smallFont = Font.getFont(0, 0, 8);
    protected String[] menuLabels;
    protected String message;
    public String playerName = "";
    public String name = "";
    protected long elapsedTime;
    protected long[] balance;
    protected long[] scores;
    protected long[][] history;
    protected int animStep;
    protected int bonus;
    protected int pageIndex = 0;
    protected int actionCode;
    protected int scrollOffset = 0;
    protected int tickCount = 0;
    protected int commandState = 0;
    protected int paintCount;
    protected int[] calendar;
    protected int[] prices;
    protected int[] costs;
    /**
     * Shape is [slot][grid cell][2], sized in loadImages from config 1320 and the square of config
     * 1390; in mode 3, the low four bits of element 0 choose what confirming a cell does.
     */
    protected int[][][] cells;
    /**
     * Shape is [4][slot][2]; entry [0][activeSlot][1] caps the bonus value in mode 4.
     */
    protected int[][][] bank;
    protected StringBuffer cheatBuffer;
    /**
     * When 0, the toggle keys in a dialog force lockState to 0 instead of flipping it.
     */
    protected byte allowToggle = 1;
    protected byte kind = 0;
    protected byte lockState = 0;
    /**
     * Row-major index into the picturesize by picturesize grid of the active slot.
     */
    protected byte currentSlot = 0;
    protected byte mode = 1;
    protected byte cursor = 0;
    /**
     * Highlighted entry in mode 1, wrapping over config 1100 entries, and in mode 7, wrapping over
     * menuItems; it is also passed to showPanel when modes 6, 8 and 10 are left.
     */
    protected byte dirtyFlag = 0;
    /**
     * Indexes the rows of cells and bank, and picks the block of four neighbour entries starting
     * at config 1350.
     */
    protected byte activeSlot = 0;
    protected byte chartIndex;
    protected byte currentPeriod;
    protected byte levelIndex;
    protected byte colorIndex;
    protected boolean fired = false;
    protected boolean gameOver = false;
    protected boolean isAnimating = false;
    protected boolean isVisible = true;
    protected boolean exitRequested = false;
    protected boolean actionPending = false;
    protected boolean hasFocus;
    protected boolean isSelected;
    protected boolean allowInput = true;
    protected Alert alert;
    protected Command alertCommand;
    protected TextField nameField;
    protected TextField codeField;
    protected Image logoImage;
    protected Image[] buttonImages;
    protected Image[] frameImages;

    /**
     * Either overlay can be drawn, and both can be drawn together: first the menu list when fired
     * and labels exist, then a pending message. Kind 5 uses the two-choice form with strings 205
     * and 610, and every other kind uses the plain prompt.
     */
    public void drawMenu(Graphics graphics) {
        if (this.fired && this.menuLabels != null) {
            this.drawMenu2(graphics);
        }

        if (this.message != null) {
            if (this.kind == 5) {
                this.paintChoice(graphics, getString(205), getString(610));

            } else {
                this.paintPrompt(graphics);
            }
        }
    }

    public MainCanvas(GameConfig config) throws IOException {
        this.initialize(config);
    }

    /**
     * Reported progress goes 10, 30, 50, 90, 100. The logo loads only when config 1253 is nonzero,
     * and drawScreen checks that same value before tiling it; the background loads only when
     * config 4150 is zero.
     */
    public void loadImages() throws IOException {
        int progress = 0;
        this.playSound(-1, 67);

        progress += 10;
        this.setProgress(progress);

        if (GameConfig.getValue(1253) != 0) {
            this.logoImage = loadImage(32);
        }

        progress += 20;
        this.setProgress(progress);

        if (GameConfig.getValue(4150) == 0) {
            this.backgroundImage = loadImage(40);
        }

        progress += 20;
        this.setProgress(progress);

        this.digitImages = new Image[3];
        // Counts down, so slot i-1 gets resource 35+(i-1): slots 2, 1, 0 get 37, 36, 35.
        for (int i = this.digitImages.length; i > 0; i--) {
            this.digitImages[i - 1] = loadImage(35 + (i - 1));
        }

        this.buttonImages = new Image[3];
        // Same countdown pattern: slots 0..2 get resources 97, 98 and 99.
        for (int i = this.buttonImages.length; i > 0; i--) {
            this.buttonImages[i - 1] = loadImage(97 + (i - 1));
        }

        // The last frame image is loaded separately below
        this.frameImages = new Image[7];
        // i runs from 6 down to 1, so slots 5..0 get resources 105..100.
        for (int i = this.frameImages.length - 1; i > 0; --i) {
            this.frameImages[i - 1] = loadImage(100 + (i - 1));
        }

        // Slot 6 gets resource 113.
        this.frameImages[this.frameImages.length - 1] = loadImage(113);

        progress += 40;
        this.setProgress(progress);

        // With config 1320 = 4 and 1390 = 3, this gives 4 x 9 x 2: one row per slot, nine grid
        // cells per row, two ints per cell.
        this.cells = new int[GameConfig.getValue(1320)][GameConfig.getValue(1390) * GameConfig.getValue(1390)][2];
        this.bank = new int[4][GameConfig.getValue(1320)][2];
        this.calendar = new int[3];
        this.history = new long[7][12];
        this.prices = new int[GameConfig.getValue(1320)];
        this.scores = new long[GameConfig.getValue(1320)];
        this.balance = new long[4];
        this.costs = new int[4];
        this.bonusList = new Vector();
        this.menuItems = new Vector();
        this.cheatBuffer = new StringBuffer();

        progress += 10;
        this.setProgress(progress);

        this.fontImage = getImage(false, 14);

        // cursorImage exists only when config 4103 is nonzero, which matches the check in
        // drawGlyphs; that check falls back to fontImage otherwise.
        if (GameConfig.getValue(4103) != 0) {
            this.cursorImage = getImage(false, 15);
        }

        // Runs last, once every array it may fill has been allocated.
        this.resetGame();
    }

    public void clearSelection() {
    }

    /**
     * Outside state 2 only drawFrame runs, and mode 11 returns without drawing anything.
     */
    public void drawScreen(Graphics graphics) {
        if (this.getState() != 2) {
            this.drawFrame(graphics);
            return;
        }

        if (this.mode == 11) {
            return;
        }

        graphics.setFont(smallFont);

        // On game over, the old panel is dropped and garbage collection is requested before
        // drawSplash2 loads its replacement, so two panels are not held at once.
        if (this.isAnimating) {
            if (this.gameOver) {
                this.panelImage = null;
                Runtime.getRuntime().gc();
            }

            this.drawSplash2(graphics);
            return;
        }

        // Reads as (!fired && message == null) || isVisible, so the base screen is repainted when
        // nothing overlays it or when isVisible requests it.
        if (!this.fired && this.message == null || this.isVisible) {
            this.allowInput = true;
            // isVisible stays true while an alert is shown, so the base screen keeps repainting
            // underneath it.
            this.isVisible = this.alert != null && this.alert.isShown();

            if (this.mode == 9) {
                this.paintScene(graphics);
            } else {
                // Tile the logo along the top and bottom edges
                if (GameConfig.getValue(1253) != 0) {
                    int imgWidth = this.logoImage.getWidth();
                    // The number of copies is width / imgWidth, rounded down: with width 176 and a
                    // 40-pixel logo, four copies go at x 120, 80, 40 and 0, and the rightmost 16
                    // pixels stay bare.
                    for (int i = getWidth() / imgWidth; i > 0; i--) {
                        // The bottom row is placed at height minus config 1253, so that value also
                        // works as the strip height.
                        graphics.drawImage(this.logoImage, (i - 1) * imgWidth, this.getHeight() - GameConfig.getValue(1253), 20);
                        graphics.drawImage(this.logoImage, (i - 1) * imgWidth, 0, 20);
                    }
                }

                this.paintScreen(graphics);
            }
        }
        // Runs in state 2 whenever no splash is animating, even when the base screen was not
        // repainted.
        this.drawMenu(graphics);
    }

    /**
     * The first call after game over loads panel 2, clears gameOver and writes a single zero byte
     * to sv.dat, so these steps happen only once.
     */
    public void drawSplash2(Graphics graphics) {
        if (this.gameOver) {
            this.panelImage = this.loadImage(2);
            this.gameOver = false;

            config.writeSaveFile("sv.dat", new byte[]{0});
        }

        graphics.drawImage(this.panelImage, 0, 0, 20);
        // Grows by 3 per paint and is capped at 100; starting from 0 it goes 3, 6, ..., 99 and
        // then 100 after 34 paints.
        this.animStep += 3;
        this.animStep = Math.min(this.animStep, 100);

        // Shows string 700, or string 701 when hasFocus is set, horizontally centred, with the y
        // position read from lookupTable using animStep.
        this.drawOutlinedText(graphics,
                getString(700 + (this.hasFocus ? 1 : 0)),
                getWidth() >> 1,
                this.lookupTable[this.lookupTable[this.lookupTable[this.animStep]] >> 1] >> 1, 17, 1, -1, 0, false
        );
    }

    /**
     * onAltKeyEvent always runs; in state 2, the method then clears actionCode and pageIndex,
     * which handleKeyMask2 sets in modes 9 and 4.
     */
    public void resetCursor(long keyMask) {
        this.onAltKeyEvent(keyMask);

        if (this.getState() != 2) {
            return;
        }

        this.actionCode = 0;
        this.pageIndex = 0;
    }

    public void keyPressed(int keyCode) {
        this.onKeyDown(keyCode);

        if (this.getState() != 2) {
            return;
        }

        // Only in state 2 are key names passed to the cheat check; cheatBuffer is allocated in
        // loadImages.
        this.checkCheat(this.getKeyName(keyCode));
    }

    // Replaces German umlauts and sharp s with plain ASCII letters
    public String stripUmlauts(String s) {
        // Both cases map to the same base letter, and the sharp s becomes a single s, so the
        // length never changes.
        return s.replace('\u00e4', 'a').replace('\u00f6', 'o').replace('\u00fc', 'u').replace('\u00c4', 'A')
                .replace('\u00d6', 'O').replace('\u00dc', 'U').replace('\u00df', 's');
    }

    public void commandAction(Command command, Displayable displayable) {
        // commandAction2 sees every command first; this method only handles alertCommand.
        this.commandAction2(command, displayable);
        if (command.equals(this.alertCommand)) {
            if (this.mode == 11) {
                // Both names need at least three characters
                if (this.nameField != null && this.nameField.getString().length() >= 3
                        && this.codeField != null && this.codeField.getString().length() >= 3) {
                    this.playerName = this.stripUmlauts(this.nameField.getString());
                    this.name = this.stripUmlauts(this.codeField.getString());
                    // The fields are cleared after their text is copied, so a later mode 11 needs
                    // new fields.
                    this.codeField = null;
                    this.nameField = null;
                    this.isVisible = true;
                    // mode is set to 1 before openMenu(10) runs.
                    this.mode = 1;
                    this.openMenu(10);
                    this.setDisplay(this);
                }
            } else {
                // In any other mode, the canvas becomes current again, a repaint is forced and
                // commandState is reset.
                this.setDisplay(this);
                this.isVisible = true;
                this.commandState = 0;
            }
        }
    }

    /**
     * The mask always goes to onKeyEvent first. After that, in state 2 with no alert shown, it
     * passes through the splash and game-over checks, then the shortcut keys, then one branch of
     * the dialog, menu and per-mode chain. A shortcut can change mode or message before that chain
     * runs, so the chain sees the updated state.
     */
    public void handleKeyMask2(long keyMask) {
        this.onKeyEvent(keyMask);

        if (this.getState() != 2) {
            return;
        }

        if (this.alert != null && this.alert.isShown()) {
            return;
        }

        // For kind 0, bit 0x4000 requests a repaint and the mask goes to onKeyEvent again.
        if (this.kind == 0) {
            if ((keyMask & 0x4000L) != 0L) {
                this.isVisible = true;
            }

            this.onKeyEvent(keyMask);
        }

        // While the splash animates, any key only sets isSelected.
        if (this.isAnimating) {
            this.isSelected = true;
            return;
        }

        // The first key after game over starts the splash and plays sound 64.
        if (this.gameOver) {
            this.isAnimating = true;
            this.playSound(-1, 64);
            return;
        }

        // Shortcut keys
        if (this.mode != 9 && this.kind == 0 && !this.fired) {
            // Only the first matching bit acts, checked in this order: 2, 8, 0x80, 0x200, 1,
            // 0x800, 0x400.
            if ((keyMask & 2L) != 0L) {
                this.showPanel(33, 0, (byte) 2);
                this.setPauseTicks(131074);
            } else if ((keyMask & 8L) != 0L) {
                this.showPanel(38, 1, (byte) 1);
                this.setPauseTicks(262148);
                this.showDialog(getString(597), 1, (byte) 100, 0);
            } else if ((keyMask & 0x80L) != 0L) {
                this.showPanel(38, 5, (byte) 1);
                this.setPauseTicks(786496);
                this.openMenu(3);
            } else if ((keyMask & 0x200L) != 0L) {
                this.showPanel(38, 2, (byte) 1);
                this.setPauseTicks(393224);
                this.openMenu(4);
            } else if ((keyMask & 1L) != 0L) {
                this.showDialog(getString(598), 0, (byte) 0, 0);
            } else if ((keyMask & 0x800L) != 0L) {
                this.showPanel(38, 3, (byte) 1);
                this.setPauseTicks(524304);
                this.showNextEvent();
            } else if ((keyMask & 0x400L) != 0L) {
                this.showPanel(49, 4, (byte) 6);
                this.setPauseTicks(655392);
            }
        }

        // Dialog controls
        if (this.message != null) {
            // Bit 0x100000 or 0x8000 sets actionPending; otherwise 0x10000 or 0x20000 flips
            // lockState, and 0x4000 sets lockState to 1 together with actionPending.
            if ((keyMask & 0x100000L) == 0L && (keyMask & 0x8000L) == 0L) {
                if ((keyMask & 0x10000L) == 0L && (keyMask & 0x20000L) == 0L) {
                    if ((keyMask & 0x4000L) != 0L) {
                        this.lockState = (byte) 1;
                        this.actionPending = true;
                    }
                } else {
                    // Flips between 0 and 1: lockState 1 becomes (1+1)%2 = 0. When allowToggle is
                    // 0 it always becomes 0.
                    this.lockState = this.allowToggle == 0 ? (byte) 0 : (byte) ((this.lockState + 1) % 2);
                    this.allowInput = true;
                }
            } else {
                this.actionPending = true;
            }

            // Main menu controls
        } else if (this.fired) {
            if ((keyMask & 0x100000L) == 0L && (keyMask & 0x8000L) == 0L) {
                if ((keyMask & 0x40000L) != 0L) {
                    // Wraps around: with four labels, cursor 0 moves to 3, and cursor 3 moving the
                    // other way goes back to 0.
                    this.cursor = (byte) (this.cursor == 0 ? this.menuLabels.length - 1 : this.cursor - 1);
                    this.allowInput = true;
                } else if ((keyMask & 0x80000L) != 0L) {
                    this.cursor = (byte) (this.cursor == this.menuLabels.length - 1 ? 0 : this.cursor + 1);
                    this.allowInput = true;
                }
            } else {
                this.allowInput = true;
                // Bit 0x100000 or 0x8000 only sets exitRequested here.
                this.exitRequested = true;
            }

        } else if (this.mode == 9) {
            // Maps 0x10000, 0x20000, 0x40000 and 0x80000 to actionCode 2, 5, 1 and 6; either
            // confirm bit gives 8. The code stays set until resetCursor clears it.
            if ((keyMask & 0x100000L) == 0L && (keyMask & 0x8000L) == 0L) {
                if ((keyMask & 0x10000L) != 0L) {
                    this.actionCode = 2;
                } else if ((keyMask & 0x20000L) != 0L) {
                    this.actionCode = 5;
                } else if ((keyMask & 0x40000L) != 0L) {
                    this.actionCode = 1;
                } else if ((keyMask & 0x80000L) != 0L) {
                    this.actionCode = 6;
                }
            } else {
                this.actionCode = 8;
            }

        } else if (this.mode == 1) {
            if ((keyMask & 0x100000L) == 0L && (keyMask & 0x8000L) == 0L) {
                if ((keyMask & 0x10000L) != 0L || (keyMask & 0x40000L) != 0L) {
                    // Wraps: with config 1100 = 6, dirtyFlag 0 goes to 5 on 0x10000 or 0x40000,
                    // and 5 returns to 0 in the other direction.
                    this.dirtyFlag = (byte) (this.dirtyFlag > 0 ? this.dirtyFlag - 1 : GameConfig.getValue(1100) - 1);
                } else if ((keyMask & 0x20000L) != 0L || (keyMask & 0x80000L) != 0L) {
                    this.dirtyFlag = (byte) (this.dirtyFlag < GameConfig.getValue(1100) - 1 ? this.dirtyFlag + 1 : 0);
                }
            } else {
                // Cases 0 to 5 match shortcut bits 2, 8, 0x200, 0x800, 0x400 and 0x80, with the
                // same pause values. Cases 1, 2, 3 and 5 skip the showPanel call that those
                // shortcuts make, and any other value does nothing.
                switch (this.dirtyFlag) {
                    case 0:
                        this.showPanel(33, this.dirtyFlag, (byte) 2);
                        this.setPauseTicks(131074);
                        break;

                    case 1:
                        this.setPauseTicks(262148);
                        this.showDialog(getString(597), 1, (byte) 100, 0);
                        break;

                    case 2:
                        this.setPauseTicks(393224);
                        this.openMenu(4);
                        break;

                    case 3:
                        this.setPauseTicks(524304);
                        this.showNextEvent();
                        break;

                    case 4:
                        this.showPanel(49, this.dirtyFlag, (byte) 6);
                        this.setPauseTicks(655392);
                        break;

                    case 5:
                        this.setPauseTicks(786496);
                        this.openMenu(3);
                        break;

                    default:
                        break;
                }
            }

        } else if (this.mode == 2) {
            // Each slot has four neighbour entries in the config table; a negative entry means no move
            if ((keyMask & 0x100000L) == 0L && (keyMask & 0x8000L) == 0L) {
                if ((keyMask & 0x10000L) != 0L) {
                    // Reads entry 1350 + 4*activeSlot + k, where k is 0 for 0x40000, 1 for
                    // 0x10000, 2 for 0x80000 and 3 for 0x20000. For slot 2 and 0x20000 that is
                    // config 1361: a value of 5 moves to slot 5, and -1 keeps slot 2.
                    this.activeSlot = (byte) (GameConfig.getValue(1350 + (this.activeSlot << 2) + 1) >= 0 ? GameConfig.getValue(1350 + (this.activeSlot << 2) + 1) : this.activeSlot);
                } else if ((keyMask & 0x20000L) != 0L) {
                    this.activeSlot = (byte) (GameConfig.getValue(1350 + (this.activeSlot << 2) + 3) >= 0 ? GameConfig.getValue(1350 + (this.activeSlot << 2) + 3) : this.activeSlot);
                } else if ((keyMask & 0x40000L) != 0L) {
                    this.activeSlot = (byte) (GameConfig.getValue(1350 + (this.activeSlot << 2)) >= 0 ? GameConfig.getValue(1350 + (this.activeSlot << 2)) : this.activeSlot);
                } else if ((keyMask & 0x80000L) != 0L) {
                    this.activeSlot = (byte) (GameConfig.getValue(1350 + (this.activeSlot << 2) + 2) >= 0 ? GameConfig.getValue(1350 + (this.activeSlot << 2) + 2) : this.activeSlot);
                }
            } else {
                // Either confirm bit opens menu 0.
                this.openMenu(0);
            }

        } else if (this.mode == 3) {
            int picturesize = GameConfig.getValue(1390);

            // Cursor moves within a square grid of picturesize x picturesize cells
            if ((keyMask & 0x100000L) == 0L && (keyMask & 0x8000L) == 0L) {
                if ((keyMask & 0x10000L) != 0L) {
                    // With picturesize 3, cells run 0..8 row by row. From cell 4, left gives 3,
                    // right gives 5, up gives 1 and down gives 7; moves off the grid edge leave
                    // the cell unchanged.
                    this.currentSlot = (byte) (this.currentSlot % picturesize != 0 ? this.currentSlot - 1 : this.currentSlot);
                } else if ((keyMask & 0x20000L) != 0L) {
                    this.currentSlot = (byte) ((this.currentSlot + 1) % picturesize != 0 ? this.currentSlot + 1 : this.currentSlot);
                } else if ((keyMask & 0x40000L) != 0L) {
                    this.currentSlot = (byte) (this.currentSlot > picturesize - 1 ? this.currentSlot - picturesize : this.currentSlot);
                } else if ((keyMask & 0x80000L) != 0L) {
                    this.currentSlot = (byte) (this.currentSlot < picturesize * picturesize - picturesize ? this.currentSlot + picturesize : this.currentSlot);
                }
            } else if ((this.cells[this.activeSlot][this.currentSlot][0] & 15) == 0) {
                this.openMenu(1);
            } else if ((this.cells[this.activeSlot][this.currentSlot][0] & 15) == 1) {
                this.openMenu(2);
            } else {
                this.showDialog(getString(605) + " " + getString(530 + (this.cells[this.activeSlot][this.currentSlot][0] & 15) - 2) + ".", 0, (byte) 0, 0);
            }

        } else if (this.mode == 4) {
            // elapsedTime is stamped on every key in mode 4, whether or not a bit matches.
            this.elapsedTime = System.currentTimeMillis();

            if ((keyMask & 0x100000L) == 0L && (keyMask & 0x8000L) == 0L) {
                if ((keyMask & 0x10000L) == 0L && (keyMask & 0x20000L) == 0L) {
                    if ((keyMask & 0x40000L) != 0L) {
                        this.pageIndex = 1;
                        // With a cap of 3 in bank[0][activeSlot][1], bonus rises 0, 1, 2, 3 and
                        // then stays at 3; the other direction stops at 0. pageIndex records the
                        // direction.
                        this.bonus = Math.min(this.bonus + 1, this.bank[0][this.activeSlot][1]);
                    } else if ((keyMask & 0x80000L) != 0L) {
                        this.pageIndex = -1;
                        this.bonus = Math.max(this.bonus - 1, 0);
                    }
                } else {
                    // Unlike the dialog branch, this flip ignores allowToggle.
                    this.lockState = (byte) ((this.lockState + 1) % 2);
                }
            } else {
                // Either confirm bit switches kind to 6 and marks an action as pending.
                this.kind = 6;
                this.actionPending = true;
            }

        } else if (this.mode == 5) {
            if ((keyMask & 0x100000L) == 0L && (keyMask & 0x8000L) == 0L) {
                if ((keyMask & 0x10000L) != 0L) {
                    // levelIndex is clamped to 0..currentPeriod, while chartIndex wraps over the
                    // rows of history; with the seven rows from loadImages, 0 steps back to 6.
                    this.levelIndex = (byte) Math.max(this.levelIndex - 1, 0);
                } else if ((keyMask & 0x20000L) != 0L) {
                    this.levelIndex = (byte) Math.min(this.levelIndex + 1, this.currentPeriod);
                } else if ((keyMask & 0x40000L) != 0L) {
                    this.chartIndex = (byte) (this.chartIndex == 0 ? this.history.length - 1 : this.chartIndex - 1);
                } else if ((keyMask & 0x80000L) != 0L) {
                    this.chartIndex = (byte) (this.chartIndex == this.history.length - 1 ? 0 : this.chartIndex + 1);
                }
            } else {
                // Leaving mode 5 clears the selection, reloads panel 38 and returns to mode 1.
                this.clearSelection();
                this.panelImage = this.loadImage(38);
                this.mode = 1;
            }

        } else if (this.mode == 6) {
            // Mode 6 reacts only to the confirm bits.
            if ((keyMask & 0x100000L) != 0L || (keyMask & 0x8000L) != 0L) {
                this.showPanel(38, this.dirtyFlag, (byte) 1);
            }

        } else if (this.mode == 7) {
            if ((keyMask & 0x100000L) == 0L && (keyMask & 0x8000L) == 0L) {
                if ((keyMask & 0x40000L) != 0L) {
                    // Wraps over menuItems: index 0 steps back to the last item, and the last item
                    // steps forward to 0.
                    this.dirtyFlag = (byte) (this.dirtyFlag == 0 ? this.menuItems.size() - 1 : this.dirtyFlag - 1);
                } else if ((keyMask & 0x80000L) != 0L) {
                    this.dirtyFlag = (byte) (this.dirtyFlag == this.menuItems.size() - 1 ? 0 : this.dirtyFlag + 1);
                }
            } else {
                this.showPanel(38, 5, (byte) 1);
            }

        } else if (this.mode == 8) {
            if ((keyMask & 0x100000L) == 0L && (keyMask & 0x8000L) == 0L) {
                if ((keyMask & 0x40000L) != 0L) {
                    // Both directions alternate colorIndex between 0 and 1.
                    this.colorIndex = (byte) (this.colorIndex == 0 ? 1 : this.colorIndex - 1);
                } else if ((keyMask & 0x80000L) != 0L) {
                    this.colorIndex = (byte) (this.colorIndex == 1 ? 0 : this.colorIndex + 1);
                }
            } else {
                this.showPanel(38, this.dirtyFlag, (byte) 1);
            }

        } else if (this.mode == 10 && ((keyMask & 0x100000L) != 0L || (keyMask & 0x8000L) != 0L)) {
            this.showPanel(38, this.dirtyFlag, (byte) 1);
        }
    }

    public int getBaseCharWidth() {
        return this.getFontWidth(false);
    }

    /**
     * Sum of config 4100 and 3500, plus twice config 4103 for colored text when 4103 is nonzero.
     * With 4100 = 7, 4103 = 1 and 3500 = 2, colored gives 11 and plain gives 9. drawGlyphs uses
     * this as the glyph cell height.
     */
    public int getFontWidth(boolean colored) {
        smallFont.getSize();
        return GameConfig.getValue(4100)
                + (colored && GameConfig.getValue(4103) != 0 ? (GameConfig.getValue(4103) << 1) : 0)
                + GameConfig.getValue(3500);
    }

    /**
     * Sums measureChar over the upper-cased string from the end back to the start; an empty string
     * gives 0. In proportional mode, "I." measures 5 + 3 = 8.
     */
    public int measureText(String s, boolean colored) {
        smallFont.stringWidth(s);
        int width = 0;
        String upper = s.toUpperCase();
        for (int index = upper.length(); index-- > 0; width += measureChar(upper.charAt(index), colored)) {
            ;
        }

        return width;
    }

    public void drawTextOrFont(Graphics graphics, String text, int x, int y, int anchor) {
        if (1 == 0) {
            graphics.drawString(text, x, y, anchor);
        } else {
            this.drawCenteredText(graphics, text, x, y, anchor);
        }
    }

    /**
     * When config 4102 is nonzero, every character has the fixed width from 4100, plus twice 4103
     * for colored text. Otherwise, widths are 5 for the narrow characters, 3 for the punctuation
     * and 7 for everything else, and colored has no effect.
     */
    public int measureChar(char c, boolean colored) {
        if (GameConfig.getValue(4102) != 0) {
            return GameConfig.getValue(4100) + (colored && GameConfig.getValue(4103) != 0 ? GameConfig.getValue(4103) << 1 : 0);
        } else {
            switch (c) {
                case '(':
                case ')':
                case '-':
                case '1':
                case '<':
                case '>':
                case 'I':
                    return 5;
                case ',':
                case '.':
                case ':':
                case '`':
                    return 3;
            }

            return 7;
        }
    }

    public void drawCenteredText(Graphics graphics, String text, int x, int y, int anchor) {
        // maxWidth is the text width capped at the screen width, so the text sways only when it is
        // wider than the screen; horizontal placement follows anchor inside drawGlyphs.
        int textWidth = this.measureText(text, false);
        int maxWidth = Math.min(textWidth, getWidth());
        this.drawGlyphs(graphics, text, x, y, maxWidth, anchor, false);
    }

    public void drawStyledText(Graphics graphics, String text, int x, int y, int anchor, boolean colored) {
        // Same as drawCenteredText, but measures and draws with the colored widths and image.
        int textWidth = this.measureText(text, colored);
        int maxWidth = Math.min(textWidth, getWidth());
        this.drawGlyphs(graphics, text, x, y, maxWidth, anchor, colored);
    }

    public void drawGlyphs(Graphics graphics, String text, int x, int y, int maxWidth, int anchor, boolean colored) {
        int scroll = 0;
        // cursorImage is chosen only under the same config 4103 check that decides whether
        // loadImages loads it.
        Image glyphs = colored && GameConfig.getValue(4103) != 0 ? this.cursorImage : this.fontImage;
        int lineHeight = this.getFontWidth(colored);
        // The width of 'A' is the stride between glyph columns in the font image; in proportional
        // mode each glyph sits in a 7-pixel slot even when it is drawn narrower.
        int cellWidth = this.measureChar('A', colored);
        int textWidth = this.measureText(text, colored);
        // Text wider than the available space sways back and forth
        if (textWidth > maxWidth) {
            int overflow = Math.max(textWidth - maxWidth, 0);
            // The sway offset comes from a signed byte of lookupTable scaled by half the overflow,
            // so it stays within about plus or minus half the overflow. With overflow 40 and an
            // entry of 127 the text moves 20 pixels; with an entry of -64 it moves -10. The index
            // stays in 0..255 only while paintCount is not negative.
            scroll = this.lookupTable[(this.paintCount * 7) % 256] * (overflow >> 1) / 127;
        }

        // Bits 8 and 1 are the Graphics RIGHT and HCENTER anchors: with x 88 and a 40-pixel text,
        // right alignment starts at 48 and centring starts at 68.
        if ((anchor & 8) != 0) {
            x -= textWidth;
        }

        if ((anchor & 1) != 0) {
            x -= textWidth >> 1;
        }

        // The position of a character in string 1000 gives its glyph column in the font image.
        String charset = getString(1000);
        short penX = (short) x;
        String upper = text.toUpperCase();
        int length = upper.length();

        for (int i = 0; i < length; i++) {
            char ch = upper.charAt(i);
            // Lowercase umlauts that are still present are mapped to capitals, so indexOf finds
            // them in the charset.
            switch (ch) {
                case '\u00e4':
                    ch = '\u00c4';
                    break;
                case '\u00f6':
                    ch = '\u00d6';
                    break;
                case '\u00fc':
                    ch = '\u00dc';
                    break;
                default:
                    break;
            }

            int charWidth = this.measureChar(ch, colored);
            int glyphIndex = charset.indexOf(ch);
            int rowOffset = 0;
            // Glyphs past the first row are taken from the second row of the font image
            if (glyphIndex >= GameConfig.getValue(4105)) {
                // With config 4105 = 26, glyph 30 becomes column 4 of the second row, and the
                // image is shifted up by lineHeight.
                glyphIndex -= GameConfig.getValue(4105);
                rowOffset = lineHeight;
            }

            // Only characters whose pen position lies within -5 to the screen width, and whose y
            // lies within -5 to the screen height, are drawn; skipped characters still advance
            // penX.
            if (penX + scroll < getWidth() && penX + scroll >= -5 && y <= getHeight() && y >= -5) {
                graphics.setClip(penX + scroll, y, charWidth, lineHeight);
                // The clip exposes one cell, and the whole font image is shifted so that column
                // glyphIndex lands at the pen: glyph 3 with cellWidth 7 at pen 20 puts the image
                // at x -1.
                graphics.drawImage(glyphs, penX - glyphIndex * cellWidth + scroll, y - rowOffset, 0);
            }

            penX += charWidth;
        }

        // Restores the full-screen clip so that later drawing is not limited to the last glyph
        // cell.
        graphics.setClip(0, 0, getWidth(), getHeight());
    }
}
