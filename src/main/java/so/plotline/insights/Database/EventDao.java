/*
 * Data-access contract for per-event statistics: lookup by one name or many names, plus inserts.
 */
package so.plotline.insights.Database;

import java.util.List;

public interface EventDao {

    EventStats findByName(String name);

    List<EventStats> findByNames(List<String> names);

    void insertEvents(EventStats... events);

    void insertEvent(String name, Integer count, Long firstUsed, String timestampsJson);

}
