/*
 * Runs the game's screens on one canvas: a title menu, timed messages, a room lobby and the
 * catapult duel, with setState switching between them. ChoiceScreen forms call back into login,
 * register, requestBill, sendChatMessage and onScreenResult. Requests go onto
 * MessageKeys.pendingCommands, and the answers come back through the Listener methods, which move
 * the canvas to the lobby or to a message. In a duel, this phone's keys build moves that are
 * played here and also sent through the roster. Moves from the other phone wait in moves and are
 * played from paint once no shot is flying. A background thread ticks the message and chat timers
 * and repaints; most entry points lock the canvas, so network callbacks and key handling do not
 * interleave.
 */
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas: the title menu, the forms' answers, the lobby of a room and the duel. Network
 * answers arrive through Listener, the duel reports through EventSink.
 */
public final class CatapultCanvas extends BaseCanvas implements EventSink, Listener, Runnable
{
    /**
     * States of the canvas; paint and keyPressed switch on state, and setState is the only shown
     * way other classes change it.
     */
    public static final byte STATE_MENU = 23;
    public static final byte STATE_MESSAGE = 24;
    public static final byte STATE_LOBBY = 25;
    public static final byte STATE_DUEL = 26;

    /** Width of the phone screen, and of the screen BaseCanvas is laid out for. */
    private static final int SCREEN_WIDTH = 176;
    /**
     * Both widths are 176, so scale returns its input unchanged: scale(88) = 88 * 176 / 176 = 88.
     */
    private static final int DESIGN_WIDTH = 176;
    /**
     * The lobby compares this with the raw key code, not with a game action, to leave the room.
     */
    private static final int KEY_BACK = -7;

    /** The last status the server gave: 0x77 bad user name, 0x78 bad password. */
    public static int sessionStatus = 0;

    /**
     * The one generator behind randomInt, and so behind every wind roll.
     */
    private static final Random random = new Random();
    /**
     * The entries are Localization keys. Index 3 (EXIT) is handled in keyPressed and never reaches
     * MENU_FORMS, which has only three entries.
     */
    private static final String[] MENU = { "PLAY", "NICK", "BUY", "EXIT" };
    /** The ChoiceScreen mode each menu item opens: login, user name, bill. */
    private static final int[] MENU_FORMS = { 1, 6, 5 };
    /** Tree positions {x, y} from each tower's base, on the ground in front of it. */
    private static final int[][] LEFT_TERRAIN = { { 210, 47 }, { 240, 47 } };
    /**
     * getRightTreeLimit reads the first x here (40), and getLeftTreeLimit reads the last x of
     * LEFT_TERRAIN (240).
     */
    private static final int[][] RIGHT_TERRAIN = { { 40, 47 }, { 70, 47 } };

    /**
     * login and register send these as they stand when called.
     */
    public String userName = null;
    public String password = null;

    private Catapults midlet;
    MessageKeys network;
    private GraphicsFactory factory = DefaultPlatformFactory.create();
    private AudioClip shotSound;
    private AudioClip hitSound;
    /**
     * Volatile because release clears it from another thread while run keeps reading it.
     */
    private volatile boolean running = true;

    byte state;
    /**
     * Wraps in both directions over the four MENU entries.
     */
    int menuIndex = 0;
    String message;
    /**
     * The state the message timer or a key press switches to.
     */
    private byte messageNext;
    /**
     * Counts down once per tick in run; 0 means no message timer is pending.
     */
    private int messageTicks = 0;
    /** The form that asked for the session: 1 login, 2 register. */
    private int sessionForm;

    /**
     * Kept so onPlayerList can take the room's BODY from this command's answer.
     */
    Command searchCommand;
    /**
     * Null outside a room; onNetworkEvent ignores every event while it is null.
     */
    ActorRoster roster;
    /**
     * This phone's index in the roster: actor 1 plays the left side and moves first, any other
     * index plays the right.
     */
    int myActor;
    String chatText;
    /**
     * Ticks left to show chatText; run counts it down and paint draws the line only while it is
     * positive.
     */
    private int chatTicks = 0;

