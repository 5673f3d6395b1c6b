/**
 * Tells which characters belong to a data-field name after a '$', e.g. $1001, $DT_NR, $MESS_1.
 */
public class UniDnr
{
	public static boolean CharOK(char c)
	{
		// Only ASCII letters, digits and '_' count, so a Latin-1 letter such as Å ends the name.
		return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c == '_';
	}
}
