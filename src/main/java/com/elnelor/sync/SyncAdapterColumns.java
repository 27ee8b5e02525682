package com.elnelor.sync;

import android.provider.ContactsContract.Data;

/**
 * Data columns and MIME type of profile rows.
 */
public class SyncAdapterColumns {
    /**
     * Profile rows reuse the generic contact data columns, storing id, summary and detail in DATA1
     * to DATA3.
     */
    public interface SampleSyncAdapterColumns {
        /** Profile MIME type */
        public static final String MIME_PROFILE = "vnd.android.cursor.item/vnd.com.videomore.profile";

        /** Profile id */
        public static final String DATA_PID = Data.DATA1;

        /** Profile summary */
        public static final String DATA_SUMMARY = Data.DATA2;

        /** Profile detail */
        public static final String DATA_DETAIL = Data.DATA3;
    }
}
