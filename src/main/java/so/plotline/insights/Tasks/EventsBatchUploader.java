/*
 * Buffers tracked events in memory and sends them in batches, either once the buffer reaches
 * maxEventsBatch or on a single-thread timer every maxEventsWaitTime seconds. The static helpers
 * reach the uploader through the Plotline singleton and do nothing when none is set. One
 * ReentrantLock guards pendingEvents: addEvent, the timer task and flushAll each take it before
 * touching the list, and flushPending relies on its caller holding it. flushAll sends what is left
 * and then stops the timer.
 */
package so.plotline.insights.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.TrackedEvent;
import so.plotline.insights.Network.ApiRequests;
import so.plotline.insights.Plotline;

public class EventsBatchUploader {
    public final int maxEventsBatch;
    public final int maxEventsWaitTime;
    public final ReentrantLock lock;
    public final List<TrackedEvent> pendingEvents;
    public final ScheduledExecutorService scheduler;

    public EventsBatchUploader(int maxEventsBatch, int maxEventsWaitTime) {
        this.maxEventsBatch = maxEventsBatch;
        this.maxEventsWaitTime = maxEventsWaitTime;
        pendingEvents = new ArrayList<>();
        lock = new ReentrantLock();
        // One thread runs the periodic flush, and the constructor starts it, so the timer begins
        // as soon as the uploader exists.
        scheduler = Executors.newScheduledThreadPool(1);
        DebugHelper.log("Events Batch Uploader initialized with maxEventsBatch: " + maxEventsBatch + " and maxEventsWaitTime: " + maxEventsWaitTime);
        schedulePeriodicFlush();
    }

    public static void queueEvent(TrackedEvent eventData) {
        if (Plotline.getInstance().getEventsBatchUploader() != null) {
            Plotline.getInstance().getEventsBatchUploader().addEvent(eventData);
        }
    }

    /**
     * Uploads the events still pending, then stops the timer.
     */
    public static void flushAll() {
        if (Plotline.getInstance().getEventsBatchUploader() != null) {
            try {
                EventsBatchUploader uploader = Plotline.getInstance().getEventsBatchUploader();
                uploader.lock.lock();
                try {
                    if (!uploader.pendingEvents.isEmpty()) {
                        uploader.flushPending();
                    }
                } finally {
                    uploader.lock.unlock();
                }
                uploader.shutdown();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void addEvent(TrackedEvent eventData) {
        lock.lock();
        DebugHelper.log("Event added: " + eventData.eventName);
        try {
            pendingEvents.add(eventData);
            // The size check runs while the lock is held, so with maxEventsBatch 10 the tenth
            // queued event triggers a flush. A value of 0 or less flushes on every add.
            if (pendingEvents.size() >= maxEventsBatch) {
                flushPending();
            }
        } finally {
            lock.unlock();
        }
    }

    public void shutdown() {
        scheduler.shutdown();
    }

    public final void flushPending() {
        // The batch is copied and the list cleared before uploading, so events added after this
        // point start a new batch. If uploadBatch throws, the copied events are not put back.
        List<TrackedEvent> eventsToUpload = new ArrayList<>(pendingEvents);
        pendingEvents.clear();
        DebugHelper.log("Uploading events: " + eventsToUpload.size());
        try {
            uploadBatch(eventsToUpload);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void schedulePeriodicFlush() {
        // The first run comes after one full period, e.g. 30 seconds after construction for
        // maxEventsWaitTime 30. scheduleAtFixedRate rejects a period of zero or less.
        scheduler.scheduleAtFixedRate(() -> {
            lock.lock();
            try {
                if (!pendingEvents.isEmpty()) {
                    flushPending();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                lock.unlock();
            }
        }, maxEventsWaitTime, maxEventsWaitTime, TimeUnit.SECONDS);
    }

    public final void uploadBatch(List<TrackedEvent> events) {
        // Each event becomes an object with eventName and properties. A JSONException on one event
        // still appends whatever was put before the failure.
        JSONArray eventsArray = new JSONArray();
        for (TrackedEvent event : events) {
            JSONObject eventObject = new JSONObject();
            try {
                eventObject.put("eventName", event.eventName);
                eventObject.put("properties", event.properties);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            eventsArray.put(eventObject);
        }
        ApiRequests.sendEventsData(eventsArray);
    }
}
