/*
 * Gives the file name shared by the SDK's SQLite helpers, such as PurchaseDatabase.
 */
package com.ixlavik.lib.db;

/**
 * The SDK's SQLite database. Older versions used "skynetV2".
 */
public class DatabaseNameProvider {

    public static String getDatabaseName() {
        return "ixlavikV3";
    }
}
