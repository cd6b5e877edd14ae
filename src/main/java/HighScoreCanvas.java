/*
 * Keeps five local high-score tables of nine rows each, and lets the player type a name, and for
 * online entry a password, with a letter wheel, keys or touch. It also shows status screens while
 * a score is checked or sent. The constructor loads every table from its own record store.
 * insertScore places a new score and opens name entry, and keyPressed and pointerPressed then move
 * between numbered states through setState. Each row is spread over parallel per-table arrays
 * indexed by tableIndex and selectedRow, which saveRecords and loadRecords write and read in one
 * fixed order. The static helpers at the end hand these arrays, the edit buffers, setState and the
 * two HTTP requests to other classes in the package.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Meaning of state, as paint and run use it: 0 is name entry and 1 is name plus password entry,
 * both with a blinking caret. 2 is the table view. 3, 5 and 8 show wrapped text over a moving bar.
 * 4, 6 and 7 show text with an OK right command. -1 matches no case, so nothing is drawn for it.
 */
public final class HighScoreCanvas extends Canvas implements Runnable {
    /**
     * Counts the filled rows of the current table, from 0 to 9.
     */
    private int countFilled()
    {
        int count, row;
        count = 0;
        for(row = 8; row >= 0; row--)
            if(filled[tableIndex][row])
                count++;

        return count;
    }

    public final boolean canInsert(int score)
    {
        // Refuses a score of zero or less. Refuses a score that does not beat the last row while
        // four or more rows are filled. Example: points[8]=100 with 5 rows filled rejects 50 and
        // accepts 101. With only 3 rows filled, any positive score passes.
        if(points[tableIndex][8] >= score && countFilled() >= 4 || score <= 0)
            return false;
        return true;
    }

    /**
     * Every field first gets a default, then the try block fills them from the arguments. If any
     * step throws, construction ends silently with the values set up to that point.
     */
    public HighScoreCanvas(String id, Renderer renderer, Font textFont, int leftKey, int rightKey, int x, int y, int width, 
            int height, int screenWidth, int screenHeight)
    {
        super.setFullScreenMode(true);
        gameId = null;
        thread = null;
        font = null;
        lines = null;
        screen = null;
        nameText = new StringBuffer();
        passwordText = new StringBuffer();
        cursorVisible = false;
        pendingChar = null;
        activeField = 0;
        tableIndex = 0;
        caretPos = 0;
        selectedRow = 0;
        tableCount = 0;
        leftKeyCode = 0;
        rightKeyCode = 0;
        headerHeight = 0;
        fieldY = 0;
        labelTextX = 0;
        fieldTextY = 0;
        labelX = 0;
        valueWidth = 0;
        rowY = 0;
        inputTextX = 0;
        rowTextY = 0;
        inputX = 0;
        inputWidth = 0;
        state = 0;
        canvasWidth = 0;
        canvasHeight = 0;
        blinkPhase = 0;
        clipX = 0;
        clipY = 0;
        clipWidth = 0;
        highlightColor = 0xffffff;
        cellSize = 0;
        tableX = 0;
        tableY = 0;
        tableWidth = 0;
        tableHeight = 0;
        leftCommandText = 0;
        stepWidth = 0;
        pointerKey = -99;
        lastKeyTime = 0L;
        keypadLetters = (new String[] {
            "Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P", 
            "A", "S", "D", "F", "G", "H", "J", "K", "L", "Z", 
            "X", "C", "V", "B", "N", "M", " "
        });
        scores = null;
        ranks = null;
        filled = null;
        sent = null;
        names = null;
        passwords = null;
        points = null;
        recordIds = null;
        try
        {
            gameId = id;
            screen = renderer;
            font = textFont;
            state = 2;
            tableCount = 5;
            tableX = x;
            tableY = y;
            tableWidth = width;
            tableHeight = height;
            canvasWidth = screenWidth;
            canvasHeight = screenHeight;
            stepWidth = (canvasWidth - 20) / 10;
            leftCommandText = TEXT_BACK;
            // keyPressed compares Math.abs of each incoming code with these, so a soft key matches
            // whether its code arrives positive or negative.
            leftKeyCode = Math.abs(leftKey);
            rightKeyCode = Math.abs(rightKey);
            pendingChar = "";
            // Cell size is a tenth of the width, floored to a multiple of 5. Example: width 240
            // gives (240/50)*5 = 20.
            cellSize = (super.getWidth() / 50) * 5;
            recordIds = new int[tableCount];
            scores = new int[tableCount][8 + 1];
            ranks = new int[tableCount][8 + 1];
            filled = new boolean[tableCount][8 + 1];
            sent = new boolean[tableCount][8 + 1];
            names = new String[tableCount][8 + 1];
            passwords = new String[tableCount][8 + 1];
            points = new int[tableCount][8 + 1];
            // Default rows: score -1, rank row+1, name " ", empty password, 0 points, not filled,
            // marked sent. loadRecords overwrites them where a stored record exists.
            for(int i2 = 0; i2 < tableCount; i2++)
            {
                recordIds[i2] = -1;
                for(int l3 = 0; l3 <= 8; l3++)
                {
                    scores[i2][l3] = -1;
                    ranks[i2][l3] = l3 + 1;
                    names[i2][l3] = " ";
                    passwords[i2][l3] = "";
                    points[i2][l3] = 0;
                    filled[i2][l3] = false;
                    sent[i2][l3] = true;
                }

            }

            // loadRecords works on tableIndex, so table 0 loads first and the loop points it at
            // tables 1 to 4 in turn. It is reset to 0 afterwards.
            loadRecords();
            for(int j2 = 1; j2 < tableCount; j2++)
            {
                tableIndex = j2;
                loadRecords();
            }

            tableIndex = 0;
            headerHeight = TowerCanvas.bitmapFont.getHeight() + 6;
            setLabelX(10);
            setFieldY(0);
            setInputX(10);
            setRowY(fieldTextY + headerHeight + TowerCanvas.bitmapFont.getHeight());
            // When there is spare height below the password field, a third of it goes above each
            // field. Example: y+height=300 and rowTextY+headerHeight=150 give gap=50, so the name
            // label moves to y=50.
            if(rowTextY + headerHeight < y + height)
            {
                int gap = ((y + height) - (rowTextY + headerHeight)) / 3;
                setFieldY(gap);
                setRowY((2 * gap + headerHeight) + TowerCanvas.bitmapFont.getHeight());
            }
            // Both input fields take three quarters of the screen width. Example: 240 gives
            // 240-60=180.
            valueWidth = screenWidth - (screenWidth >> 2);
            inputWidth = screenWidth - (screenWidth >> 2);
            // This is the strip the progress bar is clipped to. Example: width 240, height 320 and
            // cellSize 20 give x=22, y=278, width 196, with a height of one cell.
            clipX = cellSize + 2;
            clipY = screenHeight - (cellSize << 1) - 2;
            clipWidth = screenWidth - (cellSize << 1) - 4;
            LetterWheel.updateMaxCharWidth();
            // The wheel's top edge is set three button heights above the screen bottom.
            // pointerPressed uses that band, one button high, as the wheel's touch strip.
            LetterWheel.setOffsetY(Display2.screenHeight - TowerCanvas.buttonHeight() * 3);
            return;
        }
        catch(Exception exception)
        {
            return;
        }
    }

