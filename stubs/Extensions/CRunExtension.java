/* Stand-in for the Fusion runtime's extension base class: what the engine calls on an extension. */
package Extensions;

import Actions.CActExtension;

import Conditions.CCndExtension;

import Expressions.CValue;

import Objects.CExtension;

import RunLoop.CCreateObjectInfo;
import RunLoop.CRun;

import Services.CBinaryFile;

import android.content.Intent;

/**
 * Default hooks the runtime calls on an extension; each does nothing and returns false, 0 or null.
 */
public class CRunExtension
{
    public CExtension ho;
    public CRun rh;

    public int getNumberOfConditions()
    {
        return 0;
    }

    public boolean createRunObject(CBinaryFile file, CCreateObjectInfo cob, int version)
    {
        return false;
    }

    public void destroyRunObject(boolean bFast)
    {
    }

    public int handleRunObject()
    {
        return 0;
    }

    public void pauseRunObject()
    {
    }

    public void continueRunObject()
    {
    }

    public boolean condition(int num, CCndExtension cnd)
    {
        return false;
    }

    public void action(int num, CActExtension act)
    {
    }

    public CValue expression(int num)
    {
        return null;
    }

    /** True keeps the back key from the activity. */
    public boolean onBackPressed()
    {
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }
}
