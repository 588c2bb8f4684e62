package androidx.databinding;

/**
 * The app-wide mapper DataBindingUtil loads: the app's mapper and, through it, its libraries'.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.obreno.jmsdrive.mexico_car_app.DataBinderMapperImpl());
  }
}