    ArcherDuel duel;
    byte mySide;
    boolean myTurn;
    /**
     * Stays -1 until the first duel; paint shows a name only when it is above 0.
     */
    int activePlayer = -1;
    /**
     * Both budgets start at 22 in startDuel; after that the duel sets them through setBudgets.
     */
    byte ownBudget;
    byte otherBudget;
    /**
     * Kept between 0 and maxPower by the UP and DOWN keys.
     */
    int power = 30;
    int wind = 0;
    /**
     * The area code that the next shot applies. It is cleared before a simulation, filled by
     * notifyHitArea, and copied from a received move.
     */
    private int hitArea = 0;
    /** Moves of the other phone, played once no shot flies. */
    Vector moves = new Vector();

    /**
     * Settings.load runs first so that commands built later use the configured server URL. The
     * duel gets the sprite table from loadConfig, and MessageKeys starts its own thread before
     * this canvas starts its tick thread.
     */
    public CatapultCanvas(Catapults midlet)
    {
        this.midlet = midlet;
        Settings.load(midlet);
        shotSound = factory.createSound("shot", "shot");
        hitSound = factory.createSound("hit", "hit");
        duel = new ArcherDuel(this, getWidth(), getHeight(), loadConfig());
        network = new MessageKeys(this);
        new Thread(this).start();
    }

    /** Design pixels to this screen. Runs in BaseCanvas's class initialisation: constants only. */
    public static int scale(int value)
    {
        // Integer arithmetic: the multiplication comes before the division, so rounding happens
        // only once.
        return value * SCREEN_WIDTH / DESIGN_WIDTH;
    }

    /** 0 to n - 1. */
    public static int randomInt(int n)
    {
        // The unsigned shift clears the sign bit, so the remainder is never negative. For example,
        // randomInt(7) - 3 gives a wind from -3 to 3.
        return (random.nextInt() >>> 1) % n;
    }

    /**
     * Builds a sheet with a single ACTION_DEFAULT action made of the given frames, and registers
     * it under the given name.
     */
    private final SpriteSheet sheet(String file, String name, int[][] frames)
    {
        SpriteSheet sheet = new SpriteSheet(file, null, getWidth(), getHeight());
        sheet.clearActions();
        sheet.putFrames("ACTION_DEFAULT", frames);
        sheet.addSheet(name);
        return sheet;
    }

