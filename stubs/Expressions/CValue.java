/* Stand-in for the Fusion runtime's value: an int, a double or a string. */
package Expressions;

public class CValue
{
    private Object value;

    public CValue(int value)
    {
        forceInt(value);
    }

    public CValue(double value)
    {
        forceDouble(value);
    }

    public void forceInt(int value)
    {
        this.value = value;
    }

    public void forceDouble(double value)
    {
        this.value = value;
    }

    public void forceString(String value)
    {
        this.value = value;
    }

    /** A number's value; 0 for a string. */
    public int getInt()
    {
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public double getDouble()
    {
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    /** A string's value; "" for a number. */
    public String getString()
    {
        return value instanceof String ? (String) value : "";
    }
}
