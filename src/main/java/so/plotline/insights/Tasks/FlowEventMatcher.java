/*
 * Turns an incoming code event into the names of the composite events it satisfies.
 * getMatchingEventNames runs matchesEvent on each composite definition. matchesEvent turns every
 * PROPERTY filter into a UserFilter whose value is "true" or "false" after testing the event's
 * value, and keeps OPERATOR filters unchanged. It hands the resulting ordered sequence to
 * ConditionEvaluator to combine. A definition that throws JSONException is skipped, so one
 * malformed entry does not stop the others.
 */
package so.plotline.insights.Tasks;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Database.EligibilityCheckTask;
import so.plotline.insights.Helpers.ConditionEvaluator;
import so.plotline.insights.Models.UserFilter;

/**
 * Decides which composite code events a code event triggers, by evaluating their property filters
 * against the event's properties.
 */
public class FlowEventMatcher {
    public static ArrayList<String> getMatchingEventNames(ArrayList<JSONObject> compositeEvents, JSONObject event) {
        ArrayList<String> matchingEventNames = new ArrayList<>();

        for (JSONObject compositeEvent : compositeEvents) {
            try {
                if (matchesEvent(compositeEvent, event)) {
                    // Names are collected in input order; two matching definitions that share a
                    // name add it twice.
                    matchingEventNames.add(compositeEvent.getString("name"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return matchingEventNames;
    }

    // Helper function to check if a composite event matches the event
    public static Boolean matchesEvent(JSONObject compositeEvent, JSONObject event) throws JSONException {
        // A missing "type" or "propertyFilters" key throws JSONException, which the caller
        // catches.
        if (!compositeEvent.getString("type").equals("COMPOSITE_CODE_EVENT")) {
            return false;
        }

        List<UserFilter> filters = UserFilter.fromJsonArray(compositeEvent.getJSONArray("propertyFilters"));

        // An empty filter list matches every event for a definition of this type.
        if (filters.size() == 0) {
            return true;
        }

        List<UserFilter> evaluatedFilters = new ArrayList<>();

        for (UserFilter filter : filters) {
            // A fresh filter carries only the outcome, as the value string, into the evaluated
            // sequence.
            UserFilter evaluatedFilter = new UserFilter("Evaluated", null, null, null, null, null);
            // Filter types other than PROPERTY and OPERATOR add nothing to the sequence.
            switch (filter.type) {
                case "PROPERTY":
                    // A property filter without a relation, or an operator filter without an
                    // operator, makes the whole composite event not match.
                    if (filter.relation == null) {
                        return false;
                    }

                    // Extract value from the event based on the key; a missing key gives null
                    String value = event.optString(filter.key, null);
                    switch (filter.relation) {
                        case "EQUALS":
                            // With filter value "pro", event {"plan":"pro"} gives "true". Event {}
                            // gives a null value and "false" here, and also "false" under
                            // NOT_EQUALS, so an absent key fails both.
                            evaluatedFilter.value = String.valueOf(value != null && value.equals(filter.value));
                            break;
                        case "NOT_EQUALS":
                            evaluatedFilter.value = String.valueOf(value != null && !value.equals(filter.value));
                            break;
                        case "EXISTS":
                            evaluatedFilter.value = String.valueOf(value != null);
                            break;
                        case "CONTAINS":
                            // CONTAINS and DOES_NOT_CONTAIN also need a filter value; without one,
                            // both give "false".
                            evaluatedFilter.value = String.valueOf(value != null && filter.value != null && value.contains(filter.value));
                            break;
                        case "DOES_NOT_CONTAIN":
                            evaluatedFilter.value = String.valueOf(value != null && filter.value != null && !value.contains(filter.value));
                            break;
                        case "LESS_THAN":
                            // Ordering is decided by compareValues; a null on either side makes
                            // the comparison false instead of throwing.
                            evaluatedFilter.value = String.valueOf(value != null && filter.value != null && EligibilityCheckTask.compareValues(value, filter.value) < 0);
                            break;
                        case "LESS_THAN_OR_EQUALS":
                            evaluatedFilter.value = String.valueOf(value != null && filter.value != null && EligibilityCheckTask.compareValues(value, filter.value) <= 0);
                            break;
                        case "GREATER_THAN":
                            evaluatedFilter.value = String.valueOf(value != null && filter.value != null && EligibilityCheckTask.compareValues(value, filter.value) > 0);
                            break;
                        case "GREATER_THAN_OR_EQUALS":
                            evaluatedFilter.value = String.valueOf(value != null && filter.value != null && EligibilityCheckTask.compareValues(value, filter.value) >= 0);
                            break;
                        default:
                            // An unrecognised relation counts as satisfied.
                            evaluatedFilter.value = String.valueOf(true);
                            break;
                    }
                    evaluatedFilters.add(evaluatedFilter);
                    break;
                case "OPERATOR":
                    if (filter.operator == null) {
                        return false;
                    }
                    // Operators keep their place between the evaluated results, in the original
                    // order.
                    evaluatedFilters.add(filter);
                    break;
            }
        }

        // ConditionEvaluator decides how results and operators combine; this method only supplies
        // them in order.
        return ConditionEvaluator.evaluate(evaluatedFilters);
    }

}
