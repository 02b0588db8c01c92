/*
 * Holds the constants shared by code that reads or writes the content provider at this authority:
 * the authority, the content URI built from it, and the column names.
 */
package com.belberio.dpb.providers;

import android.net.Uri;
import android.provider.BaseColumns;

public class MyUsers
 {
     public static final String AUTHORITY = "com.belberio.dpb.providers.EditNumbersProvider";

     /**
      * Implementing BaseColumns also brings in the _ID and _COUNT column names.
      */
     public static final class User implements BaseColumns 
     {
    	 
        /**
         * The URI has no path after the authority.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
        public static final String NUMBER = "NUMBER";
        public static final String PERSONAL = "PERSONAL";
        public static final String NUMBER_STATUS = "NUMBER_STATUS";
        public static final String BLOCK_STATUS = "BLOCK_STATUS";
        public static final String BLOCK_TIME = "BLOCK_TIME";
        public static final String BLOCK_COUNT = "BLOCK_COUNT";
        public static final String BLOCK_COUNT_TOTAL = "BLOCK_COUNT_TOTAL";
        public static final String NUMBER_LOG = "NUMBER_LOG";
        
     }
 }
