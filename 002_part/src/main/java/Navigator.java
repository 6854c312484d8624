/**
 * Declares one method, back(), which takes no arguments and returns nothing.
 */
public interface Navigator
{
   public abstract void back();
}
