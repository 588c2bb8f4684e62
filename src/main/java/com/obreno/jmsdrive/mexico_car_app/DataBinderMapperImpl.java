/*
 * Maps data-binding layout ids and tags to bindings for this module, but no layouts are registered
 * here. getLayoutId resolves a tag through an empty map. Both getDataBinder overloads return null
 * unless a required tag is missing. collectDependencies supplies two further mappers, and
 * convertBrIdToString reads a two-entry name table.
 */
package com.obreno.jmsdrive.mexico_car_app;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final SparseIntArray tagRequiredIds;

  public List<DataBinderMapper> collectDependencies() {
    return new ArrayList<DataBinderMapper>(Arrays.asList(
      new androidx.databinding.library.baseAdapters.DataBinderMapperImpl(),
      new com.zenvetix.android.sandbox.DataBinderMapperImpl()
    ));
  }

  public String convertBrIdToString(int id) {
    // Ids other than 0 and 1 are not in brNames, so the SparseArray returns null.
    return BrIdNames.brNames.get(id);
  }

  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
      int layoutId) {
    // tagRequiredIds is empty, so get returns SparseIntArray's default 0 and the tag check never
    // throws.
    if (tagRequiredIds.get(layoutId) > 0) {
      final Object tag = view.getTag();
      if (tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
      int layoutId) {
    // A null or empty array returns null before views[0] is read.
    if(views == null || views.length == 0) {
      return null;
    }
    if (tagRequiredIds.get(layoutId) > 0) {
      if(views[0].getTag() == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // An unknown tag gives 0, the same result as a null tag.
    Integer tmpVal = LayoutIdMap.layoutIds.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  static {
    tagRequiredIds = new SparseIntArray(0);
  }

  private static class LayoutIdMap {
    static final HashMap<String, Integer> layoutIds = new HashMap<String, Integer>(0);

    static {
    }
  }

  private static class BrIdNames {
    static final SparseArray<String> brNames = new SparseArray<String>(2);

    static {
      brNames.put(0, "_all");
      brNames.put(1, "viewModel");
    }
  }
}
