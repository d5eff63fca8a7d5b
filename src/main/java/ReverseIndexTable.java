/**
 * Two tables of eight entries, both filled with -1 .. -8.
 */
public class ReverseIndexTable
{

    public short[] current;
    public short[] original;

    public ReverseIndexTable()
    {
        current = new short[8];
        original = new short[8];

        for (int i = 0; i < 8; i++)
        {
            // i = 0 stores -1 and i = 7 stores -8; current starts as a copy.
            original[i] = (short)(-i - 1);
            current[i] = original[i];
        }
    }
}
