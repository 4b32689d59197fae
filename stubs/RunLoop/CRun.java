/*
 * Stand-in for the Fusion runtime's frame, written from its callers in this project: it is not the
 * engine. It holds the frame's objects and its event list (an object, a condition number with its
 * parameters, and what to do when the condition is true), and runs the frame loop on the main
 * looper: each loop adds one to rh4EventCount, calls each object's handleRunObject and delivers
 * the events pushed since the loop before.
 */
package RunLoop;

import Conditions.CCndExtension;

import Extensions.CRunExtension;

import Objects.CExtension;

import Services.CBinaryFile;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class CRun
{
    public static final int FRAME_MS = 20;
    /** Set in hoFlags while the object's events are evaluated. */
    public static final int HOF_TRUEEVENT = 0x0002;

    public final CRunApp rhApp;
    public int rh4EventCount;

    private final List<CExtension> objects = new ArrayList<CExtension>();
    private final List<Event> events = new ArrayList<Event>();
    private final List<Object[]> pushed = new ArrayList<Object[]>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop = this::frameLoop;
    private boolean running;

    private static final class Event
    {
        final CExtension ho;
        final int num;
        final Object[] params;
        final Runnable then;

        Event(CExtension ho, int num, Object[] params, Runnable then)
        {
            this.ho = ho;
            this.num = num;
            this.params = params;
            this.then = then;
        }
    }

    public CRun(CRunApp app)
    {
        rhApp = app;
    }

    /** Creates an object of the extension on the frame, at x, y, with its common flags and its data. */
    public CExtension createObject(CRunExtension ext, int x, int y, int ocFlags2, byte[] data)
    {
        CExtension ho = new CExtension(this, ext, x, y);
        ho.hoCommon.ocFlags2 = ocFlags2;
        ext.ho = ho;
        ext.rh = this;
        objects.add(ho);
        ext.createRunObject(new CBinaryFile(data), new CCreateObjectInfo(), 0);
        return ho;
    }

    public void destroyObject(CExtension ho)
    {
        objects.remove(ho);
        events.removeIf(e -> e.ho == ho);
        ho.ext.destroyRunObject(false);
    }

    public List<CExtension> objects()
    {
        return new ArrayList<CExtension>(objects);
    }

    /** Adds an event: when condition num of the object holds with these parameters, then runs. */
    public void addEvent(CExtension ho, int num, Runnable then, Object... params)
    {
        events.add(new Event(ho, num, params, then));
    }

    /** Evaluates the object's events of this condition number now. */
    public void generateEvent(CExtension ho, int num)
    {
        for (Event e : new ArrayList<Event>(events))
        {
            if (e.ho != ho || e.num != num)
                continue;
            ho.hoFlags |= HOF_TRUEEVENT;
            boolean holds;
            try
            {
                holds = ho.ext.condition(num, new CCndExtension(e.params));
            }
            finally
            {
                ho.hoFlags &= ~HOF_TRUEEVENT;
            }
            if (holds)
                e.then.run();
        }
    }

    /** Evaluates the object's events of this condition number at the start of the next loop. */
    public void pushEvent(CExtension ho, int num)
    {
        synchronized (pushed)
        {
            pushed.add(new Object[] {ho, num});
        }
    }

    public void start()
    {
        if (!running)
        {
            running = true;
            handler.postDelayed(loop, FRAME_MS);
        }
    }

    /** Stops the frame loop and pauses each object. */
    public void pause()
    {
        running = false;
        handler.removeCallbacks(loop);
        for (CExtension ho : objects())
            ho.ext.pauseRunObject();
    }

    /** Continues each object and restarts the frame loop. */
    public void resume()
    {
        for (CExtension ho : objects())
            ho.ext.continueRunObject();
        start();
    }

    private void frameLoop()
    {
        rh4EventCount++;
        for (CExtension ho : objects())
            ho.ext.handleRunObject();
        List<Object[]> due;
        synchronized (pushed)
        {
            due = new ArrayList<Object[]>(pushed);
            pushed.clear();
        }
        for (Object[] event : due)
            if (objects.contains(event[0]))
                generateEvent((CExtension) event[0], (Integer) event[1]);
        if (running)
            handler.postDelayed(loop, FRAME_MS);
    }
}