    /**
     * A size change may flip orientation, and paint decides orientation, so the canvas is
     * repainted at once.
     */
    protected final void sizeChanged(int i, int j)
    {
        repaintNow();
    }

    /**
     * Places a score in the current table and opens name entry (state 0) for the new row. The row
     * is prefilled with the static currentName.
     */
    public final void insertScore(int score)
    {
        if(!canInsert(score))
            return;
        setState(0);
        // findInsertRow returns the first row whose points are lower. This needs each table sorted
        // by points from high to low.
        int insertRow = findInsertRow(score);
        // With fewer than four filled rows, one empty row is removed first. Each row after it
        // moves up by one, so row 8 ends up duplicated until its points are zeroed below.
        if(countFilled() < 4)
        {
            int emptyRow;
            // Fewer than four filled rows means at least six empty ones, so this scan from row 8
            // downward stops before index 0.
            for(emptyRow = 8; filled[tableIndex][emptyRow]; emptyRow--);
            for(int row = emptyRow; row < 8; row++)
            {
                scores[tableIndex][row] = scores[tableIndex][row + 1];
                ranks[tableIndex][row] = -1;
                names[tableIndex][row] = names[tableIndex][row + 1];
                passwords[tableIndex][row] = passwords[tableIndex][row + 1];
                points[tableIndex][row] = points[tableIndex][row + 1];
                filled[tableIndex][row] = filled[tableIndex][row + 1];
                sent[tableIndex][row] = sent[tableIndex][row + 1];
            }

            // Zeroing row 8 makes any positive score beat it, so the repeated search always finds
            // a row.
            points[tableIndex][8] = 0;
            insertRow = findInsertRow(score);
        }
        // Once canInsert has passed, row 8 holds fewer points than the score, so a row is always
        // found here.
        if(insertRow != -1)
        {
            // Rows from insertRow to 7 move down one place, and the old row 8 is dropped.
            for(int row = 8 - 1; row >= insertRow; row--)
            {
                scores[tableIndex][row + 1] = scores[tableIndex][row];
                ranks[tableIndex][row + 1] = ranks[tableIndex][row];
                names[tableIndex][row + 1] = names[tableIndex][row];
                passwords[tableIndex][row + 1] = passwords[tableIndex][row];
                points[tableIndex][row + 1] = points[tableIndex][row];
                filled[tableIndex][row + 1] = filled[tableIndex][row];
                sent[tableIndex][row + 1] = sent[tableIndex][row];
            }

            // The new row has no server score (-1), an empty password, and sent=false until a
            // submission marks it.
            scores[tableIndex][insertRow] = -1;
            ranks[tableIndex][insertRow] = insertRow + 1;
            names[tableIndex][insertRow] = currentName;
            passwords[tableIndex][insertRow] = "";
            points[tableIndex][insertRow] = score;
            filled[tableIndex][insertRow] = true;
            sent[tableIndex][insertRow] = false;
            selectedRow = insertRow;
            // Filled rows below the last gap, from the sixth row on, get no rank number
            boolean emptyBelow = false;
            // Example: with all nine rows filled, rows 5 to 8 get rank -1. If row 8 is empty, it
            // gets 9 and every row above it keeps its number.
            for(int row = 8; row >= 0; row--)
            {
                if(row < 5 || emptyBelow || !filled[tableIndex][row])
                    ranks[tableIndex][row] = row + 1;
                else
                    ranks[tableIndex][row] = -1;
                if(!filled[tableIndex][row])
                    emptyBelow = true;
            }

        }
        // The edit buffers start from the new row's name and password, with the caret at the end
        // of the name.
        setEditText(names[tableIndex][selectedRow], passwords[tableIndex][selectedRow], 0);
        leftCommandText = TEXT_OK;
    }

    /**
     * Queues a repaint and blocks until it has been painted, so the screen is current when the
     * call returns.
     */
    public final void repaintNow()
    {
        super.repaint();
        super.serviceRepaints();
    }

