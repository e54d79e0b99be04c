/**
 * Empty object passed to the race canvas's initCommands; it has no fields.
 */
public class Placeholder
{
	public Placeholder()
	{
	}
}
