/*
 * Supplies the data binding lookups for this module, and lists the base-adapters mapper as a
 * dependency so the framework consults it as well. Both getDataBinder overloads return null on
 * every path that does not throw, so no binding is built here. Layout and binding-resource ids
 * resolve through the two nested static tables.
 */
package gal.tic.gapp;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * A layout id mapped to a positive value requires its root view to carry a tag; the map starts
   * empty, so get returns its default of 0 for any id not put into it.
   */
  private static final SparseIntArray layoutHasTag = new SparseIntArray(0);
  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> o =new ArrayList<DataBinderMapper>(1);
    o.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return o;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Id 0 maps to "_all"; any other id missing from the table yields null from SparseArray.get.
    return InnerBrLookup.namesById.get(localId);
  }

  @Override
  public ViewDataBinding getDataBinder(final DataBindingComponent component, final View[] views,
      final int id) {
    // A null or empty array returns before views[0] is read.
    if(views == null || views.length == 0) {
      return null;
    }
    if(layoutHasTag.get(id) > 0 && views[0].getTag() == null) {
      throw new RuntimeException("view must have a tag");
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(final DataBindingComponent component, final View view,
      final int id) {
    if(layoutHasTag.get(id) > 0 && view.getTag() == null) {
      throw new RuntimeException("view must have a tag");
    }
    return null;
  }

  @Override
  public int getLayoutId(final String input) {
    // A null tag and a tag absent from the table both map to 0.
    if(input == null) {
      return 0;
    }
    final Integer o = InnerLayoutIdLookup.idsByTag.get(input);
    return o != null ? o : 0;
  }

  public static class InnerBrLookup {
    public static final SparseArray<String> namesById = new SparseArray<String>(1);

    static {
      namesById.put(0, "_all");
    }

    private InnerBrLookup() {
    }
  }

  public static class InnerLayoutIdLookup {
    public static final HashMap<String, Integer> idsByTag = new HashMap<String, Integer>(0);

    private InnerLayoutIdLookup() {
    }
  }
}
