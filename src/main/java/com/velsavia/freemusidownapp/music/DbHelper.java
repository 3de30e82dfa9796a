/*
 * Keeps one SQLite helper over a downloads table. The names of the database, table and columns,
 * and the SQL fragments joined around them, are read through StringLoader.getDecodedString from
 * string resources. Each row pairs a video id and an integer type with a file path, a title and an
 * insert time. insertRecord adds rows, hasRecord and findPath look them up by the id and type
 * pair, listByType turns every row of one type into DownloadEntry objects, and deleteRecord
 * removes matches. Callers reach it through getInstance, which builds the helper once and reuses
 * it.
 */
package com.velsavia.freemusidownapp.music;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velsavia.freemusidownapp.R;

import java.util.ArrayList;

public class DbHelper extends SQLiteOpenHelper {
    public String colId;
    public String colVideoId;
    public String colPath;
    public String colTitle;
    public String colDate;
    public String colType;
    public String dbName;
    private Context context;
    private String tableName;
    /**
     * Set by getInstance. insertRecord, listByType and deleteRecord open the database through it
     * instead of through this.
     */
    private static DbHelper instance = null;

    private DbHelper(Context context) {
        // Schema version 1 is passed here. Raising it is what makes SQLiteOpenHelper call
        // onUpgrade.
        super(context, StringLoader.getDecodedString(context, R.string.database_string_name), null, 1);
        this.context = context;
        this.colId = StringLoader.getDecodedString(context, R.string.database_col_id);
        this.colVideoId = StringLoader.getDecodedString(context, R.string.database_col_vd);
        this.colPath = StringLoader.getDecodedString(context, R.string.database_col_path);
        this.colTitle = StringLoader.getDecodedString(context, R.string.database_col_ttl);
        this.colDate = StringLoader.getDecodedString(context, R.string.database_col_dr);
        this.colType = StringLoader.getDecodedString(context, R.string.database_col_ty);
        this.dbName = StringLoader.getDecodedString(context, R.string.database_string_name);
        this.tableName = StringLoader.getDecodedString(context, R.string.database_tbl_dls);
    }

    public static DbHelper getInstance(Context context) {
        if(instance == null) {
            // The application context is kept, so the long-lived helper holds no caller activity.
            // Once the instance exists, later calls ignore their context argument.
            instance = new DbHelper(context.getApplicationContext());
        }

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Columns are created in the order id, video id, title, path, date, type. The decoded
        // fragment after each column name supplies the rest of its definition.
        db.execSQL(StringLoader.getDecodedString(this.context, R.string.db_create_table) + this.tableName + StringLoader.getDecodedString(this.context, R.string.db_parantez_ac) + this.colId + StringLoader.getDecodedString(this.context, R.string.db_integer_primary_key_autoincrement) + this.colVideoId + StringLoader.getDecodedString(this.context, R.string.db_text_not_null) + this.colTitle + StringLoader.getDecodedString(this.context, R.string.db_string_text_space) + StringLoader.getDecodedString(this.context, R.string.db_not_null_virgul) + this.colPath + StringLoader.getDecodedString(this.context, R.string.db_string_text_not_null) + this.colDate + StringLoader.getDecodedString(this.context, R.string.db_string_integer_not_null) + this.colType + StringLoader.getDecodedString(this.context, R.string.db_string_intnotnll_kapa));
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // An upgrade drops the table and builds it again, so every stored row is lost rather than
        // migrated.
        sqLiteDatabase.execSQL(StringLoader.getDecodedString(this.context, R.string.db_drop_if_exists) + this.tableName);
        this.onCreate(sqLiteDatabase);
    }

    public long insertRecord(String videoId, String path, String title, int type) {
        ContentValues newRowValues = new ContentValues();
        newRowValues.put(this.colVideoId, videoId);
        newRowValues.put(this.colPath, path);
        newRowValues.put(this.colTitle, title);
        newRowValues.put(this.colType, type);
        // The date column is stamped with the current time in milliseconds since the epoch, so
        // callers never supply it.
        newRowValues.put(this.colDate, System.currentTimeMillis());
        SQLiteDatabase db = instance.getWritableDatabase();
        // Returns the new row id, or -1 if SQLiteDatabase.insert fails.
        return db.insert(this.tableName, null, newRowValues);
    }

    public boolean hasRecord(String query, int type) {
        SQLiteDatabase database = this.getReadableDatabase();
            String sql = StringLoader.getDecodedString(this.context, R.string.db_string_select_text) + this.colId + StringLoader.getDecodedString(this.context, R.string.db_string_001) + this.tableName + StringLoader.getDecodedString(this.context, R.string.db_string_002) + this.colVideoId + StringLoader.getDecodedString(this.context, R.string.db_String_002) + this.colType + StringLoader.getDecodedString(this.context, R.string.db_string_003);
            // The two bind arguments fill placeholders in the decoded SQL in order, video id first
            // and type second, so the fragments have to keep that order.
            Cursor cursor = database.rawQuery(sql, new String[]{query, String.valueOf(type)});
            // Any matching row counts, duplicates included.
            boolean exists = cursor.getCount() > 0;
            cursor.close();
            return exists;
    }

    public String findPath(String spName, int type) {
        String path = null;
        SQLiteDatabase database = this.getReadableDatabase();
        String[] columns = new String[]{this.colPath};
        // The selection matches both video id and type, and its values are bound from
        // selectionArgs in that order.
        String selection = this.colVideoId + StringLoader.getDecodedString(this.context, R.string.db_string_004) + this.colType + StringLoader.getDecodedString(this.context, R.string.db_string_005);
        String[] selectionArgs = new String[]{spName, String.valueOf(type)};
        Cursor cursor = database.query(this.tableName, columns, selection, selectionArgs, null, null, null);

        if(cursor != null) {
            try {
                // Keeps the path of the last matching row
                if(cursor.moveToFirst()) {
                    do {
                        path = cursor.getString(0);
                    } while (cursor.moveToNext());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return path;
    }

    public ArrayList<DownloadEntry> listByType(int downloadType) {
        ArrayList<DownloadEntry> downloadEntrys = new ArrayList<>();
        SQLiteDatabase database = instance.getReadableDatabase();
        // The order title, path, video id matches the DownloadEntry constructor's parameters,
        // which the getString indexes below rely on.
        String[] columns = new String[]{this.colTitle, this.colPath, this.colVideoId};
        String selection = this.colType + StringLoader.getDecodedString(this.context, R.string.db_string_005);
        String[] selectionArgs = new String[]{String.valueOf(downloadType)};
        // Rows are sorted by row id, in the direction set by the decoded fragment.
        String orderBy = this.colId + StringLoader.getDecodedString(this.context, R.string.db_string_007);
        Cursor cursor = database.query(this.tableName, columns, selection, selectionArgs, null, null, orderBy);

        if(cursor != null && cursor.moveToFirst()) {
            do {
                // A row that fails to convert is printed and skipped, so the list can be shorter
                // than the cursor.
                try {
                    downloadEntrys.add(new DownloadEntry(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } while (cursor.moveToNext());
        }

        if(cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return downloadEntrys;
    }

    public boolean deleteRecord(String videoId, int type) {
        boolean result;
        try {
            SQLiteDatabase database = instance.getWritableDatabase();
            String whereStr = this.colVideoId + StringLoader.getDecodedString(this.context, R.string.db_string_004) + this.colType + StringLoader.getDecodedString(this.context, R.string.db_string_005);
            database.delete(this.tableName, whereStr, new String[]{videoId, String.valueOf(type)});
            // True only means no exception was raised. It is also returned when no row matched and
            // nothing was deleted.
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }
}
