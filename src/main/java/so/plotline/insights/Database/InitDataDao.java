/*
 * Contract for storing, reading back and clearing init data rows.
 */
package so.plotline.insights.Database;

public interface InitDataDao {
  void insert(InitData... initData);

  InitData getLatestInitData();

  void clear();
}
