package com.vp.alarmClockPlusV2;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract of the table that remembers the widgets picked for the desk clock.
 */
public final class WidgInfo {

    public static final class WidgTable implements BaseColumns {
        /**
         * Rows of this table are read and written through this Uri.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.vp.alarmClockPlusV2/widg");

        // The AppWidget id given by the AppWidgetHost.
        public static final String ID = "id";
        public static final String ROW = "row";
        public static final String WIDTH = "width";
        public static final String HEIGHT = "height";
    }
}
