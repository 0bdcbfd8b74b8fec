/*
 * Row of the init_data table: a generated id and the stored init data string.
 */
package so.plotline.insights.Database;

public class InitData {
  public int rowId;

  public String initData;
}