    /**
     * Builds the table ArcherDuel reads, keyed "MO_" plus a number. If an image fails to load, its
     * key is simply left out.
     */
    private final Hashtable loadConfig()
    {
        Hashtable config = new Hashtable();
        // Pairs of {normal, destroyed} rectangles for areas A to K, 22 entries, in the order the
        // loop below reads them.
        int[][] areaRects = { areaARect, areaADestroyedRect, areaBRect, areaBDestroyedRect, areaCRect,
                areaCDestroyedRect, areaDRect, areaDDestroyedRect, areaERect, areaEDestroyedRect, areaFRect,
                areaFDestroyedRect, areaGRect, areaGDestroyedRect, areaHRect, areaHDestroyedRect, areaIRect,
                areaIDestroyedRect, areaJRect, areaJDestroyedRect, areaKRect, areaKDestroyedRect };
        // The loop clears the actions before each area, so every area gets only its own two
        // frames. For example, i = 2 takes entries 4 and 5 (C and C destroyed) and names the
        // result GAME_COMPONENTTYPE_AREA_C.
        SpriteSheet areas = sheet("areas.png", "GAME_COMPONENTTYPE_AREA_H_TOWER", new int[][] { areaHTowerRect });
        for (int i = 0; i < 11; i++)
        {
            areas.clearActions();
            areas.putFrame("ACTION_DEFAULT", areaRects[i * 2]);
            areas.putFrame("ACTION_DESTROYED", areaRects[i * 2 + 1]);
            areas.addSheet("GAME_COMPONENTTYPE_AREA_" + (char) ('A' + i));
        }
        config.put("MO_1", areas);
        config.put("MO_2", sheet("explosion1.png", "GAME_EXPLOSION1", explosion1Frames));
        config.put("MO_3", sheet("explosion2.png", "GAME_EXPLOSION2", explosion2Frames));
        config.put("MO_4", sheet("towera.png", "GAME_TOWERA", towerAFrames));
        config.put("MO_5", sheet("fire.png", "GAME_FIRE", fireFrames));
        // The projectile gets a second action, ACTION_FLY_LEFT, besides its default one.
        SpriteSheet projectile = sheet("projectile.png", "GAME_PROJECTILE_ANIM", projectileFrames);
        projectile.putFrames("ACTION_FLY_LEFT", projectileLeftFrames);
        config.put("MO_7", projectile);
        // The clouds sheet gets no actions here; its rectangles go separately under MO_9.
        config.put("MO_8", new SpriteSheet("clouds.png", null, getWidth(), getHeight()));
        config.put("MO_9", cloudRects);
        config.put("MO_10", "4");
        config.put("MO_11", "8");
        config.put("MO_12", "8");
        config.put("MO_13", "80");
        config.put("MO_14", cloudHeights);
        config.put("MO_15", areaEffectOffsets);
        config.put("MO_16", areaPositions);
        config.put("MO_17", hitboxes);
        config.put("MO_18", towerFall);
        // Trees have six actions, covering every combination of hit, burned and destroyed.
        SpriteSheet trees = new SpriteSheet("trees.png", null, getWidth(), getHeight());
        trees.clearActions();
        trees.putFrame("ACTION_DEFAULT", treeRect);
        trees.putFrame("ACTION_BURNED", treeBurnedRect);
        trees.putFrames("ACTION_HIT", treeHitFrames);
        trees.putFrame("ACTION_DESTROYED", treeDestroyedRect);
        trees.putFrames("ACTION_HIT_BURNED", treeHitBurnedFrames);
        trees.putFrame("ACTION_BURNED_DESTROYED", treeBurnedDestroyedRect);
        trees.addSheet("GAME_TREE");
        config.put("MO_20", trees);
        config.put("MO_21", "4");
        config.put("MO_22", treeOffsets);
        // Both images share one try, so if the sky image fails, the ground image is not attempted.
        try
        {
            config.put("MO_6", Image.createImage("/sky.png"));
            config.put("MO_19", Image.createImage("/ground.png"));
        }
        catch (IOException e) { }
        return config;
    }

    /**
     * Stops the tick loop, the network threads and the duel.
     */
    public final void release()
    {
        running = false;
        network.stop();
        duel.release();
    }

    /**
     * Each tick counts down the timers under the canvas lock, because callbacks set them too, then
     * repaints outside the lock.
     */
    public final void run()
    {
        while (running)
        {
            synchronized (this)
            {
                // Switches state only on the tick that takes the counter from 1 to 0. For example,
                // with frameRate at 10, showMessage sets 30 ticks and the switch happens about
                // three seconds later.
                if (messageTicks > 0 && --messageTicks == 0)
                    setState(messageNext);
                if (chatTicks > 0)
                    chatTicks--;
            }
            repaint();
            try
            {
                Thread.sleep(1000 / frameRate);
            }
            catch (InterruptedException e) { }
        }
    }

    /**
     * Zeroing messageTicks keeps a pending message timer from firing after someone else has
     * already changed the state.
     */
    public final synchronized void setState(byte state)
    {
        this.state = state;
        messageTicks = 0;
        repaint();
    }

    private final void show(Displayable displayable)
    {
        Display.getDisplay(midlet).setCurrent(displayable);
    }

    private final String text(String key)
    {
        return Localization.getInstance().getString(key);
    }

    /** Shows the text on the canvas, then the next state after a key or three seconds. */
    private final void showMessage(String message, byte next)
    {
        // The order matters: setState zeroes messageTicks, so the timer must be set after that
        // call. show(this) brings the canvas back in front of any open form.
        this.message = message;
        setState(STATE_MESSAGE);
        messageNext = next;
        messageTicks = 3 * frameRate;
        show(this);
    }

