/*
 * Runs a turn-based economic simulation for player 0 and rival players at higher indices, and
 * draws parts of its screen. advanceDays drives the clock: it fills storage from owned cells and
 * settles orders, and at each month rollover it calls endTurn. endTurn runs the rivals through
 * applyAllocations, moves the history window, charges upkeep, ages cells and picks the next event
 * through chooseEventKind. All of these share the packed arrays cells, bank, balance, costs and
 * history, and several loops assume four player slots. The drawing helpers take their colors and
 * positions from GameConfig values through readColor.
 */
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class MainCanvas
extends FullCanvas
implements CommandListener, SoundListener, Runnable
{
  public GameConfig config;
  protected Thread worker;
  public static boolean quitRequested = false;

  public Image backImage;
  boolean needsRedraw;
  boolean continueGame;
  protected int focusIndex;
  boolean blinkOn;
  Command backCommand;
  boolean[] selected;
  short[] levels;
  String caption;
  Form aboutForm;
  public List mainMenu;
  Image[] icons;
  /**
   * Pending orders as packed Integers: bits 0..2 row, bits 3..7 unit price, bits 8..12 remaining
   * month-ends, bits 16..31 quantity.
   */
  protected Vector menuItems;
  /**
   * Integer entries: applyAllocations inserts at the front, advanceDays appends, and endTurn keeps
   * only the first three.
   */
  protected Vector bonusList;
  public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  protected String[] menuLabels;
  protected long[] balance;
  /**
   * Per-row totals of stock cashed in, raised whenever any player sells.
   */
  protected long[] scores;
  /**
   * Indexed [row][period]; currentPeriod is the newest column, and endTurn shifts every row once
   * the window is full.
   */
  protected long[][] history;
  protected int cursorCol;
  /**
   * applyAllocations uses this as the retry counter of its target search.
   */
  protected int columnCount;
  protected int animStep;
  protected int difficulty = 0;
  protected int distance;
  protected int funds;
  /**
   * calendar[1] is the day; calendar[0] cycles 0..11 and bumps calendar[2] when it wraps.
   */
  protected int[] calendar;
  protected int[] prices;
  /**
   * Per player: consecutive month-ends with negative balance, or -1 once out; loops skip negative
   * entries.
   */
  protected int[] costs;
  /**
   * cells[row][col][0] packs owner index+1 in bits 0..3, the 0x30 worked mark in bits 4..7, level
   * in bits 8..15, age in bits 16..21, this month's action code in bits 24..27 and the acting
   * player in bits 28..31.
   */
  protected int[][][] cells;
  /**
   * bank[player][row][0] is capacity and [1] is stored stock; production never fills [1] past [0].
   */
  protected int[][][] bank;
  protected byte cursor = 0;
  protected byte currentPeriod;
  protected byte eventKind;
  protected byte flagsA = 0;
  /**
   * Pending event code from a rival action; chooseEventKind returns it once and clears it.
   */
  protected byte flagsB = 0;
  protected boolean loaded = false;
  protected boolean gameOver = false;
  protected boolean hasFocus;
  protected boolean allowInput = true;

  /**
   * Called from endTurn: clears last month's action marks, then each active rival sells stock,
   * tries to buy cells and sometimes strikes a cell of another player.
   */
  public void applyAllocations() {
    // clear the per-turn marks (bits 24..27) of every cell
    for(int i = this.cells.length; i-- > 0; ) {
      for(int i1 = this.cells[i].length; i1-- > 0; ) {
        this.cells[i][i1][0] &= 0xf0ffffff;
      }
    }
    // rival players act in turn
    for(int i2 = this.balance.length; i2-- > 1; ) {
      if(this.costs[i2] >= 0) {
        boolean flag = false;
        // cash in stored stock
        for(int i3 = this.cells.length; i3-- > 0; ) {
          // A row is sold when cash is under the config 1500 threshold, the row price equals
          // config 1022, or storage is full.
          if(this.bank[i2][i3][1] > 0 && (this.balance[i2] < GameConfig.getValue(1500) * 1000 || this.prices[i3] == GameConfig.getValue(1022) || this.bank[i2][i3][1] == this.bank[i2][i3][0])) {
            flag = true;
            this.scores[i3] += this.bank[i2][i3][1];
            this.balance[i2] += this.bank[i2][i3][1] * this.prices[i3];
            this.bank[i2][i3][1] = 0;
          }
        }
        // claim free cells
        for(int j = GameConfig.getValue(1503); j-- > 0; ) {
          int tries = 100;
          int l;
          int i4;
          do {
            // Up to 100 draws look for a cell whose level bits reach config 1032 << 6; when tries
            // run out the last draw is used anyway.
            l = GameConfig.random(this.cells.length);
            i4 = GameConfig.random(this.cells[0].length);
            tries--;
          } while ((this.cells[l][i4][0] & 0xff00) < GameConfig.getValue(1032) << 6 && tries > 0);
          if((this.cells[l][i4][0] & 0xf) == 0) {
            // Estimate: 1.5 times the cell value plus 1.5 times config 1043 thousands; e.g. value
            // 2000 and 1043 = 4 gives 3000 + 6000 = 9000. The charge below swaps one half for a
            // random amount under config 1044 thousands.
            int j1 = this.cells[l][i4][1] + (this.cells[l][i4][1] >> 1) + GameConfig.getValue(1043) * 1000 + (GameConfig.getValue(1043) * 1000 >> 1);
            // Buys only if affordable and, with no capacity in that row yet, if the reserve of
            // config (1421 + config 1420) thousands also remains.
            if(j1 <= this.balance[i2] && (this.bank[i2][l][0] > 0 || j1 + GameConfig.getValue(1421 + GameConfig.getValue(1420)) * 1000 <= this.balance[i2])) {
              this.balance[i2] -= this.cells[l][i4][1] + (this.cells[l][i4][1] >> 1) + GameConfig.random(GameConfig.getValue(1044) * 1000) + GameConfig.getValue(1043) * 1000;
              this.cells[l][i4][0] = this.cells[l][i4][0] | i2 + 1 | 0x30;
              // With cash to spare, adds config 1421 thousands of capacity in this row for a fee
              // of config 1425 thousands.
              if(this.balance[i2] >= GameConfig.getValue(1421 + GameConfig.getValue(1420)) * 1000) {
                this.bank[i2][l][0] += GameConfig.getValue(1421) * 1000;
                this.balance[i2] -= GameConfig.getValue(1425) * 1000;
              }
            }
          }
        }
        // random action against a cell owned by another player
        if(flag && this.balance[i2] > GameConfig.getValue(1501) * 1000 && GameConfig.random(100) >= Math.max(GameConfig.getValue(1502) - (this.calendar[2] << 1), 40) ) {
          this.columnCount = 100;
          int k;
          int k2;
          do {
            this.columnCount--;
            k = GameConfig.random(this.cells.length);
            k2 = GameConfig.random(this.cells[0].length);
          } while (((this.cells[k][k2][0] & 0xf) == 0 || (this.cells[k][k2][0] & 0xf) == i2 + 1) && this.columnCount > 0);
          if(this.columnCount > 0) {
            // Action 2 when a 0..89 roll plus the row price reaches 50, else action 1; e.g. price
            // 30 and roll 25 give 55, so action 2.
            this.cursorCol = (GameConfig.random(90) + this.prices[k] >= 50 ? 2 : 1) << 24;
            // Keeping only the low 16 bits resets the age and stores the acting rival and action
            // code.
            this.cells[k][k2][0] = this.cells[k][k2][0] & 0xffff | i2 + 1 << 28 | this.cursorCol;
            if ((this.cells[k][k2][0] & 0xf) == 1) {
              if(this.cursorCol >> 24 == 1) {
                // Against player 0, action 1 sets funds to level bits times price / 1000.
                this.funds = (this.cells[k][k2][0] & 0xff00) * this.prices[k] / 1000;
              }
              if(this.cursorCol >> 24 == 2) {
                // Action 2 wipes player 0's stock and capacity in this row; funds gets stock value
                // plus twice capacity, over 1000, and history rows 4 and 6 drop to match.
                this.funds = (this.bank[0][k][1] * this.prices[k] + (this.bank[0][k][0] << 1)) / 1000;
                history[4][currentPeriod] -= this.bank[0][k][1];
                history[6][currentPeriod] -= this.bank[0][k][1] * this.prices[k];
                this.bank[0][k][0] = 0;
                this.bank[0][k][1] = 0;
              }
              // cursorCol >> 11 places the action code at bit 13, beside row index k.
              this.bonusList.insertElementAt(new Integer(k | this.cursorCol >> 11), 0);
              playSound(-1, 65);
            } else if(this.cursorCol >> 24 == 2) {
              // Between rivals, action 2 empties the victim's stock in that row and fines it
              // config 1428 thousands.
              this.bank[(this.cells[k][k2][0] & 0xf) - 1][k][1] = 0;
              this.balance[(this.cells[k][k2][0] & 0xf) - 1] -= GameConfig.getValue(1428) * 1000;
            }
            // Event code 0x86 or 0x87 with the victim index in bits 4..6; e.g. action 2 against
            // index 1 gives 0x97, held as a negative byte.
            this.flagsB = (byte)(((this.cursorCol >> 24) == 1 ? 0x86 : 0x87) | ((this.cells[k][k2][0] & 0xf) - 1) << 4);
          }
        }
      }
    }
  }

  /**
   * Picks the period's event from history[5]: the bound checks come before direction, so a value
   * under config 1023 + 2 gives 16 or 17 even while rising; e.g. 40 then 45 with wide bounds gives
   * 10 or 11.
   */
  public byte chooseEventKind() {
    byte kind = 0;
    if(currentPeriod == 0) {
      kind = (byte)GameConfig.random(6);
    } else if(flagsB != 0) {
      kind = flagsB;
      flagsB = 0;
    } else {
      int periodDiff = (int)(history[5][currentPeriod] - history[5][currentPeriod - 1]);
      if(periodDiff == 0) {
        kind = (byte)GameConfig.random(6);
      } else if( history[5][currentPeriod] < GameConfig.getValue(1023) + 2) {
        kind = (byte)(GameConfig.random(2) + 16);
      } else if( history[5][currentPeriod] > GameConfig.getValue(1022) - 2) {
        kind = (byte)(GameConfig.random(2) + 12);
      } else if(periodDiff < 0) {
        kind = (byte)(GameConfig.random(2) + 14);
      } else if(periodDiff > 0) {
        kind = (byte)(GameConfig.random(2) + 10);
      }
    }
    return kind;
  }

  /**
   * Month-end step called by advanceDays; rivals act before the history window moves, so their
   * sales and strikes land in the closing period.
   */
  public void endTurn()
  {
    // rival players act first
    applyAllocations();
    loaded = false;
    
    // move period window
    if(this.currentPeriod == history[0].length - 1) {
      for(int i = history.length; i-- > 0; ) {
        for(int l = 0; l < history[i].length; l++) {
          if(l < history[i].length - 1) {
            history[i][l] = history[i][l + 1];
          } else {
            history[i][l] = 0L;
          }
        }
      }
    } else {
      currentPeriod++;
      for(int k = history.length; k-- > 0; ) {
        history[k][currentPeriod] = 0L;
      }
    }
    
    // Carries the stock total forward; needs currentPeriod >= 1, which holds when rows have two or
    // more columns.
    history[4][currentPeriod] = history[4][currentPeriod - 1];

    // pay upkeep for owned cells
    this.updateEconomy();
    for(int i1 = this.cells.length; i1-- > 0; ) {
      for(int l = this.cells[i1].length; l-- > 0; ) {
        for(int k2 = 4; k2-- > 0; ) {
          if(this.costs[k2] >= 0) {
            // k2 + 1 | 1 equals 1 here, so only player 0's cells add their value to history[6].
            if(k2 == 0 && (this.cells[i1][l][0] & 0xf) == (k2 + 1 | 1)) {
              history[6][currentPeriod] += this.cells[i1][l][1];
            }
            // Worked cells (owner | 0x30) pay level bits times config 1041 plus config 1042
            // thousands.
            if((this.cells[i1][l][0] & 0xff) == (k2 + 1 | 0x30)) {
              if(k2 == 0) {
                history[1][currentPeriod] += (this.cells[i1][l][0] & 0xff00) * GameConfig.getValue(1041) + GameConfig.getValue(1042) * 1000;
              }
              this.balance[k2] -= (this.cells[i1][l][0] & 0xff00) * GameConfig.getValue(1041) + GameConfig.getValue(1042) * 1000;
            }
          }
        }
      }
    }
    
    for(int l1 = 4; l1-- > 0; ) {
      if(this.costs[l1] >= 0) {
        // Flat fee of config 1025 thousands per active player.
        this.balance[l1] -= GameConfig.getValue(1025) * 1000;
        if(l1 == 0) {
          history[0][currentPeriod] -= GameConfig.getValue(1025) * 1000;
          history[6][currentPeriod] -= GameConfig.getValue(1025) * 1000;
        }
      }
    }
    
    // history[0] takes the balance directly, replacing the adjustment made just above.
    history[0][currentPeriod] = balance[0];
    history[6][currentPeriod] += balance[0]; // balance[0] is the player's capital

    // age owned cells; the counter carries over along a row
    for(int i2 = this.cells.length; i2-- > 0; ) {
      // i4 is not reset at free cells, so a free cell is tested with the age of the owned cell
      // scanned before it in the row.
      int i4 = 0;
      for(int i3 = this.cells[i2].length; i3-- > 0; ) {
        if ((this.cells[i2][i3][0] & 0xf) != 0) {
          this.cells[i2][i3][0] = this.cells[i2][i3][0] & ~0x3f0000 | (i4 = ((this.cells[i2][i3][0] & 0x3f0000) >> 16) + 1) << 16;
        }
        // Old cells above the config 1039 level lose config 1038 percent, rounded down to whole
        // level steps; e.g. 0x4000 at 10 percent loses 0x666 & 0xff00 = 0x600, leaving 0x3A00.
        // Their value is redrawn near level times config 1035 with jitter of ±config 1033, floored
        // at config 1040.
        if (i4 > GameConfig.getValue(1037) && (this.cells[i2][i3][0] & 0xff00) > GameConfig.getValue(1039) << 8) {
          this.cells[i2][i3][0] = this.cells[i2][i3][0] & 0xffff00ff | (this.cells[i2][i3][0] & 0xff00) -
              ((this.cells[i2][i3][0] & 0xff00) * GameConfig.getValue(1038) / 100 & 0xff00);
          this.cells[i2][i3][1] = Math.max((this.cells[i2][i3][0] & 0xff00) * GameConfig.getValue(1035) +
              (GameConfig.random(GameConfig.getValue(1033) << 1) - GameConfig.getValue(1033)), GameConfig.getValue(1040));
        }
      }
    }
    // choose next event
    eventKind = chooseEventKind();
    while (this.bonusList.size() > 3) {
      this.bonusList.removeElementAt(this.bonusList.size() - 1);
    }
  }

  /**
   * True if amount more days fit in the month, whose length is 31 minus config (1400 +
   * calendar[0]).
   */
  public boolean hasRoomFor(int amount) {
    return calendar[1] + amount <= 31 - GameConfig.getValue(1400 + calendar[0]);
  }

  /**
   * Production uses j, the days before month end capped at i, so days past a rollover yield
   * nothing; e.g. length 30, day 27, i = 5 gives j = 3 and day 32, which triggers the rollover.
   */
  public void advanceDays(int i) {
    boolean flag = false;
    int j = 31 - GameConfig.getValue(1400 + calendar[0]) - calendar[1];
    if(i < j) {
      j = i;
    }
    calendar[1] += i;
    if(calendar[1] > 31 - GameConfig.getValue(1400 + calendar[0])) {
      flag = true;
      endTurn();
      if(calendar[0] == 11) {
        calendar[0] = 0;
        calendar[2]++;
      } else {
        calendar[0]++;
      }
      calendar[1] = 1;
      saveProgress();
      // count months in debt per player
      for(int l = 0; l < costs.length; l++) {
        if(costs[l] >= 0) {
          costs[l] = balance[l] < 0L ? costs[l] + 1 : 0;
          if (l == 0 && costs[0] == GameConfig.getValue(1601)) {
            showDialog(getString(606), 0, (byte)0, 0);
          }
          // Past config 1600 months in debt, player 0 ends the game at once, skipping the win
          // checks and production; a rival is reset instead.
          if(costs[l] > GameConfig.getValue(1600)) {
            if(l == 0) {
              gameOver = true;
              animStep = 0;
              return;
            }
            balance[l] = GameConfig.getValue(1053 + difficulty) * 1000;
            for(int j2 = cells.length; j2-- > 0; ) {
              for(int l2 = cells[j2].length; l2-- > 0; ) {
                if((cells[j2][l2][0] & 0xf) == l + 1) {
                  // Keeping only the level bits frees the cell.
                  cells[j2][l2][0] = cells[j2][l2][0] & 0xff00;
                }
              }
              bank[l][j2][1] = bank[l][j2][0] = 0;
            }
            // Mode 3 removes the rival for good; otherwise it restarts with a fresh counter.
            if(flagsA != 3) {
              showDialog((new StringBuffer()).append(getString(529 + l)).append(" ").append(getString(607)).toString(), 0, (byte) 0, 0);
              costs[l] = 0;
            } else {
              costs[l] = -1;
            }
          }
        }
      }

      boolean wonTheGame = false;
      boolean lostTheGame = false;
      // flagsA picks the win rule: 3 needs every rival out, 2 the first total of 50,000,000, and 1
      // the largest total while calendar[2] is 5.
      if(flagsA == 3) {
        boolean allRivalsOut = true;
        for(int j3 = balance.length; j3-- > 1; ) {
          allRivalsOut &= costs[j3] < 0;
        }
        wonTheGame = allRivalsOut;
      } else if(flagsA == 2) {
        long[] allBalances = computeTotals();
        int biggestEconomy = -1;
        // The loop runs downward, so the lowest qualifying index wins; player 0 reaching the
        // target wins even if a rival did too.
        for(int j4 = allBalances.length; j4-- > 0; ) {
          if(allBalances[j4] >= 50000000L){
            biggestEconomy = j4;
          }
        }
        wonTheGame = biggestEconomy == 0;
        lostTheGame = biggestEconomy > 0;
      } else if(flagsA == 1 && calendar[2] == 5) {
        long[] allBalances = computeTotals();
        int biggestEconomy = 0;
        // The strict comparison starts at index 0, so a rival must strictly beat player 0.
        for(int j4 = allBalances.length; j4-- > 0; ) {
          if(allBalances[j4] > allBalances[biggestEconomy]){
            biggestEconomy = j4;
          }
        }
        wonTheGame = biggestEconomy == 0;
        lostTheGame = biggestEconomy > 0;
      }
      if(wonTheGame || lostTheGame) {
        hasFocus = wonTheGame;
        showDialog(wonTheGame? getString(620) : getString(621), 0, (byte) 0, 0);
        playSound(-1, wonTheGame? 66 : 64);
        gameOver = true;
        animStep = 0;
      }
    }
    // owned cells produce stock
    for(int k1 = cells.length; k1-- > 0; ) {
      for(int k2 = cells[k1].length; k2-- > 0; ) {
        for(int k3 = 4; k3-- > 0; ) {
          // A cell struck with action 1 this month yields nothing until applyAllocations clears
          // the marks.
          if(costs[k3] >= 0 && (cells[k1][k2][0] & 0xff) == (k3 + 1 | 0x30) && (cells[k1][k2][0] & 0xf000000) != 0x1000000) {
            // Yield is level bits times days over 30; e.g. level 0x1E00 over 10 days adds 2560,
            // less if storage fills.
            int i2 = (cells[k1][k2][0] & 0xff00) * j / 30;
            int j2 = bank[k3][k1][1];
            bank[k3][k1][1] = Math.min(bank[k3][k1][1] + i2, bank[k3][k1][0]);
            i2 = bank[k3][k1][1] - j2;
            if(k3 == 0) {
              // After a rollover endTurn has opened a new period, so this output is booked to the
              // previous one while history[4] of the new period also rises.
              if(flag) {
                history[3][Math.max(currentPeriod - 1, 0)] += i2;
                history[4][Math.max(currentPeriod - 1, 0)] += i2;
                history[6][Math.max(currentPeriod - 1, 0)] += i2 * prices[k1];
              } else {
                history[3][currentPeriod] += i2;
                history[6][currentPeriod] += i2 * prices[k1];
              }
              history[4][currentPeriod] += i2;
            }
          }
        }
      }
    }
    // settle pending orders at month end
    if(flag) {
      if(menuItems.size() > 0) {
        for (int j1 = 0; j1 < menuItems.size(); j1++) {
          int k1 = ((Integer)menuItems.elementAt(j1)).intValue();
          int l1 = (k1 & 0x1f00) >> 8;
          if(l1 > 0) {
            if(--l1 > 0) {
              menuItems.setElementAt(new Integer(k1 & 0xffffe0ff | l1 << 8), j1);
            } else {
              // Removal shifts later entries down; j1-- revisits the same index.
              menuItems.removeElementAt(j1);
              j1--;
            }
            int l2 = (k1 & 0xffff0000) >>> 16;
            // Quantity times unit price; e.g. 200 at 12 is 2400.
            int value = l2 * ((k1 & 0xf8) >> 3);
            if(bank[0][k1 & 7][1] >= l2) {
              bank[0][k1 & 7][1] -= l2;
              scores[k1 & 7] += l2;
              balance[0] += value;
              history[0][currentPeriod] += value;
              history[6][currentPeriod] += value;
              history[2][currentPeriod] += value;
              history[4][currentPeriod] -= l2;
            } else {
              // A short delivery costs 75 percent in cash (2400 becomes 1800) while history drops
              // by the full value.
              balance[0] -= value - (value >> 2);
              history[0][currentPeriod] -= value;
              history[6][currentPeriod] -= value;
            }
          }
        }
      }
    }

    // maybe add a new entry
    if(GameConfig.random(50) < j) {
      bonusList.addElement(new Integer(nextPacked()));
      playSound(-1, 65);
    }
  }

  /**
   * Puts '.' between thousands groups, e.g. 1234567 to 1.234.567; i counts the dots so each group
   * pads to three digits, making 1000005 into 1.000.005.
   */
  public String formatNumber(long l)
  {
    String s = "";
    int i = 0;
    long l1 = Math.abs(l);
    for(; l1 > 999L; l1 /= 1000L) {
      for(s = String.valueOf(l1 % 1000L) + s; (s.length() - i) % 3 != 0; ) {
        s = '0' + s;
      }
      if(l1 / 1000L != 0L) {
        s = '.' + s;
        i++;
      }
    }

    if(l1 != 0L) {
      s = String.valueOf(l1) + s;
    }
    if(l < 0L) {
      s = '-' + s;
    } else if(l == 0L) {
      s = "0";
    }
    return s;
  }

  /**
   * Draws s at (i, j) with anchor k by passing it to drawStyledText with its flag set to true.
   */
  public void drawOutlinedText(Graphics g, String s, int i, int j, int k, int l, int i1, int j1, boolean flag) {
    if(false) {
      int k1 = g.getColor();
      g.setColor(j1);
      if(!flag) {
        int l1 = 4;
        while(l1-- > 0) {
          drawTextOrFont(g, s, i + (l1 < 2 ? -l : l), j + (l1 % 2 == 0 ? -l : l), k);
        }
      } else {
        drawTextOrFont(g, s, i - l, j + l, k);
      }
      g.setColor(i1);
      drawTextOrFont(g, s, i, j, k);
      g.setColor(k1);
    } else {
      drawStyledText(g, s, i, j, k, true);
    }
  }

  public void scrollMessage(Graphics g, String s) {
    int j;

    // Config 1253 set to zero turns the message off.
    if(GameConfig.getValue(1253) == 0) return;

    if(measureText(s, false) > GameConfig.getValue(1256) - GameConfig.getValue(1652)) {
      // Text wider than config 1256 minus 1652 scrolls: past the right edge it restarts at minus
      // its own width, then moves config 1650 per call.
      if(distance >= getWidth()) {
        distance = -measureText(s, false);
      }
      distance += GameConfig.getValue(1650);
    } else {
      distance = GameConfig.getValue(1652);
    }

    // load vertical position for the text from settings
    j = GameConfig.getValue(1651);
    // Anchor 20 is TOP | LEFT.
    drawOutlinedText(g, s, distance, j, 20, 1, readColor(1000), 0, false);
  }

  /**
   * Draws menuLabels as a centered rounded panel with the cursor row highlighted, then clears
   * allowInput.
   */
  public void drawMenu2(Graphics g)
  {
    // Row height is the base char width plus 4 plus config 1720 padding.
    int i = getBaseCharWidth() + 2 * 2 + GameConfig.getValue(1720);
    int j = (getHeight() - menuLabels.length * i >> 1) - GameConfig.getValue(1720);
    int k = getWidth() >> 1;
    int l = measureText(menuLabels[cursor], false);
    // Panel width comes from config 1440.
    l = GameConfig.getValue(1440);
    int i1 = menuLabels.length;
    g.setColor(readColor(1012)); // round rectangle
    g.fillRoundRect(k - (l >> 1), j - 5, l, i1 * i + 5 * 2, 5 * 2, 5 * 2);
    g.setColor(readColor(1008));  // frame color
    g.drawRoundRect(k - (l >> 1) + 2, j - 3, l - 2 * 2, i1 * i + 3 * 2, 5 * 2, 5 * 2);

    while(i1-- > 0) {
      if(cursor == i1) {
        g.setColor(readColor(1008)); // selection background color
        g.fillRoundRect(k - (l >> 1) + 2 * 2, j + i1 * i - 1, l - 2 * 2 * 2, i - 1, 5, 5);
        g.setColor(readColor(1000)); // text color on selection
      } else {
        g.setColor(readColor(1008));   // text color when not selected
      }
      // Anchor 17 is TOP | HCENTER, centering each label on k.
      drawTextOrFont(g, menuLabels[i1], k, j + i1 * i, 17);
    }
    allowInput = false;
  }

  /**
   * Each call builds a new 2x2 grid of 1 and sets the cells cleared by kind to -1; unlisted kinds,
   * such as 0x86 and 0x87, keep all four.
   */
  public int[][] getPattern(byte kind) {
    int[][] pattern = {
      {1, 1},
      {1, 1},
    };
    switch (kind) {
    case 0x14:
      pattern[0][1] = -1;
      pattern[1][0] = -1;
      break;
    case 0x25:
      pattern[0][1] = -1;
      pattern[1][0] = -1;
      pattern[1][1] = -1;
      break;
    case 0x32:
      pattern[1][0] = -1;
      break;
    case 0x43:
      pattern[1][0] = -1;
      pattern[1][1] = -1;
      break;
    case 0x54:
      pattern[0][0] = -1;
      pattern[0][1] = -1;
      break;
    case 0x65:
      pattern[0][0] = -1;
      break;
    case 0x72:
      pattern[0][0] = -1;
      pattern[0][1] = -1;
      pattern[1][1] = -1;
      break;
    // Codes above 0x7F need the byte cast to match a byte switch.
    case (byte)0x91:
      pattern[0][1] = -1;
      pattern[1][1] = -1;
      break;
    case (byte)0xB0:
      pattern[0][0] = -1;
      pattern[0][1] = -1;
      pattern[1][0] = -1;
      pattern[1][1] = -1;
      break;
    case (byte)0xC0:
      pattern[0][0] = -1;
      pattern[1][0] = -1;
      break;
    case (byte)0x83:
      pattern[0][0] = -1;
      pattern[1][1] = -1;
      break;
    }
    return pattern;
  }

  // packs four consecutive config values into one ARGB color
  public int readColor(int poi)
  {
    // Each value should lie in 0..255; a larger one spills into the next byte through OR.
    return ((GameConfig.getValue(poi)) << 24) | ((GameConfig.getValue(poi + 1)) << 16) | ((GameConfig.getValue(poi + 2)) << 8) | ((GameConfig.getValue(poi + 3)));
  }
}
