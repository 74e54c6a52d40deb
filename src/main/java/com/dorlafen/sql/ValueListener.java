/*
 * Callback interface that receives values one by one and then a completion signal.
 */
package com.dorlafen.sql;

public abstract interface ValueListener
{
  public abstract void onValue(Object paramObject);

  public abstract void onDone();
}
