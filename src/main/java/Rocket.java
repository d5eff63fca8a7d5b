/*
 *  A shot in flight: it flies a cell at a time toward the cell it was
 *  aimed at and hits the first sprite or wall in its way.
 */
public class Rocket
{
	public int posX = 0;				// pixel offset inside its cell
	public int posY = 0;
	/**
	 * A new Rocket starts out of flight until its fields are set.
	 */
	public boolean active = false;
	public short row;
	public short col;
	public short toRow;
	public short toCol;
	public Sprite shooter;
	public int weapon;
}
