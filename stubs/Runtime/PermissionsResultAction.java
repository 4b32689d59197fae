/* Stand-in for the Fusion runtime's answer to a permission request (see MMFRuntime.askForPermission). */
package Runtime;

public interface PermissionsResultAction
{
    void onGranted();

    void onDenied(String permission);
}
