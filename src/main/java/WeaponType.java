/*
 *  A weapon: the experience its hits add up to.
 */
public class WeaponType
{
	public int upgradeXp;

	/**
	 * Stores the experience total that the weapon's hits count toward.
	 */
	public WeaponType(int xp)
	{
		upgradeXp = xp;
	}
}
