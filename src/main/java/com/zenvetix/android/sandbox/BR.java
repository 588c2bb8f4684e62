package com.zenvetix.android.sandbox;

/**
 * Binding variable ids of the sandbox layouts.
 */
public class BR {
  public static final int _all = 0;

  public static final int viewModel = 1;
}
