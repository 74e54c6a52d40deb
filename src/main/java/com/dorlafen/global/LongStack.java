/*
 * An array-backed last-in first-out stack of long values, where top holds the index of the newest
 * element and -1 means empty.
 */
package com.dorlafen.global;

/**
 * 支持单线程的长类型栈
 */
public final  class LongStack
{
    
    private long [] elements;
    private int top;

   
    public LongStack()
    {
        this(10);
    }
    public LongStack(int size)
    {
        elements = new long[size];
        top = -1;
    }
    /**
     * @return
     */
    public long pop()
    {
        if (top >= 0)
            return elements[top--];
        else
            throw new ArrayIndexOutOfBoundsException("stack underflow");
    }
    /**
     * @param obj
     */
    public  void push(long  obj)
    {
        // When full, push doubles the array before storing; a stack built with capacity 10 grows
        // to 20 on its eleventh push.
        if (top + 1 < elements.length)
            elements[++top] = obj;
        else
        {
            resize(elements.length*2);    // Double size;
            elements[++top] = obj;
        }
    }
    public void resize(int newsize)
    {
        if (newsize != elements.length)
        {
            // Copies the first min(old, new) slots, so a smaller size drops the highest slots.
            long[] tmp = new long[newsize];
            System.arraycopy(elements, 0, tmp, 0, 
                             Math.min(elements.length, newsize));
            elements = tmp;
        }
    }
 

    public void clear()
    {
        // Only resets the index; the array keeps its length and old values until they are
        // overwritten.
        top = -1;
    }
  
    /**
     * @return
     */
    public int size()
    {
        return top + 1;
    }
}