    // Forms

    public final boolean isSoundEnabled()
    {
        return soundEnabled;
    }

    public final void setSoundEnabled(boolean enabled)
    {
        soundEnabled = enabled;
    }

    /**
     * Queues the command for MessageKeys, which sends one at a time, and shows a standby
     * ChoiceScreen meanwhile. No password parameter is sent when password is null, as for a bill.
     */
    private final void request(byte id, String name, String password, int standbyMode)
    {
        Command command = new Command(Settings.serverUrl, null, id);
        command.setParam(MessageKeys.USERNAME, name);
        if (password != null)
            command.setParam(MessageKeys.PASSWORD, password);
        MessageKeys.pendingCommands.addElement(command);
        show(new ChoiceScreen(this, text("TITLE"), standbyMode));
    }

    /** Logs in; the session then finds a room. */
    public final void login()
    {
        // Remembered so that a failed answer reopens the same form.
        sessionForm = 1;
        request(Protocol.LOGIN, userName, password, 7);
    }

    /** Registers, then goes on as after a login. */
    public final void register()
    {
        sessionForm = 2;
        request(Protocol.REGISTER, userName, password, 7);
    }

    public final void requestBill(String nick)
    {
        request(Protocol.BILL, nick, null, 8);
    }

    /**
     * Ignored while not in a room.
     */
    public final synchronized void sendChatMessage(String text)
    {
        if (roster != null)
            roster.sendChat(text);
    }

    /** A form was left: chat goes back to where it came from, the others to the menu. */
    public final synchronized void onScreenResult(int mode)
    {
        // Mode 3 is the chat form, which returns to the current lobby or duel. Every other form
        // resets sessionStatus and goes back to the menu.
        if (mode != 3)
        {
            sessionStatus = 0;
            setState(STATE_MENU);
        }
        show(this);
    }

    // Listener

    public final void onResponse(int commandId) { }

    public final void onCommand(int commandId) { }

    public final void onSubscription(int status, String[] list) { }

    /**
     * MessageKeys delivers only the statuses 0, 0x77 and 0x78 here; others go to onError. Status 0
     * queues a SEARCH for a room. A failure reopens the register form (mode 2) after 0x77 or after
     * a register request, and the login form otherwise. For example, a login answered with 0x78
     * reopens the login form.
     */
    public final synchronized void onSessionResult(int status)
    {
        sessionStatus = status;
        if (status == 0)
        {
            searchCommand = new Command(Settings.serverUrl, null, Protocol.SEARCH);
            MessageKeys.pendingCommands.addElement(searchCommand);
        }
        else
            show(new ChoiceScreen(this, text("TITLE"), status == 0x77 || sessionForm == 2 ? 2 : 1));
    }

    public final synchronized void onPlayerList(int status, String[] actors)
    {
        // The room id is the BODY parameter of the SEARCH answer; the status and actors arguments
        // are not read.
        roster = new ActorRoster(searchCommand, new Connection(Settings.serverUrl, (byte[]) searchCommand.getParam(Protocol.BODY)));
        myActor = roster.findIndex(roster.username);
        // Setting inRoom lets MessageKeys begin its polls and pings.
        network.inRoom = true;
        setState(STATE_LOBBY);
        show(this);
    }

    public final synchronized void onInvoiceList(int status, String[] invoices)
    {
        // Any invoice at all counts as paid.
        showMessage(text(invoices.length > 0 ? "PAID" : "UNPAID"), STATE_MENU);
    }

    public final synchronized void onNetworkEvent(int type, Hashtable event)
    {
        if (roster == null)
            return;
        // The roster applies the event first, so the state tests below see the updated
        // actorStates.
        roster.applyEvent(type, event);
        // A type 2 event starts the duel only in the lobby and only when actors 1 and 2 are both
        // in state 3. Type 3 carries a move for the queue, and type 4 is a chat line shown for
        // five seconds' worth of ticks.
        if (type == 2 && state == STATE_LOBBY && roster.actorStates.length > 2 && roster.actorStates[1] == 3 && roster.actorStates[2] == 3)
            startDuel();
        else if (type == 3)
            moves.addElement(event.get("Move"));
        else if (type == 4)
        {
            chatText = roster.getName(((Integer) event.get("ActorNr")).intValue()) + ": " + event.get("Text");
            chatTicks = 5 * frameRate;
        }
    }

