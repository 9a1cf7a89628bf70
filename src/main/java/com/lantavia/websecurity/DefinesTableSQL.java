package com.lantavia.websecurity;

/**
 * Class that defines database table names, columns
 */
final class DefinesTableSQL {

    /**
     * Define columns for white list table in database
     */
    static final class SqlWebSecurityTable {
        static final String TABLE_NAME = "WHITELIST_SDK";
        /**
         * "_id" follows the Android cursor convention for the row key column.
         */
        static final String ID = "_id";
        static final String ID_OPT = "integer primary key autoincrement";
        static final String URL = "URL";
        static final String URL_OPT = "text";
        static final String DOMAIN = "DOMAIN";
        static final String DOMAIN_OPT = "text";
        static final String CATEGORIES = "CATEGORIES";
        static final String CATEGORIES_OPT = "text";
        static final String TIMESTAMP = "TIMESTAMP";
        static final String TIMESTAMP_OPT = "long";
        /**
         * Whitelist entry lifetime in milliseconds: 1,800,000 ms = 30 minutes.
         */
        static final long WHITE_LIST_TIME = 1800000;    //half an hour
    }
}
