/* Stand-in for the Fusion runtime's log: writes to logcat. */
package Runtime;

public final class Log
{
    private Log() {}

    public static void Log(String message)
    {
        android.util.Log.d("MMFRuntime", message);
    }
}
