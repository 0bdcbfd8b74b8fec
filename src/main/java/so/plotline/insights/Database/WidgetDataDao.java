/*
 * Contract for replacing and looking up stored widget data by client element id.
 */
package so.plotline.insights.Database;

public interface WidgetDataDao {
  void insert(WidgetDataEntity... widgetDataEntities);

  void clear();

  public WidgetDataEntity findWidgetData(String clientElementId);
}
