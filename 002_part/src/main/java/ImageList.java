/**
 * Growable list of objects (logos, names, channel groups, schedule entries). size and count both
 * hold the number of elements.
 */
public final class ImageList
{
	/**
	 * The backing array; only slots below size hold elements, and it is replaced by a larger copy
	 * when full.
	 */
	private Object[] elements;
	public int size = 0;
	public int count = 0;

	public ImageList()
	{
		this(10);
	}

	public ImageList(int capacity)
	{
		// A capacity of zero or below becomes 1, so the doubling in add always grows the array (1,
		// 2, 4, ...).
		elements = new Object[capacity > 0 ? capacity : 1];
	}

	public final void add(Object element)
	{
		if (size == elements.length)
		{
			// Grows by doubling: a list made with capacity 10 moves to 20 slots on the eleventh
			// add, copying the first ten.
			Object[] grown = new Object[elements.length * 2];
			System.arraycopy(elements, 0, grown, 0, size);
			elements = grown;
		}
		elements[size++] = element;
		// count is kept equal to size after each add and reset with it in clear.
		count = size;
	}

	public final Object get(int index)
	{
		if (index < 0 || index >= size)
			throw new ArrayIndexOutOfBoundsException(index);
		return elements[index];
	}

	public final void set(int index, Object element)
	{
		if (index < 0 || index >= size)
			throw new ArrayIndexOutOfBoundsException(index);
		elements[index] = element;
	}

	public final void clear()
	{
		// Used slots are nulled so the array stops holding the removed objects; the capacity stays
		// as it was.
		for (int i = 0; i < size; i++)
			elements[i] = null;
		size = 0;
		count = 0;
	}

	public final boolean contains(Object element)
	{
		for (int i = 0; i < size; i++)
		{
			// equals decides a match, and a null argument matches a null slot.
			if (element == null ? elements[i] == null : element.equals(elements[i]))
				return true;
		}
		return false;
	}

	public final Object[] toArray()
	{
		Object[] result = new Object[size];
		System.arraycopy(elements, 0, result, 0, size);
		return result;
	}
}