    public final void paint(Graphics g)
    {
        // landscape is static and records the last orientation seen. On a switch, paint calls
        // hideNotify or showNotify itself, which stops the worker thread or restarts it for the
        // current state.
        if(getWidth() > getHeight())
        {
            if(!landscape)
                hideNotify();
            landscape = true;
        } else
        {
            if(landscape)
                showNotify();
            landscape = false;
        }
        if(!landscape)
        {
            switch(state)
            {
            // Name entry screen. State 1 also draws the password field, and the caret is drawn
            // only in the active field while cursorVisible is on.
            case 0: // '\0'
            case 1: // '\001'
            {
                screen.drawBackground(g);
                g.setFont(font);
                g.setColor(0xffffff);
                TowerCanvas.bitmapFont.drawString(g, labelTextX, fieldY, TowerCanvas.instance.texts[0]);
                screen.drawField(g, labelX, fieldTextY, valueWidth, headerHeight);
                TowerCanvas.bitmapFont.drawString(g, labelX + 3, fieldTextY + 3, nameText.toString());
                if(activeField == 0 && cursorVisible)
                {
                    int caretX = labelX + 3 + TowerCanvas.bitmapFont.stringWidth(nameText.toString());
                    g.drawLine(caretX, fieldTextY + 3, caretX, fieldTextY + 3 + TowerCanvas.bitmapFont.getHeight());
                }
                if(state == 1)
                {
                    g.setFont(font);
                    g.setColor(0xffffff);
                    TowerCanvas.bitmapFont.drawString(g, inputTextX, rowY, TowerCanvas.instance.texts[TEXT_ENTER_PASS]);
                    screen.drawField(g, inputX, rowTextY, inputWidth, headerHeight);
                    TowerCanvas.bitmapFont.drawString(g, inputX + 3, rowTextY + 3, passwordText.toString());
                    if(activeField == 1 && cursorVisible)
                    {
                        int caretX = inputX + 3 + TowerCanvas.bitmapFont.stringWidth(passwordText.toString());
                        g.drawLine(caretX, rowTextY + 3, caretX, rowTextY + 3 + TowerCanvas.bitmapFont.getHeight());
                    }
                }
                screen.drawLeftCommand(g, TowerCanvas.instance.texts[TEXT_OK]);
                // With text in the active field the right soft key deletes a character, so it is
                // labelled Clear. When the field is empty it leaves, so it is labelled Back.
                screen.drawRightCommand(g, TowerCanvas.instance.texts[caretPos != 0 ? TEXT_CLEAR : TEXT_BACK]);
                LetterWheel.drawWheel(g);
                return;
            }

            case 2: // '\002'
            {
                screen.drawBackground(g);
                System.out.println("kreslim score table");
                // Rank numbers are right-aligned in a column as wide as "999" plus 3 pixels of
                // padding on each side. Names start after that column.
                int rowHeight = TowerCanvas.bitmapFont.getHeight() + 6;
                int nameX = 3 + TowerCanvas.bitmapFont.stringWidth("999") + 3;
                int scroll = 0;
                // Scroll the table up so the selected row stays visible
                if(rowHeight * (selectedRow + 1) > tableHeight)
                    scroll += tableHeight - rowHeight * (selectedRow + 1);
                if(scroll > 0)
                    System.out.println("sipkaaa");
                // Example: rowHeight 20, tableHeight 100 and selectedRow 6 give scroll = 100-140 =
                // -40. The origin moves up 40 and the clip starts at y=40 in table coordinates, so
                // rows 2 to 6 show.
                g.translate(tableX, tableY + scroll);
                g.setFont(font);
                g.setClip(0, -scroll, tableWidth, tableHeight);
                boolean gapDrawn = false;
                // Points are right-aligned 6 pixels inside the table's right edge.
                int pointsRight = tableWidth - 3 - 3;
                int row = 0;
                do
                {
                    if(row >= 8 + 1)
                        break;
                    int rowTop = row * rowHeight;
                    // ranks only ever hold row+1 or -1, so this only catches a following row with
                    // rank -1. The first such row is replaced by a "..." row. Example: ranks 1 to
                    // 5 then -1: rows 0 to 3 draw normally, row 4 draws as "...", and rows 5 to 8
                    // draw without rank numbers.
                    if(gapDrawn || row >= 8 || ranks[tableIndex][row + 1] != -1 && ranks[tableIndex][row + 1] <= ranks[tableIndex][row] + 1)
                    {
                        screen.drawRow(g, rowTop, tableWidth, rowHeight, row == selectedRow);
                        String pointsText = String.valueOf(points[tableIndex][row]);
                        int pointsWidth = TowerCanvas.bitmapFont.stringWidth(pointsText);
                        if(ranks[tableIndex][row] != -1)
                        {
                            String rankText = String.valueOf(ranks[tableIndex][row]);
                            TowerCanvas.bitmapFont.drawString(g, nameX - 3 - TowerCanvas.bitmapFont.stringWidth(rankText), rowTop + 3, rankText);
                        }
                        String name = names[tableIndex][row];
                        // The name gets the width left between the rank column and the
                        // right-aligned points.
                        int nameRoom = (pointsRight - pointsWidth) - nameX;
                        int nameLength = name.length();
                        int cut = 0;
                        // Shorten the name with "..." until it fits, else keep its first three chars
                        do
                        {
                            if(cut >= nameLength)
                                break;
                            String shortened = name.substring(0, nameLength - cut);
                            if(cut > 0)
                                shortened = shortened.concat("...");
                            if(TowerCanvas.bitmapFont.stringWidth(shortened) < nameRoom)
                            {
                                name = shortened;
                                break;
                            }
                            cut++;
                        } while(true);
                        // An empty name leaves the loop at once with cut=0=nameLength, so the name
                        // stays empty. A name that fits at no length is cut to its first three
                        // characters without "...".
                        if(cut == nameLength)
                            name = name.substring(0, nameLength >= 3 ? 3 : nameLength);
                        TowerCanvas.bitmapFont.drawString(g, nameX, rowTop + 3, name);
                        TowerCanvas.bitmapFont.drawString(g, pointsRight - TowerCanvas.bitmapFont.stringWidth(pointsText), rowTop + 3, pointsText);
                    } else
                    {
                        screen.drawRow(g, rowTop, tableWidth, rowHeight, row == selectedRow);
                        TowerCanvas.bitmapFont.drawString(g, nameX, rowTop + 3, "...");
                        gapDrawn = true;
                    }
                    row++;
                } while(true);
                // Undoes the translation and resets the clip to the full canvas, so the command
                // bar is not clipped by the table area.
                g.translate(-tableX, -tableY - scroll);
                g.setClip(0, 0, canvasWidth, canvasHeight);
                screen.drawLeftCommand(g, TowerCanvas.instance.texts[leftCommandText]);
                return;
            }

            // Status screens with a bar of alternating filled cells. run() shifts the bar by
            // advancing blinkPhase.
            case 3: // '\003'
            case 5: // '\005'
            case 8: // '\b'
            {
                screen.drawBackground(g);
                drawScoreLines(g);
                g.setClip(clipX, clipY, clipWidth, cellSize);
                // Moving checkered progress bar
                int fill = 1;
                g.setColor(highlightColor);
                // Cells alternate filled and empty, so the pattern repeats every two cells.
                // blinkPhase wraps at 2*cellSize, which keeps the scroll seamless.
                for(int cell = 0; cell <= canvasWidth / cellSize; cell++)
                {
                    if(fill != 0)
                        g.fillRect(cellSize * cell + blinkPhase, clipY, cellSize, cellSize);
                    fill = fill == 0 ? 1 : 0;
                }

                break;
            }

            // Status screens that wait for the right soft key. keyPressed decides where each one
            // leads.
            case 4: // '\004'
            case 6: // '\006'
            case 7: // '\007'
                screen.drawBackground(g);
                drawScoreLines(g);
                screen.drawRightCommand(g, TowerCanvas.instance.texts[TEXT_OK]);
                return;

            default:
                break;
            }
            return;
        }
        // Landscape orientation is not supported: show a warning image instead
        if(TowerCanvas.cachedImage == null)
            try
            {
                // The warning image is loaded once into the shared static cache. If loading fails,
                // the cache stays null and only the black screen is drawn.
                TowerCanvas.cachedImage = Image.createImage("/warning_landscape.png");
            }
            catch(IOException ioexception)
            {
                (new StringBuffer()).append("Exception :").append(ioexception).toString();
            }
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xffffff);
        if(TowerCanvas.cachedImage != null)
            g.drawImage(TowerCanvas.cachedImage, (getWidth() - TowerCanvas.cachedImage.getWidth()) >> 1, (getHeight() - TowerCanvas.cachedImage.getHeight()) >> 1, 0);
    }

    /**
     * Draws the entries of lines centred, one font height apart from y=20, leaving out the last
     * two entries. State 8 adds two "0" entries after its text, so only that text shows.
     */
    private void drawScoreLines(Graphics g)
    {
        int i = 20;
        g.setColor(TowerCanvas.textColor);
        for(int j = 0; j < lines.size() - 2;j++)
        {
            // Shift binds looser than minus, so x is (canvasWidth - textWidth) / 2.
            TowerCanvas.bitmapFont.drawString(g, canvasWidth - TowerCanvas.bitmapFont.stringWidth((String)lines.elementAt(j)) >> 1, i, (String)lines.elementAt(j));
            i += TowerCanvas.bitmapFont.getHeight();
        }

    }

    /**
     * Stores the label's y and puts the name field one font height below it.
     */
    public final void setFieldY(int i)
    {
        fieldY = i;
        fieldTextY = fieldY + TowerCanvas.bitmapFont.getHeight();
    }

    /**
     * Stores the field's x, and the label text is indented 3 pixels from it.
     */
    public final void setLabelX(int i)
    {
        labelX = i;
        labelTextX = labelX + 3;
    }

    /**
     * Stores the password label's y, with its field one font height below. On a 480-wide screen
     * taller than 360, everything moves 20 pixels lower.
     */
    public final void setRowY(int i)
    {
        if(Display2.screenWidth == 480 && Display2.screenHeight > 360)
            i += 20;
        rowY = i;
        rowTextY = rowY + TowerCanvas.bitmapFont.getHeight();
    }

    public final void setInputX(int i)
    {
        inputX = i;
        inputTextX = inputX + 3;
    }

    /**
     * Key handling for each state. pointerPressed feeds this same method with soft key and keypad
     * codes, so touch and keys share one path.
     */
    protected final void keyPressed(int keyCode)
    {
        switch(state)
        {
        case 0: // '\0'
        case 1: // '\001'
            // lastKeyTime is reset to 0 on every press, so the 500 ms check below always passes.
            lastKeyTime = 0L;
            if(lastKeyTime + 500L < System.currentTimeMillis())
            {
                // 9999 matches no game action. Soft keys skip getGameAction, so they are never
                // mistaken for a direction.
                int gameAction = 9999;
                if(Math.abs(keyCode) != leftKeyCode && Math.abs(keyCode) != rightKeyCode)
                    gameAction = super.getGameAction(keyCode);
                // The right soft key leaves entry for the table when the caret is at 0, and
                // deletes the last character otherwise.
                if(caretPos == 0 && Math.abs(keyCode) == rightKeyCode)
                {
                    setState(2);
                    repaintNow();
                } else
                if(Math.abs(keyCode) == rightKeyCode)
                {
                    // caretPos always equals the active field's length, so deleting at caretPos-1
                    // removes the last character.
                    switch(activeField)
                    {
                    case 0: // '\0'
                        if(caretPos > 0)
                        {
                            caretPos--;
                            nameText.deleteCharAt(caretPos);
                        }
                        break;

                    case 1: // '\001'
                        if(caretPos > 0)
                        {
                            caretPos--;
                            passwordText.deleteCharAt(caretPos);
                        }
                        break;

                    default:
                        break;
                    }
                } else
                if(gameAction == RIGHT || Math.abs(keyCode) == KEY_NUM6)
                    LetterWheel.nextLetter();
                else
                if(gameAction == LEFT || Math.abs(keyCode) == KEY_NUM4)
                    LetterWheel.previousLetter();
                else
                if(gameAction == FIRE || Math.abs(keyCode) == KEY_NUM5)
                {
                    // Takes the wheel's current letter and appends it to the active field, or
                    // overwrites the last character at the 8-character limit.
                    pendingChar = LetterWheel.currentLetter();
                    appendChar(activeField, true);
                } else
                if(gameAction == DOWN || Math.abs(keyCode) == KEY_NUM8)
                {
                    // Down and up move between the two fields only in state 1. setEditText moves
                    // the caret to the end of the field being entered.
                    if(state == 1 && activeField == 0)
                        setEditText(nameText.toString(), passwordText.toString(), 1);
                } else
                if(gameAction == UP || Math.abs(keyCode) == KEY_NUM2)
                {
                    if(state == 1 && activeField == 1)
                        setEditText(nameText.toString(), passwordText.toString(), 0);
                } else
                if(Math.abs(keyCode) == leftKeyCode)
                {
                    // Left soft key confirms. In state 1 a ScoreSender is built with this canvas
                    // and started. In state 0 the typed name is written into the row, all tables'
                    // shared name is updated and the table is saved.
                    if(state == 1)
                    {
                        currentName = names[tableIndex][selectedRow];
                        (new ScoreSender(this)).start();
                    } else
                    {
                        // State -1 matches no paint or run case, so nothing is drawn while the
                        // name is saved. setState(2) then clears thread, which ends the blink
                        // loop.
                        state = -1;
                        names[tableIndex][selectedRow] = nameText.toString();
                        currentName = names[tableIndex][selectedRow];
                        saveRecords();
                        setState(2);
                        repaintNow();
                    }
                }
            }
            repaintNow();
            lastKeyTime = System.currentTimeMillis();
            repaintNow();
            lastKeyTime = System.currentTimeMillis();
            return;

        // Table view: up and down move the highlighted row within 0 to 8, left and right switch
        // among the five tables, and the left soft key goes back through the renderer.
        case 2: // '\002'
        {
            int gameAction = 9999;
            if(Math.abs(keyCode) != leftKeyCode && Math.abs(keyCode) != rightKeyCode)
                gameAction = super.getGameAction(keyCode);
            if(Math.abs(keyCode) != rightKeyCode)
            {
                if(Math.abs(keyCode) == leftKeyCode)
                {
                    System.out.println("BEHEHEHEHEHEHEHE");
                    screen.goBack();
                    return;
                }
                // Unlike the other checks here, the keypad digits are compared without Math.abs.
                if(gameAction == DOWN || keyCode == KEY_NUM8)
                {
                    if(selectedRow < 8)
                    {
                        selectedRow++;
                        repaintNow();
                    }
                } else
                if(gameAction == UP || keyCode == KEY_NUM2)
                {
                    if(selectedRow > 0)
                    {
                        selectedRow--;
                        repaintNow();
                    }
                } else
                if(gameAction == LEFT)
                {
                    if(tableIndex > 0)
                    {
                        tableIndex--;
                        repaintNow();
                    }
                } else
                if(gameAction == RIGHT && tableIndex < tableCount - 1)
                {
                    tableIndex++;
                    repaintNow();
                }
            }
            break;
        }

        // Right soft key returns to name and password entry, with the password field active.
        case 4: // '\004'
            if(Math.abs(keyCode) == rightKeyCode)
            {
                setState(1);
                setEditText(names[tableIndex][selectedRow], passwords[tableIndex][selectedRow], 1);
                repaintNow();
            }
            break;

        case 6: // '\006'
            if(Math.abs(keyCode) == rightKeyCode)
            {
                setState(2);
                repaintNow();
            }
            break;

        // Right soft key goes on to state 4's screen, and from there a second press returns to
        // password entry.
        case 7: // '\007'
            if(Math.abs(keyCode) == rightKeyCode)
            {
                setState(4);
                repaintNow();
            }
            break;

        default:
            break;
        }
    }

    /**
     * Replaces both edit buffers and puts the caret at the end of the field that becomes active (0
     * name, 1 password).
     */
    private void setEditText(String s, String s1, int i)
    {
        nameText = new StringBuffer(s);
        passwordText = new StringBuffer(s1);
        activeField = i;
        if(activeField == 0)
            caretPos = nameText.length();
        else
            caretPos = passwordText.length();
    }

    /**
     * Appends pendingChar's first character to field i. At 8 characters it overwrites the last one
     * instead. Example: "ABCDEFGH" with caret 8 and letter X becomes "ABCDEFGX".
     */
    private void appendChar(int i, boolean flag)
    {
        if(caretPos < 8)
            caretPos++;
        else
            flag = false;
        switch(i)
        {
        case 0: // '\0'
            if(flag)
            {
                nameText.append(pendingChar.charAt(0));
                return;
            }
            // Only the name field catches a failed overwrite, and it just prints the caret
            // position.
            try
            {
                nameText.setCharAt(caretPos - 1, pendingChar.charAt(0));
            }
            catch(Exception exception)
            {
                System.out.println("prepisujeme znak");
                System.out.println((new StringBuffer()).append("activeCharIndex: ").append(caretPos).toString());
                System.out.println((new StringBuffer()).append("charOffsetIndex: ").append(0).toString());
            }
            return;

        case 1: // '\001'
            if(flag)
            {
                passwordText.append(pendingChar.charAt(0));
                return;
            }
            passwordText.setCharAt(caretPos - 1, pendingChar.charAt(0));
            break;

        default:
            break;
        }
    }

    /**
     * Worker loop started by setState. It repaints on every pass and animates the current state.
     */
    public final void run()
    {
        do
        {
            // setState and hideNotify replace or clear thread. An older loop sees it is no longer
            // current and ends, so only the newest thread keeps running.
            if(thread != Thread.currentThread())
                break;
            Thread.yield();
            repaintNow();
            switch(state)
            {
            case 4: // '\004'
            case 6: // '\006'
            case 7: // '\007'
            default:
                break;

            case 3: // '\003'
            case 5: // '\005'
            case 8: // '\b'
                // The bar advances 1 pixel every 100 ms and wraps at two cells. Example: cellSize
                // 20 wraps after 40 steps, about 4 seconds.
                blinkPhase++;
                if(blinkPhase == cellSize << 1)
                    blinkPhase = 0;
                try
                {
                    Thread.sleep(100L);
                }
                catch(Exception exception1) { }
                break;

            case 0: // '\0'
            case 1: // '\001'
                // The caret is toggled about every 20 ms, plus repaint time.
                cursorVisible = !cursorVisible;
                try
                {
                    Thread.sleep(20L);
                }
                catch(Exception exception) { }
                break;
            }
        } while(true);
    }

    /**
     * Stops the worker thread when the canvas is hidden, except in state 3, whose animation keeps
     * running.
     */
    protected final void hideNotify()
    {
        if(state == 3)
        {
            return;
        } else
        {
            thread = null;
            return;
        }
    }

    /**
     * Re-entering the current state restarts its thread and rebuilds its text. State 3 is left
     * alone, since its thread was never stopped.
     */
    protected final void showNotify()
    {
        if(state == 3)
        {
            return;
        } else
        {
            setState(state);
            return;
        }
    }

    /**
     * Sets the state and prepares it. States 0, 1, 3, 5 and 8 get a new worker thread. Every other
     * state falls through to clear thread, which stops animation.
     */
    private void setState(int i)
    {
        state = i;
        switch(state)
        {
        case 2: // '\002'
        default:
            break;

        case 0: // '\0'
        case 1: // '\001'
            thread = new Thread(this);
            thread.start();
            return;

        case 3: // '\003'
            lines = buildTextLines(TowerCanvas.instance.texts[TEXT_VERIFYING], font, canvasWidth);
            thread = new Thread(this);
            thread.start();
            return;

        case 4: // '\004'
            lines = buildTextLines(TowerCanvas.instance.texts[TEXT_PASS_FOR_USER], font, canvasWidth);
            break;

        case 5: // '\005'
            lines = buildTextLines(TowerCanvas.instance.texts[TEXT_SENDING], font, canvasWidth);
            thread = new Thread(this);
            thread.start();
            return;

        case 6: // '\006'
            lines = buildTextLines(TowerCanvas.instance.texts[TEXT_CONNECT_ERR], font, canvasWidth);
            break;

        case 7: // '\007'
            lines = buildTextLines(TowerCanvas.instance.texts[TEXT_WRONG_PASS], font, canvasWidth);
            break;

        case 8: // '\b'
            // State 8 stores its text plus two "0" entries. drawScoreLines leaves out the last two
            // entries, so only the text is drawn.
            lines = new Vector();
            lines.addElement(TowerCanvas.instance.texts[TEXT_SYNCHRO]);
            lines.addElement("0");
            lines.addElement("0");
            thread = new Thread(this);
            thread.start();
            return;
        }
        thread = null;
    }

    /**
     * Switches the shared text renderer to the given system font and wraps s to width i.
     */
    private static Vector buildTextLines(String s, Font font1, int i)
    {
        new Vector();
        TowerCanvas.instance.textRenderer.useSystemFont = true;
        TowerCanvas.instance.textRenderer.init();
        TowerCanvas.instance.textRenderer.font = font1;
        return TowerCanvas.instance.textRenderer.wrap(s, i);
    }

    /**
     * Sends row i of the current table. Returns -1 when there is no reply or an error prefix, 0 on
     * the OK prefix, and 1 on any other reply.
     */
    private int submitScore(int i)
    {
        // Payload: "add,name,password,id,points". Tables after the first add their number plus one
        // to the id; for example table 2 with id G sends G3. It is XOR-chained by xorChars and
        // hex-encoded by toHex before being added to the URL.
        String s = httpGet((new StringBuffer()).append(SCORE_URL).append(toHex(xorChars((new StringBuffer()).append("add,").append(names[tableIndex][i]).append(",").append(passwords[tableIndex][i]).append(",").append(gameId).append(tableIndex <= 0 ? "" : String.valueOf(tableIndex + 1)).append(",").append(String.valueOf(points[tableIndex][i])).toString().toCharArray()))).toString(), true);
        if(s == null || s.startsWith(ERROR_PREFIX))
            return -1;
        if(s.startsWith(OK_PREFIX))
        {
            try
            {
                // The number after the OK prefix goes into the selected row's score slot. A reply
                // that does not parse is ignored and still counts as success.
                scores[tableIndex][selectedRow] = Integer.parseInt(s.substring(OK_PREFIX.length()));
            }
            catch(Exception exception) { }
            return 0;
        }
        return 1;
    }

    // Each char is XORed with the preceding original char; the first one with the array length
    private static char[] xorChars(char ac[])
    {
        // Changes the array in place. Example: "ab" has length 2, so 'a'(97)^2 = 99 and 'b'(98)^97
        // = 3.
        char c = (char)ac.length;
        for(int i = 0; i < ac.length; i++)
        {
            char c1 = ac[i];
            ac[i] = (char)(ac[i] ^ c);
            c = c1;
        }

        return ac;
    }

    /**
     * Writes the low 8 bits of each char as two uppercase hex digits after "0x"; higher bits are
     * dropped. Example: chars 99 and 3 give "0x6303".
     */
    private static String toHex(char ac[])
    {
        String s = "0x";
        for(int i = 0; i < ac.length; i++)
        {
            byte byte0 = (byte)(ac[i] >> 4 & 0xf);
            if(byte0 < 10)
                s = (new StringBuffer()).append(s).append((char)(48 + byte0)).toString();
            else
                s = (new StringBuffer()).append(s).append((char)(65 + (byte0 - 10))).toString();
            byte0 = (byte)(ac[i] & 0xf);
            if(byte0 < 10)
                s = (new StringBuffer()).append(s).append((char)(48 + byte0)).toString();
            else
                s = (new StringBuffer()).append(s).append((char)(65 + (byte0 - 10))).toString();
        }

        return s;
    }

    /**
     * Ties go below existing rows, since a score must be strictly higher to take a row. Returns -1
     * when no row has fewer points.
     */
    private int findInsertRow(int i)
    {
        for(int j = 0; j < 8 + 1; j++)
            if(i > points[tableIndex][j])
                return j;

        return -1;
    }

    /**
     * Issues a GET and turns each byte into one char without charset decoding. Any exception
     * returns null. flag=false keeps only the first five characters.
     */
    private static String httpGet(String s, boolean flag)
    {
        HttpConnection httpconnection = null;
        InputStream inputstream = null;
        StringBuffer stringbuffer = new StringBuffer();
        try
        {
            if((httpconnection = (HttpConnection)Connector.open(s)) == null)
                new Exception();
            httpconnection.setRequestMethod("GET");
            inputstream = httpconnection.openInputStream();
            int j;
            // Without the full flag only the first five chars of the reply are kept
            while((j = inputstream.read()) != -1) 
                if(stringbuffer.length() < 5 || flag)
                    stringbuffer.append((char)j);
            Thread.yield();
        }
        catch(Exception exception)
        {
            return null;
        }
        finally
        {
            try
            {
                if(inputstream != null)
                    inputstream.close();
                if(httpconnection != null)
                    httpconnection.close();
            }
            catch(IOException ioexception) { }
        }
        return stringbuffer.toString();
    }

    /**
     * Reads the current table from store "HS"+tableIndex. The layout per row is int score, int
     * rank, UTF name, UTF password, int points, boolean filled, boolean sent, for 9 rows, then the
     * shared name.
     */
    private void loadRecords()
    {
        RecordStore recordstore = null;
        try
        {
            recordstore = RecordStore.openRecordStore((new StringBuffer()).append("HS").append(tableIndex).toString(), false);
            RecordEnumeration recordenumeration = recordstore.enumerateRecords(null, null, false);
            // Each store holds one record. Its id is kept so saveRecords overwrites that record
            // instead of adding another.
            recordIds[tableIndex] = recordenumeration.nextRecordId();
            byte abyte0[] = recordstore.getRecord(recordIds[tableIndex]);
            DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(abyte0));
            for(int i = 0; i < 8 + 1; i++)
            {
                scores[tableIndex][i] = datainputstream.readInt();
                ranks[tableIndex][i] = datainputstream.readInt();
                names[tableIndex][i] = datainputstream.readUTF();
                passwords[tableIndex][i] = datainputstream.readUTF();
                points[tableIndex][i] = datainputstream.readInt();
                filled[tableIndex][i] = datainputstream.readBoolean();
                sent[tableIndex][i] = datainputstream.readBoolean();
            }

            // currentName is static, so the name from the last table read replaces it for all
            // tables.
            currentName = datainputstream.readUTF();
            recordstore.closeRecordStore();
        }
        catch(Exception exception)
        {
            // A missing store, a missing record or short data triggers a save of the in-memory
            // rows, which creates the store. Rows read before the failure keep their loaded
            // values.
            saveRecords();
        }
        finally
        {
            try
            {
                recordstore.closeRecordStore();
            }
            catch(Throwable throwable) { }
        }
    }

    /**
     * Writes the current table in the exact order loadRecords reads it. Any failure is silently
     * ignored.
     */
    public final void saveRecords()
    {
        RecordStore recordstore = null;
        try
        {
            recordstore = RecordStore.openRecordStore((new StringBuffer()).append("HS").append(tableIndex).toString(), true);
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            for(int i = 0; i < 8 + 1; i++)
            {
                dataoutputstream.writeInt(scores[tableIndex][i]);
                dataoutputstream.writeInt(ranks[tableIndex][i]);
                dataoutputstream.writeUTF(names[tableIndex][i]);
                dataoutputstream.writeUTF(passwords[tableIndex][i]);
                dataoutputstream.writeInt(points[tableIndex][i]);
                dataoutputstream.writeBoolean(filled[tableIndex][i]);
                dataoutputstream.writeBoolean(sent[tableIndex][i]);
            }

            dataoutputstream.writeUTF(currentName);
            // recordIds of -1 means no record yet: the first save adds one and remembers its id,
            // and later saves overwrite it.
            if(recordIds[tableIndex] == -1)
                recordIds[tableIndex] = recordstore.addRecord(bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.toByteArray().length);
            else
                recordstore.setRecord(recordIds[tableIndex], bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.toByteArray().length);
            recordstore.closeRecordStore();
        }
        catch(Exception exception) { }
        finally
        {
            try
            {
                recordstore.closeRecordStore();
            }
            catch(Throwable throwable) { }
        }
    }

    protected final void keyReleased(int i)
    {
    }

    /**
     * When pointerKey holds an index into keypadLetters, that letter is appended to the active
     * field and pointerKey goes back to -99.
     */
    protected final void pointerReleased(int i, int j)
    {
        if(pointerKey != -99)
        {
            pendingChar = keypadLetters[pointerKey];
            appendChar(activeField, true);
            pointerKey = -99;
        }
    }

    /**
     * Turns taps into key presses. In the table view, a tap above the button bar goes up in its
     * upper half and down in its lower half. The later checks test the same tap again.
     */
    protected final void pointerPressed(int i, int j)
    {
        if(state == 2 && j < Display2.screenHeight - TowerCanvas.buttonHeight())
            if(j < (Display2.screenHeight - TowerCanvas.buttonHeight()) >> 1)
                keyPressed(KEY_NUM2);
            else
                keyPressed(KEY_NUM8);
        // In the wheel strip during entry, the left button-width steps back, the right
        // button-width steps forward, and the rest selects the letter.
        if((state == 1 || state == 0) && j > LetterWheel.getOffsetY() && j < LetterWheel.getOffsetY() + TowerCanvas.buttonHeight())
            if(i < TowerCanvas.buttonHeight())
                keyPressed(KEY_NUM4);
            else
            if(i > Display2.screenWidth - TowerCanvas.buttonHeight())
                keyPressed(KEY_NUM6);
            else
                keyPressed(KEY_NUM5);
        // Taps on the bottom bar map to the left or right soft key by the button widths.
        if(j > Display2.screenHeight - TowerCanvas.buttonHeight())
            if(i < TowerCanvas.leftButtonWidth)
                keyPressed(leftKeyCode);
            else
            if(i > Display2.screenWidth - TowerCanvas.rightButtonWidth)
                keyPressed(rightKeyCode);
    }

    /**
     * Static helpers give callers the canvas's private members. The arrays and buffers returned
     * are the fields themselves, so writes through them change this canvas.
     */
    static void setStateOf(HighScoreCanvas highscorecanvas, int i)
    {
        highscorecanvas.setState(i);
    }

    static StringBuffer getNameText(HighScoreCanvas highscorecanvas)
    {
        return highscorecanvas.nameText;
    }

    static StringBuffer getPasswordText(HighScoreCanvas highscorecanvas)
    {
        return highscorecanvas.passwordText;
    }

    /**
     * Sends "valid,name,password" encoded like submitScore. Returns -1 with no reply, 0 when the
     * reply is exactly the OK prefix, and 1 otherwise.
     */
    static int verifyUser(HighScoreCanvas highscorecanvas, String s, String s1)
    {
        String s2;
        if((s2 = httpGet((new StringBuffer()).append(SCORE_URL).append(toHex(xorChars((new StringBuffer()).append("valid,").append(s).append(",").append(s1).toString().toCharArray()))).toString(), false)) == null)
            return -1;
        // httpGet kept only five characters here, and OK_PREFIX is five characters long, so a
        // longer OK reply still matches.
        return s2.toString().equals(OK_PREFIX) ? 0 : 1;
    }

    static String[][] getNames(HighScoreCanvas highscorecanvas)
    {
        return highscorecanvas.names;
    }

    static String[][] getPasswords(HighScoreCanvas highscorecanvas)
    {
        return highscorecanvas.passwords;
    }

    static int submitRow(HighScoreCanvas highscorecanvas, int i)
    {
        return highscorecanvas.submitScore(i);
    }

    static boolean[][] getSentFlags(HighScoreCanvas highscorecanvas)
    {
        return highscorecanvas.sent;
    }

    /**
     * Static orientation flag that paint compares against the current size to detect a switch.
     */
    private static boolean landscape = false;
    /**
     * Only the thread stored here keeps running run(). Setting it to null or to a new thread ends
     * the old loop.
     */
    private Thread thread;
    private Font font;
    private Vector lines;
    private Renderer screen;
    private StringBuffer nameText;
    private StringBuffer passwordText;
    private boolean cursorVisible;
    /**
     * Holds the letter that appendChar writes next.
     */
    private String pendingChar;
    private String gameId;
    /**
     * 0 means the name field is edited, 1 the password field.
     */
    private int activeField;
    public int tableIndex;
    /**
     * Length of the active field's text, kept between 0 and 8.
     */
    private int caretPos;
    public int selectedRow;
    private int tableCount;
    private int leftKeyCode;
    private int rightKeyCode;
    private int headerHeight;
    public int fieldY;
    private int labelTextX;
    public int fieldTextY;
    private int labelX;
    private int valueWidth;
    private int rowY;
    private int inputTextX;
    private int rowTextY;
    private int inputX;
    private int inputWidth;
    /**
     * State number as listed on the class. It is public, so other classes can read or set it.
     */
    public int state;
    private int canvasWidth;
    private int canvasHeight;
    /**
     * Bar offset in pixels, cycling from 0 to 2*cellSize-1.
     */
    private int blinkPhase;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int highlightColor;
    private int cellSize;
    private int tableX;
    private int tableY;
    private int tableWidth;
    private int tableHeight;
    private int leftCommandText;
    private int stepWidth;
    /**
     * -99 is the sentinel for no pending on-screen key.
     */
    private int pointerKey;
    private long lastKeyTime;
    /**
     * 27 on-screen letters, 26 letters and a space, picked by index through pointerKey.
     */
    private String keypadLetters[];
    /**
     * Score returned by the server for each row. -1 means none.
     */
    private int scores[][];
    /**
     * Displayed rank for each row. -1 hides the number and marks the row as past the shown ranks.
     */
    private int ranks[][];
    private boolean filled[][];
    /**
     * false for a row that has been inserted but not yet submitted.
     */
    private boolean sent[][];
    private String names[][];
    private String passwords[][];
    /**
     * Local score of each row. Tables are kept sorted from high to low by this value.
     */
    private int points[][];
    /**
     * Last confirmed name, shared by all instances and tables. It is stored at the end of every
     * table's record and prefills new rows.
     */
    private static String currentName = "";
    /**
     * Indexes into TowerCanvas.instance.texts for labels and messages. Index 0 is used directly as
     * the name label.
     */
    private static int TEXT_ENTER_PASS = 1;
    private static int TEXT_OK = 2;
    private static int TEXT_CLEAR = 3;
    private static int TEXT_PASS_FOR_USER = 5;
    private static int TEXT_VERIFYING = 6;
    private static int TEXT_CONNECT_ERR = 7;
    private static int TEXT_WRONG_PASS = 8;
    private static int TEXT_SENDING = 9;
    private static int TEXT_BACK = 10;
    private static int TEXT_SYNCHRO = 12;
    private static String SCORE_URL = "http://scores.example/scoreservice.php?a=";
    /**
     * Replies are matched by their leading characters: the OK prefix means success and the error
     * prefix means failure.
     */
    private static String OK_PREFIX = "ss:OK";
    private static String ERROR_PREFIX = "ss:ER";
    /**
     * Record id per table. -1 until a record is loaded or added.
     */
    private int recordIds[];
}
