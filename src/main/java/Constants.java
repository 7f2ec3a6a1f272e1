/**
 * Exposes a single shared static array of three integer sound ids.
 */
public final class Constants
{
	public static final int[] preloadedSoundIds = { 0, 5, 10 };
}
