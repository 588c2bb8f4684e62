/*
 * Concrete binding for the web container layout. The static table gives the two views slots 1 and
 * 2 in the array that mapBindings fills, with slot 0 the root. setViewModel, invalidateAll and
 * executeBindings only track dirty flags.
 */
package com.zenvetix.android.sandbox.databinding;

import android.util.SparseIntArray;
import android.view.View;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import com.zenvetix.android.sandbox.BR;
import com.zenvetix.android.sandbox.R;
import com.zenvetix.android.sandbox.ui.JtWebView;
import com.zenvetix.android.sandbox.ui.JtWebViewModel;
import com.zenvetix.android.sandbox.ui.WebProgress;

/**
 * The layout binds no expression: the view model is only held.
 */
public class ActivityJtWebContainerBindingImpl extends ActivityJtWebContainerBinding {
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    sViewsWithIds.put(R.id.jtWv, 1);
    sViewsWithIds.put(R.id.jtWvProgress, 2);
  }

  /**
   * Bit 0x1 marks a new view model and 0x2 a full invalidation; -1 sets every bit, so bindings
   * count as pending until the first executeBindings.
   */
  private long mDirtyFlags = -1;

  public ActivityJtWebContainerBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 3, null, sViewsWithIds));
  }

  private ActivityJtWebContainerBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0, (JtWebView) bindings[1], (WebProgress) bindings[2]);
    ((View) bindings[0]).setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized (this) {
      // Assigns rather than ORs, replacing any pending view-model bit; a rebind follows either
      // way.
      mDirtyFlags = 0x2L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized (this) {
      return mDirtyFlags != 0;
    }
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    if (BR.viewModel == variableId) {
      setViewModel((JtWebViewModel) variable);
      return true;
    }
    return false;
  }

  @Override
  public void setViewModel(@Nullable JtWebViewModel viewModel) {
    // The field is written outside the lock; only the flag update is synchronized.
    this.mViewModel = viewModel;
    synchronized (this) {
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(BR.viewModel);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // With no observed local fields, nothing here ever triggers a rebind.
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized (this) {
      mDirtyFlags = 0;
    }
  }
}
