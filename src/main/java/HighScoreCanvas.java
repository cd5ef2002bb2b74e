/*
 * Shows and stores a five-entry high-score table in the record store "score_send", and lets the
 * player enter a name when a new score places in the table. The constructor loads the table, or
 * creates 13 records on first run: the player name, the user code, five name/score pairs and a
 * length record. openWithScore or openScreen starts a thread whose run loop repaints about every
 * 100 ms and acts on the key that keyPressed last stored. Mode 0 pages through the table, and mode
 * 1 is the name-entry screen. commandAction returns from the name form to this canvas.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class HighScoreCanvas extends FullCanvas implements Runnable,
        CommandListener {

    /**
     * Each table row takes this many pixels; 4 of them are left as a gap below each row's box.
     */
    public int rowHeight = 40;
    public Display display;
    public Displayable previousScreen;
    public TextField nameField;
    public String playerName;
    /**
     * Saved as record 2 and counted in the length record, but otherwise only written.
     */
    public String userCode = "123456";
    /**
     * The score passed to openWithScore, kept until mode 1 saves it.
     */
    public int pendingScore;
    public boolean running = true;
    public int screenWidth, screenHeight;
    /**
     * One-based table position the pending score will take; names.length + 1 means the score does
     * not place.
     */
    public int insertIndex;
    public int panelColor = 0xCBD8F2;
    public int maxEntries = 5;
    public String[] names = new String[maxEntries];
    public String[] scores = new String[maxEntries];
    public Command okCommand = new Command("OK", Command.BACK, 1);
    public Command cancelCommand = new Command("Cancel", Command.BACK, 1);
    public Form inputForm;
    public int lastGameAction;
    public int lastKeyCode;
    public int visibleRows = 0;
    public int selectedIndex = 0;
    public int currentPage = 0;
    public int tick = 0;
    /**
     * 0 shows the table, 1 shows name entry; run resets the page and selection whenever this
     * changes.
     */
    public int mode;
    public Font fontReference = Font.getDefaultFont();

    public HighScoreCanvas(Display display, Displayable previousScreen) {
        this.display = display;
        this.previousScreen = previousScreen;
        screenWidth = 176;
        screenHeight = 208;
        // With the fixed 208-pixel height this gives (208 - 40) / 40 = 4 rows, so the five entries
        // fill page 0 (entries 0-3) and page 1 (entry 4).
        visibleRows = (screenHeight - 40) / rowHeight;
        if (visibleRows == 0) {
            visibleRows = 1;
        }
        try {
            // Record layout: 1 is the player name, 2 the user code, 3 + 2i and 4 + 2i the name and
            // score of entry i, and 13 the length record.
            RecordStore rstore = RecordStore.openRecordStore("score_send", true);
            byte[] b = null;
            int count = rstore.getNumRecords();
            if (count <= 0) {
                playerName = "YourName";
                b = playerName.getBytes();
                rstore.addRecord(b, 0, b.length);
                b = userCode.getBytes();
                rstore.addRecord(b, 0, b.length);
                for (int i = 0; i < names.length; i++) {
                    names[i] = "empty";
                }
                for (int i = 0; i < scores.length; i++) {
                    scores[i] = "0";
                }
                for (int i = 0; i < names.length; i++) {
                    b = names[i].getBytes();
                    rstore.addRecord(b, 0, b.length);
                    b = scores[i].getBytes();
                    rstore.addRecord(b, 0, b.length);
                }
                // Last record holds the stored lengths of all string records
                b = new byte[names.length * 2 + 2];
                b[0] = (byte) playerName.length();
                b[1] = (byte) userCode.length();
                for (int i = 0; i < names.length; i++) {
                    b[2 + i * 2] = (byte) names[i].length();
                    b[2 + i * 2 + 1] = (byte) scores[i].length();
                }
                rstore.addRecord(b, 0, b.length);
            } else {
                // Record names.length * 2 + 3 is the length record (13 for five entries); each
                // string record is cut to its stored length.
                byte[] lengths = rstore.getRecord(names.length * 2 + 3);
                byte nameLength = lengths[0];
                b = rstore.getRecord(1);
                playerName = new String(b);
                playerName = playerName.substring(0, nameLength);
                b = rstore.getRecord(2);
                for (int i = 0; i < names.length; i++) {
                    b = rstore.getRecord(3 + i * 2);
                    names[i] = new String(b);
                    names[i] = names[i].substring(0, lengths[2 + i * 2]);
                    b = rstore.getRecord(3 + i * 2 + 1);
                    scores[i] = new String(b);
                    scores[i] = scores[i].substring(0, lengths[2 + i * 2 + 1]);
                }
            }
            rstore.closeRecordStore();
        } catch (Exception ex) {
            // A store that cannot be read shows the empty table.
            playerName = "YourName";
            for (int i = 0; i < names.length; i++) {
                names[i] = "empty";
                scores[i] = "0";
            }
        }
    }

    /**
     * The thread is started before the mode is set, so run may first see mode 0; its mode-change
     * check then resets the page and selection.
     */
    public final void openWithScore(int type, int score) {
        selectedIndex = 0;
        currentPage = 0;
        tick = 0;
        mode = 0;
        pendingScore = score;
        running = true;
        new Thread(this).start();
        insertIndex = names.length + 1;
        // Scanning from the bottom entry upward, the last hit is the highest place the score
        // beats; e.g. scores 500,400,300,200,100 and score 350 stop at insertIndex 3.
        for (int i = names.length; i > 0; i--) {
            if (score > Integer.parseInt(scores[i - 1])) {
                insertIndex = i;
            }
        }
        if (insertIndex != names.length + 1) {
            mode = 1;
            currentPage = 0;
        } else {
            mode = 0;
        }
        display.setCurrent(this);
    }

    public final void openScreen(int type) {
        selectedIndex = 0;
        currentPage = 0;
        tick = 0;
        mode = 0;
        running = true;
        new Thread(this).start();
        display.setCurrent(this);
    }

    /**
     * Mode 0 draws the visible page of rows with bobbing page arrows and a Cancel button; mode 1
     * draws the name box, white while it is selected, with OK and Cancel buttons.
     */
    public final void paint(Graphics g) {
        g.setColor(0x8396C3);
        g.fillRect(0, 0, screenWidth, screenHeight + 20);
        g.setColor(0);
        switch (mode) {
            case 0: {
                // Only entries of the current page are drawn, each offset by its position on the
                // page, so page 1 draws entry 4 in the top slot.
                for (int i = currentPage * visibleRows; i < maxEntries && i < currentPage
                        * visibleRows + visibleRows; i++) {
                    g.setColor(panelColor);
                    g.fillRect(5, 12 + (i - currentPage * visibleRows) * rowHeight,
                            screenWidth - 10, rowHeight - 4);
                    g.setColor(0x122C71);
                    g.drawRect(5, 12 + (i - currentPage * visibleRows) * rowHeight,
                            screenWidth - 10, rowHeight - 4);
                    g.setColor(0);
                    g.drawString((i + 1) + "", 8, 19
                            + (i - currentPage * visibleRows) * rowHeight,
                            Graphics.LEFT | Graphics.TOP);
                    g.setColor(0);
                    g.drawString(names[i], screenWidth / 2 + 7, 14
                            + (i - currentPage * visibleRows) * rowHeight,
                            Graphics.HCENTER | Graphics.TOP);
                    g.drawString(scores[i], screenWidth / 2 + 7, 12 + rowHeight
                            / 2 + (i - currentPage * visibleRows) * rowHeight,
                            Graphics.HCENTER | Graphics.TOP);
                }
                if (currentPage > 0) {
                    drawArrow(screenWidth / 2, 3 + tick % 3, g, true);
                }
                // 4 / visibleRows is the last page index, which is 1 when four rows fit.
                if (currentPage < 4 / visibleRows) {
                    // With four rows the down arrow sits at 4 * 40 + 16 = 176, just under the last
                    // row, and bobs upward as tick cycles through 0-2.
                    drawArrow(screenWidth / 2, visibleRows * rowHeight + 16 - tick % 3, g,
                            false);
                }
                drawButton(screenWidth - 25, screenHeight - 22, "Cancel",
                        true, g);
            }
                break;
            case 1: {
                g.drawString("High score", 20, 10, Graphics.LEFT
                        | Graphics.TOP);
                g.drawString("Input name:", 20, 30, Graphics.LEFT
                        | Graphics.TOP);
                if (selectedIndex == 0) {
                    g.setColor(0xF8F8F8);
                    g.fillRect(5, 50, screenWidth - 10, 20);
                } else {
                    g.setColor(panelColor);
                    g.fillRect(5, 50, screenWidth - 10, 20);
                }
                drawButton(25, screenHeight - 22, "OK", true, g);
                drawButton(screenWidth - 25, screenHeight - 22, "Cancel", true, g);
                g.setColor(0);
                g.drawString(playerName, screenWidth / 2, 50, Graphics.HCENTER
                        | Graphics.TOP);
            }
                break;
        }
        g.setColor(0x122C71);
        g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
        g.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
    }

    /**
     * The button is centred on centerX and is as wide as the label plus 4 pixels; its white
     * outline starts one pixel above the filled box.
     */
    public final void drawButton(int centerX, int centerY, String text,
            boolean isOnly, Graphics g) {
        int buttonWidth = fontReference.stringWidth(text) + 4;
        g.setColor(0x122C71);
        g.fillRect(centerX - buttonWidth / 2, centerY - 1, buttonWidth, 20);
        g.setColor(0xFFFFFF);
        g.drawRect(centerX - buttonWidth / 2, centerY - 2, buttonWidth, 20);
        g.drawString(text, centerX, centerY, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Only the latest key is kept; run acts on it once per tick and then clears it, so a key
     * pressed between ticks replaces any earlier one.
     */
    public final void keyPressed(int keyCode) {
        lastGameAction = getGameAction(keyCode);
        lastKeyCode = keyCode;
    }

    public final void run() {
        int previousMode = 0;
        while (running) {
            tick++;
            if (previousMode != mode) {
                selectedIndex = 0;
                currentPage = 0;
            }
            repaint();
            serviceRepaints();
            previousMode = mode;
            // The game-action values are the MIDP Canvas constants: 1 UP, 6 DOWN, 2 LEFT, 5 RIGHT
            // and 8 FIRE.
            switch (mode) {
                case 0: {
                    if (lastGameAction == 1) {
                        if (currentPage > 0) {
                            currentPage--;
                        }
                    }
                    if (lastGameAction == 6) {
                        if (currentPage < 4 / visibleRows) {
                            currentPage++;
                        }
                    }
                    // Key code -7 is the key under the Cancel button drawn at bottom right; it
                    // stops this loop and returns to the previous screen.
                    if (lastKeyCode == -7) {
                        running = false;
                        display.setCurrent(previousScreen);
                    }
                }
                    break;
                case 1: {
                    // There are only two selectable items, so LEFT and RIGHT both just toggle
                    // between them.
                    if (lastGameAction == 5) {
                        selectedIndex = (selectedIndex + 1) % 2;
                    }
                    if (lastGameAction == 2) {
                        selectedIndex = (selectedIndex + 1) % 2;
                    }
                    // Cancel on the entry screen returns to the table without saving the score.
                    if (lastKeyCode == -7) {
                        mode = 0;
                    }
                    // Key code -6 matches the OK button at bottom left. Entries from insertIndex
                    // downward shift one place and the last one drops out; e.g. insertIndex 3
                    // moves entry 3 to 4 and entry 2 to 3, then writes the new score into entry 2.
                    if (lastKeyCode == -6) {
                        byte[] b = null;
                        for (int i = names.length - 1; i >= insertIndex; i--) {
                            names[i] = names[i - 1];
                            scores[i] = scores[i - 1];
                        }
                        names[insertIndex - 1] = playerName;
                        scores[insertIndex - 1] = pendingScore + "";
                        try {
                            // Every record is rewritten in place, so the store must already hold
                            // the 13 records that the constructor creates.
                            RecordStore rstore = RecordStore.openRecordStore(
                                    "score_send", true);
                            rstore.getNumRecords();
                            b = playerName.getBytes();
                            rstore.setRecord(1, b, 0, b.length);
                            b = userCode.getBytes();
                            rstore.setRecord(2, b, 0, b.length);
                            for (int i = 0; i < names.length; i++) {
                                b = names[i].getBytes();
                                rstore.setRecord(3 + i * 2, b, 0, b.length);
                                b = scores[i].getBytes();
                                rstore.setRecord(4 + i * 2, b, 0, b.length);
                            }
                            b = new byte[names.length * 2 + 2];
                            b[0] = (byte) playerName.length();
                            b[1] = (byte) userCode.length();
                            for (int i = 0; i < names.length; i++) {
                                b[2 + i * 2] = (byte) names[i].length();
                                b[2 + i * 2 + 1] = (byte) scores[i].length();
                            }
                            // 2 + names.length * 2 + 1 is record 13, the same length record that
                            // the constructor reads.
                            rstore.setRecord(2 + names.length * 2 + 1, b, 0,
                                    b.length);
                            rstore.closeRecordStore();
                        } catch (Exception e) {
                            Alert alert = new Alert("Error!", "The score could not be saved.",
                                    null, null);
                            alert.setTimeout(2000);
                            display.setCurrent(alert);
                        }
                        // Switching back to mode 0 makes the next tick reset the page, so the
                        // updated table opens at its top.
                        mode = 0;
                    }
                    if (lastGameAction == 8) {
                        // FIRE opens a form whose text field holds at most 8 characters; this loop
                        // keeps running behind it, and commandAction brings the canvas back.
                        nameField = new TextField("Name:", playerName, 8, 0);
                        inputForm = new Form("Input name");
                        inputForm.append(nameField);
                        inputForm
                                .append("NAME consists of less than 8 English letters or numbers. \n");
                        inputForm.addCommand(cancelCommand);
                        inputForm.addCommand(okCommand);
                        display.setCurrent(inputForm);
                        inputForm.setCommandListener(this);
                    }
                }
                    break;
            }
            lastGameAction = 0;
            lastKeyCode = 0;
            try {
                Thread.sleep(100);
            } catch (Exception exception) {
            }
        }
        // The flag is set again after the loop ends, so running is already true when the next open
        // starts a new thread.
        running = true;
    }

    /**
     * A name is accepted only if it is non-empty and every character is an ASCII digit or letter
     * (48-57, 97-122, 65-90); otherwise an alert is shown over the form for two seconds.
     */
    public final boolean validateName() {
        String s = nameField.getString();
        boolean isValid = true;
        if (s.length() == 0) {
            isValid = false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!((c >= 48 && c <= 57) || (c >= 97 && c <= 122) || (c >= 65 && c <= 90))) {
                isValid = false;
            }
        }
        if (!isValid) {
            Alert alert = new Alert(
                    "Error!",
                    "USER NAME shoul only consist of English letters or numbers. Please input your user name again.",
                    null, null);
            alert.setTimeout(2000);
            display.setCurrent(alert);
        }
        return isValid;
    }

    /**
     * OK with an invalid name returns early, so the form stays up for another try; OK with a valid
     * name or Cancel drops the form and shows this canvas again.
     */
    public final void commandAction(Command c, Displayable s) {
        if (c == okCommand) {
            if (!validateName()) {
                return;
            }
            playerName = nameField.getString();
            display.setCurrent(this);
            inputForm = null;
        } else if (c == cancelCommand) {
            display.setCurrent(this);
            inputForm = null;
        }
    }

    /**
     * Draws a four-row triangle with its tip at (x, y): the up arrow widens downward from the tip,
     * and the down arrow is its mirror, widening upward.
     */
    public final void drawArrow(int x, int y, Graphics g, boolean up) {
        if (up) {
            g.fillRect(x + 0, y + 0, 1, 1);
            g.fillRect(x - 1, y + 1, 3, 1);
            g.fillRect(x - 1, y + 2, 3, 1);
            g.fillRect(x - 2, y + 3, 5, 1);
        } else {
            g.fillRect(x + 0, y + 0, 1, 1);
            g.fillRect(x - 1, y - 1, 3, 1);
            g.fillRect(x - 1, y - 2, 3, 1);
            g.fillRect(x - 2, y - 3, 5, 1);
        }
    }
}
