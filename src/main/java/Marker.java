/*
 *  An item marker on the map: the digit drawn over its cell (bit 11 of
 *  the object word) is the weapon whose ammunition it holds.
 */
public class Marker
{
	public short row;
	public short col;
	public int number;

	/**
	 * Row and column are cast to short, so values above 32767 wrap.
	 */
	public Marker(int r, int c, int n)
	{
		row = (short)r;
		col = (short)c;
		number = n;
	}
}
