/**
 * Growable array list of objects with a default capacity of 20; when full, add copies into an
 * array five slots larger, so a zero capacity also works. removeAt shifts the later elements left
 * and nulls the freed last slot, and clear nulls every used slot before resetting the count. get
 * and swap index the backing array directly without checking against size, so an index between
 * size and capacity reads null.
 */
public class ObjectList
{
    private Object[] elements;
    private int elementCount;

    public ObjectList()
    {
        this(20);
    }

    public ObjectList(int capacity)
    {
        this.elements = new Object[capacity];
    }

    public Object get(int index)
    {
        return this.elements[index];
    }

    public void add(Object element)
    {
        if(this.elementCount == this.elements.length)
        {
            Object[] grown;
            System.arraycopy(this.elements, 0, grown = new Object[this.elements.length + 5], 0, this.elementCount);
            this.elements = grown;
        }

        this.elements[this.elementCount++] = element;
    }

    public void swap(int first, int second)
    {
        Object temp = this.elements[first];
        this.elements[first] = this.elements[second];
        this.elements[second] = temp;
    }

    public void removeAt(int index)
    {
        index++;
        System.arraycopy(this.elements, index, this.elements, index - 1, this.elementCount - index);
        this.elements[--this.elementCount] = null;
    }

    public int size()
    {
        return this.elementCount;
    }

    public void clear()
    {
        for(int i = 0; i < this.elementCount; i++)
        {
            this.elements[i] = null;
        }

        this.elementCount = 0;
    }
}
