/**
 * Plain mutable holder: the constructor sets text, while label, code and extra start as null.
 */
public final class StringHolder
{
	public String text;
	public String label;
	public String code;
	public String extra;

	public StringHolder (String text)
	{
		this.text = text;
	}
}
