/* Stand-in for the Fusion runtime's application: its options, the view that holds the controls, and its frame. */
package RunLoop;

import android.view.ViewGroup;

public class CRunApp
{
    /** Application options; bit 0x400 is Auto End. */
    public int hdr2Options;
    public ViewGroup controlView;
    public CRun run;
}
