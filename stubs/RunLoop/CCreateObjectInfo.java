/* Stand-in for the Fusion runtime's object creation info; the extensions here read nothing from it. */
package RunLoop;

public class CCreateObjectInfo
{
}
