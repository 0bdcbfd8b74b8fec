/*
 * Decides which campaigns a user qualifies for by testing each campaign's user filters against
 * stored event statistics and attributes. doInBackground runs evaluateConditions for every
 * campaign off the main thread and splits the campaigns into eligible and ineligible lists, which
 * onPostExecute logs and hands to the listener. evaluateConditions first collects the event and
 * attribute names the filters mention and loads them in two batched DAO queries. It then rewrites
 * each non-operator filter as a true/false placeholder and leaves the combining of these results
 * and the operator filters to ConditionEvaluator. resolveValue and countInRange work out event
 * counts over time windows from a JSON array of timestamps stored per event.
 */
package so.plotline.insights.Database;

import android.os.AsyncTask;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import so.plotline.insights.Helpers.ConditionEvaluator;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.UserFilter;
import so.plotline.insights.Plotline;

/**
 * The result pair holds the eligible campaigns first and the ineligible ones second.
 */
public class EligibilityCheckTask extends AsyncTask<Void, Void, Pair<List<Campaign>, List<Campaign>>> {

    // Methods for evaluation
    public static Boolean evaluateConditions(List<UserFilter> conditions) {
        // An empty filter list means no restriction, so the campaign is eligible even when no
        // database exists.
        if (conditions.size() == 0) return true;

        UserDatabase roomDb = Plotline.getInstance().getDb();
        // Without a database no filter can be checked, so a non-empty filter list fails instead of
        // passing.
        if (roomDb == null) return false;

        List<String> eventNames = new ArrayList<>();
        List<String> attributeNames = new ArrayList<>();

        // Get event and attribute names
        for (UserFilter condition : conditions) {
            // A filter without a type, or an EVENT or ATTRIBUTE filter without a key, rejects the
            // whole campaign before any query runs. TIMESTAMP and OPERATOR filters need no stored
            // data, so they add no names here.
            if (condition.type == null) return false;
            switch (condition.type) {
                case "EVENT":
                    if (condition.key == null) return false;
                    eventNames.add(condition.key);
                    // The reference event is loaded too because resolveValue reads its lastUsed
                    // time to start a counting window.
                    if (condition.refEvent != null) eventNames.add(condition.refEvent);
                    break;
                case "ATTRIBUTE":
                    if (condition.key == null) return false;
                    attributeNames.add(condition.key);
                    break;
            }
        }

        // Transform to maps and get data
        Map<String, EventStats> eventLookUp = new HashMap<>();
        Map<String, Attribute> attributeLookUp = new HashMap<>();

        List<EventStats> events = new ArrayList<>();
        List<Attribute> attributes = new ArrayList<>();
        // A failed query is logged and leaves the lists empty, so every lookup below misses and
        // the filters are judged as if nothing were stored.
        try {
            events = roomDb.eventDao().findByNames(eventNames);
            attributes = roomDb.attributeDao().findByNames(attributeNames);
        } catch(Exception e) {
            e.printStackTrace();
        }

        // Rows are keyed by name so each filter can find its data directly; if a name came back
        // twice, the later row would win.
        for (EventStats e: events) {
            eventLookUp.put(e.name, e);
        }
        for (Attribute a: attributes) {
            attributeLookUp.put(a.name, a);
        }

        try {
            // Evaluate things accordingly
            List<UserFilter> evaluated = new ArrayList<>();
            for (UserFilter condition : conditions) {
                // Each tested filter is replaced by a placeholder of type "Evaluated" whose value
                // is the string "true" or "false".
                UserFilter nCondition = new UserFilter("Evaluated", null, null, null, null, null);

                EventStats event;
                Attribute attribute;
                switch (condition.type) {
                    case "ATTRIBUTE":
                        attribute = attributeLookUp.get(condition.key);
                        // Any return false inside this loop rejects the campaign outright,
                        // wherever the filter sits among the operators.
                        if (condition.relation == null) return false;
                        switch (condition.relation) {
                            case "EQUALS":
                                // A missing attribute row or a stored null value makes every
                                // relation false except EXISTS, including NOT_EQUALS and
                                // DOES_NOT_CONTAIN.
                                if (attribute == null || attribute.value == null) {
                                    nCondition.value = "false";
                                } else {
                                    // This is an exact, case-sensitive string match, and a null
                                    // filter value never matches.
                                    if (attribute.value.equals(condition.value))
                                        nCondition.value = "true";
                                    else
                                        nCondition.value = "false";
                                }
                                evaluated.add(nCondition);
                                break;
                            case "NOT_EQUALS":
                                if (attribute == null || attribute.value == null) {
                                    nCondition.value = "false";
                                } else {
                                    // When the filter value is null, equals returns false, so any
                                    // stored value passes NOT_EQUALS.
                                    if (!attribute.value.equals(condition.value))
                                        nCondition.value = "true";
                                    else
                                        nCondition.value = "false";
                                }
                                evaluated.add(nCondition);
                                break;
                            case "CONTAINS":
                                if (attribute == null || attribute.value == null) {
                                    nCondition.value = "false";
                                } else {
                                    // contains is a case-sensitive substring test; for example, a
                                    // stored "premium_yearly" contains "yearly".
                                    if (condition.value != null && attribute.value.contains(condition.value))
                                        nCondition.value = "true";
                                    else
                                        nCondition.value = "false";
                                }
                                evaluated.add(nCondition);
                                break;
                            case "DOES_NOT_CONTAIN":
                                if (attribute == null || attribute.value == null) {
                                    nCondition.value = "false";
                                } else {
                                    if (condition.value != null && !attribute.value.contains(condition.value))
                                        nCondition.value = "true";
                                    else
                                        nCondition.value = "false";
                                }
                                evaluated.add(nCondition);
                                break;
                            case "LESS_THAN":
                                if (attribute == null || attribute.value == null) {
                                    nCondition.value = "false";
                                } else {
                                    // compareValues compares as numbers only when both sides are
                                    // whole integers. So a stored "9" is less than "10", but "9.5"
                                    // against "10" is compared as text and comes out greater.
                                    if (condition.value != null && EligibilityCheckTask.compareValues(attribute.value, condition.value) < 0)
                                        nCondition.value = "true";
                                    else
                                        nCondition.value = "false";
                                }
                                evaluated.add(nCondition);
                                break;
                            case "LESS_THAN_OR_EQUALS":
                                if (attribute == null || attribute.value == null) {
                                    nCondition.value = "false";
                                } else {
                                    if (condition.value != null && EligibilityCheckTask.compareValues(attribute.value, condition.value) <= 0)
                                        nCondition.value = "true";
                                    else
                                        nCondition.value = "false";
                                }
                                evaluated.add(nCondition);
                                break;
                            case "GREATER_THAN":
                                if (attribute == null || attribute.value == null) {
                                    nCondition.value = "false";
                                } else {
                                    if (condition.value != null && EligibilityCheckTask.compareValues(attribute.value, condition.value) > 0)
                                        nCondition.value = "true";
                                    else
                                        nCondition.value = "false";
                                }
                                evaluated.add(nCondition);
                                break;
                            case "GREATER_THAN_OR_EQUALS":
                                if (attribute == null || attribute.value == null) {
                                    nCondition.value = "false";
                                } else {
                                    if (condition.value != null && EligibilityCheckTask.compareValues(attribute.value, condition.value) >= 0)
                                        nCondition.value = "true";
                                    else
                                        nCondition.value = "false";
                                }
                                evaluated.add(nCondition);
                                break;
                            case "EXISTS":
                                // EXISTS only checks that a row was found; a row whose value is
                                // null still counts as existing.
                                if (attribute == null)
                                    nCondition.value = "false";
                                else
                                    nCondition.value = "true";
                                evaluated.add(nCondition);
                                break;
                            default:
                                return false;
                        }
                        break;
                    case "EVENT":
                        event = eventLookUp.get(condition.key);
                        // Without an aggregate the filter can't be scored, so the campaign is
                        // rejected.
                        if (condition.aggregate == null) return false;
                        Long value = null;
                        if (event != null) {
                            switch (condition.aggregate) {
                                case "COUNT":
                                    // COUNT goes through resolveValue whether or not the event was
                                    // found. An unseen event then counts as zero, or as null when
                                    // the reference event is missing or its window has not closed.
                                    value = EligibilityCheckTask.resolveValue(condition, eventLookUp);
                                    break;
                                case "FIRST_USED":
                                    // This is the age in milliseconds since the event was first
                                    // recorded. For example, a first use five minutes ago gives
                                    // 300000, so GREATER_THAN "86400000" (one day) is false.
                                    value = (System.currentTimeMillis() - event.firstUsed);
                                    break;
                                case "LAST_USED":
                                    // This is the time in milliseconds since the latest
                                    // occurrence, so LESS_THAN "3600000" means the event was used
                                    // within the last hour.
                                    value = (System.currentTimeMillis() - event.lastUsed);
                                    break;
                                default:
                                    // Unknown aggregate function
                                    return false;
                            }
                        } else {
                            switch (condition.aggregate) {
                                case "COUNT":
                                    value = EligibilityCheckTask.resolveValue(condition, eventLookUp);
                                    break;
                                case "FIRST_USED":
                                    // An event never recorded has no first or last use, so these
                                    // aggregates give null and every relation below evaluates to
                                    // false.
                                    value = null;
                                    break;
                                case "LAST_USED":
                                    value = null;
                                    break;
                                default:
                                    // unknown aggregate function
                                    return false;
                            }
                        }
                        String origVal = condition.value;
                        if (condition.relation == null) return false;
                        switch (condition.relation) {
                            case "EQUALS":
                                // value is unboxed here, so this compares numbers and not
                                // references. A non-numeric filter value makes parseLong throw
                                // NumberFormatException, which the outer catch turns into a false
                                // result for the whole campaign.
                                if (value == null || origVal == null)
                                    nCondition.value = "false";
                                else if (value == Long.parseLong(origVal))
                                    nCondition.value = "true";
                                else
                                    nCondition.value = "false";
                                evaluated.add(nCondition);
                                break;
                            case "GREATER_THAN":
                                if (value == null || origVal == null)
                                    nCondition.value = "false";
                                else if (value > Long.parseLong(origVal))
                                    nCondition.value = "true";
                                else
                                    nCondition.value = "false";
                                evaluated.add(nCondition);
                                break;
                            case "GREATER_THAN_OR_EQUALS":
                                if (value == null || origVal == null)
                                    nCondition.value = "false";
                                else if (value >= Long.parseLong(origVal))
                                    nCondition.value = "true";
                                else
                                    nCondition.value = "false";
                                evaluated.add(nCondition);
                                break;
                            case "LESS_THAN":
                                if (value == null || origVal == null)
                                    nCondition.value = "false";
                                else if (value < Long.parseLong(origVal))
                                    nCondition.value = "true";
                                else
                                    nCondition.value = "false";
                                evaluated.add(nCondition);
                                break;
                            case "LESS_THAN_OR_EQUALS":
                                if (value == null || origVal == null)
                                    nCondition.value = "false";
                                else if (value <= Long.parseLong(origVal))
                                    nCondition.value = "true";
                                else
                                    nCondition.value = "false";
                                evaluated.add(nCondition);
                                break;
                            default:
                                return false;
                        }
                        break;
                    case "TIMESTAMP":
                        // The current epoch-millisecond clock is compared with the filter value.
                        // GREATER_THAN t holds only after time t, and EQUALS needs the exact
                        // millisecond. A null relation makes this switch throw, and the outer
                        // catch then reports false.
                        switch (condition.relation) {
                            case "EQUALS":
                                if (condition.value == null)
                                    nCondition.value = "false";
                                else if (System.currentTimeMillis() == Long.parseLong(condition.value))
                                    nCondition.value = "true";
                                else
                                    nCondition.value = "false";
                                evaluated.add(nCondition);
                                break;
                            case "GREATER_THAN":
                                if (condition.value == null)
                                    nCondition.value = "false";
                                else if (System.currentTimeMillis() > Long.parseLong(condition.value))
                                    nCondition.value = "true";
                                else
                                    nCondition.value = "false";
                                evaluated.add(nCondition);
                                break;
                            case "GREATER_THAN_OR_EQUALS":
                                if (condition.value == null)
                                    nCondition.value = "false";
                                else if (System.currentTimeMillis() >= Long.parseLong(condition.value))
                                    nCondition.value = "true";
                                else
                                    nCondition.value = "false";
                                evaluated.add(nCondition);
                                break;
                            case "LESS_THAN":
                                if (condition.value == null)
                                    nCondition.value = "false";
                                else if (System.currentTimeMillis() < Long.parseLong(condition.value))
                                    nCondition.value = "true";
                                else
                                    nCondition.value = "false";
                                evaluated.add(nCondition);
                                break;
                            case "LESS_THAN_OR_EQUALS":
                                if (condition.value == null)
                                    nCondition.value = "false";
                                else if (System.currentTimeMillis() <= Long.parseLong(condition.value))
                                    nCondition.value = "true";
                                else
                                    nCondition.value = "false";
                                evaluated.add(nCondition);
                                break;
                            default:
                                // Unknown relation: added without a value
                                evaluated.add(nCondition);
                                break;
                        }
                        break;
                    case "OPERATOR":
                        // Operator filters pass through unchanged so ConditionEvaluator can
                        // combine the results around them; an operator filter with no operator
                        // rejects the campaign.
                        if (condition.operator == null) return false;
                        evaluated.add(condition);
                        break;
                }
            }

            // Filters whose type matches none of the four cases above add nothing to evaluated, so
            // they are skipped rather than causing a failure.
            Boolean result = ConditionEvaluator.evaluate(evaluated);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Compares as signed long integers when both strings are plain integers, and otherwise
     * lexicographically by UTF-16 code units. A string of twenty nines passes the pattern but is
     * too long to parse, so the exception is logged and the text comparison is used. Example:
     * ("007", "7") gives 0 numerically.
     */
    public static int compareValues(String val1, String val2) {
        if (val1.matches("-?\\d+") && val2.matches("-?\\d+")) {
            try {
                return Long.compare(Long.parseLong(val1), Long.parseLong(val2));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return val1.compareTo(val2);
    }

    /**
     * Counts the filter's event in one of four ways. With no reference event and no range it
     * returns the stored total, or 0 if the event was never seen. With only a range it counts the
     * last timerange milliseconds. With only a reference event it counts occurrences since that
     * event's last use. With both it counts the timerange milliseconds that follow the reference
     * event's last use. It returns null when the reference event has never occurred, which makes
     * the filter false.
     */
    public static Long resolveValue(UserFilter condition, Map<String, EventStats> eventLookUp) {
        EventStats event = eventLookUp.get(condition.key);
        Long now = System.currentTimeMillis();
        if (condition.refEvent == null && condition.timerange == null) {
            if (event == null) return 0L;
            else return (long) event.count;
        }

        Long startTime;
        Long endTime;
        if (condition.refEvent == null) {
            // For example, timerange 3600000 at now = T counts timestamps from T − 3600000 to T,
            // both ends included.
            startTime = now - condition.timerange;
            endTime = now;
            return countInRange(event, startTime, endTime);
        } else if (condition.timerange == null) {
            EventStats refEvent = eventLookUp.get(condition.refEvent);
            if (refEvent == null) return null;
            startTime = refEvent.lastUsed;
            endTime = now;
            return countInRange(event, startTime, endTime);
        } else {
            EventStats refEvent = eventLookUp.get(condition.refEvent);
            if (refEvent == null) return null;
            startTime = refEvent.lastUsed;
            endTime = startTime + condition.timerange;
            // A window that has not fully elapsed gives null instead of a partial count. For
            // example, a reference use ten minutes ago with a one-hour range returns null until
            // the hour has passed.
            if (endTime > System.currentTimeMillis()) return null;
            return countInRange(event, startTime, endTime);
        }
    }

    public static final Gson GSON = new Gson();
    /**
     * The type token makes Gson parse the stored text as a List of Long values rather than
     * doubles.
     */
    public static final Type LONG_LIST_TYPE = new TypeToken<List<Long>>() {}.getType();

    /**
     * Counts timestamps in [startTime, endTime], both ends included, by parsing the event's JSON
     * array on every call. A null event counts zero. A null array is replaced with "[]" on the
     * event object itself, which changes the row held in memory. Example: [100, 200, 300] with the
     * range 150–300 gives 2.
     */
    public static long countInRange(EventStats event, Long startTime, Long endTime) {
        if (event == null) return 0L;
        if (event.timestampsJson == null) event.timestampsJson = "[]";

        List<Long> timestamps = GSON.fromJson(event.timestampsJson, LONG_LIST_TYPE);
        long count = 0;
        for (Long timestamp : timestamps) {
            if (timestamp >= startTime && timestamp <= endTime)
                count++;
        }
        return count;
    }

    public List<Campaign> campaigns;
    public CampaignLoadCallback listener;

    /**
     * The campaigns are read by the background step, and the listener is called from the
     * main-thread step.
     */
    public EligibilityCheckTask(List<Campaign> campaigns, CampaignLoadCallback listener) {
        this.campaigns = campaigns;
        this.listener = listener;
    }

    @Override
    public Pair<List<Campaign>, List<Campaign>> doInBackground(Void... voids) {
        List<Campaign> eligible = new ArrayList<>();
        List<Campaign> ineligible = new ArrayList<>();
        for (Campaign campaign : campaigns) {
            if (evaluateConditions(campaign.userFilters)) eligible.add(campaign);
            else ineligible.add(campaign);
        }
        return new Pair<>(eligible, ineligible);
    }

    @Override
    public void onPostExecute(Pair<List<Campaign>, List<Campaign>> result) {
        super.onPostExecute(result);
        List<Campaign> eligible = result.first;
        List<Campaign> ineligible = result.second;
        DebugHelper.log("Eligibility check complete with "+eligible.size()+", "+ineligible.size()+" campaigns");
        listener.onCampaignsLoaded(eligible, ineligible);
    }
}
