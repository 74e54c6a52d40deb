/*
 * Holds a key with low and high float bounds; equality with another entry needs all three to
 * match, while any other object is compared with the key alone.
 */
package com.dorlafen.util;

class CacheEntry
{
  protected Object key;
  protected float low;
  protected float high;
  
  protected CacheEntry(Object key, float low, float high)
  {
    this.key = key;
    this.low = low;
    this.high = high;
  }
  
  public boolean equals(Object compared)
  {
    if ((compared instanceof CacheEntry)) {
      CacheEntry entry = (CacheEntry)compared;
      return (low == entry.low) && (high == entry.high) && (key.equals(entry.key));
    }
    
    return key.equals(compared);
  }
}
