/* Stand-in for the Fusion runtime: the parameters of an extension's action. */
package Actions;

import RunLoop.CParams;

public class CActExtension extends CParams
{
    public CActExtension(Object... params)
    {
        super(params);
    }
}