    public final synchronized void onError(int commandId, int status)
    {
        // Leaving the room stops the polls, and the message leads back to the menu.
        leaveRoom();
        showMessage(text("ERROR") + " " + status, STATE_MENU);
    }

    private final void leaveRoom()
    {
        // Clearing inRoom stops MessageKeys from polling and pinging.
        roster = null;
        network.inRoom = false;
    }

    /** The first actor starts once the other is ready. */
    private final boolean canStart()
    {
        // Actor 2 reaches state 2 after sending READY, as the test's wait for kai shows, so FIRE
        // then sends START instead of READY.
        return myActor == 1 && roster.actorStates.length > 2 && roster.actorStates[2] == 2;
    }

    // The duel

    private final void startDuel()
    {
        // Actor 1 takes the left side and the first turn. Clearing moves keeps leftovers from an
        // earlier match from being played in this one.
        mySide = myActor == 1 ? ArcherDuel.SIDE_LEFT : ArcherDuel.SIDE_RIGHT;
        duel.begin(mySide);
        myTurn = mySide == ArcherDuel.SIDE_LEFT;
        activePlayer = 1;
        ownBudget = 22;
        otherBudget = 22;
        shotType = 0;
        score = 0;
        wind = randomInt(7) - 3;
        moves.removeAllElements();
        setState(STATE_DUEL);
    }

    private final byte otherSide()
    {
        return mySide == ArcherDuel.SIDE_LEFT ? ArcherDuel.SIDE_RIGHT : ArcherDuel.SIDE_LEFT;
    }

    /** Points the duel at the target tower with the shot's wind and type. */
    private final void aim(byte target, int wind, int type)
    {
        // The wind goes to both the HUD value and the duel. The tower on the target side is the
        // one activated.
        this.wind = wind;
        duel.turnSide = target;
        duel.wind = (byte) wind;
        shotType = type;
        if (target == mySide)
            duel.activateOwn();
        else
            duel.activateOther();
    }

    /**
     * hitArea is cleared before simulateShot because the simulation reports the area through
     * notifyHitArea. The move is built only afterwards, so it carries the area the shot hits. The
     * same move is then sent and played here.
     */
    private final void shoot()
    {
        aim(otherSide(), wind, shotType);
        hitArea = 0;
        duel.simulateShot(power, shotType);
        int[] move = { 0, power, shotType, wind, hitArea };
        roster.sendMove(move);
        playMove(move, true);
    }

    /** Plays a move {0 shot, power, type, wind, area code}, {1 repair} or {2 extinguish}. */
    private final void playMove(int[] move, boolean own)
    {
        if (move[0] == 0)
        {
            // A move of our own aims at the other side, and a received move aims at ours. Both
            // phones take the area from the move, so both apply the same damage. A shot returns
            // without passing the turn here.
            aim(own ? otherSide() : mySide, move[3], move[2]);
            hitArea = move[4];
            if (soundEnabled)
                shotSound.play(1);
            duel.fire(move[1], move[2]);
            return;
        }
        // Repair and extinguish change a tower at once and pass the turn.
        if (move[0] == 1)
            duel.repair(own);
        else
            duel.extinguish(own);
        notifyTurnOver();
    }

    public final int[][] getLeftTerrain()
    {
        return LEFT_TERRAIN;
    }

    public final int[][] getRightTerrain()
    {
        return RIGHT_TERRAIN;
    }

    public final int getGroundLength()
    {
        // Twice scrollWidth, for example 352 if scrollWidth is 176.
        return 2 * scrollWidth;
    }

    public final int getLeftX()
    {
        return 0;
    }

    /** The ground under a tower starts 88 below its base, at groundLevelY. */
    public final int getLeftY()
    {
        // For example, a groundLevelY of 200 gives 200 - 88 - 6 = 106.
        return groundLevelY - 88 - 6;
    }

