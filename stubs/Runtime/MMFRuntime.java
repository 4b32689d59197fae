/*
 * Stand-in for the Fusion runtime's activity, written from its callers in this project: it is not
 * the engine. It shows the frame's control view, runs one frame (RunLoop.CRun) and answers the
 * permission and resource questions that the extensions ask.
 */
package Runtime;

import RunLoop.CRun;
import RunLoop.CRunApp;

import Objects.CExtension;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class MMFRuntime extends Activity
{
    public static MMFRuntime inst;
    public CRunApp app;

    private static final int PERMISSIONS_REQUEST = 1;
    private PermissionsResultAction permissionsAction;
    private final Set<String> refused = new HashSet<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        inst = this;
        app = new CRunApp();
        app.controlView = new FrameLayout(this);
        setContentView(app.controlView);
        app.run = new CRun(app);
        app.run.start();
    }

    /** The app's resource id for "type/name", 0 when there is none. */
    public int getResourceID(String id)
    {
        int slash = id.indexOf('/');
        return getResources().getIdentifier(id.substring(slash + 1), id.substring(0, slash), getPackageName());
    }

    public boolean hasPermissionGranted(String permission)
    {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** True once the user has refused the permission and has not granted it since. */
    public boolean hasPermissionBlocked(String permission)
    {
        return refused.contains(permission) && !hasPermissionGranted(permission);
    }

    public boolean hasManifestPermission(String permission)
    {
        try
        {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            return info.requestedPermissions != null && Arrays.asList(info.requestedPermissions).contains(permission);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    public void askForPermission(String[] permissions, PermissionsResultAction action)
    {
        for (String permission : permissions)
        {
            if (!hasPermissionGranted(permission))
            {
                permissionsAction = action;
                requestPermissions(permissions, PERMISSIONS_REQUEST);
                return;
            }
        }
        action.onGranted();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        PermissionsResultAction action = permissionsAction;
        if (requestCode != PERMISSIONS_REQUEST || action == null)
            return;
        permissionsAction = null;
        for (int i = 0; i < permissions.length; i++)
        {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
            {
                refused.add(permissions[i]);
                action.onDenied(permissions[i]);
                return;
            }
        }
        action.onGranted();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        for (CExtension ho : app.run.objects())
            ho.ext.onActivityResult(requestCode, resultCode, data);
    }

    /** An extension that answers true keeps the back key; otherwise the activity handles it. */
    @Override
    public void onBackPressed()
    {
        for (CExtension ho : app.run.objects())
            if (ho.ext.onBackPressed())
                return;
        super.onBackPressed();
    }
}
