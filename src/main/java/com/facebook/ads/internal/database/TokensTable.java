/*
 * Column positions of the tokens table: id at 0, token at 1.
 */
package com.facebook.ads.internal.database;

public enum TokensTable {
    ID, TOKEN;

    public final int index = ordinal();
}
