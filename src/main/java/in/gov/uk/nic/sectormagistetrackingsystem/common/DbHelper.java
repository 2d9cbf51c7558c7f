package in.gov.uk.nic.sectormagistetrackingsystem.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database. No screen reads or writes a table yet, so it creates none.
 */
public class DbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "sectormagistrate.db";
    private static final int DATABASE_VERSION = 1;

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
