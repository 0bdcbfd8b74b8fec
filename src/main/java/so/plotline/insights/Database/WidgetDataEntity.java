/*
 * Row of widget_data: an element id, a JSON campaign array and its save time.
 */
package so.plotline.insights.Database;

public class WidgetDataEntity {
  public String clientElementId;

  public String widgetData;

  public Long lastUpdated;
}
