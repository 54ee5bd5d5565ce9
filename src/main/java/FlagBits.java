/**
 * Bit masks tested against the status byte given to GameOverScreen; they are distinct powers of
 * two, so they combine.
 */
public final class FlagBits
{
	public static byte flagOne = 1;
	public static byte flagTwo = 2;
	public static byte flagFour = 4;
}
