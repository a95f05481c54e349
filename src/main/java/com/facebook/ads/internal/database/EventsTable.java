/*
 * Column positions of the events table, in the order onCreate declares them.
 */
package com.facebook.ads.internal.database;

public enum EventsTable {
    ID, TOKEN_ID, TYPE, TIME, SESSION_TIME, SESSION_ID, DATA;

    public final int index = ordinal();
}
