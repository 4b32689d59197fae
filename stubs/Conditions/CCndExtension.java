/* Stand-in for the Fusion runtime: the parameters of an extension's condition. */
package Conditions;

import RunLoop.CParams;

public class CCndExtension extends CParams
{
    public CCndExtension(Object... params)
    {
        super(params);
    }
}
