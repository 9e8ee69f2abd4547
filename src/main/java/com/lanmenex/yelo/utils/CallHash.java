/*
 * Builds a per-process map from each number as the call log stores it to the calls made with that
 * number. Rows are read newest first, and each becomes a CallObj whose name comes from the
 * ContactHash map, looked up by trimmed number. getInstance creates the shared instance on first
 * use and fills it. update clears the same map and fills it again. Callers read the result through
 * getCalls.
 */
package com.lanmenex.yelo.utils;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lanmenex.yelo.model.CallObj;
import com.lanmenex.yelo.model.ContactEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

public class CallHash {
    /**
     * The shared instance. It stays null until the first getInstance call.
     */
    static CallHash hash = null;
    /**
     * Keys are untrimmed numbers, so one contact saved in two formats gets two keys. Rows arrive
     * newest first, so each list runs newest to oldest and keys keep the order of their latest
     * call.
     */
    LinkedHashMap<String, ArrayList<CallObj>> calls;
    Context context;


    public LinkedHashMap<String, ArrayList<CallObj>> getCalls() {
        return calls;
    }

    public CallHash(Context c) {
        this.context = c;
        calls = new LinkedHashMap<String, ArrayList<CallObj>>();
    }

    /**
     * Only the context from the first call is kept. Contexts passed in later calls are ignored.
     */
    public static CallHash getInstance(Context c) {
        if (hash == null) {
            hash = new CallHash(c);
            // This call must come after hash is assigned, because getAllCallLogs reads
            // hash.context and writes hash.calls.
            CallHash.getAllCallLogs(hash.context.getContentResolver());
        }
        return hash;
    }

    /**
     * Works on the shared static instance rather than on this. The map is cleared first so that
     * reloading does not append every call a second time.
     */
    public CallHash update() {
        hash.calls.clear();
        CallHash.getAllCallLogs(hash.context.getContentResolver());
        return hash;
    }

    @SuppressLint("SimpleDateFormat")
    private static Cursor getAllCallLogs(ContentResolver cr) {
        String strOrder = android.provider.CallLog.Calls.DATE + " DESC";
        String callName, callDate, dateString, timeString;
        //parse the contacts saved for name retrieval

        LinkedHashMap<String, ContactEntity> contactHash = ContactHash.getInstance(hash.context).getHash();

        Uri callUri = Uri.parse("content://call_log/calls");
        Cursor cur = cr.query(callUri, null, null, null, strOrder);

        while (cur.moveToNext()) {

            String callNumber = cur.getString(cur.getColumnIndex(android.provider.CallLog.Calls.NUMBER));
            callName = cur.getString(cur.getColumnIndex(android.provider.CallLog.Calls.CACHED_NAME));
            callDate = cur.getString(cur.getColumnIndex(android.provider.CallLog.Calls.DATE));

            SimpleDateFormat formatterDate = new SimpleDateFormat("dd-MMM-yyyy");
            // DATE is the epoch time in milliseconds, read as text and parsed back into a long.
            Date date = new Date(Long.parseLong(callDate));

            // The "dd-MMM-yyyy" text splits into three chunks. Only day and month are used, giving
            // day name, space, day, comma and month. The year chunk is dropped.
            String[] dateChunk = formatterDate.format(date).split("-");
            dateString = "";
            dateString += Helper.getDayName(date) + " ";
            dateString += dateChunk[0] + ", " + dateChunk[1];
            timeString = Helper.getTimeFormate(date);

            String callType = cur.getString(cur.getColumnIndex(android.provider.CallLog.Calls.TYPE));
            String duration = cur.getString(cur.getColumnIndex(android.provider.CallLog.Calls.DURATION));

            CallObj call = new CallObj();

            // ContactHash keys are trimmed numbers, so the number must be trimmed before the
            // lookup.
            String trimmedNumber = Helper.getTrimmedNumber(callNumber);
            ContactEntity contact = contactHash.get(trimmedNumber);
            if (contact != null) {
                callName = contact.getName();
            } else callName = "Unknown";

            call.setName(callName);
            call.setNumber(callNumber);
            call.setDate(dateString);
            call.setTime(timeString);
            call.setDuration(Integer.parseInt(duration));
            call.setType(Integer.parseInt(callType));

            // Groups calls by exact number. The first call for a number creates its list.
            if (hash.calls.containsKey(callNumber)) {
                hash.calls.get(callNumber).add(call);
            } else {
                hash.calls.put(callNumber, new ArrayList<CallObj>());
                hash.calls.get(callNumber).add(call);
            }
        }
        cur.close();
        return cur;
    }

}
