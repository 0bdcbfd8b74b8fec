/*
 * Records one use of each given event name on a background thread, reading and rewriting per-event
 * stats through the EventDao of the shared Plotline database. An unseen name gets a new row with
 * count 1, first and last use set to now, and a one-entry JSON timestamp list. A known name has
 * its JSON list parsed, extended with now and trimmed, and its count raised with a cap of 50
 * through the DAO's update method.
 */
package so.plotline.insights.Database;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;

public class EventUsageTask extends AsyncTask<Void, Void, Void> {
  public Set<String> eventNames;

  public EventUsageTask(Set<String> eventNames) {
    this.eventNames = eventNames;
  }

  @Override
  public Void doInBackground(Void... params) {
    Plotline plotlineInstance = Plotline.getInstance();

    // Without a database the task does nothing, and no usage is recorded.
    if (plotlineInstance.getDb() == null) return null;
    try {
      // Add counters
      EventDao eventDao = plotlineInstance.getDb().eventDao();
      EventStats fetchedStats;

      for (String eventName : eventNames) {
        fetchedStats = eventDao.findByName(eventName);

        if (fetchedStats == null) {
          EventStats newEvent = new EventStats();
          newEvent.name = eventName;
          newEvent.count = 1;
          newEvent.firstUsed = System.currentTimeMillis();
          newEvent.lastUsed = System.currentTimeMillis();

          // Add currentTimestamp to timestamps while converting to json
          List<Long> timestamps = new ArrayList<> (Collections.singletonList(newEvent.lastUsed));
          newEvent.timestampsJson = EligibilityCheckTask.GSON.toJson(timestamps);

          eventDao.insertEvents(newEvent);
        } else {
          long currentTime = System.currentTimeMillis();
          List<Long> timestamps;

          // A missing timestamp list is treated as an empty JSON array, so parsing still gives a
          // list to append to.
          if (fetchedStats.timestampsJson == null)
            fetchedStats.timestampsJson = "[]";

          DebugHelper.log("Event Data: " + eventName + ", " + fetchedStats.count + ", " + fetchedStats.timestampsJson);

          timestamps = EligibilityCheckTask.GSON.fromJson(
            fetchedStats.timestampsJson,
            EligibilityCheckTask.LONG_LIST_TYPE
          );

          timestamps.add(currentTime);

          // Keep only the 10 most recent timestamps
          if (timestamps.size() > 10) timestamps.remove(0);

          int updatedCount;

          // The count saturates at 50; a stored 49 becomes 50, and a stored 50 stays 50.
          if (fetchedStats.count + 1 > 50) updatedCount = 50;
          else updatedCount = fetchedStats.count + 1;

          eventDao.insertEvent(
            fetchedStats.name,
            updatedCount,
            currentTime,
            EligibilityCheckTask.GSON.toJson(timestamps)
          );
        }
      }
    } catch (Exception e) {
      // One failure ends the loop, so names later in the set are not recorded on this run.
      e.printStackTrace();
    }
    return null;
  }
}
