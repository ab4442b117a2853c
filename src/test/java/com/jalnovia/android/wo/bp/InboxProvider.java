package com.jalnovia.android.wo.bp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.ailk.openplatform.utils.MD5;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/** Plays the phone's SMS inbox (content://sms), which Robolectric has no provider for. */
public class InboxProvider extends ContentProvider {

    /**
     * Each row is {id, address, body, read}. Tests must clear the list themselves, because it
     * outlives any single test.
     */
    static final List<Object[]> messages = new ArrayList<Object[]>();

    /** A message from the gateway arrives: stored, and the inbox's observers told. */
    static void receive(Context context, String body) {
        // The id is the new size, so it counts up only while rows are merely appended. For
        // example, after one row added by hand with id 1, the next receive adds id 2. The read
        // flag starts at 0.
        messages.add(new Object[]{messages.size() + 1, "1065515899", body, 0});
        context.getContentResolver().notifyChange(Uri.parse("content://sms/inbox"), null);
    }

    /** The gateway's reply, signed with the consumer's secret as PaymentObserver checks it. */
    static String reply(String code, String contentId, String description, String secret) throws UnsupportedEncodingException {
        // The signature is the first 8 hex digits of the MD5 of code#contentId#description#secret,
        // upper-cased. For example, reply("0", "c1", ...) hashes "0#c1#<description>#<secret>".
        String signature = MD5.hexdigest(code + "#" + contentId + "#" + description + "#" + secret).substring(0, 8).toUpperCase();
        // The secret itself never appears in the body, only the signature made from it.
        return "【沃支付】(支付结果:" + code + "#" + contentId + "#" + description + "#" + signature + ")";
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "address", "body"});
        // Walks the list backwards, so rows come out newest first.
        for (int i = messages.size() - 1; i >= 0; i--) {
            // The selection text is ignored. When arguments are given, only the first is used, and
            // it is matched against the address.
            if (selectionArgs == null || selectionArgs[0].equals(messages.get(i)[1])) {
                cursor.addRow(new Object[]{messages.get(i)[0], messages.get(i)[1], messages.get(i)[2]});
            }
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        for (Object[] message : messages) {
            // Only a selection of exactly the form _id=<id> is understood. The first matching row
            // takes the read value and 1 is returned; otherwise 0.
            if (("_id=" + message[0]).equals(selection)) {
                message[3] = values.getAsInteger("read");
                return 1;
            }
        }
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
