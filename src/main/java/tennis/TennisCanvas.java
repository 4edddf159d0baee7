/*
 * Runs a single-player tennis match against a computer opponent on a full-screen canvas, with its
 * own thread driving first a menu loop and then a match loop. Every frame is drawn into the
 * off-screen image bm through sBmp and copied to the display in paint, while the key callbacks
 * only set and clear flags in keyDown for the game thread to poll. In a match frame, run reads
 * input, moves the CPU player, animates both players, steps the ball physics, projects everything
 * through a fixed perspective camera, judges the rules and then updates the score and HUD. Nearly
 * all state lives in fields shared by these methods, so their call order inside run matters.
 * frameRate paces the loop and decides, through canRender, whether a frame is drawn at all.
 */
package tennis;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * World coordinates: x runs across the court, y is height and z runs along it with the net at z =
 * 0, pb[0] on the negative side and pb[1] on the positive one; players keep their depth in posY,
 * which is passed as the z argument of project. Screen positions such as the stored projected
 * positions, scrollX, scrollY and the arguments of putBob and drawText are in hundredths of a
 * pixel and are divided by 100 only when drawn.
 */
public class TennisCanvas extends FullCanvas implements Runnable
{
    /**
     * lastFrameTime is the millisecond clock, cut to int, at the end of the last frameRate or
     * resetFrameTimer call; frameBudget carries the target frame time minus the time actually
     * spent, so a slow frame is repaid by shorter waits or by undrawn frames later.
     */
    int lastFrameTime;
    int frameBudget;
    int elapsedMillis;
    /**
     * In demo mode updateScore sets endDemo once two games have been played, and showHUD then
     * shows a notice and sets quit after 50 more frames.
     */
    boolean demo = false;
    boolean endDemo = false;
    int demoFrame = 0;
    int scale = 0;
    /**
     * Both offsets centre image 66 horizontally, in hundredths of a pixel, and are set in
     * displayMenu.
     */
    int hudOffsetX = 0;
    int menuOffsetX = 0;
    /**
     * menuIndex is the selected menu row, 0 to 4, wrapping at both ends; the Selection key starts
     * a match on 0, cycles courtStyle on 1 and difficulty on 2, and opens the scroller with page 0
     * or 1 on rows 3 and 4.
     */
    int menuIndex = 0;
    /**
     * One sixth of the screen height in hundredths of a pixel, the distance between menu rows; a
     * 208-pixel screen gives 20800 / 6 = 3466.
     */
    int lineSpacing = 0;
    int blinkCounter = 0;
    boolean matchOver = false;
    boolean setWon = false;
    /**
     * Counts consecutive chkBallBlock calls with the ball lying at ground height while the point
     * is still open.
     */
    int stuckCounter = 0;
    /**
     * Latches the highest ba.charge seen while serving, for drawPowerBar; run sets it back to 0 as
     * soon as serving ends.
     */
    int powerLevel = 0;
    /**
     * True from resetPoint until the serve key starts the serve motion; while set, playerAnim
     * holds pb[0] on its serving half and charge may press the serve key for the CPU.
     */
    boolean awaitingServe = true;
    /**
     * Frames the CPU has waited before serving; charge fires the serve when the count reaches 60.
     */
    int cpuServeTimer = 0;
    int spareCounter = 0;
    int spareValue;
    int menuItemCount = 4;
    boolean splashDrawn = false;
    /**
     * tieBreak switches updateScore from 15/30/40 text to counted points; gameWinner is 0 or 1 for
     * the last game won; courtStyle 0 to 2 picks the court preview image and the background colour
     * and takes 10 off the CPU's step per level; difficulty 0 to 2 sets the CPU's step, the area
     * it chases and setShotSpeed's odds.
     */
    public boolean tieBreak = false;
    public int matchState = 0;
    public int messageDelay = 0;
    public int gameWinner = 0;
    public int courtStyle = 0;
    public int difficulty = 0;
    boolean gameWon = false;
    int spareTicks = 0;
    /**
     * Slide-in position of the HUD banner in hundredths of a pixel; showHUD eases it a fifth of
     * the remaining way toward its target each frame, and handlePointEnd puts it back at the right
     * edge before the next message.
     */
    int hudSlideX;
    int hudSlideY;
    /**
     * One of "s1a" to "s4b", chosen by chooseShotStyle from the players' court zones and turned
     * into ball velocity by setShotSpeed.
     */
    public String shotStyle;
    int cpuSpin;
    public boolean hitWall = false;
    /**
     * server is 0 or 1, the index in pb of the serving player; updateScore flips it after each
     * game won outside the tie-break, and playerAnim flips it inside one. serveSide, 0 or 1, picks
     * the half the serve starts from and the service box it must land in; resetPoint derives it
     * from the parity of the points played.
     */
    public int server = 0;
    public int serveSide;
    public int pointWinner;
    /**
     * Set by endPoint once a rally or serve is decided; while it is set, handleInput ignores the
     * match keys and handlePointEnd shows messages until the next resetPoint.
     */
    boolean pointOver = false;
    public long spareTime;
    /**
     * Decided by frameRate: on a frame that is behind schedule it is false, and putBob, refresh,
     * clearScreen and the other drawing helpers then draw nothing.
     */
    public boolean canRender;
    /**
     * World x and z where the ball will next reach the ground, written by predictLanding;
     * drawTarget overwrites both with projected screen values later in the same frame.
     */
    public int landingX;
    public int landingZ;
    /**
     * Soft-key box colours, packed as 0xRRGGBB by rgb.
     */
    int softKeyFillColor = rgb(255, 255, 200);
    int softKeyBorderColor = rgb(0, 0, 0);
    /**
     * True from resetPoint until the serve is returned or judged; gameHandler applies the
     * service-box rules instead of the rally rules while it is set.
     */
    boolean serving = false;
    int spareState;
    /**
     * spin becomes sideways ball velocity in checkhit; cpuSpin holds the CPU's random draw and
     * stays non-zero until pb[0] swings again, so the CPU draws once per return.
     */
    public int spin = 0;
    public Random rand = new Random();
    /**
     * Camera parameters, rewritten with the same constants on every project call.
     */
    public int camX;
    public int camY;
    public int camZ;
    public int focalX;
    public int focalY;
    public int depthOffset;
    public int viewWidth;
    public int viewHeight;
    /**
     * Shared two-element output of project; each call overwrites it, so callers copy projected[0]
     * and projected[1] before projecting anything else.
     */
    public int[] projected = new int[2];
    private final MIDlet1 midlet;
    /**
     * Ends run's loop; set by the exit keys in the menu and by the demo ending in showHUD.
     */
    public boolean quit = false;
    /**
     * All drawing goes into bm through sBmp; paint only copies bm to the screen.
     */
    public Graphics sBmp;
    public Image bm;
    /**
     * Created with this canvas as its Runnable and started by the constructor.
     */
    public Thread gameThread = new Thread(this);
    public int messageTimer = 0;
    /**
     * Loop index shared by clearKeys, consumeKey, isKeyDown and waitKeysReleased, all of which run
     * on the game thread.
     */
    public int keyIndex = 0;
    public int spareFlag = 1;
    public int width;
    public int height;
    public int spareX;
    public int spareY;
    public int scrollX = 0;
    public int scrollY = 0;
    /**
     * Key state indexed by the absolute key code: keyPressed sets and keyReleased clears an entry,
     * so device code -1 lands at 1 and KEY_NUM1 (49) at 49. The game also writes KEY_NUM7 itself
     * to fire the CPU's serve.
     */
    public volatile boolean[] keyDown = new boolean[80];
    /**
     * Image slots: 1 splash logos, 0 court, 3 net, 4 to 6 court previews, 10 loading background,
     * 11 to 30 pb[0] frames, 31 to 50 pb[1] frames, 60 to 68 HUD portraits, pointer, ball, shadow,
     * marker, banner and menu art. A player's frame number is the slot it draws, so adding 20
     * switches from the first sprite set to the second.
     */
    public Image[] imgarray = new Image[70];
    /**
     * pb[0] moves by the keys in handleInput and pb[1] by moveCpuPlayer and charge; shadow copies
     * ba's x and z at height 0 each frame in drawBall.
     */
    public Player[] pb = new Player[2];
    public Ball ba;
    public Ball shadow;
    public int cursorY = 0;
    /**
     * While true, run enters displayMenu at the start of a frame and handleInput treats keys as
     * menu keys.
     */
    boolean inMenu = true;
    Runtime runtime;
    /**
     * 0 makes drawBox draw square corners whatever arcs it is given.
     */
    int cornerStyle = 0;
    /**
     * Saved clip rectangles for pushClip and popClip: clipStackSize is 5 and each array has six
     * slots, 0 to 5.
     */
    int clipDepth = 0;
    int clipStackSize = 5;
    int[] clipStackX = new int[clipStackSize + 1];
    int[] clipStackY = new int[clipStackSize + 1];
    int[] clipStackWidth = new int[clipStackSize + 1];
    int[] clipStackHeight = new int[clipStackSize + 1];

    /**
     * Must run before anything draws, since it creates bm and sBmp at the canvas size; run calls
     * it first on the game thread. hudSlideX and hudSlideY start at the right and bottom edges so
     * the first banner slides in from off-screen.
     */
    public void initScreen()
    {
        runtime = Runtime.getRuntime();
        width = getWidth();
        height = getHeight();
        scale = 100;
        hudSlideX = width * 100;
        hudSlideY = height * 100;
        lineSpacing = height * 100 / 6;
        bm = Image.createImage(width, height);
        sBmp = bm.getGraphics();
        sBmp.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        sBmp.setColor(250, 70, 90);
    }

    /**
     * Loads the menu art after the loading screen has been drawn from slot 10, then drops slot 10
     * and sets splashDrawn, which stops later getImage calls from drawing the loading screen again
     * from the empty slot.
     */
    public void pictureinit()
    {
        getImage(4, "/campi/campo1b.png");
        getImage(5, "/campi/campo2b.png");
        getImage(6, "/campi/campo3b.png");

        getImage(60, "/effect/moro+.png");
        getImage(61, "/effect/biond+.png");
        getImage(62, "/effect/palla.png");

        getImage(66, "/effect/pallafuoco.png");
        getImage(68, "/effect/Menu_01.png");

        imgarray[10] = null;
        splashDrawn = true;
    }

    /**
     * Drops the menu and loading images and requests collection so the heap is as free as possible
     * before getPicture creates the match sprites.
     */
    public void pictureEliminate()
    {
        imgarray[4] = null;
        imgarray[5] = null;
        imgarray[6] = null;
        imgarray[10] = null;
        imgarray[68] = null;
        System.gc();
        runtime.gc();
    }

