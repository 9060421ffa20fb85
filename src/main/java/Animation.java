/*
 * Steps and draws one named animation from a SpriteSheet: a caller picks an action with setAction
 * or setActionWithListener, calls advance once per tick, and calls draw or drawAction to paint the
 * current frame. At the end of an action it switches to nextAction, loops, or holds the last frame
 * and tells the listener. A child animation is drawn by drawChild at an offsets pair with a
 * vertical drift, and is dropped once it switches action.
 */
import javax.microedition.lcdui.Graphics;

public final class Animation
{
    private String name;
    private SpriteSheet sheet;

    public String action;
    private int frameIndex;
    private Animation child;
    public String nextAction;
    private EventSink listener;
    public Animation overlay;

    /**
     * Calls to advance per frame step; with 4 and a three-frame action, frames change on calls 4
     * and 8 and the action ends on call 12.
     */
    public int frameDelay;
    private int frameTick, yOffset, tickCount, ticksPerStep, yStep, currentStep;
    /**
     * Three x,y pairs: drawChild picks pair currentStep (0 to 2), and drawOverlay always uses pair
     * 0.
     */
    public byte[] offsets;
    private boolean holding;
    public boolean finished;

    public Animation( String name, SpriteSheet sheet )
    {
        holding = false;
        finished = false;
        frameTick = 0;
        yOffset = 0;
        tickCount = 0;
        ticksPerStep = 4;
        yStep = 0;
        currentStep = 0;
        action = "ACTION_DEFAULT";
        nextAction = null;
        frameDelay = 4;
        frameIndex = 0;
        this.name = name;
        this.sheet = sheet;
        offsets = new byte[6];
        for ( int i = 0; i < 6; i++ )
            offsets[i] = 0;
    }

    public final void reset()
    {
        action = "ACTION_DEFAULT";
        nextAction = null;
        child = null;
        yOffset = 0;
        frameIndex = 0;
        listener = null;
        holding = false;
    }

    /**
     * Starts the action at frame 0 and resets the child's drift; step selects the offsets pair for
     * the child, so it must be 0, 1 or 2.
     */
    public final void setAction(String action, Animation child, int step, int yStep, String nextAction)
    {
        this.action = action;
        this.child = child;
        this.nextAction = nextAction;
        this.yStep = yStep;
        yOffset = 0;
        frameIndex = 0;
        currentStep = step;
    }

    public final void setActionWithListener(String action, String nextAction, EventSink listener)
    {
        setAction(action, null, 0, 0, nextAction);
        this.listener = listener;
    }

    public final boolean advance()
    {
        if ( action.equals("ACTION_NONE") )
            return false;

        if ( ! holding )
        {
            int frameCount = sheet.frameCount(name, action);
            // Single-frame actions never step, so they never reach nextAction or the listener.
            if ( frameCount > 1 )
            {
                frameTick++;
                if ( frameTick == frameDelay )
                {
                    frameTick = 0;
                    frameIndex++;  // next frame
                    // last frame?
                    if ( frameIndex >= frameCount )
                    {
                        // next action?
                        if ( nextAction != null )
                        {
                            // Clears nextAction and listener, so the follow-up action loops unless
                            // set up again; returning true tells drawChild to drop this child.
                            setActionWithListener(nextAction,null,null);
                            return true;
                        }
                        // no listener?
                        if ( listener == null )  // loop
                            frameIndex = 0;
                        else  // hold the last frame and notify the listener
                        {
                            // Holds the last frame; holding then blocks further stepping until
                            // reset(), since setAction leaves it set.
                            frameIndex--;
                            holding = true;
                            listener.animationFinished(name);
                        }
                    }
                }
            }
        }
        return false;
    }

    public final void drawChild(Graphics g, int x, int y)
    {
        if ( child != null )
        {
            child.draw(g, x + offsets[currentStep * 2], y + offsets[currentStep * 2 + 1] + yOffset);
            // yOffset grows by yStep on every fifth call, since tickCount runs 0 to 4; setAction
            // does not reset tickCount, so the phase carries over between children.
            if ( tickCount >= ticksPerStep )
            {
                tickCount = 0;
                yOffset += yStep;
            }
            else
                tickCount++;
            // The child is drawn before it steps, so its last frame is still shown on the call
            // that drops it.
            if ( child.advance() )
                child = null;
        }
    }

    public final void drawOverlay(Graphics g, int x, int y)
    {
        if ( overlay != null && !action.equals("ACTION_NONE") )
            overlay.draw(g, x + offsets[0], y + offsets[1]);
    }

    public final boolean hasOverlay()
    {
        if ( overlay != null && !action.equals("ACTION_NONE") )
            return true;
        return false;
    }

    public final void drawAction(Graphics g, int x, int y, int flip)
    {
        if ( action.equals("ACTION_NONE") )
            return;
        // flip 0 takes the sheet's drawImageDirect path; any other value, including the -1 from
        // draw, takes the plain drawImage path.
        if ( flip == 0 )
            sheet.drawFrame(g, name, action, frameIndex, x, y, 0);
        else
            sheet.drawFrame(g, name, action, frameIndex, x, y);
    }

    public final int getActionWidth()
    {
        return sheet.getFrameWidth(name, action, frameIndex);
    }

    public final int getActionHeight()
    {
        return sheet.getFrameHeight(name, action, frameIndex);
    }

    public final void draw(Graphics g, int x, int y)
    {
        drawAction(g, x, y, -1);
    }
}