    public final int getRightX()
    {
        return 0;
    }

    public final int getRightY()
    {
        return getLeftY();
    }

    public final boolean isMyTurn()
    {
        return myTurn;
    }

    public final void setBudgets(byte ownBudget, byte otherBudget)
    {
        this.ownBudget = ownBudget;
        this.otherBudget = otherBudget;
    }

    public final void setActivePlayer(int actorNr)
    {
        activePlayer = actorNr;
    }

    /** The turn passes; the side whose turn begins burns. */
    public final void notifyTurnOver()
    {
        myTurn = !myTurn;
        // With actors 1 and 2, 3 - myActor names the other one: 1 gives 2, and 2 gives 1.
        activePlayer = myTurn ? myActor : 3 - myActor;
        duel.switchTurn(myTurn);
        if (myTurn)
            wind = randomInt(7) - 3;
    }

    public final void recordHit(byte side, int shotType)
    {
        // Only hits on the other side's tower add to the score.
        if (side != mySide)
            score++;
        if (soundEnabled)
            hitSound.play(1);
    }

    public final void notifyHitArea(int code)
    {
        hitArea = code;
    }

    public final void notifyKeepFell(byte side)
    {
        // Sets every actor back to state 1 before returning to the lobby, so both players have to
        // ready again.
        for (int i = 0; i < roster.actorStates.length; i++)
            roster.actorStates[i] = 1;
        showMessage(text(side == mySide ? "LOSE" : "WIN") + " " + text("SCORE") + " " + score, STATE_LOBBY);
    }

    public final int getRightTreeLimit()
    {
        return RIGHT_TERRAIN[0][0];
    }

    public final int getLeftTreeLimit()
    {
        // The last left tree's x plus treeRect[2].
        return LEFT_TERRAIN[LEFT_TERRAIN.length - 1][0] + treeRect[2];
    }

    public final int getHitArea()
    {
        return hitArea;
    }

    public final void animationFinished(String name) { }

    // Keys

    protected final synchronized void keyPressed(int keyCode)
    {
        // Digits keep their own meaning in the duel, so they give no game action.
        int action = keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 ? 0 : getGameAction(keyCode);
        // Each branch acts on the current state, and the canvas repaints after any key.
        switch (state)
        {
            case STATE_MENU:
                // UP adds MENU.length - 1, which steps back by one modulo the length. For example,
                // UP at index 0 gives (0 + 3) % 4 = 3.
                if (action == UP || action == DOWN)
                    menuIndex = (menuIndex + (action == UP ? MENU.length - 1 : 1)) % MENU.length;
                else if (action == FIRE && menuIndex == 3)
                    midlet.destroyApp(true);
                else if (action == FIRE)
                    show(new ChoiceScreen(this, text(MENU[menuIndex]), MENU_FORMS[menuIndex]));
                break;
            case STATE_MESSAGE:
                // Any key ends a message early; setState also cancels its timer.
                setState(messageNext);
                break;
            case STATE_LOBBY:
                // The back key, leaving the room, and STAR, opening chat, are tested on the raw
                // code before any game action.
                if (keyCode == KEY_BACK)
                {
                    leaveRoom();
                    setState(STATE_MENU);
                }
                else if (keyCode == KEY_STAR)
                    show(new ChoiceScreen(this, text("CHAT"), 3));
                else if (action == FIRE && canStart())
                    roster.sendStart();
                else if (action == FIRE)
                    roster.sendReady();
                break;
            case STATE_DUEL:
                duelKey(keyCode, action);
                break;
        }
        repaint();
    }

