/*
 * Row holding one event's count, its first and last use times, and its timestamp JSON.
 */
package so.plotline.insights.Database;

public class EventStats {
    public String name;

    public Integer count;

    public Long firstUsed;

    public Long lastUsed;

    public String timestampsJson;
}
