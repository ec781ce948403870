/*
 * Finds phone rows in the contacts provider that belong to selected social account types and whose
 * number does not appear in the same contact from other accounts. Each such row is either joined
 * to a matching ordinary contact or reported for deletion. querySocialAccountTypes must be called
 * first: it lists the account types present, keeps the selected ones and stores them in
 * sSocialAccountTypes. queryWrongSocialData uses that list to exclude those types when it looks
 * for ordinary data, and returns the rows it judges wrong for one type. fixWrongSocialData then
 * deletes the raw contact behind each reported row.
 */
package com.miui.contacts.corrector;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SocialAccountCorrector {
    private final static String TAG = "SocialAccountCorrector";

    /**
     * Switches on the per-row debug logs in queryWrongSocialData and aggregateRawContacts.
     */
    private static final boolean LOG_ALL = true;
    /**
     * MIME types of phone rows and structured-name rows, matched in the Data.MIMETYPE selections
     * below.
     */
    private static final String MIMETYPE_PHONE = "vnd.android.cursor.item/phone_v2";
    private static final String MIMETYPE_NAME = "vnd.android.cursor.item/name";

    private static final String ACCOUNT_TYPE_WHATSAPP = "com.whatsapp";
    private static final String ACCOUNT_TYPE_FB_MESSENGER = "com.facebook.messenger";
    private static final String ACCOUNT_TYPE_DUO = "com.google.android.apps.tachyon";
    private static final String ACCOUNT_TYPE_TG_MESSENGER = "org.telegram.messenger";
    private static final String ACCOUNT_TYPE_TRUECALLER = "com.truecaller.account";

    /**
     * Only types that are in the first set and not in the second are scanned by
     * querySocialAccountTypes.
     */
    private static final Set<String> ACCOUNT_TYPES_BLACKLIST = new HashSet<>();
    private static final Set<String> ACCOUNT_TYPES_WHITELIST = new HashSet<>();
    /**
     * The column order is fixed, because DataItem.fromCursor reads indexes 0 to 5 in this order.
     * For a phone row, DATA4 holds the normalized number.
     */
    private static final String[] DATA_COLUMNS = new String[] {
            Data._ID, Data.CONTACT_ID, Data.RAW_CONTACT_ID, RawContacts.ACCOUNT_TYPE, Data.DISPLAY_NAME, Data.DATA4};
    static {
        ACCOUNT_TYPES_BLACKLIST.add(ACCOUNT_TYPE_WHATSAPP);
        ACCOUNT_TYPES_BLACKLIST.add(ACCOUNT_TYPE_TRUECALLER);

        ACCOUNT_TYPES_WHITELIST.add("com.google");
        ACCOUNT_TYPES_WHITELIST.add("com.xiaomi");
        ACCOUNT_TYPES_WHITELIST.add("com.android.exchange");
        ACCOUNT_TYPES_WHITELIST.add("com.android.contacts.default");
        ACCOUNT_TYPES_WHITELIST.add("com.android.contacts.sim");//sim
        ACCOUNT_TYPES_WHITELIST.add("com.android.contacts.usim");//sim
    }
    /**
     * Shared static state: written by querySocialAccountTypes and read by
     * selectionSocialAccountTypes.
     */
    private static List<String> sSocialAccountTypes = new ArrayList<>();

    /**
     * One phone data row with its contact, raw contact, account type, display name and normalized
     * number. The fields are set once, through Builder.
     */
    public static class DataItem {
        long dataId;
        long contactId;
        long rawContactId;
        String accountType;
        String name;
        String number;

        private DataItem(Builder builder) {
            dataId = builder.dataId;
            contactId = builder.contactId;
            rawContactId = builder.rawContactId;
            accountType = builder.accountType;
            name = builder.name;
            number = builder.number;
        }

        /**
         * Expects the cursor to be positioned on a row queried with DATA_COLUMNS, because the
         * indexes below follow that order.
         */
        public static DataItem fromCursor(Cursor cursor) {
            return new Builder()
                    .dataId(cursor.getLong(0))
                    .contactId(cursor.getLong(1))
                    .rawContactId(cursor.getLong(2))
                    .accountType(cursor.getString(3))
                    .name(cursor.getString(4))
                    .number(cursor.getString(5))
                    .build();
        }

        @Override
        public String toString() {
            return "DataItem{" +
                    "dataId=" + dataId +
                    ", contactId=" + contactId +
                    ", rawContactId=" + rawContactId +
                    ", accountType='" + accountType + '\'' +
                    ", name='" + name + '\'' +
                    ", number='" + number + '\'' +
                    '}';
        }

        public static final class Builder {
            private long dataId;
            private long contactId;
            private long rawContactId;
            private String accountType;
            private String name;
            private String number;

            public Builder dataId(long val) {
                dataId = val;
                return this;
            }

            public Builder contactId(long val) {
                contactId = val;
                return this;
            }

            public Builder rawContactId(long val) {
                rawContactId = val;
                return this;
            }

            public Builder accountType(String val) {
                accountType = val;
                return this;
            }

            public Builder name(String val) {
                name = val;
                return this;
            }

            public Builder number(String val) {
                number = val;
                return this;
            }

            public DataItem build() {
                return new DataItem(this);
            }
        }
    }

    /**
     * Deletes the whole raw contact behind each item, not just the phone row, so any other data in
     * that raw contact is deleted too. If two items share a raw contact, the second delete finds
     * nothing and logs a count of 0. The returned text lists every item, whatever its delete
     * count.
     */
    public static String fixWrongSocialData(Context context, List<DataItem> dataItems) {
        StringBuilder sb = new StringBuilder();
        sb.append("Wrong data cleared successfully.");

        for (DataItem dataItem : dataItems) {
            int count = context.getContentResolver().delete(
                    ContentUris.withAppendedId(RawContacts.CONTENT_URI, dataItem.rawContactId), null, null);
            Log.d(TAG, "fixWrongSocialData: delete " + dataItem + " with " + count + " raw contacts.");
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append("Wrong data deleted: " + dataItem);
        }
        return sb.toString();
    }

    public static List<String> querySocialAccountTypes(Context context) {
        Set<String> allAccountTypes = new HashSet<>();
        // Reads only the account type column of every raw contact. The set keeps one entry for
        // each distinct type.
        Cursor c = context.getContentResolver().query(RawContacts.CONTENT_URI, new String[]{RawContacts.ACCOUNT_TYPE}, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    allAccountTypes.add(c.getString(0));
                }
            } finally {
                c.close();
            }
        }
        List<String> accountTypes = new ArrayList<>();
        for (String accountType : allAccountTypes) {
            // A type is kept only if it is in ACCOUNT_TYPES_BLACKLIST and not in
            // ACCOUNT_TYPES_WHITELIST. A raw contact with no account type gives null, which
            // neither set holds, so it is dropped.
            if (ACCOUNT_TYPES_BLACKLIST.contains(accountType) && !ACCOUNT_TYPES_WHITELIST.contains(accountType)) {
                accountTypes.add(accountType);
            }
        }
        // The list is replaced, not merged, so the selection built later reflects only the last
        // call.
        sSocialAccountTypes = accountTypes;
        Log.d(TAG, "querySocialAccountTypes: all " + TextUtils.join(", ", allAccountTypes));
        Log.d(TAG, "querySocialAccountTypes: check " + TextUtils.join(", ", accountTypes));
        return accountTypes;
    }

    private static String selectionSocialAccountTypes() {
        // Builds a quoted SQL list for the NOT IN clauses. For example, the types x and y give
        // ('x','y').
        return "('" + TextUtils.join("','", sSocialAccountTypes) + "')";
    }

    /**
     * Judges each phone row of one account type in turn. A row is left out of the result if its
     * own contact has the number from a non-social account. It is also left out if it can be
     * joined to another contact with the same name and number. For the one type tested at the last
     * step, it is left out when nothing else shares its name or number. Every remaining row is
     * returned as wrong.
     */
    public static List<DataItem> queryWrongSocialData(Context context, String accountType) {
        Log.d(TAG, "queryWrongSocialData for account: " + accountType);
        List<DataItem> wrongDataItems = new ArrayList<>();
        // The first pass collects every phone row of this account type, so this cursor is closed
        // before the per-row queries below.
        Cursor data = context.getContentResolver().query(Data.CONTENT_URI, DATA_COLUMNS,
                Data.MIMETYPE + "=? AND " + RawContacts.ACCOUNT_TYPE + "=?",
                new String[]{MIMETYPE_PHONE, accountType}, null);
        ArrayList<DataItem> dataItems = new ArrayList<>();
        if (data != null) {
            try {
                while (data.moveToNext()) {
                    dataItems.add(DataItem.fromCursor(data));
                }
            } finally {
                data.close();
            }
        }
        String selectionAccountTypes = selectionSocialAccountTypes();
        for (DataItem dataItem : dataItems) {
            // Fetches the phone numbers that the same aggregated contact gets from account types
            // outside the social list.
            data = context.getContentResolver().query(Data.CONTENT_URI,
                    new String[]{Data.DATA4},
                    Data.CONTACT_ID + "=" + dataItem.contactId + " AND " + Data.MIMETYPE + "=? AND " +
                            RawContacts.ACCOUNT_TYPE + " NOT IN " + selectionAccountTypes,
                    new String[]{MIMETYPE_PHONE}, null);
            ArrayList<String> contactNumbers = new ArrayList<>();
            if (data != null) {
                try {
                    while (data.moveToNext()) {
                        contactNumbers.add(data.getString(0));
                    }
                } finally {
                    data.close();
                }
            }
            // A match means the row sits in a contact that already carries the number from an
            // ordinary account, so the row is left alone.
            if (!contactNumbers.isEmpty() && containsNumber(contactNumbers, dataItem.number)) {
                continue;
            }
            if (LOG_ALL) {
                Log.d(TAG, "orphan social data: " + dataItem);
            }
            // A row without a normalized number binds "", which equals no number, because a null
            // bind argument throws.
            String number = dataItem.number != null ? dataItem.number : "";
            // try to aggregate with normal contacts
            List<DataItem> relatedDataItems = new ArrayList<>();
            // Looks in other contacts for a phone row with the same display name and a number
            // equal under PHONE_NUMBERS_EQUAL. Ordering by _ID puts the row with the lowest _ID
            // first.
            data = context.getContentResolver().query(Data.CONTENT_URI, DATA_COLUMNS,
                    Data.CONTACT_ID + "!=" + dataItem.contactId + " AND " +
                            RawContacts.ACCOUNT_TYPE + " NOT IN " + selectionAccountTypes +
                            " AND " + Data.MIMETYPE + "=? AND " + Data.DISPLAY_NAME + "=? AND " + "PHONE_NUMBERS_EQUAL(" + Data.DATA4 + ",?,0)",
                    new String[]{MIMETYPE_PHONE, dataItem.name, number},
                    Data._ID + " ASC");
            if (data != null) {
                try {
                    while (data.moveToNext()) {
                        relatedDataItems.add(DataItem.fromCursor(data));
                    }
                } finally {
                    data.close();
                }
            }
            if (!relatedDataItems.isEmpty()) {
                if (LOG_ALL) {
                    Log.d(TAG, "related social data: " + dataItem + " => " + TextUtils.join(",", relatedDataItems));
                }
                // Only the first match is joined, and the row is then not reported, so it stays as
                // part of that contact. For example, with matching rows whose _ID is 40 and 55,
                // the row is kept together with the raw contact of the _ID 40 row.
                aggregateRawContacts(context, dataItem.rawContactId, relatedDataItems.get(0).rawContactId);
                continue;
            }
            // truecaller data is skipped when no other contact matches its name or number
            if (ACCOUNT_TYPE_TRUECALLER.equals(dataItem.accountType)) {
                // AND binds tighter than OR, so the parenthesised group matches either a
                // structured-name row whose DATA1 equals the display name or a phone row with an
                // equal number. Either kind of row must lie in another contact outside the social
                // types.
                data = context.getContentResolver().query(Data.CONTENT_URI, DATA_COLUMNS,
                        Data.CONTACT_ID + "!=" + dataItem.contactId + " AND " +
                                RawContacts.ACCOUNT_TYPE + " NOT IN " + selectionAccountTypes +
                                " AND (" +
                                Data.MIMETYPE + "=? AND " + Data.DATA1 + "=? OR " +
                                Data.MIMETYPE + "=? AND " + "PHONE_NUMBERS_EQUAL(" + Data.DATA4 + ",?,0)" +
                                ")",
                        new String[]{MIMETYPE_NAME, dataItem.name, MIMETYPE_PHONE, number},
                        null);
                // A null cursor skips this test, so the row falls through and is reported as
                // wrong.
                if (data != null) {
                    int count;
                    try {
                        count = data.getCount();
                    } finally {
                        data.close();
                    }
                    if (count == 0) {
                        continue;
                    }
                }
            }
            if (LOG_ALL) {
                Log.d(TAG, "wrong social data: " + dataItem + " => " + TextUtils.join(",", contactNumbers));
            }
            // Reaching this point means the number has no match in the row's own contact, no
            // related contact was found to join, and the test above did not excuse the row.
            wrongDataItems.add(dataItem);
        }
        Log.d(TAG, "queryWrongSocialData for account: " + accountType + " with wrong items: " + wrongDataItems.size());
        return wrongDataItems;
    }

    /**
     * PhoneNumberUtils.compare is a loose comparison, so numbers written in different formats can
     * still match. The loop returns at the first match.
     */
    private static boolean containsNumber(ArrayList<String> contactNumbers, String number) {
        for (String contactNumber : contactNumbers) {
            if (PhoneNumberUtils.compare(contactNumber, number)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writing a KEEP_TOGETHER aggregation exception for the pair makes the provider merge the two
     * raw contacts into one contact. A failure is only logged, so the scan of the remaining rows
     * goes on, and the row is still not reported.
     */
    private static void aggregateRawContacts(Context context, long rawContactId1, long rawContactId2) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(AggregationExceptions.CONTENT_URI);
        builder.withValue(AggregationExceptions.TYPE, AggregationExceptions.TYPE_KEEP_TOGETHER);
        builder.withValue (AggregationExceptions.RAW_CONTACT_ID1, rawContactId1);
        builder.withValue (AggregationExceptions.RAW_CONTACT_ID2, rawContactId2);
        operations.add(builder.build());
        try {
            ContentProviderResult[] res = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
            if (LOG_ALL) {
                Log.d(TAG, "aggregateRawContacts result: " + rawContactId1 + " with " + rawContactId2 + " result: " + TextUtils.join(", ", res));
            }
        } catch (Exception e) {
            Log.w(TAG, "aggregateRawContacts failed", e);
        }
    }
}
