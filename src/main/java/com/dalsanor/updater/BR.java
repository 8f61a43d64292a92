/*
 * Integer ids for bindable names; each value indexes DataBinderMapperImpl's key table.
 */
package com.dalsanor.updater;

public class BR {
  public static final int _all = 0;

  public static final int vm = 1;
}
