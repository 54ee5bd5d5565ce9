/**
 * Bit masks OR-ed into the game-over status byte, one per record.
 */
public final class FlagBits
{
	public static byte newBestScore = 1;
	public static byte newBestRound = 2;
	public static byte newBestLevel = 4;
}
