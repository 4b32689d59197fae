/* Stand-in for the Fusion runtime: reads an object's data, little-endian. */
package Services;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CBinaryFile
{
    private final ByteBuffer data;

    public CBinaryFile(byte[] data)
    {
        this.data = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    public short readShort()
    {
        return data.getShort();
    }

    public int readInt()
    {
        return data.getInt();
    }
}
