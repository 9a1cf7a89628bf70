package com.bd.gravityzone.comm.events;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.bd.gravityzone.R;
import com.bd.gravityzone.agent.EnterpriseAgent;
import com.bd.gravityzone.agent.IssueManager;
import com.bd.gravityzone.comm.RestClient;
import com.bd.gravityzone.policymodel.Issue;
import com.bd.gravityzone.utils.BDMobileUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Manages events to be distributed on the agent-server comm channel
 */
public class EventManager extends SQLiteOpenHelper implements Runnable {
    // All Static variables
    // Database Version
    private static final int     DB_VER                        = 5;

    // Database Name
    private static final String  DB_NAME                       = "ent";

    // Events table name
    private static final String  TB_NAME                       = "events";

    // Events Table Columns names
    private static final String  TYPE_COLUMN                   = "type";
    private static final String  PRIORITY_COLUMN               = "priority";
    private static final String  RAW_DATA_COLUMN               = "rawdata";
    private static final String  SERVER_COLUMN                 = "server";
    private static final String  UNLINK_COLUMN                 = "unlink";
    private static final String  TS_COLUMN                     = "ts";

    @Override
    public synchronized void onCreate(SQLiteDatabase db) {
        String CREATE_EVENTS_TABLE = "CREATE TABLE " + TB_NAME + "(" + "id  INTEGER PRIMARY KEY, " + TYPE_COLUMN + " TEXT NOT NULL, " + PRIORITY_COLUMN + " INTEGER, " + RAW_DATA_COLUMN
                + " TEXT, " + SERVER_COLUMN + " TEXT, " + UNLINK_COLUMN + " INTEGER, " + TS_COLUMN + " INTEGER" + ");";

        db.execSQL(CREATE_EVENTS_TABLE);
    }

