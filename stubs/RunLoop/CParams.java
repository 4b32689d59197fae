/* Stand-in for the Fusion runtime: the parameters of an action or a condition, already evaluated. */
package RunLoop;

public class CParams
{
    private final Object[] params;

    public CParams(Object... params)
    {
        this.params = params;
    }

    public String getParamExpString(CRun rh, int num)
    {
        return String.valueOf(params[num]);
    }

    public int getParamExpression(CRun rh, int num)
    {
        return ((Number) params[num]).intValue();
    }

    public float getParamExpFloat(CRun rh, int num)
    {
        return ((Number) params[num]).floatValue();
    }
}
