/*
 *  The health of an agent on easy and on hard.
 */
public class UnitStats
{
	public int maxHealth;
	public int maxHealthHard;

	/**
	 * The first argument is the health on easy, the second on hard.
	 */
	public UnitStats(int easy, int hard)
	{
		maxHealth = easy;
		maxHealthHard = hard;
	}
}