    @Override
    public synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == 4 && newVersion == 5) {
            db.execSQL("ALTER TABLE " + TB_NAME + " ADD COLUMN " + TS_COLUMN + " INTEGER DEFAULT " + BDMobileUtils.getUnixTime() + ";");
        } else {
            // Drop older table if existed
            Log.v("Constatnts :", "Upgrading Data, Which Will Destroy All Old Data");
            db.execSQL("DROP TABLE IF EXISTS " + " " + TB_NAME);

            // Create tables again
            onCreate(db);
        }
    }

    // Constants
    private static final int    MAX_INTV_BEFORE_SENDING        = 60000;

    public static final String  EVENT_SCAN_RESULT              = "scan_res";

    public static final String  EVENT_WEB_SEC_RESULT           = "websec_res";
    
    public static final String EVENT_C2DM_ID_RECEIVED = "c2dm_id_rec";
    
    
    // Fields
    private EnterpriseAgent     agent;

    public EventManager(EnterpriseAgent context) {
        super(context, DB_NAME, null, DB_VER);

        synchronized (this) {
            this.agent = context;
        }
    }

    @Override
    public void run() {
        synchronized (this) {
            if (agent.isRemoteControlled()) {
                return;
            }
        }

        while (true) {
            try {
                synchronized (this) {
                    this.wait(MAX_INTV_BEFORE_SENDING);

                    // Send events
                    sendEvents();
                }
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * makes an instantaneous request
     * 
     * @param eventType - String
     * @param priority
     * @param rawData
     * @param unlink - unlink event from control flow
     */
    public synchronized void sendEvent(String eventType, int priority, String rawData, int unlink) {
        RestClient restClient = new RestClient(agent.getSrvAddr());
        restClient.SetRawPostData(rawData);
        BDMobileUtils.outputDebugString(null, "SERVER_EVENT_REQUEST: " + rawData);
        try {
            restClient.Execute(RestClient.RequestMethod.POST);
        } catch (Exception e) {
            // if it failed it gets queued event though
            addEvent(eventType, priority, rawData, unlink);
            return;
        }

        String result = restClient.getResponse();
        BDMobileUtils.outputDebugString(null, "SERVER_EVENT_RESPONSE: " + result);

        // add event to queue only if got no response
        if (result == null) {
            addEvent(eventType, priority, rawData, unlink);
        }
    }

    /**
     * makes an instantaneous request
     * 
     * @param eventType - String
     * @param priority
     * @param rawData
     */
    public synchronized void sendEvent(String eventType, int priority, String rawData) {
        sendEvent(eventType, priority, rawData, 0);
    }

    /**
     * Adds event to queue and notifies the queue processor
     * 
     * @param eventType
     * @param priority
     * @param rawData
     * @param unlink
     */
    public synchronized void addEvent(String eventType, int priority, String rawData, int unlink) {
        try {
            if (agent.isRemoteControlled())
                return;

            // if raw data is null return;
            if (rawData == null) {
                return;
            }

            if (agent.getHwid().endsWith("_null")) {
                // hardware id not available yet
                return;
            }

            // open database
            SQLiteDatabase db = this.getWritableDatabase();

            // create content values to enter
            ContentValues values = new ContentValues();

            // add event to database
            values.put(TYPE_COLUMN, eventType);
            values.put(PRIORITY_COLUMN, priority);
            values.put(RAW_DATA_COLUMN, rawData);
            values.put(SERVER_COLUMN, agent.getSrvAddr());
            values.put(UNLINK_COLUMN, unlink);
            values.put(TS_COLUMN, BDMobileUtils.getUnixTime());

            // insert event
            db.insert(TB_NAME, null, values);

            // close database
            db.close();

            // notify queue processor
            this.notify();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    public synchronized void addEvent(String eventType, int priority, String rawData) {
        addEvent(eventType, priority, rawData, 0);
    }

    private synchronized void sendEvents() {
        // open database
        SQLiteDatabase db = this.getWritableDatabase();

        // deletes events with no data
        db.delete(TB_NAME, RAW_DATA_COLUMN + " IS NULL", null);

        List<Event> eventList = new ArrayList<Event>();

        // get entries
        try {
            Cursor cursor = db.rawQuery("SELECT  * FROM " + TB_NAME + " ORDER BY " + PRIORITY_COLUMN + ", " + TS_COLUMN, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Event event = new Event();
                    event.id = Integer.parseInt(cursor.getString(0));
                    event.type = cursor.getString(1);
                    event.priority = Integer.parseInt(cursor.getString(2));
                    event.raw_data = cursor.getString(3);
                    event.server = cursor.getString(4);
                    event.unlink = Integer.parseInt(cursor.getString(5));
                    event.ts = Long.parseLong(cursor.getString(6));

                    eventList.add(event);
                } while ((cursor != null) && (cursor.moveToNext()));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            // if something is wrong with database delete all events
            db.delete(TB_NAME, null, null);
            // close db
            db.close();
            return;
        }

        HashSet<String> unavailableServers = new HashSet<String>();

        for (Event event : eventList) {
            // skip events with no data
            if (event.raw_data == null) {
                continue;
            }

            // if event has to be unlinked and it's currently configured with that
            // server - then delete it
            if (event.unlink == 1 && event.server.equals(agent.getSrvAddr())) {
                db.delete(TB_NAME, "id = ?", new String[] { String.valueOf(event.id) });
                continue;
            }

            // skip events for servers that already failed
            if (unavailableServers.contains(event.server)) {
                continue;
            }

            RestClient restClient = new RestClient(event.server);
            restClient.SetRawPostData(event.raw_data);

            BDMobileUtils.outputDebugString(null, "SERVER_EVENT_REQUEST: " + event.raw_data);
            Log.d("Tagx", "sendEvents: SERVER_EVENT_REQUEST]" + event.raw_data);

            try {
                restClient.Execute(RestClient.RequestMethod.POST);
            } catch (Exception e) {
                if ((eventList.size() > 30) || (BDMobileUtils.getUnixTime() - event.ts) > 604800) {
                    db.delete(TB_NAME, "id = ?", new String[] { String.valueOf(event.id) });
                } else {
                    unavailableServers.add(event.server);
                    continue;
                }
            }

            String res = restClient.getResponse();
            if (res == null) {
                // add to invalid servers
                if (restClient.getResponseCode() == -999) {
                    unavailableServers.add(event.server);
                }
                // if there was an error connecting to server, but it was a
                // certificate problem, add another issue
                final RestClient.RestCertError certError = restClient.getRestError();
                if (certError != null && certError.hasCertError()) {
                    // add certificate issue
                    unavailableServers.add(event.server);
                    Issue certificateIssue = new Issue();
                    certificateIssue.type = Issue.ISSUE_TYPE_SSL_ERRORS;
                    certificateIssue.title = agent.getString(R.string.issue_ssl_title);
                    certificateIssue.subtitle = agent.getString(R.string.issue_ssl_subtitle);
                    certificateIssue.sslExtraInfo = certError;
                    IssueManager.getInstance().addUniqueIssue(certificateIssue);
                    IssueManager.getInstance().refreshIssues();
                }
            }

            BDMobileUtils.outputDebugString(null, "SERVER_EVENT_RESPONSE: " + res);
            Log.d("Tagx", "sendEvents: SERVER_EVENT_RESPONSE" + res);
       
            if (res != null) {
                db.delete(TB_NAME, "id = ?", new String[] { String.valueOf(event.id) });
            }
        }

        // close db
        db.close();
    }
}
