/*
 * Abstract binding for the web container layout: it holds the web view and progress bar as
 * non-null fields along with the bound view model. Both inflate overloads create it through the
 * data-binding framework, and the subclass decides how setViewModel stores the model and rebinds.
 */
package com.zenvetix.android.sandbox.databinding;

import android.view.LayoutInflater;
import android.view.View;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.zenvetix.android.sandbox.R;
import com.zenvetix.android.sandbox.ui.JtWebView;
import com.zenvetix.android.sandbox.ui.JtWebViewModel;
import com.zenvetix.android.sandbox.ui.WebProgress;

/**
 * Binding of layout/activity_jt_web_container (variable viewModel).
 */
public abstract class ActivityJtWebContainerBinding extends ViewDataBinding {
  @NonNull
  public final JtWebView jtWv;

  @NonNull
  public final WebProgress jtWvProgress;

  @Bindable
  protected JtWebViewModel mViewModel;

  protected ActivityJtWebContainerBinding(Object _bindingComponent, View _root, int _localFieldCount,
      JtWebView jtWv, WebProgress jtWvProgress) {
    super(_bindingComponent, _root, _localFieldCount);
    this.jtWv = jtWv;
    this.jtWvProgress = jtWvProgress;
  }

  /**
   * Implemented by the subclass, which also marks the change dirty and requests a rebind.
   */
  public abstract void setViewModel(@Nullable JtWebViewModel viewModel);

  @Nullable
  public JtWebViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static ActivityJtWebContainerBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses the app-wide default binding component.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityJtWebContainerBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // No parent and no attach: the caller adds the returned root to a view tree itself.
    return ViewDataBinding.<ActivityJtWebContainerBinding>inflateInternal(inflater, R.layout.activity_jt_web_container, null, false, component);
  }
}