    /**
     * Called when the first menu row is selected: trades the menu art for the court, net, both
     * sprite sets, ball, shadow and marker, with collection requests between groups to keep peak
     * memory low. It then builds both players, the ball and its shadow at their start positions
     * and calls resetPoint, which puts pb[0] in position to serve.
     */
    public void getPicture()
    {
        try
        {
            // Comes first so the menu art is released before the court image is created.
            pictureEliminate();
            getImage(0, "/campi/campo1.png");
            System.gc();
            runtime.gc();
            getImage(3, "/campi/rete.png");
            getImage(11, "/attesa/attesa1.png");
            getImage(12, "/attesa/attesa2.png");
            getImage(13, "/attesa/attesa3.png");
            getImage(14, "/attesa/attesa4.png");
            getImage(15, "/attesa/attesa5.png");
            System.gc();
            getImage(16, "/cammina/cammina1.png");
            getImage(17, "/cammina/cammina2.png");
            getImage(20, "/servizio/servizio1.png");
            getImage(21, "/servizio/servizio2.png");
            getImage(22, "/servizio/servizio3.png");
            getImage(23, "/servizio/servizio4.png");
            getImage(24, "/dritto/dritto1.png");
            getImage(25, "/dritto/dritto2.png");
            getImage(26, "/dritto/dritto3.png");
            getImage(27, "/dritto/dritto4.png");
            getImage(28, "/rovescio/rovescio1.png");
            getImage(29, "/rovescio/rovescio2.png");
            getImage(30, "/rovescio/rovescio3.png");
            getImage(31, "/attesa2/attesa1.png");
            getImage(32, "/attesa2/attesa2.png");
            getImage(33, "/attesa2/attesa3.png");
            getImage(34, "/attesa2/attesa4.png");
            getImage(35, "/attesa2/attesa5.png");
            runtime.gc();
            getImage(36, "/cammina2/cammina1.png");
            getImage(37, "/cammina2/cammina2.png");
            getImage(40, "/servizio2/servizio1.png");
            getImage(41, "/servizio2/servizio2.png");
            getImage(42, "/servizio2/servizio3.png");
            getImage(43, "/servizio2/servizio4.png");
            runtime.gc();
            getImage(44, "/dritto2/dritto1.png");
            getImage(45, "/dritto2/dritto2.png");
            getImage(46, "/dritto2/dritto3.png");
            getImage(47, "/dritto2/dritto4.png");
            runtime.gc();
            getImage(48, "/rovescio2/rovescio1.png");
            getImage(49, "/rovescio2/rovescio2.png");
            getImage(50, "/rovescio2/rovescio3.png");
            getImage(63, "/effect/palla.png");
            getImage(64, "/effect/ombra.png");
            getImage(65, "/effect/mirino.png");
        }
        catch (Exception e)
        {
            System.out.println(e.toString());
        }

        try
        {
            // pb[0] starts on the negative side at depth -11500, on the idle frame 11; the
            // projected pixel position is stored times 100, the unit putBob expects.
            pb[0] = new Player();
            pb[0].state = 1;
            pb[0].posX = -2000;
            pb[0].posY = -11500;

            project(pb[0].posX, 0, pb[0].posY);
            pb[0].X = projected[0] * 100;
            pb[0].Y = projected[1] * 100;
            pb[0].frame = 11;
            pb[0].fc = 4;
            pb[0].fr = 4;
            pb[0].timer = 0;
            pb[0].canHit = true;
            pb[0].swinging = false;
            pb[0].active = false;
            pb[0].turn = true;
            pb[0].phase = 0;

            pb[0].gamesWon = 0;
            pb[0].setsWon = 0;
            pb[0].points = 0;

            // The ball starts hidden on pb[1]'s side at depth 11000 and height 1500; resetPoint
            // then moves it to the server.
            ba = new Ball(63);

            ba.visible = false;
            ba.x = 0;
            ba.z = 11000;
            project(ba.x, 0, ba.z);
            ba.X = projected[0] * 100;
            ba.Y = projected[1] * 100;
            ba.vx = 0;
            ba.vz = 800;
            ba.vy = 4000;
            ba.y = 1500;

            // Shadow of the ball on the ground
            shadow = new Ball(64);
            shadow.x = ba.x;
            shadow.z = ba.z;

            project(shadow.x, 0, shadow.z);
            shadow.X = projected[0] * 100;
            shadow.Y = projected[1] * 100;

            // pb[1] mirrors pb[0] at depth 12500 and uses the second sprite set from frame 31;
            // canHit and turn start false because pb[0] serves first.
            pb[1] = new Player();
            pb[1].state = 1;
            pb[1].posX = 2000;
            pb[1].posY = 12500;

            project(pb[1].posX, 0, pb[1].posY);
            pb[1].X = projected[0] * 100;
            pb[1].Y = projected[1] * 100;
            pb[1].frame = 31;
            pb[1].fc = 4;
            pb[1].fr = 4;
            pb[1].timer = 0;
            pb[1].canHit = false;
            pb[1].swinging = false;
            pb[1].active = false;
            pb[1].turn = false;
            pb[1].phase = 0;

            pb[1].gamesWon = 0;
            pb[1].setsWon = 0;
            pb[1].points = 0;

            // resetPoint reads server, so server has to be set before the call.
            server = 0;
            serveSide = 0;
            resetPoint(0);

            splashDrawn = true;
        } catch (NullPointerException e)
        {
        }
    }

    /**
     * Puts the match settings back to their start values, courtStyle and difficulty included, and
     * drops the court and player sprite slots so the menu art can be loaded again; each caller
     * follows it with pictureinit.
     */
    public void releaseMemory()
    {
        tieBreak = false;
        courtStyle = 0;
        difficulty = 0;
        matchState = 0;
        gameWon = false;
        hitWall = false;
        server = 0;
        serveSide = 0;
        pointOver = false;
        serving = false;
        spin = 0;
        messageTimer = 0;
        cursorY = 0;
        powerLevel = 0;
        imgarray[0] = null;
        imgarray[3] = null;
        imgarray[11] = null;
        imgarray[12] = null;
        imgarray[13] = null;
        imgarray[14] = null;
        imgarray[15] = null;
        imgarray[16] = null;
        imgarray[17] = null;
        imgarray[20] = null;
        imgarray[21] = null;
        imgarray[22] = null;
        imgarray[23] = null;
        imgarray[24] = null;
        imgarray[25] = null;
        imgarray[26] = null;
        imgarray[27] = null;
        imgarray[28] = null;
        imgarray[29] = null;
        imgarray[30] = null;
        imgarray[31] = null;
        imgarray[32] = null;
        imgarray[33] = null;
        imgarray[34] = null;
        imgarray[35] = null;
        imgarray[36] = null;
        imgarray[37] = null;
        imgarray[40] = null;
        imgarray[41] = null;
        imgarray[42] = null;
        imgarray[43] = null;
        imgarray[44] = null;
        imgarray[45] = null;
        imgarray[46] = null;
        imgarray[47] = null;
        imgarray[48] = null;
        imgarray[49] = null;
        System.gc();
    }

    /**
     * Loads one resource image into slot i; if loading throws, the slot keeps whatever it held.
     * Until splashDrawn is set, the call also draws the loading screen from slot 10, so slot 10
     * has to be the first image loaded.
     */
    public void getImage(int i, String path)
    {
        try
        {
            try
            {
                imgarray[i] = Image.createImage(path);
            } catch (NullPointerException e)
            {
                System.out.println("Load error: " + path);
            }
        } catch (Exception e)
        {
        }

        // Show the loading screen once
        if (!splashDrawn)
        {
            canRender = true;
            sBmp.setColor(0, 0, 0);
            if (canRender)
            {
                sBmp.fillRect(0, 0, width, height);
                // Centres slot 10 in hundredths of a pixel: on a 176-pixel screen a 128-pixel
                // image gives (176 - 128) * 100 / 2 = 2400, drawn at x 24.
                putBob(10, (width - imgarray[10].getWidth()) * 100 / 2, (height - imgarray[10].getHeight()) * 100 / 2);
                serviceRepaints();
                repaint();
                splashDrawn = true;
            }
        }
    }