    /**
     * STAR, 4, 6, LEFT and RIGHT work at any time. Every key after the guard works only on this
     * phone's turn and only while no shot is flying. Repair passes the turn only when duel.repair
     * returns 0, and extinguish only when it returns true. Each then sends its one-element move so
     * the other phone repeats it.
     */
    private final void duelKey(int keyCode, int action)
    {
        if (keyCode == KEY_STAR)
            show(new ChoiceScreen(this, text("CHAT"), 3));
        else if (keyCode == KEY_NUM4)
            duel.startMoveLeft();
        else if (keyCode == KEY_NUM6)
            duel.startMoveRight();
        else if (action == LEFT)
            duel.pushLeft();
        else if (action == RIGHT)
            duel.pushRight();
        else if (!myTurn || duel.shooting)
            return;
        else if (action == UP)
            power = Math.min(power + 1, maxPower);
        else if (action == DOWN)
            power = Math.max(power - 1, 0);
        else if (keyCode == KEY_NUM1)
            shotType = 1 - shotType;
        else if (action == FIRE)
            shoot();
        else if (keyCode == KEY_NUM2 && duel.repair(true) == 0)
        {
            roster.sendMove(new int[] { 1 });
            notifyTurnOver();
        }
        else if (keyCode == KEY_NUM3 && duel.extinguish(true))
        {
            roster.sendMove(new int[] { 2 });
            notifyTurnOver();
        }
    }

    // Painting

    public final synchronized void paint(Graphics g)
    {
        // The wrapper around g is rebuilt on every paint.
        screen = factory.createGraphics(g);
        int width = getWidth();
        screen.setClip(0, 0, width, getHeight());
        screen.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (state == STATE_DUEL)
        {
            // At most one queued move is played per paint, and only once the previous shot has
            // landed, so received moves play in the order they came.
            if (!duel.shooting && !moves.isEmpty())
            {
                playMove((int[]) moves.elementAt(0), false);
                moves.removeElementAt(0);
            }
            duel.paint(g);
            screen.setColor(0x000000);
            // The HUD shows the budgets as own : other, then the name of the active actor.
            String turn = activePlayer > 0 ? roster.getName(activePlayer) : "";
            screen.drawText(ownBudget + " : " + otherBudget + "  " + turn, 2, 2, Graphics.TOP | Graphics.LEFT);
            screen.drawText(text("POWER") + " " + power + "  " + text(shotType == 0 ? "STONE" : "FIRE") + "  " + text("WIND") + " " + wind,
                    2, 16, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            screen.setColor(0x203040);
            screen.fillRect(0, 0, width, getHeight());
            screen.setColor(0xFFFFFF);
            screen.drawText(text("TITLE"), width / 2, 10, Graphics.TOP | Graphics.HCENTER);
            if (state == STATE_MENU)
            {
                for (int i = 0; i < MENU.length; i++)
                {
                    screen.setColor(i == menuIndex ? 0xFFCC00 : 0xFFFFFF);
                    screen.drawText(text(MENU[i]), width / 2, 50 + i * 20, Graphics.TOP | Graphics.HCENTER);
                }
            }
            else if (state == STATE_MESSAGE)
                screen.drawText(message, width / 2, 80, Graphics.TOP | Graphics.HCENTER);
            else if (state == STATE_LOBBY)
                paintLobby(width);
        }
        // Chat shows on top only in the lobby or the duel, while its timer runs.
        if (chatTicks > 0 && (state == STATE_LOBBY || state == STATE_DUEL))
        {
            screen.setColor(0xFFFF00);
            screen.drawText(chatText, 2, getHeight() - 16, Graphics.TOP | Graphics.LEFT);
        }
    }

    private final void paintLobby(int width)
    {
        screen.drawText(roster.username, width / 2, 26, Graphics.TOP | Graphics.HCENTER);
        // Drawing starts at index 1, so entry 0 of names is never listed; each state is shown
        // through the key "STATE" plus its number.
        for (int i = 1; i < roster.names.length; i++)
        {
            if (roster.names[i] != null)
                screen.drawText(i + ". " + roster.names[i] + "  " + text("STATE" + roster.actorStates[i]), 10, 40 + i * 18,
                        Graphics.TOP | Graphics.LEFT);
        }
        screen.drawText(text(canStart() ? "STARTHINT" : "READYHINT"), width / 2, 130, Graphics.TOP | Graphics.HCENTER);
    }
}
