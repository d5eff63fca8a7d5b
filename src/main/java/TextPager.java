/*
 * Shows a mission's text lines page by page with a typewriter-style reveal, using the menu
 * screen's layout values (pageLines, columns, lineHeight) and its wave painting. loadMission
 * resets the position and records each line's length. Each paint calls drawPage, which draws every
 * row that scrollPos has reached and then advances scrollPos. handleInput uses the same scrollPos
 * cap, pageLines*(columns-2), to skip to the end of the page, turn to the next page or leave by
 * setting game.screenState; pendingReturn picks whether leaving goes to state 1 or to state 3 with
 * a redraw.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class TextPager {
    public MenuScreen board;
    public GameCanvas game;
    public short missionIndex = 0;
    public char[][] textLines;
    public int lineCount;
    public int[] lineLengths;
    
    public int scrollPos = 0;
    public int pageCount = 0;
    public int pageIndex = 0;
    public boolean pendingReturn = false;
    
    public TextPager (GameCanvas game) {
        this.game = game;
        board = game.menu;
    }
    
    public void paint (Graphics g) {
        drawPage (g);
        board.paintWaves (g);
    }
    
    public void handleInput () {
        // Action 110 leaves at once to state 1 and queues menu action code 3 with the menu's
        // selected item as its parameter.
        if (game.pressedAction == 110) {
            pendingReturn = false;
            game.screenState = 1;
            board.actionParam = board.selected;
            board.actionCode = 3;
        } else if (game.pressedAction == 114) {
            if (!pendingReturn) {
                game.screenState = 3;
                game.pendingRedraw = true;
            } else {
                pendingReturn = false;
                game.screenState = 1;
            }
        }
        // advance: finish the current page first, then turn to the next one, then leave
        if (game.pressedAction == Canvas.FIRE || game.pressedAction == 108 || game.pressedAction == Canvas.DOWN) {
            // The first press only completes the current page's reveal by jumping scrollPos to the
            // cap; a later press acts on the page.
            if (scrollPos < board.pageLines * (board.columns - 2)) {
                scrollPos = board.pageLines * (board.columns - 2);
            } else {
                // Turning is allowed while pageIndex < pageCount, so pageIndex runs 0..pageCount;
                // with 20 lines and 8 per page that is pages 0, 1 and 2.
                if (pageIndex < pageCount) {
                    scrollPos = 0;
                    pageIndex++;
                } else {
                    if (!pendingReturn) {
                        game.screenState = 3;
                        game.pendingRedraw = true;
                        
                    } else {
                        pendingReturn = false;
                        game.screenState = 1;
                    }
                }
            }
        }
        // Clearing the action to -100 keeps the same key from being handled again on the next
        // call.
        game.pressedAction = -100;
    }

    public void loadMission (int missionNo) {
        // Mission 30 shows the text of mission 10.
        if (missionNo == 30) missionNo = 10;
        missionIndex = (short)missionNo;
        // The old arrays are dropped before System.gc() so their memory can be reclaimed before
        // new ones are allocated.
        textLines = null;
        lineLengths = null;
        System.gc();
        
        scrollPos = 0;
        pageIndex = 0;
        lineCount = Texts.screenTexts[missionNo].length;
        pageCount = lineCount / board.pageLines;
        // With no lines, lineLengths stays null; drawPage then never reads it, because index <
        // lineCount fails and scrollPos jumps straight to the cap.
        if (lineCount != 0) {
            lineLengths = new int[lineCount];
            for (int i = 0; i < lineCount; ++i) {
                lineLengths[i] = Texts.screenTexts[missionNo][i].length();
            }
        }
    }
    
    public void drawPage(Graphics g) {
        g.setColor (board.selectedColor);
        int index;
        for (int ay = 0; ay < board.pageLines + 2; ++ay) {
            // Row ay is drawn once scrollPos passes (ay-1)*columns, so rows 0 and 1 show at once
            // and later rows appear as the reveal advances.
            if ((ay - 1) * board.columns < scrollPos && ay + pageIndex * board.pageLines < lineCount) {
                // Missions below 10 are drawn left-aligned at x=1; the others are centred at x=64
                // and offset by the current page.
                if (missionIndex < 10) {
                    g.drawString (Texts.screenTexts[missionIndex][ay], 1, ay * (board.lineHeight - 1) + 2, 0);
                } else {
                    g.drawString (Texts.screenTexts[missionIndex][ay + pageIndex * board.pageLines], 128 / 2, ay * (board.lineHeight - 1) + 2, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
        // reveal the text progressively, skipping past the end of short lines
        if (scrollPos < board.pageLines * (board.columns - 2)) {
            index = scrollPos / (board.columns - 2);
            index += pageIndex * (board.pageLines - 1);
            
            // l is scrollPos modulo (columns-2), the position within the current line; with 18
            // usable columns and scrollPos 23, l is 5 and k is 13.
            final int l = scrollPos - (scrollPos / (board.columns - 2)) * (board.columns - 2);
            final int k = (board.columns - 2) - l;
            if (index < lineCount) {
                // Once l is past the line's length, the reveal jumps k to the next line's start
                // (23 becomes 36 for a 3-character line); otherwise it advances 5 characters per
                // frame.
                if (l > lineLengths[index]) {
                    scrollPos += k;
                } else {
                    scrollPos += 5;
                }
            } else {
                scrollPos = board.pageLines * (board.columns - 2);
            }
        } else {
            scrollPos = board.pageLines * (board.columns - 2);
        }
    }
}
