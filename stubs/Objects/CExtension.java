/*
 * Stand-in for the Fusion runtime's extension object (ho), written from its callers in this
 * project. Besides what the extensions read, it has the engine's two calls into an object: run an
 * action and evaluate an expression, each with its parameters.
 */
package Objects;

import Actions.CActExtension;

import Expressions.CValue;

import Extensions.CRunExtension;

import RunLoop.CRun;

import Runtime.MMFRuntime;

import android.content.Context;

import java.util.ArrayDeque;

public class CExtension
{
    public final CRun hoAdRunHeader;
    public final CRunExtension ext;
    public int hoX;
    public int hoY;
    public int hoImgWidth;
    public int hoImgHeight;
    public int hoFlags;
    public final Common hoCommon = new Common();

    private final ArrayDeque<CValue> expParams = new ArrayDeque<CValue>();

    public static class Common
    {
        public int ocFlags2;
    }

    public CExtension(CRun rh, CRunExtension ext, int x, int y)
    {
        this.hoAdRunHeader = rh;
        this.ext = ext;
        this.hoX = x;
        this.hoY = y;
    }

    public Context getControlsContext()
    {
        return MMFRuntime.inst;
    }

    /** The next parameter of the expression being evaluated. */
    public CValue getExpParam()
    {
        return expParams.poll();
    }

    public int getEventCount()
    {
        return hoAdRunHeader.rh4EventCount;
    }

    public void generateEvent(int code, int param)
    {
        hoAdRunHeader.generateEvent(this, code);
    }

    public void pushEvent(int code, int param)
    {
        hoAdRunHeader.pushEvent(this, code);
    }

    /**
     * The engine's hand-off of an event for an activity in the background. This stand-in's frame
     * loop goes on meanwhile, so the pushEvent that the callers make beside it delivers the event.
     */
    public void activityEvent(int code, int param)
    {
    }

    /** The engine runs action num of this object. */
    public void action(int num, Object... params)
    {
        ext.action(num, new CActExtension(params));
    }

    /** The engine evaluates expression num of this object; ints, doubles and strings as parameters. */
    public CValue expression(int num, Object... params)
    {
        expParams.clear();
        for (Object param : params)
        {
            CValue value = new CValue(0);
            if (param instanceof String)
                value.forceString((String) param);
            else if (param instanceof Integer)
                value.forceInt((Integer) param);
            else
                value.forceDouble(((Number) param).doubleValue());
            expParams.add(value);
        }
        return ext.expression(num);
    }
}
