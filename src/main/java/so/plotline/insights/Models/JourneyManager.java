/*
 * Indexes journeys by id and by trigger event. loadJourneys parses a JSON array into both maps,
 * and removeJourney takes a journey back out of both.
 */
package so.plotline.insights.Models;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class JourneyManager {
    public Map<String, Journey> journeysById = new HashMap<>();
    public Map<String, Set<String>> eventToJourneyIds = new HashMap<>();

    // journeys related methods
    public void removeJourney(String journeyId) {
        if (journeyId == null) return;
        if (!journeysById.containsKey(journeyId)) return;

        Journey journey = journeysById.get(journeyId);
        if (journey == null) return;
        if (journey.triggerEvents == null) return;

        // Only the journey's own event links are removed; a set left empty stays in
        // eventToJourneyIds. Unlike FlowManager.removeFlow, the journey always leaves
        // journeysById.
        for (String triggerEvent: journey.triggerEvents) {
            if (eventToJourneyIds.containsKey(triggerEvent) && eventToJourneyIds.get(triggerEvent).contains(journeyId))
                eventToJourneyIds.get(triggerEvent).remove(journeyId);
        }
        journeysById.remove(journeyId);
    }

    // store the journeys in the manager
    public void loadJourneys(JSONArray journeys) {
        for (int i = 0; i < journeys.length(); i++) {
            try {
                // Each element is parsed on its own, so a bad entry skips only that journey.
                Journey journey = new Journey(journeys.getJSONObject(i));
                // Journey's constructor swallows JSON errors, so a failed entry appears here as
                // null filters or an empty id.
                if (
                    journey.id == null ||
                    journey.triggerEvents == null ||
                    journey.userFilters == null
                ) {
                    continue;
                }

                // Check if journey ID is blank before any operations
                if (journey.id.equals("")) {
                    continue;
                }

                // If an id repeats, the later journey replaces the earlier one. The earlier
                // journey's event links stay and merge into the same sets.
                journeysById.put(journey.id, journey);
                for (String event : journey.triggerEvents) {
                    if (!eventToJourneyIds.containsKey(event)) {
                        eventToJourneyIds.put(event, new HashSet<String>());
                    }
                    eventToJourneyIds.get(event).add(journey.id);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
