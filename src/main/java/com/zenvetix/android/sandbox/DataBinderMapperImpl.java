/*
 * Data binding mapper for the single sandbox layout: getDataBinder turns the layout id into a
 * local id and checks the root view's tag before building ActivityJtWebContainerBindingImpl,
 * getLayoutId maps the tag back, and convertBrIdToString names binding variables. Unknown layout
 * ids give null or 0, and the base adapters mapper is listed as a dependency.
 */
package com.zenvetix.android.sandbox;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import com.zenvetix.android.sandbox.databinding.ActivityJtWebContainerBindingImpl;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Maps the sandbox's data-binding layouts to their bindings.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_ACTIVITYJTWEBCONTAINER = 1;

  private static final String TAG_ACTIVITYJTWEBCONTAINER = "layout/activity_jt_web_container_0";

  /**
   * Maps the R layout id to the local constant; a missing key reads 0.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(1);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_jt_web_container, LAYOUT_ACTIVITYJTWEBCONTAINER);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // A zero lookup means a layout from another module, answered with null.
    if (localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // The root tag must equal the layout name with suffix _0; a null or different tag throws.
      if (tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      if (localizedLayoutId == LAYOUT_ACTIVITYJTWEBCONTAINER) {
        if (TAG_ACTIVITYJTWEBCONTAINER.equals(tag)) {
          return new ActivityJtWebContainerBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_jt_web_container is invalid. Received: " + tag);
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // Returns null for every multi-view request.
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // An unknown tag gives 0.
    Integer id = InnerLayoutIdLookup.sKeys.get(tag);
    return id == null ? 0 : id;
  }

  @Override
  public String convertBrIdToString(int localId) {
    return InnerBrLookup.sKeys.get(localId);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Nested holders fill their maps only when first used.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(2);

    static {
      sKeys.put(BR._all, "_all");
      sKeys.put(BR.viewModel, "viewModel");
    }
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(1);

    static {
      sKeys.put(TAG_ACTIVITYJTWEBCONTAINER, R.layout.activity_jt_web_container);
    }
  }
}
