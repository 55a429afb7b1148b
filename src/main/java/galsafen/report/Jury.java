/*
 * Holds a jury member's first and last name and derives lowercase initials and a display name from
 * them.
 */
package galsafen.report;

public class Jury
{
	private final String firstName;
	private final String lastName;
	public Jury( String firstName, String lastName )
	{
		this.firstName = firstName;
		this.lastName = lastName;
	}
	public String getInitials()
	{
		// Both names must be non-empty or charAt(0) throws; "Xy Zw" gives "xz".
		return "" + firstName.toLowerCase().charAt(0) + lastName.toLowerCase().charAt(0);
	}
	public String getFullName()
	{
		return firstName + " " + lastName;
	}
}
