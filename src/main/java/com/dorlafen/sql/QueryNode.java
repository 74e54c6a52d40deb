package com.dorlafen.sql;

/**
 * Groups parallel per-item arrays. swap exchanges positions 0 and 1 of values, pairs, names and
 * sizes together, only when values has exactly two entries, and leaves ids untouched.
 */
public class QueryNode
{

    public int ids[];

    public Object values[];

    public int pairs[][];

    public String names[];

    public int sizes[];

    public void swap()
    {
        if(values.length == 2)
        {
            Object obj = values[0];
            values[0] = values[1];
            values[1] = obj;
            int pair[] = pairs[0];
            pairs[0] = pairs[1];
            pairs[1] = pair;
            String s = names[0];
            names[0] = names[1];
            names[1] = s;
            int i = sizes[0];
            sizes[0] = sizes[1];
            sizes[1] = i;
        }
    }
}