    /**
     * Draws in white at whole-pixel coordinates; centred text ignores x and is anchored at the
     * middle of the screen.
     */
    public void putText(String text, int x, int y, int borderR, int borderG, int borderB, boolean centered)
    {
        sBmp.setColor(255, 255, 255);

        if (!centered)
        {
            sBmp.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        } else
        {
            sBmp.drawString(text, (width / 2), y, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Marks every key released; run calls it once before the main loop so presses made during the
     * splash screens do not act in the menu.
     */
    public void clearKeys()
    {
        keyIndex = 0;
        while (keyIndex <= keyDown.length - 1)
        {
            try
            {
                keyDown[keyIndex] = false;
            } catch (NullPointerException e)
            {
            }
            keyIndex++;
        }
    }

    /**
     * Draws an image slot at a position in hundredths of a pixel; the division truncates toward
     * zero, so -150 draws at -1. Nothing is drawn on a frame frameRate has marked late, and a
     * failed draw, such as one from an empty slot, is only printed.
     */
    public void putBob(int image, int x, int y)
    {
        if (canRender)
        {
            try
            {
                sBmp.drawImage(imgarray[image], x / 100, y / 100, Graphics.TOP | Graphics.LEFT);
            } catch (Exception e)
            {
                System.out.println("putBob error: " + image);
            }
        }
    }

    public void putBob(Image image, int x, int y)
    {
        if (canRender)
        {
            sBmp.drawImage(image, x / 100, y / 100, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void setClip(int x, int y, int w, int h)
    {
        sBmp.setClip(x, y, w, h);
    }

    /**
     * Only copies the finished off-screen image; the game thread draws it and refresh forces this
     * call through serviceRepaints.
     */
    protected void paint(Graphics g)
    {
        System.gc();
        if (canRender)
        {
            g.drawImage(bm, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Runs on the event thread and stores the press at the absolute value of the code; both
     * branches compute the same index.
     */
    protected void keyPressed(int keyCode)
    {
        if (keyCode >= 0)
        {
            keyDown[Math.abs(keyCode)] = true;
        } else
        {
            keyDown[Math.abs(-keyCode)] = true;
        }
    }

    /**
     * Restarts the point when the ball has lain at ground height for more than ten frames in a row
     * while the point is open: the eleventh such call clears the charge and calls resetPoint with
     * the same server.
     */
    public void chkBallBlock()
    {
        if (ba.y == 0 & !pointOver)
        {
            stuckCounter++;
        } else
        {
            stuckCounter = 0;
        }
        if (stuckCounter > 10)
        {
            ba.charge = 0;
            stuckCounter = 0;
            resetPoint(server);
        }
    }

    /**
     * Clears and reports only the lowest-indexed held key; returns false when none is held.
     */
    public boolean consumeKey()
    {
        keyIndex = 0;
        while (keyIndex < keyDown.length)
        {
            if (keyDown[keyIndex])
            {
                keyDown[keyIndex] = false;
                return true;
            }
            keyIndex++;
        }

        return false;
    }

    /**
     * Reports whether any key is held without clearing it; the walk state in playerAnim uses it.
     */
    public boolean isKeyDown()
    {
        keyIndex = 0;
        while (keyIndex < keyDown.length)
        {
            if (keyDown[keyIndex])
            {
                return true;
            }
            keyIndex++;
        }
        return false;
    }

    /**
     * Spins on each entry in index order until keyReleased, on the event thread, clears it, so the
     * caller blocks until every key has been let go; this is how a press is made to act only once.
     */
    public void waitKeysReleased()
    {
        keyIndex = 0;
        while (keyIndex < keyDown.length)
        {
            while (keyDown[keyIndex])
            {
            }
            keyIndex++;
        }
    }

    /**
     * Spins until key j alone has been released.
     */
    void waitKeyReleased(int j)
    {
        while (keyDown[j])
        {
        }
    }

    /**
     * Mirror of keyPressed; the wait loops end only through this call.
     */
    protected void keyReleased(int keyCode)
    {
        if (keyCode >= 0)
        {
            keyDown[Math.abs(keyCode)] = false;
        } else
        {
            keyDown[Math.abs(-keyCode)] = false;
        }
    }

    // CPU serve: waits a while, then presses the serve key
    public void charge()
    {
        if (server == 0)
        {
            pb[1].turn = false;
        }

        if (pb[1].turn & awaitingServe)
        {
            pb[0].swinging = false;
            cpuServeTimer = cpuServeTimer + 1;
            pointOver = false;
            if (cpuServeTimer >= 60)
            {
                keyDown[KEY_NUM7] = true; //auto hit the ball
                if (difficulty != 1)
                {
                    ba.charge = 3 + difficulty * 2;
                } else
                {
                    ba.charge = 3;
                }
                cpuServeTimer = 0;
            }
        }
    }

    /**
     * Polls keyDown once per frame for both the menu and the match, so each branch checks inMenu.
     * Match keys act only while no point is being shown; menu moves and selections call
     * waitKeysReleased so a held key moves or selects once.
     */
    public void handleInput()
    {
        if (!inMenu && !pointOver)
        {
            charge();
            // Index 8 and KEY_NUM7 both serve. On the first press while awaitingServe, the server
            // starts the serve motion (state 3) if it shows an idle frame, 11 to 15 or 31 to 35
            // for pb[1]; afterwards, while the key stays down and pb[0] serves, ba.charge grows by
            // one per frame up to 100, and playerAnim turns it into serve speed at contact.
            if (keyDown[KEY_NUM7] | keyDown[8])
            {
                if (awaitingServe)
                {
                    if (ba.charge == 0)
                    {
                        ba.vy = -20000;
                    }
                    if (pb[0].turn & (pb[0].frame >= 11 & pb[0].frame <= 15))
                    {
                        pb[0].state = 3;
                        pb[0].frame = 20;
                    } else if (pb[1].turn & (pb[1].frame >= 31 & pb[1].frame <= 35))
                    {
                        pb[1].state = 3;
                        pb[1].frame = 40;
                    }
                    serving = true;
                    awaitingServe = false;
                }
                if (serving & server == 0 & !pb[0].active)
                {
                    ba.charge++;
                    if (pb[1].turn)
                    {
                        ba.charge = 3 + difficulty * 4;
                    }
                    if (ba.charge > 100)
                    {
                        ba.charge = 100;
                    }
                }
            }
        }

        // Key 1 or index 1: in the menu the selection moves up, with cursorY computed before the
        // wrap; in a match pb[0] steps 250 toward the net and walks, unless it is waiting to serve
        // (state 6) or still in its serve motion (state 3 before becoming active).
        if (keyDown[KEY_NUM1] | keyDown[1])
        {
            if (inMenu)
            {
                cursorY = 3000 + lineSpacing * --menuIndex;
                if (menuIndex < 0)
                {
                    menuIndex = 4;
                }
                waitKeysReleased();
            } else if (pb[0].state != 6 & (pb[0].state != 3 | pb[0].active))
            {
                pb[0].prevPosY = pb[0].posY;
                pb[0].posY = pb[0].posY + 250;
                pb[0].frame = 16;
                pb[0].state = 2;
            }
        }

        // Key 5 or index 3 steps pb[0] 250 toward negative x unless it is swinging or serving; the
        // right step below is 200 and the backward step 200, so the player moves a little faster
        // toward the net and toward negative x.
        if ((keyDown[KEY_NUM5] | keyDown[3]) & !inMenu)
        {
            if (!pb[0].swinging & pb[0].state != 3)
            {
                pb[0].prevPosX = pb[0].posX;
                pb[0].posX = pb[0].posX - 250;
            }
            if (pb[0].state != 6 & (pb[0].state != 3 | pb[0].active))
            {
                pb[0].frame = 16;
                pb[0].state = 2;
            }
        }

        // Key 4 or index 2 mirrors key 1: the selection moves down in the menu, and in a match
        // pb[0] steps 200 away from the net.
        if (keyDown[KEY_NUM4] | keyDown[2])
        {
            if (inMenu)
            {
                cursorY = 3000 + lineSpacing * ++menuIndex;
                if (menuIndex > 4)
                {
                    menuIndex = 0;
                }
                waitKeysReleased();
            } else if (pb[0].state != 6 & (pb[0].state != 3 | pb[0].active))
            {
                pb[0].prevPosY = pb[0].posY;
                pb[0].posY = pb[0].posY - 200;
                pb[0].frame = 16;
                pb[0].state = 2;
            }
        }
        if ((keyDown[KEY_NUM6] | keyDown[4]) & !inMenu)
        {
            if (!pb[0].swinging & pb[0].state != 3)
            {
                pb[0].prevPosX = pb[0].posX;
                pb[0].posX = pb[0].posX + 200;
            }

            if (pb[0].state != 6 & (pb[0].state != 3 | pb[0].active))
            {
                pb[0].frame = 16;
                pb[0].state = 2;
            }
        }

        // Index 7 in the menu leaves the application.
        if (keyDown[7] && inMenu)
        {
            waitKeysReleased();
            clearScreen();
            inMenu = false;
            quit = true;
            midlet.notifyDestroyed();
        }

        // Pound leaves the application from the menu; in a match it frees the match sprites,
        // reloads the menu art and enters displayMenu, whose loop then runs inside this call until
        // a new match is started.
        if (keyDown[KEY_POUND])
        {
            keyDown[KEY_NUM7] = false;
            waitKeysReleased();
            if (inMenu)
            {
                clearScreen();
                inMenu = false;
                quit = true;
                midlet.notifyDestroyed();
            } else
            {
                releaseMemory();
                pictureinit();
                clearScreen();
                inMenu = true;
                displayMenu();
            }
        }

        // Index 6 during a match also returns to the menu, with a wipe first.
        if (!inMenu && (keyDown[KEY_POUND] || keyDown[6]))
        {
            keyDown[KEY_NUM7] = false;
            waitKeysReleased();
            releaseMemory();
            pictureinit();
            fadeScreen(1, 0, 0, 0, "");
            inMenu = true;
            displayMenu();
        }

        //If the 'Selection' soft key is pressed
        if (keyDown[6] || keyDown[KEY_NUM0])
        {
            keyDown[KEY_NUM7] = false;
            waitKeysReleased();
            if (inMenu)
            {
                // Row 0 loads the match assets and then restarts frame timing, because loading
                // takes long enough that frameRate would otherwise count the next frame as late
                // and skip drawing it.
                if (menuIndex == 0)
                {
                    inMenu = false;
                    getPicture();
                    resetFrameTimer();
                }

                // Rows 1 and 2 cycle their setting 0, 1, 2, 0.
                if (menuIndex == 1)
                {
                    courtStyle++;
                    if (courtStyle > 2)
                    {
                        courtStyle = 0;
                    }
                }

                if (menuIndex == 2)
                {
                    difficulty++;
                    if (difficulty > 2)
                    {
                        difficulty = 0;
                    }
                }

                // Rows 3 and 4 run the scroller loop inside this call and come back to the menu
                // when it ends.
                if (menuIndex == 3)
                {
                    clearScreen();
                    showScroller(0, 1);
                }
                if (menuIndex == 4)
                {
                    clearScreen();
                    showScroller(1, 1);
                }
            }
        }
    }

    //Update ball position
    public void moveball()
    {
        chkBallBlock();

        predictLanding(ba.x, ba.y, ba.z, ba.vx, ba.vy, ba.vz);

        ba.prevX = ba.x;
        ba.prevY = ba.y;
        ba.prevZ = ba.z;

        ba.x = ba.x + ba.vx;
        ba.z = ba.z + ba.vz;
        ba.vy = ba.vy - 1200; //apply gravity
        ba.y = ba.y + ba.vy / 100;

        //If the ball hits the ground, bounce off and reduce y-velocity
        if (ba.y < 0)
        {
            // A bounce keeps nine tenths of the speed: falling at vy -5000 comes back at 4500.
            // Height is set to exactly 0, the value gameHandler's bounce tests compare with
            // shadow.y.
            ba.vy = -1 * ba.vy * 9 / 10;
            ba.y = 0;
        }

        //Ball hits the net
        if (ba.y < 1100 & ba.z * ba.prevZ < 0)
        {
            ba.x = ba.prevX;
            ba.z = ba.prevZ;
            ba.vz = ba.vz / 2;
            ba.vx = ba.vx / 4;

            ba.vy = -2 * ba.vy / 3;

            // Net hits are judged through pb[server].phase: each one advances it, and when it
            // already stands at 2 a point is awarded and serveSide flips.
            if (serving)
            {
                if (pb[0].active && (ba.z <= 0 | ba.z > 11500))
                {
                    pointWinner = 1;
                    if (pb[server].phase == 2)
                    {
                        pb[server].phase++;

                        pb[1].points++;
                        serveSide = 1 - serveSide;

                        endPoint(1);
                    } else
                    {
                        pb[server].phase++;
                    }
                    endPoint(1);
                }

                if (pb[1].active)
                {
                    if (ba.z > 0 | ba.z < -11500)
                    {
                        pointWinner = 0;
                        if (pb[server].phase == 2)
                        {
                            pb[server].phase++;

                            serveSide = 1 - serveSide;
                            pb[0].points++;

                            endPoint(0);
                        } else
                        {
                            pb[server].phase++;
                        }
                        endPoint(0);
                    } else
                    {
                        if (ba.crossed && ba.y == shadow.y)
                        {
                            if (pb[server].phase == 2)
                            {
                                pb[server].phase++;

                                serveSide = 1 - serveSide;
                                pb[1].points++;
                                endPoint(1);
                            } else
                            {
                                pb[server].phase++;
                            }
                        }
                    }
                }
            } else
            {
                if (ba.crossed && ba.y == shadow.y)
                {
                    if (pb[server].phase == 2)
                    {
                        pb[server].phase++;

                        serveSide = 1 - serveSide;
                        pb[1].points++;
                        endPoint(1);
                    } else
                    {
                        pb[server].phase++;
                    }
                }
            }
            // A ball still below 900 after the net hit has all three velocities reversed again, so
            // it springs back toward the side it came from.
            if (ba.y < 900)
            {
                ba.vz = -ba.vz;

                ba.vx = -ba.vx;
                ba.vy = -ba.vy;
            }
        }

        //If the ball leaves the playing field, bounce off a wall
        hitWall = false;
        if (ba.z > 14000)
        {
            hitWall = true;
            ba.z = 14000;
        }
        if (ba.z < -14000)
        {
            hitWall = true;
            ba.z = -14000;
        }
        if (ba.x > 6000)
        {
            hitWall = true;
            ba.x = 6000;
        }
        if (ba.x < -6000)
        {
            hitWall = true;
            ba.x = -6000;
        }
        if (hitWall)
        {
            ba.vz = -ba.vz / 2;

            ba.vx = -ba.vx / 2;
            ba.vy = ba.vy / 2;
        }
    }

    //Predict where the ball lands
    public void predictLanding(int px, int py, int pz, int pvx, int pvy, int pvz)
    {
        for (; py > 0; py += pvy / 100)
        {
            px += pvx;
            pz += pvz;
            pvy -= 1200;
        }
        landingX = px;
        landingZ = pz;
    }

    // Check if player should hit the ball
    public void checkhit(int ath)
    {
        //proximity test
        if (!pb[ath].swinging & messageTimer == 0)
        {
            if (ba.z <= pb[ath].posY + 1000 & ba.z >= pb[ath].posY - 1000 & ba.y < 2500)
            {
                if (ba.x >= pb[ath].posX - 800 & ba.x <= pb[ath].posX + 800)
                {
                    // For ath 0 this reads vz < 0 and for ath 1 vz < 2 * vz, that is vz > 0, so a
                    // player only hits a ball travelling toward their own end.
                    if (ba.vz < 2 * ath * ba.vz)
                    {
                        pb[ath].state = chooseStroke(ath);

                        if ((pb[ath].state != 1) | (pb[ath].state != 2) &
                                (!serving)
                           )
                        {
                            pb[ath].active = true;

                            pb[1 - ath].active = false;
                            pb[ath].swinging = true;
                            pb[1 - ath].swinging = false;
                            spin = 0;
                            ba.crossed = false;

                            pb[0].turn = false;
                            pb[1].turn = false;

                            ba.vz = -ba.vz;
                            // pb[0] aims with the key held at contact: key 1 gives a fast low
                            // drive (vz 1250, vy 450), key 4 a lob (vz 300, vy 18000) and anything
                            // else a normal shot (vz 800, vy 7000); the factor 1 - 2 * ath is +1
                            // for pb[0], sending the ball toward positive z.
                            if (pb[0].active)
                            {
                                if (keyDown[KEY_NUM1] | keyDown[1])
                                {
                                    ba.vz = 1250 * (1 - 2 * ath);
                                    ba.vy = 450;
                                } else if (keyDown[KEY_NUM4] | keyDown[2])
                                {
                                    ba.vz = 300 * (1 - 2 * ath);
                                    ba.vy = 18000;
                                } else if (!keyDown[KEY_NUM1] | !keyDown[KEY_NUM6])
                                {
                                    ba.vz = 800 * (1 - 2 * ath);
                                    ba.vy = 7000;
                                }
                            }

                            // The CPU's return velocity comes from chooseShotStyle then
                            // setShotSpeed; either way the ball restarts from height 1500 with no
                            // sideways speed.
                            if (pb[1].active)
                            {
                                pb[1].timer = 0;
                                chooseShotStyle();
                                setShotSpeed();
                            }
                            ba.y = 1500;

                            ba.vx = 0;
                        }
                    }
                }
            } else
            {
                pb[ath].swinging = false;
            }
        }

        if (pb[0].swinging)
        {
            pb[1].swinging = false;
            cpuSpin = 0;
        }

        // Sideways spin applies only during a rally while neither player has the turn: pb[0]
        // holding key 5 or 6 builds spin through applySpin and the ball drifts at -(spin * 8), so
        // spin 12 gives vx -96; the CPU's spin only nudges a ball moving sideways slower than 35.
        if (!serving && (!pb[0].turn & !pb[1].turn))
        {
            if ((keyDown[KEY_NUM5] | keyDown[3] | (keyDown[KEY_NUM6] | keyDown[4])) &
                    !serving &
                    ath == 0 &
                    !inMenu)
            {
                applySpin(0);
                ba.vx = -(spin * 8);
            } else if (!serving & ath == 1 & pb[1].swinging)
            {
                applySpin(1);
                if (ba.vx > -35 & ba.vx < 35)
                {
                    ba.vx = ba.vx - spin * 2;
                }
            }
        }
    }

    // Set the CPU's return velocity for the chosen shot style
    public void setShotSpeed()
    {
        if (shotStyle == "s1a")
        {
            if (((rand.nextInt() >>> 1) % 4) <= 1 + difficulty)
            {
                ba.vz = -800 + (11500 - pb[1].posY) / 30;
                ba.vy = 7000;
                ba.vx = -10;
            } else
            {
                ba.vz = -800 + (11500 - pb[1].posY) / 30;
                ba.vy = 7000;
                ba.vx = 0;
            }
        }

        if (shotStyle == "s1b")
        {
            if (((rand.nextInt() >>> 1) % 4) <= 1 + difficulty)
            {
                ba.vz = -800 + (11500 - pb[1].posY) / 30;
                ba.vy = 7000;
                ba.vx = 0;
            } else
            {
                ba.vz = -800 + (11500 - pb[1].posY) / 30;
                ba.vy = 7000;
                ba.vx = 10;
            }
        }

        // The s2 styles are flat and fast: vz -1200 plus the depth term, with vy only 700.
        if (shotStyle == "s2a")
        {
            if (((rand.nextInt() >>> 1) % 4) <= 1 + difficulty)
            {
                ba.vz = -1200 + (11500 - pb[1].posY) / 30;
                ba.vy = 700;
                ba.vx = 0;
            } else
            {
                ba.vz = -1200 + (11500 - pb[1].posY) / 30;
                ba.vy = 700;
                ba.vx = -10;
            }
        }
        if (shotStyle == "s2b")
        {
            if (((rand.nextInt() >>> 1) % 4) <= 1 + difficulty)
            {
                ba.vz = -1200 + (11500 - pb[1].posY) / 30;
                ba.vy = 700;
                ba.vx = 10;
            } else
            {
                ba.vz = -1200 + (11500 - pb[1].posY) / 30;
                ba.vy = 700;
                ba.vx = 0;
            }
        }

        if (shotStyle == "s3a")
        {
            if (((rand.nextInt() >>> 1) % 4) <= 1 + difficulty)
            {
                ba.vz = -800 + (11500 - pb[1].posY) / 30;
                ba.vy = 7000;
                ba.vx = 0;
            } else
            {
                ba.vz = -800 + (11500 - pb[1].posY) / 30;
                ba.vy = 7000;
                ba.vx = -10;
            }
        }
        if (shotStyle == "s3b")
        {
            if (((rand.nextInt() >>> 1) % 4) <= 1 + difficulty)
            {
                ba.vz = -800 + (11500 - pb[1].posY) / 30;
                ba.vy = 7000;
                ba.vx = 0;
            } else
            {
                ba.vz = -800 + (11500 - pb[1].posY) / 30;
                ba.vy = 7000;
                ba.vx = 10;
            }
        }

        // The s4 styles are high lobs (vy 20000) whose depth term has the opposite sign: at posY
        // 12500 vz is -250 + 33 = -217.
        if (shotStyle == "s4a")
        {
            if (((rand.nextInt() >>> 1) % 4) <= 1 + difficulty)
            {
                ba.vz = -250 - (11500 - pb[1].posY) / 30;
                ba.vy = 20000;
                ba.vx = 0;
            } else
            {
                ba.vz = -250 - (11500 - pb[1].posY) / 30;
                ba.vy = 20000;
                ba.vx = -10;
            }
        }

        if (shotStyle == "s4b")
        {
            if (((rand.nextInt() >>> 1) % 4) <= 1 + difficulty)
            {
                ba.vz = -250 - (11500 - pb[1].posY) / 30;
                ba.vy = 20000;
                ba.vx = 10;
            } else
            {
                ba.vz = -250 - (11500 - pb[1].posY) / 30;
                ba.vy = 20000;
                ba.vx = 0;
            }
        }
    }

    // Pick the CPU's return from both players' court zones
    public void chooseShotStyle()
    {
        if (pb[0].posX < 0 & pb[0].posX > -4000)
        {
            if (pb[0].posY > -4000)
            {
                pb[0].courtZone = "A";
            }
            if (pb[0].posY < -4000)
            {
                pb[0].courtZone = "C";
            }
        }
        if (pb[0].posX >= 0 & pb[0].posX < 4000)
        {
            if (pb[0].posY > -4000)
            {
                pb[0].courtZone = "B";
            }
            if (pb[0].posY < -4000)
            {
                pb[0].courtZone = "D";
            }
        }

        if (pb[1].posX < 0 & pb[1].posX > -7000)
        {
            if (pb[1].posY > 7000)
            {
                pb[1].courtZone = "A1";
            }
            if (pb[1].posY < 7000)
            {
                pb[1].courtZone = "C1";
            }
        }
        if (pb[1].posX >= 0 & pb[1].posX < 7000)
        {
            if (pb[1].posY > 7000)
            {
                pb[1].courtZone = "B1";
            }
            if (pb[1].posY < 7000)
            {
                pb[1].courtZone = "D1";
            }
        }

        // A deep CPU answers an opponent near the net with a flat s2 and a deep one with s1; a CPU
        // nearer the net lobs an opponent at the net with s4 and plays s3 against a deep one. The
        // a or b follows pb[0]'s side of the centre line.
        if (pb[1].courtZone == "A1" | pb[1].courtZone == "B1")
        {
            if (pb[0].courtZone == "A")
            {
                shotStyle = "s2a";
            }
            if (pb[0].courtZone == "B")
            {
                shotStyle = "s2b";
            }
            if (pb[0].courtZone == "C")
            {
                shotStyle = "s1a";
            }
            if (pb[0].courtZone == "D")
            {
                shotStyle = "s1b";
            }
        }

        if (pb[1].courtZone == "C1" | pb[1].courtZone == "D1")
        {
            if (pb[0].courtZone == "A")
            {
                shotStyle = "s4a";
            }
            if (pb[0].courtZone == "B")
            {
                shotStyle = "s4b";
            }
            if (pb[0].courtZone == "C")
            {
                shotStyle = "s3a";
            }
            if (pb[0].courtZone == "D")
            {
                shotStyle = "s3b";
            }
        }
    }

    //Set spin
    public void applySpin(int ath)
    {
        if (!ba.crossed & pb[ath].swinging)
        {
            if (ath == 0)
            {
                if (pb[0].active & !serving & ba.z < 0)
                {
                    if (pb[0].timer <= 4)
                    {
                        pb[0].timer++;
                        if ((keyDown[KEY_NUM5] | keyDown[3]) & spin >= 0 & !inMenu)
                        {
                            spin += 4;
                        } else if ((keyDown[KEY_NUM6] | keyDown[4]) & spin <= 0)
                        {
                            spin -= 4;
                        }
                    } else
                    {
                        pb[0].swinging = false;
                        pb[1].timer = 5;
                    }
                }
            } else if (ath == 1)
            {
                // (rand.nextInt() << 1) % 30 is an even value from -28 to 28, and only draws
                // beyond ±10 turn into spin, at two thirds, so 18 gives 12.
                if (pb[1].swinging & !serving & cpuSpin == 0 & !ba.crossed)
                {
                    cpuSpin = (rand.nextInt() << 1) % 30;
                    if (cpuSpin > 10 | cpuSpin < -10)
                    {
                        spin = (2 * cpuSpin) / 3;
                    } else
                    {
                        spin = 0;
                    }
                } else
                {
                    pb[1].swinging = false;
                    pb[0].timer = 0;
                }
            }
        }
    }

    //Apply perspective
    public int[] project(int x, int y, int z)
    {
        viewWidth = width;
        viewHeight = height;
        focalX = 695;
        focalY = 695;
        depthOffset = 9500;
        camX = 0;
        camY = 13500;
        camZ = -29250;
        projected[0] = (width - 128) / 2 + ((x - camX) * focalX / (z - camZ + depthOffset) + viewWidth / 2) * 3 / 4;
        projected[1] = (height - 128) / 2 + (-((y - camY) * focalY / (z - camZ + depthOffset)) + viewHeight / 2 - 250) * 3 / 4;
        return projected;
    }

    // Move the ball and draw it, its shadow and the net
    public void drawBall(int frame)
    {
        moveball();
        shadow.x = ba.x;
        shadow.z = ba.z;
        shadow.y = 0;
        project(shadow.x, shadow.y, shadow.z);
        shadow.X = projected[0] * 100;
        shadow.Y = projected[1] * 100;

        putBob(shadow.imageIndex, shadow.X + scrollX - 3, shadow.Y - 3 + scrollY);

        project(ba.x, ba.y, ba.z);
        ba.X = projected[0] * 100;
        ba.Y = projected[1] * 100;
        // A low ball on the far side is drawn before the net so the net image covers it; otherwise
        // the ball goes on top of the net.
        if (ba.z >= 0 & ba.y < 1000)
        {
            putBob(ba.imageIndex, ba.X + scrollX - 3, ba.Y - 200 + scrollY);
            putBob(3, -300 + scrollX + ((width / 2) - 103) * 100 * 3 / 4, 800 + scrollY + ((height / 2) - 51) * 100);
        } else
        {
            putBob(3, -300 + scrollX + ((width / 2) - 103) * 100 * 3 / 4, 800 + scrollY + ((height / 2) - 51) * 100);
            putBob(ba.imageIndex, ba.X + scrollX - 3, ba.Y - 200 + scrollY);
        }
    }

    public void drawLine(int stx, int sty, int endx, int endy)
    {
        if (canRender)
        {
            sBmp.setColor(255, 255, 255);
            sBmp.drawLine(stx, sty, endx, endy);
        }
    }

    //Cpu player AI
    public void moveCpuPlayer()
    {
        if (pb[0].active)
        {
            if (ba.vz < 300)
            {
                pb[1].posY = pb[1].posY - 220;
            }

            if (landingX < 4000 - (2 - difficulty) * 150 & landingX > -3000 + (2 - difficulty) * 150 & landingZ < 11500 - (2 - difficulty) * 150 & landingZ > 0 & !pb[1].swinging)
            {
                pb[1].frame = 36;
                pb[1].state = 2;

                if (pb[1].posX < landingX - 300)
                {
                    pb[1].posX = pb[1].posX + 250 - 10 * courtStyle + difficulty * 10;
                } else if (pb[1].posX > landingX + 300)
                {
                    pb[1].posX = pb[1].posX - 250 + 10 * courtStyle - difficulty * 10;
                }

                if (pb[1].posY > landingZ + 100)
                {
                    pb[1].posY = pb[1].posY - 250 + 10 * courtStyle - difficulty * 10;
                } else if (pb[1].posY < landingZ)
                {
                    pb[1].posY = pb[1].posY + 250 - 10 * courtStyle + difficulty * 10;
                }
            }
        }
    }

    //Determine player stroke type
    public int chooseStroke(int ath)
    {
        if ((ba.z <= pb[ath].posY + 1500 & ba.z >= pb[ath].posY - 1500) && (serving & ba.crossed | !serving))
        {
            if (ba.x >= pb[ath].posX - 1500 & ba.x < pb[ath].posX & ba.y < 1500)
            {
                pb[ath].frame = 28 + ath * 20;

                return 5;
            }
            if (ba.x <= pb[ath].posX + 1500 & ba.x >= pb[ath].posX & ba.y < 2500)
            {
                pb[ath].frame = 24 + ath * 20;

                return 4;
            }
        }
        pb[ath].frame = 11 + ath * 20;

        return 1;
    }

    //Animate nominated player (ACTIVE PLAYER ANIMATION)
    public void playerAnim(int ath)
    {
        try
        {
            if (pb[ath].frame == 0 + ath * 20)
            {
                pb[ath].frame = 11 + ath * 20;
            }

            if (pb[ath].state == 1)
            {
                if (pb[ath].frame == 11 + ath * 20 & pb[ath].fc == 0)
                {
                    pb[ath].frame = 12 + ath * 20; //if the finish of next frame in animation, select new frame
                } else if (pb[ath].frame == 12 + ath * 20 & pb[ath].fc == 0)
                {
                    pb[ath].frame = 13 + ath * 20;
                } else if (pb[ath].frame == 13 + ath * 20 & pb[ath].fc == 0)
                {
                    pb[ath].frame = 14 + ath * 20;
                } else if (pb[ath].frame == 14 + ath * 20 & pb[ath].fc == 0)
                {
                    pb[ath].frame = 15 + ath * 20;
                } else if (pb[ath].frame == 15 + ath * 20 & pb[ath].fc == 0)
                {
                    pb[ath].frame = 11 + ath * 20;
                }
            }
            //walk system
            else if (pb[ath].state == 2)
            {
                if (pb[ath].frame == 16 + ath * 20 & pb[ath].fc == 0)
                {
                    pb[ath].frame = 17 + ath * 20;
                } else if (pb[ath].frame == 17 + ath * 20 & pb[ath].fc == 0)
                {
                    pb[ath].frame = 16 + ath * 20;
                } else if (pb[ath].frame == 17 + ath * 20 & pb[ath].fc == 0 && !isKeyDown())
                {
                    pb[ath].frame = 11 + ath * 20;
                    pb[ath].state = 1;
                }
            } else if (pb[ath].state == 3)
            {
                if (pb[ath].frame == 20 + ath * 20 & pb[ath].fc == 0)
                {
                    pb[ath].frame = 21 + ath * 20;
                } else if (pb[ath].frame == 21 + ath * 20 & pb[ath].fc == 0)
                {
                    // Frame 21 to 22 of the serve is the moment of contact: the ball starts at
                    // height 2500 plus 7 per charge point and takes its speed from ba.charge,
                    // which is then cleared.
                    pb[ath].frame = 22 + ath * 20;
                    // The serve leaves the racket here
                    if (serving)
                    {
                        awaitingServe = false;
                        ba.y = 2500 + ba.charge * 7;

                        if (pb[0].turn)
                        {
                            // In a tie-break the server's serveCount grows on each first serve,
                            // and server passes to the other player when it reaches 3.
                            if (tieBreak)
                            {
                                if (pb[server].phase == 1)
                                {
                                    pb[server].serveCount++;
                                }
                                if (pb[server].serveCount == 3)
                                {
                                    server = 1 - server;
                                }
                            }
                            pb[0].active = true;

                            pb[1].active = false;
                            pb[0].swinging = false;
                            pb[0].turn = true;

                            pb[1].turn = false;
                            if (serving)
                            {
                                // pb[0]'s serve with charge 10 from x -1500 on serveSide 0: vz 800
                                // + 50 = 850; vy 1500 * 3 / 10 - 10 * 3 / 14 * 1100 = 450 - 2200 =
                                // -1750, the left-to-right integer division making 30 / 14 = 2; vx
                                // (120 + 21 + 110) * 1 = 251. vy is forced negative and the sign
                                // of vx follows serveSide.
                                ba.vz = 800 + ba.charge * 5;
                                ba.vy = (2 * serveSide - 1) * pb[ath].posX * 3 / 10 - ba.charge * 3 / 14 * 1100;
                                if (ba.vy > 0)
                                {
                                    ba.vy = -ba.vy;
                                }
                                ba.vx = (120 + (2 * serveSide - 1) * pb[ath].posX / 70 + ba.charge * 11) * (1 - 2 * serveSide);
                            }

                            ba.charge = 0;
                        } else if (pb[1].turn)
                        {
                            pointOver = false;
                            if (tieBreak)
                            {
                                if (pb[server].phase == 1)
                                {
                                    pb[server].serveCount++;
                                }
                                if (pb[server].serveCount == 3)
                                {
                                    server = 1 - server;
                                }
                            }
                            pb[1].active = true;

                            pb[0].active = false;
                            pb[0].swinging = false;
                            pb[1].turn = true;

                            pb[0].turn = false;

                            // The CPU's serve: charge 3 on serveSide 0 gives vz -965, vy -3300 and
                            // vx -199.
                            ba.vz = -800 - ba.charge * 55;
                            ba.vy = -ba.charge * 1100;
                            ba.vx = -(190 + ba.charge * 3) * (1 - 2 * serveSide);
                            ba.charge = 0;
                            if (powerLevel >= 7)
                            {
                                keyDown[KEY_NUM7] = false;
                            }
                        }

                        // Downward speed is capped at -22000 for either server.
                        if (ba.vy < -22000)
                        {
                            ba.vy = -22000;
                        }
                    }
                } else if (pb[ath].frame == 22 + ath * 20 & pb[ath].fc == 0)
                {
                    pb[ath].frame = 23 + ath * 20;
                } else if (pb[ath].frame == 23 + ath * 20 & pb[ath].fc == 0)
                {
                    pb[ath].frame = 11 + ath * 20;
                    pb[ath].state = 1;
                }
            } else if (pb[ath].state == 4)
            {
                if (pb[ath].frame == 24 + ath * 20 & pb[ath].fc == 0)
                {
                    pb[ath].frame = 25 + ath * 20;
                } else if (pb[ath].frame == 25 + ath * 20 & pb[ath].fc == 0)
                {
                    pb[ath].frame = 26 + ath * 20;
                } else if (pb[ath].frame == 26 + ath * 20 & pb[ath].fc == 0)
                {
                    pb[ath].frame = 27 + ath * 20;
                } else if (pb[ath].frame == 27 + ath * 20 & pb[ath].fc == 0)
                {
                    pb[ath].frame = 11 + ath * 20;
                    pb[ath].state = 1;
                }
            } else if (pb[ath].state == 5)
            {
                if (pb[ath].frame == 28 + ath * 20 & pb[ath].fc == 0)
                {
                    pb[ath].frame = 29 + ath * 20;
                } else if (pb[ath].frame == 29 + ath * 20 & pb[ath].fc == 0)
                {
                    pb[ath].frame = 30 + ath * 20;
                } else if (pb[ath].frame == 30 + ath * 20 & pb[ath].fc == 0)
                {
                    pb[ath].frame = 11 + ath * 20;
                    pb[ath].state = 1;
                }
            } else if (pb[ath].state == 6)
            {
                // Waiting to serve: the ball stays with the server
                ba.z = pb[server].posY;
                ba.x = pb[server].posX;
                // Height is capped at 1000 with a downward push, so the held ball drops back
                // instead of rising.
                if (ba.y > 1000)
                {
                    ba.y = 1000;
                    ba.vy = -10000;
                }
                if (pb[ath].frame == 11 + ath * 20 & pb[ath].fc == 0)
                {
                    pb[ath].frame = 12 + ath * 20; //if the finish of next frame in animation, select new frame
                } else if (pb[ath].frame == 12 + ath * 20 & pb[ath].fc == 0)
                {
                    pb[ath].frame = 13 + ath * 20;
                } else if (pb[ath].frame == 13 + ath * 20 & pb[ath].fc == 0)
                {
                    pb[ath].frame = 14 + ath * 20;
                } else if (pb[ath].frame == 14 + ath * 20 & pb[ath].fc == 0)
                {
                    pb[ath].frame = 15 + ath * 20;
                } else if (pb[ath].frame == 15 + ath * 20 & pb[ath].fc == 0)
                {
                    pb[ath].frame = 11 + ath * 20;
                }
            }
            // checkhit may replace the state and frame set above; the next tick animates whatever
            // it chose.
            checkhit(ath);

            if (pb[ath].fc <= 0)
            {
                pb[ath].fr = 4;

                pb[ath].fc = pb[ath].fr;
            }

            pb[ath].fc = pb[ath].fc - 1; //reduce frame count by one

            // x stays within ±5000; while the serve is awaited pb[0] stays on its serving half, x
            // 500 to 4000 on serveSide 1 and -4000 to -500 on 0; pb[0]'s depth stays within -13500
            // to -2000 and pb[1]'s within 1000 to 13500, so neither reaches the net.
            if (pb[ath].posX < -5000)
            {
                pb[ath].posX = -5000;
            }
            if (pb[ath].posX > 5000)
            {
                pb[ath].posX = 5000;
            }

            if (awaitingServe && ath == 0)
            {
                if (serveSide == 1)
                {
                    if (pb[ath].posX < 500)
                    {
                        pb[ath].posX = 500;
                    }
                    if (pb[ath].posX > 4000)
                    {
                        pb[ath].posX = 4000;
                    }
                } else
                {
                    if (pb[ath].posX > -500)
                    {
                        pb[ath].posX = -500;
                    }
                    if (pb[ath].posX < -4000)
                    {
                        pb[ath].posX = -4000;
                    }
                }
            }

            if (ath == 0)
            {
                if (pb[ath].posY < -13500)
                {
                    pb[ath].posY = -13500;
                }
                if (pb[ath].posY > -2000)
                {
                    pb[ath].posY = -2000;
                }
            }
            if (ath == 1)
            {
                if (pb[ath].posY > 13500)
                {
                    pb[ath].posY = 13500;
                }
                if (pb[ath].posY < 1000)
                {
                    pb[ath].posY = 1000;
                }
            }
            // Projected with the player's height and drawn 12 pixels left of and 23 pixels above
            // the projected point, the offsets 1200 and 2300 being in hundredths.
            project(pb[ath].posX, pb[ath].height, pb[ath].posY);
            pb[ath].X = projected[0] * 100;
            pb[ath].Y = projected[1] * 100;

            putBob(pb[ath].frame, pb[ath].X - 1200 + scrollX, pb[ath].Y - 2300 + scrollY);
        } catch (Exception e)
        {
        }
    }

    public void updatetime()
    {
    }

    /**
     * midlet is assigned before the thread starts, since run can reach exitApp and
     * notifyDestroyed; the thread begins work at once, initScreen included.
     */
    public TennisCanvas(MIDlet1 midlet)
    {
        this.midlet = midlet;
        gameThread.start();
    }

    // Serve power bar at the left edge
    public void drawPowerBar()
    {
        int i;
        if (ba.charge > powerLevel)
        {
            powerLevel = ba.charge;
        }

        for (i = 0; i < powerLevel; i++)
        {
            if (i * 15 < 255)
            {
                sBmp.setColor(100 + i * 15, 200 - i * 6, 3);
            }
            sBmp.fillRect(2, height - i * 5, 15, 4);
        }
    }

    /**
     * Closes the point; callers record the winner in pointWinner and the points themselves.
     */
    public void endPoint(int h)
    {
        serving = false;
        pointOver = true;
    }

    // Set up the next serve
    public void resetPoint(int h)
    {
        keyDown[KEY_NUM5] = false;
        keyDown[KEY_NUM6] = false;
        keyDown[3] = false;
        keyDown[4] = false;
        stuckCounter = 0;

        int ch = server;
        if (pb[ch].phase >= 3 | pb[ch].phase == 0)
        {
            pb[ch].phase = 1;
            serveSide = 1 - serveSide;
        }

        if (isEven(pb[0].points + pb[1].points))
        {
            serveSide = 1;
        } else
        {
            serveSide = 0;
        }
        pointOver = false;
        keyDown[KEY_NUM7] = false;
        awaitingServe = true;
        pb[ch].swinging = false;
        pb[1 - ch].swinging = false;
        pb[ch].active = false;
        pb[1 - ch].active = false;
        pb[ch].timer = 0;
        pb[1 - ch].timer = 0;
        ba.crossed = false;
        ba.vy = -10000;
        ba.vz = 0;
        ba.vx = 0;
        ba.y = 1100;

        pb[ch].turn = true;
        pb[1 - ch].turn = false;
        serving = true;
        pb[ch].frame = 11 + ch * 20; //Replay setup sequence
        pb[ch].state = 6;
        // pb[0] serves from x -1500 on side 0 or 3300 on side 1, the receiver standing at 1500 or
        // -2300; the ball starts 400 in front of the server.
        if (ch == 0)
        {
            pb[ch].posX = -1500 + serveSide * 4800;
            pb[ch].posY = -11500;

            pb[1 - ch].posX = 1500 - serveSide * 3800;
            pb[1 - ch].posY = 12500;
            ba.y = 1100;
            ba.x = pb[ch].posX;
            ba.vy = -10000;
            ba.z = pb[ch].posY + 400;
        } else if (ch == 1)
        {
            // pb[1] serves from x 1500 or -1500 at depth 11500, pb[0] standing opposite at -1500
            // or 1500, with the ball 200 nearer the net.
            pb[ch].posX = 1500 - serveSide * 3000;
            pb[ch].posY = 11500;
            pb[1 - ch].posX = -1500 + serveSide * 3000;
            pb[1 - ch].posY = -11500;

            ba.x = pb[ch].posX;

            pb[ch].posY = 11500;
            ba.y = 1100;
            ba.vy = -10000;
            ba.z = pb[ch].posY - 200;
        }
    }

    // Show the end-of-point messages and start the next point
    public void handlePointEnd()
    {
        updateScore();
        if (pointOver)
        {
            messageTimer++;
            // After a first missed serve (phase 2) "second" shows for 40 frames and "punto" for
            // the rest; a won game or set shows its own message and puts serveSide to 0.
            if (!gameWon)
            {
                if (pb[server].phase == 2 & messageTimer < 40)
                {
                    showHUD("second");
                } else
                {
                    showHUD("punto");
                }
            } else if (gameWon & !setWon)
            {
                showHUD("gamewon");
                serveSide = 0;
            } else if (setWon & !matchOver)
            {
                serveSide = 0;
                showHUD("setwon");
                pb[0].gamesWon = 0;
                pb[1].gamesWon = 0;
            } else if (matchOver)
            {
                matchState = 0;
                serveSide = 0;
                showHUD("setwon");
            }
            if (messageTimer >= 40 + messageDelay)
            {
                messageTimer = 0;
                if (matchOver)
                {
                    matchOver = false;
                    inMenu = true;
                    releaseMemory();
                    pictureinit();
                    fadeScreen(1, 0, 0, 0, "");
                }
                gameWon = false;
                setWon = false;
                hudSlideX = width * 100;
                hudSlideY = height * 100;
                serving = true;
                pointOver = false;
                resetPoint(pointWinner);
            }
        }
    }

    /**
     * Draws a grey band with an orange panel over the middle third of the screen, then the message
     * named by message. blinkCounter runs 0 to 10, so pictures drawn only above 5 are on for 5
     * frames of 11.
     */
    public void showHUD(String message)
    {
        System.gc();
        sBmp.setColor(100, 100, 100);
        sBmp.fillRect(0, (height / 3) - 5 + 3, width, (height / 3) + 5);
        sBmp.setColor(250, 150, 0);
        sBmp.fillRect(4, (height / 3) + 3, width - 9, (height / 3) - 5);
        sBmp.setColor(255, 0, 0);
        sBmp.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        sBmp.setColor(255, 0, 0);
        blinkCounter++;

        if (blinkCounter > 10)
        {
            blinkCounter = 0;
        }

        // "punto": the banner eases toward 100, from 17600 to 14100, 11300 and on, getting under
        // 200 after about two dozen frames; then the score shows with the server's points first,
        // and the portrait of the point's winner, slot 60 for pb[0] and 61 for pb[1], blinks.
        if (message.equals("punto"))
        {
            hudSlideY = 0;
            hudSlideY += (1500 - hudSlideY) / 2;
            putBob(66, hudSlideX + hudOffsetX, height * 50 - imgarray[66].getHeight() * 50);
            hudSlideX += (100 - hudSlideX) / 5;
            if (hudSlideX < 200 && (pb[0].phase != 2 | pb[1].phase != 2))
            {
                if (server == 0)
                {
                    drawText(0, 6000 + hudOffsetX, height * 50 + 100, pb[0].pointText + "    -    " + pb[1].pointText);
                    if (pointWinner == 0)
                    {
                        if (blinkCounter > 5)
                        {
                            putBob(60, 6000 + hudOffsetX, height * 50 - imgarray[60].getHeight() * 100);
                        }
                        putBob(61, 9000 + hudOffsetX, height * 50 - imgarray[60].getHeight() * 100);
                    }
                    if (pointWinner == 1)
                    {
                        putBob(60, 6000 + hudOffsetX, height * 50 - imgarray[60].getHeight() * 100);
                        if (blinkCounter > 5)
                        {
                            putBob(61, 9000 + hudOffsetX, height * 50 - imgarray[60].getHeight() * 100);
                        }
                    }
                } else if (server == 1)
                {
                    drawText(0, 6000 + hudOffsetX, height * 50 + 100, pb[1].pointText + "    -    " + pb[0].pointText);
                    if (pointWinner == 0)
                    {
                        putBob(61, 6000 + hudOffsetX, height * 50 - imgarray[60].getHeight() * 100);
                        if (blinkCounter > 5)
                        {
                            putBob(60, 9000 + hudOffsetX, height * 50 - imgarray[60].getHeight() * 100);
                        }
                    }
                    if (pointWinner == 1)
                    {
                        if (blinkCounter > 5)
                        {
                            putBob(61, 6000 + hudOffsetX, height * 50 - imgarray[60].getHeight() * 100);
                        }
                        putBob(60, 9000 + hudOffsetX, height * 50 - imgarray[60].getHeight() * 100);
                    }
                }
            }
        }

        if (message.equals("second"))
        {
            hudSlideY = 0;
            hudSlideY += (1500 - hudSlideY) / 2;
            putBob(66, hudSlideX + hudOffsetX, height * 50 - imgarray[66].getHeight() * 50);
            hudSlideX += (100 - hudSlideX) / 5;
            if (hudSlideX < 200)
            {
                drawText(0, 4000 + hudOffsetX, 9000, "第二发球");
            }
        }

        // Game and set messages ease toward 50, draw the game winner's portrait and show pb[1]'s
        // count at the top and pb[0]'s lower down.
        if (message.equals("gamewon"))
        {
            hudSlideY = 0;
            hudSlideY += (1500 - hudSlideY) / 2;
            putBob(66, hudSlideX + hudOffsetX, height * 50 - imgarray[66].getHeight() * 50);
            hudSlideX += (50 - hudSlideX) / 5;
            if (gameWon)
            {
                if (gameWinner == 1)
                {
                    showWinner("biondo");
                } else if (gameWinner == 0)
                {
                    showWinner("moro");
                }
            }
            drawText(0, 1000 + hudOffsetX, 2000, "局  " + pb[1].gamesWon);
            drawText(0, 4500 + hudOffsetX, 10000, "局  " + pb[0].gamesWon);
        }

        if (message.equals("setwon"))
        {
            hudSlideY = 0;
            hudSlideY += (1500 - hudSlideY) / 2;
            hudSlideX += (50 - hudSlideX) / 5;
            if (gameWon)
            {
                if (gameWinner == 1)
                {
                    showWinner("biondo");
                } else if (gameWinner == 0)
                {
                    showWinner("moro");
                }
            }
            drawText(0, 1000 + hudOffsetX, 2000, "盘  " + pb[1].setsWon);
            drawText(0, 4500 + hudOffsetX, 10000, "盘  " + pb[0].setsWon);
        }
        // Once the banner has arrived the demo notice shows and demoFrame counts; at 50 quit is
        // set and run stops.
        if (demo && endDemo)
        {
            if (hudSlideX < 200)
            {
                drawText(0, 1500, 8000, "演示版");
                hudSlideX += (50 - hudSlideX) / 5;
                demoFrame++;
            }
            if (demoFrame == 50)
            {
                demoFrame = 0;
                inMenu = true;

                pb[0].matchWon = true;
                inMenu = false;
                quit = true;
            }
        }

        sBmp.setColor(255, 255, 255);
        sBmp.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
    }

    /**
     * "moro" selects slot 60 and any other name slot 61.
     */
    public void showWinner(String winner)
    {
        int face = 61;
        if (winner.equals("moro"))
        {
            face = 60;
        }
        putBob(face, 9000 + hudOffsetX, height * 50 - imgarray[face].getHeight() * 100);
    }

    //Update scores
    public void updateScore()
    {
        if (gameWon)
        {
            if (demo && pb[0].gamesWon + pb[1].gamesWon == 2)
            {
                endDemo = true;
            }
            messageDelay = 10;
        } else
        {
            messageDelay = 10;
        }

        if (!tieBreak)
        {
            if (pb[0].points == 0)
            {
                pb[0].pointText = "0";
            } else if (pb[0].points == 1)
            {
                pb[0].pointText = "15";
            } else if (pb[0].points == 2)
            {
                pb[0].pointText = "30";
            } else if (pb[0].points == 3)
            {
                pb[0].pointText = "40";
            } else if (pb[0].points == 4)
            {
                pb[0].pointText = "40";
            }
            if (pb[1].points == 0)
            {
                pb[1].pointText = "0";
            } else if (pb[1].points == 1)
            {
                pb[1].pointText = "15";
            } else if (pb[1].points == 2)
            {
                pb[1].pointText = "30";
            } else if (pb[1].points == 3)
            {
                pb[1].pointText = "40";
            } else if (pb[1].points == 4)
            {
                pb[1].pointText = "40";
            }

            if (pb[0].points >= 4)
            {
                if (pb[1].points >= 3)
                {
                    if (pb[0].points - pb[1].points == 2)
                    {
                        server = 1 - server;
                        pb[0].gamesWon = pb[0].gamesWon + 1;
                        gameWinner = 0;
                        gameWon = true;
                        pb[0].points = 0;
                        pb[1].points = 0;
                    } else
                    {
                        if (pb[0].points > pb[1].points)
                        {
                            pb[0].pointText = "占先";
                            pb[1].pointText = "40";
                        }
                        if (pb[1].points > pb[0].points)
                        {
                            pb[1].pointText = "占先";
                            pb[0].pointText = "40";
                        }
                        if (pb[1].points == pb[0].points)
                        {
                            pb[1].pointText = "40";
                            pb[0].pointText = "40";
                        }
                    }
                } else if (pb[1].points <= 2)
                {
                    server = 1 - server;
                    pb[0].gamesWon = pb[0].gamesWon + 1;
                    gameWinner = 0;
                    gameWon = true;
                    pb[0].points = 0;
                    pb[1].points = 0;
                }
            }

            if (pb[1].points >= 4)
            {
                if (pb[0].points >= 3)
                {
                    if (pb[1].points - pb[0].points == 2)
                    {
                        server = 1 - server;
                        pb[1].gamesWon = pb[1].gamesWon + 1;
                        gameWinner = 1;
                        gameWon = true;
                        pb[0].points = 0;
                        pb[1].points = 0;
                    } else
                    {
                        if (pb[0].points > pb[1].points)
                        {
                            pb[0].pointText = "占先";
                            pb[1].pointText = "40";
                        }
                        if (pb[1].points > pb[0].points)
                        {
                            pb[1].pointText = "占先";
                            pb[0].pointText = "40";
                        }
                    }
                } else if (pb[0].points <= 2)
                {
                    server = 1 - server;
                    pb[1].gamesWon = pb[1].gamesWon + 1;
                    gameWinner = 1;
                    gameWon = true;
                    pb[0].points = 0;
                    pb[1].points = 0;
                }
            }
        }
        else if (tieBreak)
        {
            pb[0].pointText = Integer.toString(pb[0].points);
            pb[1].pointText = Integer.toString(pb[1].points);
            // tieBreak stays set so that updateSetWins awards the set
            if (pb[0].points >= 7 && pb[1].points <= pb[0].points - 2)
            {
                pb[0].gamesWon = pb[0].gamesWon + 1;
                gameWinner = 0;
                gameWon = true;
            }
            if (pb[1].points >= 7 && pb[0].points <= pb[1].points - 2)
            {
                pb[1].gamesWon = pb[1].gamesWon + 1;
                gameWinner = 1;
                gameWon = true;
            }
        }
        updateSetWins();
    }

    //Check for a tie-break and for a won set
    public void updateSetWins()
    {
        if (pb[0].gamesWon == 6 & pb[1].gamesWon == 6)
        {
            tieBreak = true;
        }

        if (pb[0].gamesWon == 6 & pb[1].gamesWon < 5)
        {
            pb[0].setsWon = pb[0].setsWon + 1;
            setWon = true;
        } else if (pb[0].gamesWon == 7 & pb[1].gamesWon == 5)
        {
            setWon = true;
            pb[0].setsWon = pb[0].setsWon + 1;
        }

        if (pb[1].gamesWon == 6 & pb[0].gamesWon < 5)
        {
            pb[1].setsWon = pb[1].setsWon + 1;
            setWon = true;
        } else if (pb[1].gamesWon == 7 & pb[0].gamesWon == 5)
        {
            setWon = true;
            pb[1].setsWon = pb[1].setsWon + 1;
        }

        if (tieBreak & pb[0].gamesWon == 7)
        {
            setWon = true;
            pb[0].setsWon = pb[0].setsWon + 1;
            tieBreak = false;
        }

        if (tieBreak & pb[1].gamesWon == 7)
        {
            setWon = true;
            pb[1].setsWon = pb[1].setsWon + 1;
            tieBreak = false;
        }

        if (setWon)
        {
            pb[0].gamesWon = 0;
            pb[1].gamesWon = 0;
            pb[0].points = 0;
            pb[1].points = 0;
        }

        updateMatchWins();
    }

    /**
     * Three sets end the match by setting matchOver, which handlePointEnd turns into a return to
     * the menu.
     */
    public void updateMatchWins()
    {
        if (pb[0].setsWon == 3)
        {
            matchOver = true;
            pb[0].matchesWon = pb[0].matchesWon + 1;
        }
        if (pb[1].setsWon == 3)
        {
            matchOver = true;
            pb[1].matchWon = true;
        }
        if (pb[0].matchesWon == 3)
        {
            pb[0].matchWon = true;
        }
        if (pb[0].matchesWon == 2 & pb[1].setsWon == 3)
        {
            pb[1].matchWon = true;
        }
    }

    //Check if point is complete
    public void gameHandler()
    {
        if (!pointOver)
        {
            if (!serving)
            {
                if (!ba.crossed & ba.y == shadow.y)
                {
                    ba.crossed = true;
                    if (pb[1].active & ba.z > 0)
                    {
                        pb[0].points = pb[0].points + 1;
                        if (pb[server].phase == 2)
                        {
                            pb[server].phase++;
                        }

                        pointWinner = 0;
                        endPoint(0);
                    } else if (pb[0].active & ba.z < 0)
                    {
                        if (pb[server].phase == 2)
                        {
                            pb[server].phase++;
                        }

                        pb[1].points = pb[1].points + 1;
                        pointWinner = 1;
                        endPoint(1);
                    }
                } else if (ba.crossed & ba.y == shadow.y)
                {
                    if (pb[1].active & ba.z > 0)
                    {
                        if (pb[server].phase == 2)
                        {
                            pb[server].phase++;
                        }

                        pb[0].points = pb[0].points + 1;
                        pointWinner = 0;
                        endPoint(0);
                    } else if (pb[0].active & ba.z < 0)
                    {
                        if (pb[server].phase == 2)
                        {
                            pb[server].phase++;
                        }

                        pb[1].points = pb[1].points + 1;
                        pointWinner = 1;
                        endPoint(1);
                    }

                    if (pb[1].active & ba.z < 0 & !pointOver)
                    {
                        if (pb[server].phase == 2)
                        {
                            pb[server].phase++;
                        } else if (!gameWon)
                        {
                            serveSide = 1 - serveSide;
                        }
                        pb[1].points = pb[1].points + 1;

                        pointWinner = 1;
                        endPoint(1);
                    } else if (pb[0].active & ba.z > 0 & !pointOver)
                    {
                        if (pb[server].phase == 2)
                        {
                            pb[server].phase++;
                        } else if (!gameWon)
                        {
                            serveSide = 1 - serveSide;
                        }
                        pb[0].points = pb[0].points + 1;
                        pointWinner = 0;
                        endPoint(0);
                    }

                    ba.crossed = false;
                }
                if ((ba.z > 13000 | ba.z < -12500 | ba.x < -3650 | ba.x > 3650) & ba.crossed & !pointOver)
                {
                    if (ba.y == shadow.y)
                    {
                        if (pb[0].active)
                        {
                            if (pb[server].phase == 2)
                            {
                                pb[server].phase++;
                            }
                            pb[1].points = pb[1].points + 1;

                            serveSide = 1 - serveSide;
                            pointWinner = 1;
                            endPoint(1);
                        } else if (pb[1].active & !pointOver & !serving)
                        {
                            if (pb[server].phase == 2)
                            {
                                pb[server].phase = 1;
                            }

                            pointWinner = 0;
                            pb[0].points = pb[0].points + 1;

                            serveSide = 1 - serveSide;
                            endPoint(0);
                        }
                    }
                } else if (!ba.crossed & (ba.z > 13500 | ba.z < -13500) & !pointOver)
                {
                    ba.crossed = false;
                    if (pb[0].active)
                    {
                        if (pb[server].phase == 2)
                        {
                            pb[server].phase++;
                        }

                        pb[1].points = pb[1].points + 1;

                        serveSide = 1 - serveSide;
                        pointWinner = 1;
                        endPoint(1);
                    } else if (pb[1].active)
                    {
                        if (pb[server].phase == 2)
                        {
                            pb[server].phase++;
                        }

                        pb[0].points = pb[0].points + 1;

                        serveSide = 1 - serveSide;
                        pointWinner = 0;
                        endPoint(0);
                    }
                }
            }
            else
            {
                // Serve: check the service box
                if (pb[0].swinging | pb[1].swinging | ba.crossed)
                {
                    serving = false;
                }
                // The first bounce after the serve motion must land in the box diagonal to
                // serveSide: for pb[0], depth 0 to 6400 with x 0 to 3450 on side 0 or -3450 to 0
                // on side 1; for pb[1], the same box turned through the court's centre. A miss
                // advances pb[server].phase, and a miss at phase 2 gives the point to the receiver
                // and flips serveSide.
                if (!ba.crossed & ba.y == shadow.y &
                        !(pb[server].state == 3 | pb[server].state == 6))
                {
                    ba.crossed = true;
                    if (serveSide == 0)
                    {
                        if (pb[0].active)
                        {
                            if (ba.z < 0 | ba.z > 6400 | ba.x < 0 | ba.x > 3450)
                            {
                                if (pb[server].phase == 2)
                                {
                                    pb[server].phase = 3;
                                    serveSide = 1 - serveSide;
                                    pb[1].points = pb[1].points + 1;
                                    endPoint(0);
                                } else
                                {
                                    pb[server].phase++;
                                    ba.charge = 0;
                                    pointWinner = 1;
                                    endPoint(1);
                                }
                            }
                        } else if (pb[1].active && (ba.z > 0 | ba.z < -6400 | ba.x < -3450 | ba.x > 0))
                        {
                            if (pb[server].phase == 2)
                            {
                                pb[server].phase = 1;
                                serveSide = 1 - serveSide;
                                pb[0].points = pb[0].points + 1;
                            } else
                            {
                                pb[server].phase++;
                            }
                            pointWinner = 0;
                            endPoint(0);
                        }
                    }
                    if (serveSide == 1)
                    {
                        if (pb[0].active)
                        {
                            if (ba.z < 0 | ba.z > 6400 | ba.x > 0 | ba.x < -3450)
                            {
                                if (pb[server].phase == 2)
                                {
                                    pb[server].phase = 3;
                                    serveSide = 1 - serveSide;
                                    pb[1].points = pb[1].points + 1;
                                } else
                                {
                                    pb[server].phase++;
                                }
                                pointWinner = 1;
                                endPoint(1);
                            }
                        } else if (pb[1].active && (ba.z > 0 | ba.z < -6400 | ba.x < 0 | ba.x > 3450))
                        {
                            if (pb[server].phase == 2)
                            {
                                pb[server].phase = 1;
                                serveSide = 1 - serveSide;
                                pb[0].points = pb[0].points + 1;
                            } else
                            {
                                pb[server].phase++;
                            }
                            pointWinner = 0;
                            endPoint(0);
                        }
                    }
                } else if (pb[0].active & !pb[0].turn | pb[1].active & !pb[1].turn && ba.crossed)
                {
                    ba.crossed = false;
                    if (pb[0].active)
                    {
                        serving = false;
                        pb[0].turn = false;
                        pb[1].turn = false;
                        pointWinner = 0;
                        endPoint(0);
                    } else if (pb[1].active)
                    {
                        serving = false;
                        pb[0].turn = false;

                        pb[1].turn = false;
                        pointWinner = 1;
                        endPoint(1);
                    }
                }
            }
        }
    }

    //Even / Odd function
    public boolean isEven(int a)
    {
        if (a / 2 * 2 == a | a == 0)
        {
            return true;
        }
        return false;
    }

    public void pause()
    {
        int done = 0;
        while (done == 0)
        {
            refresh();
        }
        clearScreen();
    }

    /**
     * Runs the menu as its own loop until a selection clears inMenu, polling handleInput first so
     * a chosen match starts without another menu frame. It draws the menu art, the court preview
     * for courtStyle, the difficulty as 1 to 3, a pointer beside the selected row and the five row
     * labels, the selected one wobbling. Each pass presents with repaint and serviceRepaints and
     * does not call frameRate.
     */
    public void displayMenu()
    {
        boolean wobbleRight = true;
        int wobble = 0;
        int demoBlink = 0;
        hudOffsetX = (width - imgarray[66].getWidth()) * 100 / 2;
        menuOffsetX = (width - imgarray[66].getWidth()) * 100 / 2;
        if (menuOffsetX < -2000)
        {
            menuOffsetX = 0;
        }

        while (inMenu)
        {
            handleInput();
            if (!inMenu)
            {
                return;
            }

            if (canRender & imgarray[68] != null)
            {
                putBob(68, (width - imgarray[68].getWidth()) * 50, (width - imgarray[68].getHeight()) * 50);
            }

            putBob(4 + courtStyle, 8500, 2500);
            drawText(0, 7000, 3000 + lineSpacing, Integer.toString(difficulty + 1));

            // Selected item wobbles left and right
            if (wobbleRight)
            {
                wobble++;
            } else
            {
                wobble--;
            }
            if (wobble >= 5 | wobble <= -5)
            {
                wobbleRight = !wobbleRight;
            }

            putBob(62, 1000, 1000 + lineSpacing * menuIndex);
            // The demo tag shows while demoBlink counts 1 to 9 and hides from 10 to 20, then the
            // count restarts: 9 frames on out of 21.
            if (demo)
            {
                if (++demoBlink < 10)
                {
                    drawText(0, width * 100 - 6000, height * 100 - 4000, "演示");
                } else if (demoBlink > 20)
                {
                    demoBlink = 0;
                }
            }

            // Row 0 sits at 1000 and row k from 1 at 3000 + lineSpacing * (k - 1); the branches
            // differ only in which label gets the wobble.
            if (menuIndex == 0)
            {
                drawText(0, 2000 + menuOffsetX + wobble * 100, 1000, "开始");
                drawText(0, 2000 + menuOffsetX, 3000, "场地");
                drawText(0, 2000 + menuOffsetX, 3000 + lineSpacing, "难度");
                drawText(0, 2000 + menuOffsetX, 3000 + lineSpacing * 2, "帮助");
                drawText(0, 2000 + menuOffsetX, 3000 + lineSpacing * 3, "关于");
            } else if (menuIndex == 1)
            {
                drawText(0, 2000 + menuOffsetX, 1000, "开始");
                drawText(0, 2000 + menuOffsetX + wobble * 100, 3000, "场地");
                drawText(0, 2000 + menuOffsetX, 3000 + lineSpacing, "难度");
                drawText(0, 2000 + menuOffsetX, 3000 + lineSpacing * 2, "帮助");
                drawText(0, 2000 + menuOffsetX, 3000 + lineSpacing * 3, "关于");
            } else if (menuIndex == 2)
            {
                drawText(0, 2000 + menuOffsetX, 1000, "开始");
                drawText(0, 2000 + menuOffsetX, 3000, "场地");
                drawText(0, 2000 + menuOffsetX + wobble * 100, 3000 + lineSpacing, "难度");
                drawText(0, 2000 + menuOffsetX, 3000 + lineSpacing * 2, "帮助");
                drawText(0, 2000 + menuOffsetX, 3000 + lineSpacing * 3, "关于");
            } else if (menuIndex == 3)
            {
                drawText(0, 2000 + menuOffsetX, 1000, "开始");
                drawText(0, 2000 + menuOffsetX, 3000, "场地");
                drawText(0, 2000 + menuOffsetX, 3000 + lineSpacing, "难度");
                drawText(0, 2000 + menuOffsetX + wobble * 100, 3000 + lineSpacing * 2, "帮助");
                drawText(0, 2000 + menuOffsetX, 3000 + lineSpacing * 3, "关于");
            } else if (menuIndex == 4)
            {
                drawText(0, 2000 + menuOffsetX, 1000, "开始");
                drawText(0, 2000 + menuOffsetX, 3000, "场地");
                drawText(0, 2000 + menuOffsetX, 3000 + lineSpacing, "难度");
                drawText(0, 2000 + menuOffsetX, 3000 + lineSpacing * 2, "帮助");
                drawText(0, 2000 + menuOffsetX + wobble * 100, 3000 + lineSpacing * 3, "关于");
            }
            drawSoftKey("确认", -1, softKeyFillColor, softKeyBorderColor);
            drawSoftKey("退出", 1, softKeyFillColor, softKeyBorderColor);

            repaint();
            serviceRepaints();
        }
    }

    // Aim marker where the ball will land
    public void drawTarget()
    {
        if (pb[0].active & !pb[1].swinging & !pointOver)
        {
            project(landingX, 0, landingZ);
            landingX = projected[0] * 100;
            landingZ = projected[1] * 100;
            putBob(65, landingX - 100 + scrollX, landingZ + scrollY);
        }
    }

    /**
     * The game thread: sets up the screen, shows two logo splashes of about two seconds each with
     * a wipe after each, then the loading screen and the menu art, and loops one frame per pass
     * until quit. Each frame draws the court, reads input, moves and draws players and ball in a
     * fixed order, judges the point, shows messages, presents the frame and waits out the 100 ms
     * target.
     */
    public void run()
    {
        initScreen();

        try
        {
            imgarray[1] = Image.createImage("/monternetlogo.png");
        } catch (IOException e)
        {
        }

        showSplash(1);
        fadeScreen(1, 0, 0, 0, "");
        imgarray[1] = null;

        try
        {
            imgarray[1] = Image.createImage("/SinaMobileLogo.png");
        } catch (IOException e)
        {
        }

        showSplash(1);
        fadeScreen(1, 0, 0, 0, "");
        imgarray[1] = null;

        getImage(10, "/effect/sfondo.png");
        pictureinit();
        clearKeys();
        resetFrameTimer();
        frameRate(2000);
        fadeScreen(1, 0, 0, 0, "");
        resetFrameTimer();

        while (!quit)
        {
            System.gc();
            clearScreen();
            if (inMenu)
            {
                displayMenu();
            }
            if (!inMenu & quit)
            {
                return;
            }

            // The court follows pb[0] across and the ball in depth, clamped to ±100 * (205 -
            // width) / 2 and ±100 * (156 - height) / 2: a 176-pixel-wide screen allows ±1450,
            // about 14 pixels.
            scrollX = -pb[0].posX; //Background offset follows the player
            scrollY = ba.z;

            if (scrollX > 100 * (205 - width) / 2)
            {
                scrollX = 100 * (205 - width) / 2;
            }
            if (scrollX < -100 * (205 - width) / 2)
            {
                scrollX = -100 * (205 - width) / 2;
            }
            if (scrollY > 100 * (156 - height) / 2)
            {
                scrollY = 100 * (156 - height) / 2;
            }
            if (scrollY < -100 * (156 - height) / 2)
            {
                scrollY = -100 * (156 - height) / 2;
            }

            // Background colour depends on courtStyle.
            if (canRender)
            {
                if (courtStyle == 0)
                {
                    sBmp.setColor(214, 84, 41);
                }
                if (courtStyle == 1)
                {
                    sBmp.setColor(90, 130, 200);
                }
                if (courtStyle == 2)
                {
                    sBmp.setColor(80, 200, 60);
                }
                sBmp.fillRect(0, 0, width, height);
            }
            putBob(0, scrollX + ((width / 2) - 103) * 100, scrollY + ((height / 2) - 65) * 100);
            handleInput();
            if (quit)
            {
                return;
            }
            // moveCpuPlayer reads the landing point before drawTarget turns it into screen values;
            // pb[1] is drawn before the ball and pb[0] after it; gameHandler judges the position
            // drawBall just produced, and handlePointEnd then scores.
            moveCpuPlayer();
            drawTarget();
            playerAnim(1);

            drawBall(0);

            playerAnim(0);

            gameHandler(); //checks if victory conditions have been met and updates scores accordingly
            handlePointEnd();
            if (serving)
            {
                drawPowerBar();
            } else
            {
                powerLevel = 0;
            }
            refresh();
            frameRate(100);
        }
        exitApp();
    }

    /**
     * Resets the frame timer and shows the image in the given slot; frameRate(2000) then waits out
     * the rest of two seconds.
     */
    void showSplash(int image)
    {
        resetFrameTimer();
        sBmp.setColor(0, 0, 0);
        sBmp.fillRect(0, 0, width, height);
        refresh();
        putBob(image, 0, 0);
        refresh();
        frameRate(2000);
    }

    /**
     * Drops the thread reference and asks the MIDlet to end.
     */
    void exitApp()
    {
        gameThread = null;
        midlet.notifyDestroyed();
    }

    /**
     * Drops the image, key and player arrays; methods that touch them cannot run afterwards.
     */
    public void releaseAll()
    {
        imgarray = null;
        keyDown = null;
        pb = null;
    }

    /**
     * Takes hundredths of a pixel, like putBob, and draws white text left-aligned at the pixel
     * position.
     */
    public void drawText(int a, int x, int y, String text)
    {
        putText(text, x / 100, y / 100, 255, 255, 255, false);
    }

    // Keep the frame rate constant
    public void frameRate(int framemin)
    {
        // Storing the clock cut to int does no harm here: the long difference is cast back to int,
        // and both sides agree modulo 2^32, so duration is the true elapsed time for any gap under
        // about 24 days.
        int duration = (int) (System.currentTimeMillis() - lastFrameTime);
        long waited = 0L;
        frameBudget += framemin - duration;
        elapsedMillis += duration;
        if (elapsedMillis > 1000)
        {
            elapsedMillis -= 1000;
        }
        if (frameBudget > 0)
        {
            if (canRender)
            {
                long start = System.currentTimeMillis();
                for (; frameBudget - waited > 0L; waited = System.currentTimeMillis() - start)
                {
                }
                frameBudget -= (int) waited;
            }
            canRender = true;
        } else
        {
            canRender = false;
        }
        lastFrameTime = (int) System.currentTimeMillis();
    }

    /**
     * Presents the off-screen image at once; on a frame marked late nothing is pushed.
     */
    public void refresh()
    {
        if (canRender)
        {
            repaint(0, 0, width, height);
            serviceRepaints();
        }
    }

    /**
     * Clears to black and leaves white as the current colour for the text that follows.
     */
    public void clearScreen()
    {
        if (canRender)
        {
            sBmp.setColor(0, 0, 0);
            sBmp.fillRect(0, 0, width, height);
            sBmp.setColor(255, 255, 255);
        }
    }

    /**
     * Starts a new interval and allows drawing, so time spent loading or in a blocking screen is
     * not counted as a late frame that would suppress drawing.
     */
    public void resetFrameTimer()
    {
        lastFrameTime = (int) System.currentTimeMillis();
        canRender = true;
    }

    /**
     * Converts the scroll offsets from hundredths to pixels before drawing.
     */
    public void drawLineOffset(int stx, int sty, int endx, int endy)
    {
        if (canRender)
        {
            sBmp.setColor(255, 255, 255);
            sBmp.drawLine(stx + scrollX / 100, sty + scrollY / 100, endx + scrollX / 100, endy + scrollY / 100);
        }
    }

    /**
     * Draws a label in a box on the bottom row: side -1 at the left edge, 1 at the right edge, any
     * other value nothing. The box is 4 pixels wider and 2 taller than the text.
     */
    void drawSoftKey(String label, int side, int fillColor, int borderColor)
    {
        if (canRender)
        {
            Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
            sBmp.setFont(font);
            int boxWidth = stringWidth(label, font) + 4;
            int boxHeight = fontHeight(font) + 2;
            int top = height - boxHeight;
            if (side == -1)
            {
                drawBox(1, top, boxWidth, boxHeight, 8, 8, fillColor, borderColor);
                drawAnchoredString(0, 3, top + 2, label, 1);
            } else if (side == 1)
            {
                drawBox(width - boxWidth - 1, top, boxWidth, boxHeight, 8, 8, fillColor, borderColor);
                drawAnchoredString(0, width - boxWidth + 1, top + 2, label, 1);
            }
        }
    }

    int stringWidth(String text, Font font)
    {
        return font.stringWidth(text);
    }

    int fontHeight(Font font)
    {
        return font.getHeight();
    }

    /**
     * Fills the box one pixel in from the left and then draws the outline over it; with
     * cornerStyle 0 the corners are square whatever arcs are passed.
     */
    void drawBox(int x, int y, int w, int h, int arcWidth, int arcHeight, int fillColor, int borderColor)
    {
        if (!canRender)
        {
            return;
        }
        if (cornerStyle == 0)
        {
            arcWidth = 0;
            arcHeight = 0;
        }
        if (arcWidth != 0 | arcHeight != 0)
        {
            sBmp.setColor(fillColor);
            drawRoundShape(4, x + 1, y, w - 1, h, arcWidth, arcHeight);
            sBmp.setColor(borderColor);
            drawRoundShape(3, x, y, w, h, arcWidth, arcHeight);
        } else
        {
            sBmp.setColor(fillColor);
            drawShape(2, x + 1, y, w - 1, h);
            sBmp.setColor(borderColor);
            drawRoundShape(3, x, y, w, h, 0, 0);
        }
    }

    // 3 = outline, 4 = filled
    void drawRoundShape(int type, int x, int y, int w, int h, int arcWidth, int arcHeight)
    {
        if (!canRender)
        {
            return;
        }
        if (type == 3)
        {
            sBmp.drawRoundRect(x, y, w, h, arcWidth, arcHeight);
        }
        if (type == 4)
        {
            sBmp.fillRoundRect(x, y, w, h, arcWidth, arcHeight);
        }
    }

    // 0 = line, 1 = rectangle outline, 2 = filled rectangle
    void drawShape(int type, int x1, int y1, int x2, int y2)
    {
        if (!canRender)
        {
            return;
        }
        if (type == 0)
        {
            sBmp.drawLine(x1, y1, x2, y2);
        }
        if (type == 1)
        {
            sBmp.drawRect(x1, y1, x2, y2);
        }
        if (type == 2)
        {
            sBmp.fillRect(x1, y1, x2, y2);
        }
    }

    // align: 1 = left, 0 = centre, -1 = right
    void drawAnchoredString(int style, int x, int y, String text, int align)
    {
        if (!canRender)
        {
            return;
        }
        int anchor = 0;
        if (align == 1)
        {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        if (align == 0)
        {
            anchor = Graphics.TOP | Graphics.HCENTER;
        }
        if (align == -1)
        {
            anchor = Graphics.TOP | Graphics.RIGHT;
        }
        sBmp.drawString(text, x, y, anchor);
    }

    /**
     * Packs 0xRRGGBB: rgb(255, 255, 200) is 0xFFFFC8; a component above 255 would spill into the
     * next byte, so callers pass 0 to 255.
     */
    int rgb(int r, int g, int b)
    {
        return b + (g << 8) + (r << 8 << 8);
    }

    // Scrolling help (page 0) or about (page 1) text
    void showScroller(int page, int align)
    {
        boolean done = false;
        String[] lines = new String[20];
        waitKeysReleased();
        resetFrameTimer();
        int lineCount;
        if (page == 0)
        {
            lineCount = 17;
            lines[0] = "控制键";
            lines[1] = "";
            lines[2] = "1 或 上 - 前";
            lines[3] = "4 或 下 - 后";
            lines[4] = "5 或 左 - 左";
            lines[5] = "6 或 右 - 右";
            lines[6] = "7 - 发球";
            lines[7] = "0 - 确认";
            lines[8] = "# - 返回-退出";
            lines[9] = "";
            lines[10] = "网球锦标赛";
            lines[11] = "釆用3D画面, 游";
            lines[12] = "戏包括三种网球";
            lines[13] = "场地 (硬地, 粘土, ";
            lines[14] = "草地), 游戏为单";
            lines[15] = "人对抗赛, 设有";
            lines[16] = "三种难易级别.";
        } else
        {
            lineCount = 10;
            lines[0] = "示例公司代理发行";
            lines[1] = "";
            lines[2] = "发行商网站:";
            lines[3] = "http://games.example";
            lines[4] = "";
            lines[5] = "客服电话:";
            lines[6] = "010-55501234";
            lines[7] = "";
            lines[8] = "客服 email:";
            lines[9] = "support@publisher.example";
        }
        int top = -5;
        int pixelOffset = 0;
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        sBmp.setFont(font);
        while (!done)
        {
            sBmp.setColor(0, 0, 0);
            drawShape(2, 0, 0, width, height);
            int visible = (height - 40) / 13;
            boolean tall = visible > 2;
            if (visible < 3)
            {
                visible = 3;
            }
            int fillColor = rgb(50, 50, 50);
            int borderColor = rgb(250, 250, 250);
            if (tall)
            {
                drawBox(4, 12, width - 8, height - 27, 8, 8, fillColor, borderColor);
            } else
            {
                drawBox(4, 12, width - 8, height - 17, 8, 8, fillColor, borderColor);
            }
            sBmp.setColor(255, 255, 255);
            pushClip();
            if (tall)
            {
                sBmp.setClip(4, 14, width - 8, height - 30);
            } else
            {
                sBmp.setClip(4, 14, width - 8, height - 20);
            }
            int row = 0;
            int centerX = width >> 1;
            // Two extra lines are drawn so partly visible lines at the edges are filled; the clip
            // keeps them inside the box, and indices outside 0 to lineCount - 1 stay blank.
            for (int line = top; line < top + visible + 2; line++)
            {
                row++;
                if (line >= 0 & line < lineCount)
                {
                    if (align == 1)
                    {
                        drawAnchoredString(cornerStyle, 7, 10 + row * 15 - pixelOffset, lines[line], 1);
                    } else
                    {
                        drawAnchoredString(cornerStyle, centerX, 10 + row * 15 - pixelOffset, lines[line], 0);
                    }
                }
            }
            // After 14 pixels the window moves one line; it ends when top reaches lineCount -
            // visible + 3, so 17 - 12 + 3 = 8 for the first page with 12 visible, 13 lines from
            // the start at -5, about 36 seconds.
            if (++pixelOffset > 13)
            {
                pixelOffset = 0;
                top++;
                if (top >= lineCount - visible + 3)
                {
                    done = true;
                }
            }
            popClip();
            // Index 2 skips ahead one line and index 1 goes back one, each waiting for release so
            // a press moves once; neither moves past the limits tested here.
            if (keyDown[2])
            {
                pixelOffset = 13;
                waitKeyReleased(2);
                if (top < lineCount - visible)
                {
                    top++;
                }
            }
            if (keyDown[1])
            {
                pixelOffset = 0;
                waitKeyReleased(1);
                if (top > 0)
                {
                    top--;
                }
            }
            if (keyDown[7] || keyDown[KEY_POUND])
            {
                done = true;
                waitKeysReleased();
            }
            drawSoftKey("返回", 1, softKeyFillColor, softKeyBorderColor);
            refresh();
            frameRate(200);
        }
        waitKeysReleased();
        fadeScreen(1, 0, 0, 0, "");
    }

    // Grid-wipe the screen to the given colour
    void fadeScreen(int mode, int r, int g, int b, String s1)
    {
        canRender = true;
        resetFrameTimer();
        if (mode == 1)
        {
            sBmp.setColor(r, g, b);
            for (int step = 0; step <= 3; step++)
            {
                canRender = true;
                for (int y = step; y <= height; y += 4)
                {
                    sBmp.drawRect(0, y, width, 1);
                }
                for (int x = step; x <= width; x += 4)
                {
                    sBmp.drawRect(x, 0, 1, height);
                }
                refresh();
                frameRate(100);
            }
            canRender = true;
            sBmp.fillRect(0, 0, width, height);
            refresh();
            frameRate(100);
        }
        resetFrameTimer();
    }

    /**
     * Saves the current clip; six levels fit, slots 0 to 5, and further pushes keep overwriting
     * slot 5. Each pushClip needs a matching popClip, as in showScroller's once-per-frame pair.
     */
    void pushClip()
    {
        clipStackX[clipDepth] = sBmp.getClipX();
        clipStackY[clipDepth] = sBmp.getClipY();
        clipStackWidth[clipDepth] = sBmp.getClipWidth();
        clipStackHeight[clipDepth] = sBmp.getClipHeight();
        clipDepth++;
        if (clipDepth > clipStackSize)
        {
            clipDepth = clipStackSize;
        }
    }

    /**
     * Restores the clip saved by the matching pushClip; popping with nothing pushed restores slot
     * 0.
     */
    void popClip()
    {
        clipDepth--;
        if (clipDepth < 0)
        {
            clipDepth = 0;
        }
        sBmp.setClip(clipStackX[clipDepth], clipStackY[clipDepth], clipStackWidth[clipDepth], clipStackHeight[clipDepth]);
    }
}
