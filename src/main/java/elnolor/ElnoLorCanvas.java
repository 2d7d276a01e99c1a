package elnolor;

import inknet.User;

import java.awt.Event;
import java.awt.Image;
import java.awt.Rectangle;
import java.net.URL;
import java.util.Vector;

import sprite.AnimateSprite;
import sprite.ButtonSprite;
import sprite.FontSprite;
import sprite.GameCanvas;
import sprite.NumberSprite;
import sprite.Sprite;
import sprite.SpriteBase;

/**
 * The game canvas.
 */
public class ElnoLorCanvas
    extends GameCanvas
{
    private volatile int state = 2;
    private ElnoLor elnoLor = null;

    private int cursorOffsetX, cursorOffsetY;
    private long timer = 0;
    private AnimateSprite [][] grid;
    private boolean [][] marked;
    private char[] letters;
    private int gridX, gridY;
    private int cellSize;

    private Sprite timerBar;
    private int barValue;

    private int score;
    private int level;
    private Vector wordList = null;

    /** selected cell, -1 when nothing is selected */
    private int selRow, selCol;

    /** An array of integers to select letter frames randomly */
    private int [] letterPool = null;

    /** Pool array current index */
    private int poolIndex = 0;

    /** Number of words found so far */
    private int wordsFound = 0;

    /** Sprite button currently pressed down */
    private SpriteBase pressedSprite = null;

    /** Pool letter count array */
    private static final int [] letterCounts = 
    {
        10, // A
        3, // B
        3, // C
        3, // D
        10, // E
        3, // F
        3, // G
        3, // H
        7, // I
        1, // J
        1, // K
        3, // L
        4, // M
        4, // N
        9, // O
        3, // P
        1, // Q
        3, // R
        5, // S
        4, // T
        4, // U
        2, // V
        2, // W
        1, // X
        2, // Y
        1, // Z
    };

    /** Letter score array */
    private static final int [] letterScores = 
    {
        1, // A
        2, // B
        2, // C
        2, // D
        1, // E
        2, // F
        3, // G
        2, // H
        1, // I
        5, // J
        3, // K
        2, // L
        2, // M
        2, // N
        1, // O
        2, // P
        10, // Q
        2, // R
        1, // S
        2, // T
        4, // U
        5, // V
        5, // W
        10, // X
        3, // Y
        8, // Z
    };

    /**
     * This method is called from the canvas event processing on a mouse press.
     *
     */
    private boolean handleGameClick(Event event)
    {
        // these are the in-game event handlers
        if (state == 2)
        {
            // intro screen
            if (m_sprites[73].hittest(event.x, event.y)) // start button
            {
                // hide the selection cursor
                m_sprites[35].show(false);
                score = 0;
                level = 1;
                updateScoreDisplay();
                startRound();
            }
        }
        else if (state == 1)
        {
            // a game round is in progress
            if (m_sprites[3] != null && m_sprites[3].hittest(event.x, event.y)) // drop button
            {
                dropRandomColumn();
            }

            for (int row = 0; row < 5; row++)
            {
                for (int col = 0; col < 5; col++)
                {
                    if (isInside(grid[row][col], event.x, event.y)) // letter cell
                    {
                        if (selRow != -1 && selCol != -1 && (row != selRow || col != selCol))
                        {
                            // swap
                            playSound(1);
                            AnimateSprite tmp = grid[row][col];
                            grid[row][col] = grid[selRow][selCol];
                            grid[selRow][selCol] = tmp;
                            bringToFront(grid[row][col]);
                            bringToFront(grid[selRow][selCol]);
                            grid[row][col].setDestination(
                                    gridX + col*cellSize, gridY + row*cellSize, 10);
                            grid[selRow][selCol].setDestination(
                                    gridX + selCol*cellSize, gridY + selRow*cellSize, 10);
                            m_sprites[35].show(false);
                            // State 5 blocks clicks and makes nextFrame blink the marked cells
                            // until the refill has settled.
                            state = 5; // locked state until all words are evaluated
                            m_bWaiting = true; // just a toggle
                            waitAnimation();

                            // find words
                            // Words are only searched once the swap animation has finished,
                            // because scoreWords reads frames from the grid as it now stands.
                            boolean found = scoreWords(col, row, selCol, selRow);

                            selRow = -1; selCol = -1;

                            if (found)
                            {
                                playSound(6);
                                sleep(1200);
                                // Marked cells stay hidden or blinking until dropNewLetters shows
                                // them again and clears their marks.
                                dropNewLetters();
                                playSound(4);
                                m_bWaiting = true; // just a toggle
                                waitAnimation();
                            }

                            // Clearing every listed word ends the round with a bonus of 1000 per
                            // level.
                            if (wordsFound >= wordList.size())
                            {
                                score += 1000*level;
                                state = 4;
                                m_sprites[74].show(true);
                            }
                            else
                                state = 1;
                        }
                        else
                        {
                            playSound(7);
                            selRow = row; selCol = col;
                            m_sprites[35].setPosition(
                                    gridX+col*cellSize + cursorOffsetX,
                                    gridY+row*cellSize + cursorOffsetY);
                            m_sprites[35].show(true);
                        }
                        return true;
                    }
                }
            }

            if (selRow != -1 && selCol != -1)
            {
                playSound(7);
                selRow = -1; selCol = -1;
                m_sprites[35].show(false);
            }
        }
        else if (state == 4)
        {
            // end of round
            if (((ButtonSprite) m_sprites[75]).enabled() && // next button
                    m_sprites[75].hittest(event.x, event.y))
            {
                level++;
                startRound();
            }
        }
        else if (state == 6)
        {
            // options screen
            if (m_sprites[78].hittest(event.x, event.y)) // OK button
            {
                ((ButtonSprite) m_sprites[78]).enable(false);
                ((ButtonSprite) m_sprites[77]).enable(false);
                m_sprites[76].show(false);
                m_sprites[72].show(true);
                state = 2;
            }
            else if (m_sprites[77].hittest(event.x, event.y)) // casino button
            {
                // launches casino
                waitCursor();
                m_user.runCommand("casino");
                normalCursor();

                ((ButtonSprite) m_sprites[78]).enable(false);
                ((ButtonSprite) m_sprites[77]).enable(false);
                m_sprites[76].show(false);
                m_sprites[72].show(true);
                state = 2;
            }
        }

        return true;
    }

    /**
     * Converts frame to character.
     *
     * @param f the frame to convert to a character
     *
     * @return the character for frame
     */
    private char frameToChar(int f)
    {
        // Frames 1..26 and 28..53 both map to 'a'..'z'; for example frame 3 and frame 30 both give
        // 'c'. Frame 0 or 27 would give the character before 'a'.
        return (char)('a' + (f % 27) - 1);
    }

    /**
     * Returns a random letter from the letter pool.
     *
     * @return random frame number
     */
    private int nextPoolLetter()
    {
        if (letterPool == null)
        {
            // initialize letter pool
            int total = 0;
            for (int c = 0; c < letterCounts.length; c++)
                total += letterCounts[c];
            if (wordList != null)
            {
                for (int c = 0; c < wordList.size(); c++)
                    total += ((String) wordList.elementAt(c)).length();
            }
            // The pool holds one entry per letter in letterCounts plus one per character of each
            // target word, so the target words are always drawable.
            letterPool = new int[total];

            int n = 0;
            for (int c = 0; c < letterCounts.length; c++)
            {
                for (int q = 0; q < letterCounts[c]; q++)
                    letterPool[n++] = (c + 1) + 27;
            }

            if (wordList != null)
            {
                for (int c = 0; c < wordList.size(); c++)
                {
                    String w = (String) wordList.elementAt(c);
                    for (int a = 0; a < w.length(); a++)
                    {
                        char w1 = w.charAt(a);
                        if (w1 >= 'a' && w1 <= 'z')
                            letterPool[n++] = (w1-'a'+1) + 27;
                        else
                            letterPool[n++] = (w1-'A'+1) + 27;
                    }
                }
            }

            // let's make sure we get 5 letters in play
            int q = 0;
            // Exactly five distinct pool entries drop below 27; a frame under 27 on the grid
            // counts as a multiplier letter in scoreWords. The q counter rises only on untouched
            // entries, so the same slot is never chosen twice.
            do
            {
                n = (int)(Math.random()*letterPool.length);
                if (letterPool[n] > 27)
                {
                    letterPool[n] -= 27;
                    q++;
                }
            } while (q < 5);

            // Setting the index to the end forces the shuffle below on the first draw, so a fresh
            // pool is never dealt in build order.
            poolIndex = total;
        }

        if (poolIndex >= letterPool.length)
        {
            // shuffle the bag
            int q = 0;

            // The bag is shuffled by 25000 random pair swaps, after which dealing restarts from
            // index 0; the pool is reused, never refilled.
            do
            {
                // swap
                int a = (int)(Math.random()*letterPool.length);
                int b = (int)(Math.random()*letterPool.length);

                int tmp = letterPool[a];
                letterPool[a] = letterPool[b];
                letterPool[b] = tmp;
            } while (++q < 25*1000);
            poolIndex = 0;
        }

        return letterPool[poolIndex++];
    }

    /**
     * Moves the specified sprite to the last letter sprite slot so it is drawn on top.
     *
     */
    private synchronized void bringToFront(AnimateSprite sprite)
    {
        boolean found = false;
        // Letter sprites sit in slots 9..33; the matched sprite is taken out, later slots move
        // down one, and the sprite goes into slot 33 so it is drawn last, above the others. A
        // sprite not in those slots leaves the array unchanged.
        int q = 0;
        do
        {
            // check if sprite found
            if (m_sprites[q+9] == sprite)
                found = true;

            // copy the sprite upper
            if (found)
                m_sprites[q+9] = m_sprites[(q+9)+1];
        } while (++q < 24);

        if (found)
            m_sprites[33] = sprite;
    }

    /**
     * Overrides the base class event processing to handle custom events.
     *
     */
    public boolean processEvent()
    {
        if (elnoLor == null || m_saveEvent == null)
            return true;

        Event ev = m_saveEvent;
        if (ev.id == Event.MOUSE_DOWN)
        {
            // forward mouse press event to game appropriate handlers
            waitCursor();
            handleGameClick(ev);
            normalCursor();

            // handle button reset
            updateButtons();
            // After a click the pressed button goes back to state 1 only if it is still enabled; a
            // button the click disabled keeps its disabled look.
            if (pressedSprite instanceof ButtonSprite &&
                    ((ButtonSprite) pressedSprite).enabled())
                ((ButtonSprite) pressedSprite).setState(1);
            pressedSprite = null;
        }
        else if (ev.id == Event.MOUSE_MOVE ||
                ev.id == Event.MOUSE_DRAG)
        {
            // forward mouse move event to game applicable handlers
            handleButtonHover(ev);
        }
        else if (ev.id == Event.ACTION_EVENT && ev.arg instanceof String)
        {
            String txt = (String) ev.arg;
            // Time-up is only handled while a round is running, so a late event after the round
            // has ended does nothing; timer 50 gives about two seconds before the intro event, as
            // timer/50 only drops below 0 at -50.
            if (txt.equals("timeup") && state == 1)
            {
                timer = 50;
                playSound(3);
                state = 0;
                m_sprites[71].show(true);
                m_sprites[35].show(false);
                m_user.cashOut(score);
            }
            else if (txt.equals("intro") && state == 0)
            {
                m_sprites[71].show(false);
                // Slot 76 is filled only when the image list includes the options screen; without
                // it the game goes straight back to the intro.
                if (m_sprites[76] != null)
                {
                    ((ButtonSprite) m_sprites[78]).enable(true);
                    ((ButtonSprite) m_sprites[77]).enable(true);
                    m_sprites[76].show(true);
                    state = 6;
                }
                else
                {
                    m_sprites[72].show(true);
                    state = 2;
                }
            }

            // handle button reset
            updateButtons();
        }

        return true;
    }

    /**
     * Scores words that are marked (because they follow a game event) by iterating row and
     * column scans of the center lines.
     *
     * @param col the column of the main line
     * @param row the row of the main line
     * @param scol the column of second (swap) line
     * @param srow the row of the second (swap) line
     *
     * @return true if at least one word was found; false otherwise
     */
    private boolean scoreWords(int col, int row, int scol, int srow)
    {
        // These locals shadow the fields of the same name; only the local score is added to
        // this.score at the end, while the field wordsFound is raised separately by addWordLog for
        // listed words.
        int wordsFound = 0;
        int score = 0;

        // scan for words by row
        int q = 0;
        do
        {
            int row1 = 0;
            // Pass 0 scans the row of the first swapped cell and pass 1 the row of the second;
            // when both cells share a row the second pass is skipped so words are not counted
            // twice.
            if (q == 0)
                row1 = row;
            else if (srow != row)
                row1 = srow;
            else
                break;

            int col1 = 0;
            // Start columns 0, 1 and 2 are tried, so every candidate spans at least three cells;
            // the buffer is blanked first so the tail past the row end reads as spaces.
            do
            {
                int q1 = 0;
                do
                {
                    letters[q1] = ' ';
                } while (++q1 < 5);

                // check words
                for (q1 = col1; q1 < 5; q1++)
                {
                    int f = grid[row1][q1].getFrame();
                    letters[q1-col1] = frameToChar(f);
                }

                // let's scan
                int wordLength = elnoLor.checkWord(letters);
                // checkWord returns the length of a word found at the start of the buffer; the
                // last letter is then blanked and the check repeated, so shorter words inside a
                // longer one are scored too.
                while (wordLength > 0)
                {
                    // A word only scores when it covers one of the two swapped cells, so words
                    // already on the board that the swap did not touch earn nothing.
                    if ((row1 == row && col1 <= col && col1+wordLength > col) ||
                            (row1 == srow && col1 <= scol && col1+wordLength > scol))
                    {
                        wordsFound++;
                        int points = wordLength*2;
                        int m = 1;

                        for (int a = 0; a < wordLength; a++)
                        {
                            // The letter index is letters[a] - 'a', so every scored character must
                            // be a lowercase letter, which frameToChar gives for frames 1..26 and
                            // 28..53.
                            points += letterScores[letters[a]-'a'];
                            marked[row1][a+col1] = true;

                            // Each multiplier letter raises the multiplier through 10, 100, 500,
                            // 1000 and 1500, then by tenfold; a three-letter word with one such
                            // letter earns points times 10 as bonus.
                            if (grid[row1][a+col1].getFrame() < 27)
                            {
                                // less is more... always
                                switch (m)
                                {
                                case 1: m = 10; break;
                                case 10: m = 100; break;
                                case 100: m = 500; break;
                                case 500: m = 1000; break;
                                case 1000: m = 1500; break;
                                default: m *= 10;
                                }
                            }
                        }

                        String w = new String(letters, 0, wordLength);
                        int bonus = 0;
                        if (m > 1)
                            bonus = points*m;
                        // From the second word of the same swap on, each word adds its points
                        // times the running word count; for example a third word of 8 points adds
                        // 24.
                        if (wordsFound > 1)
                            bonus += wordsFound * points;
                        addWordLog(w, points, bonus);
                        score += points+bonus;
                    }

                    // Blanking the last letter shrinks the buffer from the right; a returned
                    // length of zero or less ends the loop.
                    letters[wordLength-1] = ' ';
                    wordLength = elnoLor.checkWord(letters);
                }
            } while (++col1 < 3);
        } while (++q < 2);

        // scan for words by column
        q = 0;
        do
        {
            int col1 = 0;
            if (q == 0)
                col1 = col;
            else if (scol != col)
                col1 = scol;
            else
                break;

            int row1 = 0;
            do
            {
                int q1 = 0;
                do
                {
                    letters[q1] = ' ';
                } while (++q1 < 5);

                // check words
                for (q1 = row1; q1 < 5; q1++)
                {
                    int f = grid[q1][col1].getFrame();
                    letters[q1-row1] = frameToChar(f);
                }

                // let's scan
                int wordLength = elnoLor.checkWord(letters);
                while (wordLength > 0)
                {
                    // This is the column scan, matching the row scan above with rows and columns
                    // swapped.
                    if ((col1 == col && row1 <= row && row1+wordLength > row) ||
                            (col1 == scol && row1 <= srow && row1+wordLength > srow))
                    {
                        wordsFound++;
                        int points = wordLength*2;
                        int m = 1;

                        for (int a = 0; a < wordLength; a++)
                        {
                            points += letterScores[letters[a]-'a'];
                            marked[a+row1][col1] = true;

                            if (grid[a+row1][col1].getFrame() < 27)
                            {
                                // less is more... always
                                switch (m)
                                {
                                case 1: m = 10; break;
                                case 10: m = 100; break;
                                case 100: m = 500; break;
                                case 500: m = 1000; break;
                                case 1000: m = 1500; break;
                                default: m *= 10;
                                }
                            }
                        }

                        String w = new String(letters, 0, wordLength);
                        int bonus = 0;
                        if (m > 1)
                            bonus = points*m;
                        if (wordsFound > 1)
                            bonus += wordsFound * points;
                        addWordLog(w, points, bonus);
                        score += points+bonus;
                    }

                    letters[wordLength-1] = ' ';
                    wordLength = elnoLor.checkWord(letters);
                }
            } while (++row1 < 3);
        } while (++q < 2);

        if (score > 0)
        {
            this.score += score;
            updateScoreDisplay();
        }

        return wordsFound > 0;
    }

    /**
     * Refills the grid after a successful word.
     *
     */
    private void dropNewLetters()
    {
        for (int row = 4; row >= 0; row--)
        {
            for (int c = 0; c < 5; c++)
            {
                int q = 1;
                grid[row][c].show(true);
                // Each marked cell is refilled from the top repeatedly, since the letter that
                // falls into it may be marked as well; q staggers each new letter higher and
                // slower.
                while (marked[row][c])
                {
                    // This lock is the same monitor that nextFrame holds while it blinks marked
                    // cells, so marks and sprites never change under it mid-pass.
                    synchronized (this)
                    {
                        if (marked[row][c])
                        {
                            AnimateSprite tmp = grid[row][c];

                            // drop
                            int a = row;
                            // Everything above the removed cell moves down one row, carrying its
                            // mark along, and the reused sprite gets a new letter and enters above
                            // the grid.
                            while (a > 0)
                            {
                                grid[a][c] = grid[a-1][c];
                                grid[a][c].setDestination(gridX + c*cellSize, gridY + a*cellSize, 4*q);
                                marked[a][c] = marked[a-1][c];
                                a--;
                            }
                            marked[0][c] = false;
                            grid[0][c] = tmp;
                            tmp.setFrame(nextPoolLetter());
                            tmp.setPosition(gridX + c*cellSize,
                                    gridY - cellSize*(q*3)/2);
                            tmp.setDestination(gridX + c*cellSize,
                                    gridY, 4*q);

                            q++;
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes a random letter from each column and drops a new one in from the top.
     */
    private void dropRandomColumn()
    {
        playSound(0);
        int col = 0;

        do
        {
            // drop
            int a = (int)(5*Math.random());
            AnimateSprite tmp = grid[a][col];

            a--;
            while (a >= 0)
            {
                grid[a+1][col] = grid[a][col];
                // Lower cells get a smaller speed argument than the new top letter, which uses 8.
                grid[a+1][col].setDestination(gridX + col*cellSize, gridY + (a+1)*cellSize, 8-(a+1));
                a--;
            }
            grid[0][col] = tmp;
            tmp.setFrame(nextPoolLetter());
            tmp.setPosition(gridX + col*cellSize, gridY - cellSize);
            tmp.setDestination(gridX + col*cellSize, gridY, 8);
        } while (++col < 5);
    }

    /**
     * Updates button states for the game.
     *
     */
    private void updateButtons()
    {
        if (state == 1 && m_sprites[3] != null)
            ((ButtonSprite) m_sprites[3]).enable(true);
        else
        {
            int q = 3;
            do
            {
                if (m_sprites[q] instanceof ButtonSprite)
                    ((ButtonSprite) m_sprites[q]).enable(false);
            } while (++q <= 3);
        }
        ((ButtonSprite) m_sprites[73]).enable(state == 2);
    }

    /**
     * Deinitialize and clean up game resources.
     *
     */
    public void destroy()
    {
        if (elnoLor != null)
            elnoLor.end();

        super.destroy();
    }

    /**
     * Handles mouse move and drag events to highlight the button under the cursor.
     */
    private boolean handleButtonHover(Event event)
    {
        boolean result = false;

        // check if currently held button moused out
        if (pressedSprite != null)
        {
            if (pressedSprite.hittest(event.x, event.y)) // still hit mouse?
                return true;
            else
            {
                if (pressedSprite instanceof ButtonSprite &&
                        ((ButtonSprite) pressedSprite).enabled())
                    ((ButtonSprite) pressedSprite).setState(1);
                pressedSprite = null;
            }
        }

        // nothing pressed, check for a new press-me
        int q = 0;
        while (q < m_sprites.length)
        {
            if (m_sprites[q] instanceof ButtonSprite &&
                    ((ButtonSprite) m_sprites[q]).enabled() &&
                    m_sprites[q].hittest(event.x, event.y))
            {
                ((ButtonSprite) m_sprites[q]).setState(2);
                pressedSprite = m_sprites[q];
                result = true;
            }
            q++;
        }

        if (result)
            handCursor();
        else
            normalCursor();

        return true;
    }

    /**
     * Updates timer bar length in pixels to the specified value.
     *
     * @param val the current value 0 to 6000
     */
    private void setBarValue(int val)
    {
        barValue = val;
        // With a width of 300 pixels a value of 3000 gives 150 pixels; a small value above zero
        // still shows one pixel.
        int barLen = (val*timerBar.getWidth())/6000;
        if (barLen == 0 && val > 0)
            barLen = 1;
        timerBar.setClip(new Rectangle(timerBar.getX(), timerBar.getY(), barLen, timerBar.getHeight()));
    }

    /**
     * Initialize the game engine and prepare any external resources if needed.
     *
     * @param imageBase the base URL to load resources from
     * @param user the user that is playing/viewing
     * @param dataFile the data file name; the default one is used when empty
     * @param versionNum the version of the game to load
     */
    public void InitCanvas(URL imageBase, User user, String dataFile, int versionNum)
    {
        super.InitCanvas(imageBase, user, dataFile, versionNum);

        // allocate our sprites
        m_sprites = new SpriteBase[80];

        if (dataFile == null || dataFile.length() == 0)
            m_strDataFile = "elnolor.dat";
        loadDataFile(imageBase);
    }

    /**
     * Initialize the game engine resources before this game can "Begin".
     *
     */
    public boolean initGame()
    {
        if (elnoLor != null)
            elnoLor.end();

        if (elnoLor == null)
            elnoLor = new ElnoLor();

        elnoLor.initialize(m_user);

        return true;
    }

    /**
     * Go to the next frame in the sequence. Take care of sprite animation.
     *
     */
    public synchronized void nextFrame()
    {
        int q = 0;
        boolean waiting = false;

        // seconds is worked out before this frame's countdown; at 50 frames per second, a timer of
        // 6000 is 120 seconds.
        int seconds = (int) (timer/50);

        if (state == 1)
        {
            // countdown
            timer--;

            // The timeup event is sent once; the timer is pinned at 0 afterwards and the state
            // changes when that event is processed.
            if (timer < 0)
            {
                timerBar.show(false);
                setEvent(new Event(this, Event.ACTION_EVENT, "timeup"));
                timer = 0;
            }
            else if (seconds < 10 && timer % 50 == 0)
                playSound(2);

            // The bar follows the timer with a limited step, catching up by 100 when far behind
            // and moving by 20 otherwise, so the first fill of the round animates.
            if (timer > barValue + 1000)
                setBarValue(barValue + 100);
            else if (timer >= barValue + 20)
                setBarValue(barValue + 20);
            else if (timer <= barValue - 20)
                setBarValue(barValue - 20);
        }
        else if (state == 4)
        {
            // bonus round, finish it
            timer -= 100;
            setBarValue((int) timer);
            // At end of round the rest of the timer drains by 100 each frame, adding level+4
            // points per frame until it is empty, and then enables Next.
            if (seconds <= 0)
            {
                // next round button
                if (!((ButtonSprite) m_sprites[75]).enabled())
                    ((ButtonSprite) m_sprites[75]).enable(true);
            }
            else
                score += level+4;

            updateScoreDisplay();
        }
        else if (state == 5)
        {
            // blink the marked letters
            if (m_nFrameCount % 10 == 0)
            {
                int row = 0;
                do
                {
                    int col = 0;
                    do
                    {
                        if (marked[row][col])
                            grid[row][col].show(false);
                    } while (++col < 5);
                } while (++row < 5);
            }
            else if (m_nFrameCount % 5 == 0)
            {
                int row = 0;
                do
                {
                    int col = 0;
                    do
                    {
                        if (marked[row][col])
                            grid[row][col].show(true);
                    } while (++col < 5);
                } while (++row < 5);
            }
        }
        else if (state == 0)
        {
            // time up, wait
            timer--;
            if (seconds < 0)
                setEvent(new Event(this, Event.ACTION_EVENT, "intro"));
        }

        // wait for animations to finish
        if (m_bWaiting)
        {
            q = 0;
            waiting = false;
            while (q < m_sprites.length)
            {
                if (m_sprites[q] instanceof AnimateSprite &&
                        ((AnimateSprite) m_sprites[q]).Animating())
                {
                    waiting = true;
                }
                q++;
            }

            if (!waiting && m_bWaiting)
            {
                m_bWaiting = false;
                notifyAll();
            }
        }

        super.nextFrame();
    }

    /**
     * Updates the game score number with current score.
     *
     */
    private void updateScoreDisplay()
    {
        ((NumberSprite) m_sprites[6]).setNumber(score);
    }

    /**
     * Adds a word to the word logs.
     *
     * @param word the word
     * @param points the points for the word
     * @param bonus the bonus points for this word
     */
    private void addWordLog(String word, int points, int bonus)
    {
        int idx;

        // if this was in the list, generate some more moolah
        if (wordList != null)
        {
            // Target words are matched exactly; a found one pays 50 times its points plus bonus
            // again, and its list slot becomes "" so it cannot be matched twice.
            idx = wordList.indexOf(word);
            if (idx != -1)
            {
                // lots of moolah!!!
                bonus += (points+bonus)*50;
                score += bonus;
                wordsFound++;
                wordList.setElementAt("", idx);
                m_sprites[66+idx].show(false);
            }
        }

        // scroll the log down one line
        int q = 8;
        // Log lines 36..44, 46..54 and 56..64 scroll down one row with the oldest line dropped; a
        // line with no points shows its text but no numbers.
        do
        {
            ((FontSprite) m_sprites[36+q]).setText(((FontSprite) m_sprites[36+q-1]).getText());
            m_sprites[36+q].show(true);

            ((NumberSprite) m_sprites[46+q]).setNumber(((NumberSprite) m_sprites[46+q-1]).getNumber());
            m_sprites[46+q].show(m_sprites[46+q-1].visible());

            ((NumberSprite) m_sprites[56+q]).setNumber(((NumberSprite) m_sprites[56+q-1]).getNumber());
            m_sprites[56+q].show(m_sprites[56+q-1].visible());

        } while (--q > 0);

        ((FontSprite) m_sprites[36]).setText(word);
        m_sprites[46].show(points != 0);
        ((NumberSprite) m_sprites[46]).setNumber(points);
        m_sprites[56].show(points != 0);
        ((NumberSprite) m_sprites[56]).setNumber(bonus);
    }

    /**
     * Builds the game sprites from the loaded images and the data file.
     *
     * @param theImages the game images
     * @param theClips the sound clips
     */
    public void setImages(Image[] theImages, Object[] theClips)
    {
        int q = 0;

        // initialize game
        grid = new AnimateSprite[5][5];
        marked = new boolean[5][5];

        letters = new char[5];

        // clips for sound
        m_clips = theClips; // safekeep clips

        setImageSize(size().width, size().height);
        int ixi = 0;
        int ixd = 0;

        Sprite sprite;
        ButtonSprite bsprite;
        AnimateSprite asprite;
        NumberSprite nsprite;

        // wallpaper
        sprite = new Sprite();
        sprite.setImage(theImages[ixi++]);
        m_sprites[0] = sprite;

        // background 1
        sprite = new Sprite();
        sprite.setImage(theImages[ixi++]);
        // Each read moves the data index ixd, so the order of these reads must match the data
        // file's layout exactly.
        sprite.setPosition(m_nDataFile[ixd++],m_nDataFile[ixd++]);
        sprite.show(true);
        m_sprites[72] = sprite;

        // start button
        bsprite = new ButtonSprite(theImages[ixi++],
                m_nDataFile[ixd++], m_nDataFile[ixd++],
                m_nDataFile[ixd++], m_nDataFile[ixd++],
                m_nDataFile[ixd++]);
        bsprite.enable(true);
        m_sprites[73] = bsprite;
        bsprite.setPosition(m_nDataFile[ixd++],m_nDataFile[ixd++]);

        // timeup msg
        sprite = new Sprite();
        sprite.setImage(theImages[ixi++]);
        sprite.setPosition(m_nDataFile[ixd++],m_nDataFile[ixd++]);
        sprite.show(false);
        m_sprites[71] = sprite;

        // score number sprite
        nsprite = new NumberSprite(false, false);
        nsprite.setImage(theImages[ixi]);
        nsprite.setPosition(m_nDataFile[ixd++],m_nDataFile[ixd++]);
        nsprite.setAlignment(m_nDataFile[ixd++]);
        nsprite.setNumber(0);
        m_sprites[6] = nsprite;

        // level number sprite
        nsprite = new NumberSprite(false, false);
        nsprite.setImage(theImages[ixi]);
        nsprite.setPosition(m_nDataFile[ixd++],m_nDataFile[ixd++]);
        nsprite.setAlignment(m_nDataFile[ixd++]);
        nsprite.setNumber(0);
        m_sprites[5] = nsprite;

        // The score and level sprites share one digit image, which is skipped only after both have
        // used it.
        ixi++; // skip over the number maps

        // letter cells. copy candidates
        asprite = new AnimateSprite(theImages[ixi++], 9, 6, null);
        asprite.show(false);
        q = 0;
        do
        {
            int i = 0;
            do
            {
                // The 25 letter sprites are copies of one template in slots 9..33, the range
                // bringToFront works on.
                m_sprites[9+q*5+i] = asprite.copy();
            }while (++i < 5);
        }while (++q < 5);

        gridX = m_nDataFile[ixd++];
        gridY = m_nDataFile[ixd++];
        cellSize = m_nDataFile[ixd++];

        // word log sprites
        q = 0;
        do
        {
            // word
            m_sprites[36+q] = new FontSprite(theImages[ixi], 9, 3);
            m_sprites[36+q].setPosition(
                    m_nDataFile[ixd],
                    m_nDataFile[ixd+1]+m_nDataFile[ixd+2]*q);

            // score for word
            nsprite = new NumberSprite(false, false);
            nsprite.setImage(theImages[ixi+1]);
            nsprite.setAlignment(1);
            nsprite.setPosition(
                    m_nDataFile[ixd+3],
                    m_nDataFile[ixd+1]+m_nDataFile[ixd+2]*q);
            nsprite.show(false);
            m_sprites[46+q] = nsprite;

            // bonus for word
            nsprite = (NumberSprite) nsprite.copy();
            nsprite.setPosition(
                    m_nDataFile[ixd+4],
                    m_nDataFile[ixd+1]+m_nDataFile[ixd+2]*q);
            nsprite.show(false);
            m_sprites[56+q] = nsprite;
        } while (++q < 9);
        ixd += 5;

        // hint log sprites, up to 4
        q = 0;
        do
        {
            m_sprites[66+q] = new FontSprite(theImages[ixi], 9, 3);
            if (q >= 2)
                m_sprites[66+q].setPosition(
                        m_nDataFile[ixd+3],
                        m_nDataFile[ixd+1]+m_nDataFile[ixd+2]*(q-2));
            else
                m_sprites[66+q].setPosition(
                        m_nDataFile[ixd],
                        m_nDataFile[ixd+1]+m_nDataFile[ixd+2]*q);
        }while (++q < 4);
        ixd += 4;

        ixi += 2; // skip over 2 font maps

        // timer bar
        timerBar = new Sprite();
        timerBar.setImage(theImages[ixi++]);
        timerBar.setPosition(m_nDataFile[ixd++], m_nDataFile[ixd++]);
        timerBar.show(true);
        m_sprites[7] = timerBar;

        // bonus round popup image
        sprite = new Sprite();
        sprite.setImage(theImages[ixi++]);
        sprite.setPosition(m_nDataFile[ixd++],m_nDataFile[ixd++]);
        sprite.show(false);
        m_sprites[74] = sprite;

        // next button
        bsprite = new ButtonSprite(theImages[ixi++],
                m_nDataFile[ixd++], m_nDataFile[ixd++],
                m_nDataFile[ixd++], m_nDataFile[ixd++],
                m_nDataFile[ixd++]);
        bsprite.enable(false);
        m_sprites[75] = bsprite;
        bsprite.setPosition(m_nDataFile[ixd++],m_nDataFile[ixd++]);

        // cursor
        sprite = new Sprite();
        sprite.setImage(theImages[ixi++]);
        sprite.show(false);
        cursorOffsetX = m_nDataFile[ixd++];
        cursorOffsetY = m_nDataFile[ixd++];
        m_sprites[35] = sprite;

        // buttons
        q = 3;
        do
        {
            if (theImages[ixi] != null)
            {
                sprite = new ButtonSprite(theImages[ixi],
                        m_nDataFile[ixd++], m_nDataFile[ixd++],
                        m_nDataFile[ixd++], m_nDataFile[ixd++],
                        m_nDataFile[ixd++]);
                m_sprites[q] = sprite; // assign button reference
                sprite.setPosition(m_nDataFile[ixd++], m_nDataFile[ixd++]);
            }
            else
                ixd += 7; // skip this button's data

            ixi++;
        }while (++q <= 3);

        // options screen
        if (theImages.length > ixi)
        {
            sprite = new Sprite();
            sprite.setImage(theImages[ixi++]);
            sprite.setPosition(m_nDataFile[ixd++],m_nDataFile[ixd++]);
            sprite.show(false);
            m_sprites[76] = sprite;

            // "OK" button
            bsprite = new ButtonSprite(theImages[ixi++],
                    m_nDataFile[ixd++], m_nDataFile[ixd++],
                    m_nDataFile[ixd++], m_nDataFile[ixd++],
                    m_nDataFile[ixd++]);
            bsprite.enable(false);
            m_sprites[78] = bsprite;
            bsprite.setPosition(m_nDataFile[ixd++],m_nDataFile[ixd++]);

            // "casino" button
            bsprite = new ButtonSprite(theImages[ixi++],
                    m_nDataFile[ixd++], m_nDataFile[ixd++],
                    m_nDataFile[ixd++], m_nDataFile[ixd++],
                    m_nDataFile[ixd++]);
            bsprite.enable(false);
            m_sprites[77] = bsprite;
            bsprite.setPosition(m_nDataFile[ixd++],m_nDataFile[ixd++]);
        }

        state = 2; // intro screen.

        updateButtons();

        super.setImages(theImages, theClips);
    }

    /**
     * Starts the actual game.
     *
     */
    private void startRound()
    {
        m_user.runCommand("LEVEL "+level);

        selRow = -1; selCol = -1;

        int i = 0;
        do
        {
            ((FontSprite) m_sprites[36+i]).setText("");
            m_sprites[46+i].show(false);
            m_sprites[56+i].show(false);
        }while (++i < 9);

        int row = 0;
        do
        {
            // drop
            int col = 0;
            do
            {
                grid[row][col] = (AnimateSprite) m_sprites[9+row*5+col]; // assign
                grid[row][col].setPosition(gridX + col*cellSize, gridY - (5-row)*cellSize);
                grid[row][col].setDestination(gridX + col*cellSize, gridY + row*cellSize, 25-row*2);
                grid[row][col].setFrame(nextPoolLetter());
                grid[row][col].show(true);

            } while (++col < 5);
        } while (++row < 5);

        // The round runs for 6000 frames, the full scale of setBarValue.
        timer = 60*100;
        setBarValue(0); // empty bar
        m_sprites[72].show(false); // top msg
        m_sprites[74].show(false); // bonus round msg
        ((ButtonSprite) m_sprites[73]).enable(false); // start button
        ((ButtonSprite) m_sprites[75]).enable(false); // next button

        // The grid is locked while the tiles drop in, then unlocked before the new target words
        // are loaded.
        state = 5; // locked state until all words are evaluated
        m_bWaiting = true; // just a toggle
        waitAnimation();

        if (wordList != null)
            wordList.removeAllElements();
        state = 1; // safe state now
        wordsFound = 0;
        // The round asks for level/2 target words, clamped to 1..4 to fit the four hint slots
        // 66..69.
        int wd = level/2;
        if (wd <= 0)
            wd = 1;
        if (wd > 4)
            wd = 4;
        wordList = elnoLor.getWhatWords(wd);
        // The letter pool is rebuilt so that its letters include the new target words.
        letterPool = null; // rebuild letter pool
        for (i = 0; i < wordList.size(); i++)
        {
            m_sprites[66+i].show(true);
            ((FontSprite) m_sprites[66+i]).setText((String) wordList.elementAt(i));
        }
        for (; i < 4; i++)
            ((FontSprite) m_sprites[66+i]).setText("");

        ((NumberSprite) m_sprites[5]).setNumber(level);

        timerBar.show(true);

        // take keyboard focus
        requestFocus();
    }

    /**
     * Tests hit against the circle inside the sprite bounds.
     *
     */
    private boolean isInside(AnimateSprite sprite, int x, int y)
    {
        if (sprite == null) return false;

        Rectangle rect;
        int r;
        int dx, dy;

        // calculate in circular area
        rect = sprite.getBounding();
        // A hit counts only inside the circle set in the bounds, using the width as its diameter,
        // so clicks in the corners of a cell are ignored.
        r = rect.width/2;
        r *= r; // r^2 = radius squared
        dx = x-(rect.x+rect.width/2);
        dx *= dx; // dx squared
        dy = y-(rect.y+rect.height/2);
        dy *= dy; // dy squared
        return dx+dy < r; // inside the dome?
    }
}
