/*
 * Keeps events in a per-token SQLite database with one table of sessions and one of events.
 * AppSession inserts events and marks sessions, while readEvents and removeEvents let a sender
 * take the queued events as JSON and then delete the ones the server accepted. The autoincrement
 * id keeps insertion order and serves as the high-water mark: readEvents returns the last id it
 * read, and passing that id to removeEvents leaves rows added between the two calls in place.
 */
package com.yandex.metrica;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One app's event store: its sessions and the events that wait to be sent.
 */
final class EventStore extends SQLiteOpenHelper {

    interface Listener {
        // Called after each stored event.
        void onEventStored();
    }

    private final Listener listener;
    /**
     * -1 until startSession; removeEvents keeps this session's row even when it has no events.
     */
    private long currentSession = -1;

    private EventStore(Context context, String token, Listener listener) {
        super(context, "events_" + token, null, 1);
        this.listener = listener;
    }

    static EventStore open(String token, Context context, Listener listener, CounterConfiguration configuration) {
        EventStore store = new EventStore(context, token, listener);
        store.configure(configuration);
        return store;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A session's id is the id chosen by AppSession, and start holds epoch milliseconds.
        db.execSQL("CREATE TABLE sessions (id INTEGER PRIMARY KEY, start INTEGER)");
        db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, session INTEGER, counter INTEGER,"
                + " type INTEGER, name TEXT, value TEXT, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    void addEvent(String name, int counter, int type, String value, long time, long sessionId) {
        synchronized (this) {
            getWritableDatabase().execSQL("INSERT INTO events (session, counter, type, name, value, time)"
                    + " VALUES (?, ?, ?, ?, ?, ?)", new Object[] { sessionId, counter, type, name, value, time });
        }
        // Called outside the synchronized block, after the row is written.
        listener.onEventStored();
    }

    // Records the session (once) as the current one.
    synchronized void startSession(long sessionId) {
        currentSession = sessionId;
        // OR IGNORE keeps the first start time, so continueSession on an existing id leaves it
        // unchanged.
        getWritableDatabase().execSQL("INSERT OR IGNORE INTO sessions VALUES (?, ?)",
                new Object[] { sessionId, System.currentTimeMillis() });
    }

    void continueSession(long sessionId) {
        startSession(sessionId);
    }

    // The store keeps nothing of the configuration.
    void configure(CounterConfiguration configuration) {
    }

    // Puts the stored events, grouped in their sessions, into the array; gives the last event's id or -1.
    synchronized long readEvents(JSONArray sessions) throws JSONException {
        long last = -1;
        // Insertion order lists the sessions in the order of their first event.
        Map<Long, JSONArray> events = new LinkedHashMap<Long, JSONArray>();
        Cursor c = getReadableDatabase().rawQuery("SELECT e.id, e.session, s.start, e.counter, e.type, e.name,"
                + " e.value, e.time FROM events e LEFT JOIN sessions s ON s.id = e.session ORDER BY e.id", null);
        try {
            while (c.moveToNext()) {
                last = c.getLong(0);
                if (!events.containsKey(c.getLong(1))) {
                    events.put(c.getLong(1), new JSONArray());
                    // Events whose session has no row, such as ids -1 and -2, get no start value
                    // through the LEFT JOIN.
                    sessions.put(new JSONObject().put("id", c.getLong(1)).put("start", c.isNull(2) ? null : c.getLong(2))
                            .put("events", events.get(c.getLong(1))));
                }
                events.get(c.getLong(1)).put(new JSONObject().put("counter", c.getInt(3)).put("type", c.getInt(4))
                        .put("name", c.getString(5)).put("value", c.getString(6)).put("time", c.getLong(7)));
            }
        } finally {
            c.close();
        }
        // -1 when there are no events; removeEvents(-1) then deletes no events, since
        // AUTOINCREMENT ids start at 1.
        return last;
    }

    // Removes the events up to the last one that the server accepted, and the sessions left empty.
    synchronized void removeEvents(long last) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM events WHERE id <= ?", new Object[] { last });
        // Removes every session that has no events left, except the current one.
        db.execSQL("DELETE FROM sessions WHERE id <> ? AND id NOT IN (SELECT session FROM events)", new Object[] { currentSession });
    }
}
