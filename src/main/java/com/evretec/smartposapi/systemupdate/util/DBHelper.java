/*
 * Maps plain classes to SQLite tables by reflection: the table is the lowercased simple class
 * name, and the int field id is the autoincrement key. Each instance is bound to one row class
 * through type, and every DAO builds its own instance over mtms.db at schema version 1. save
 * writes the inserted id back into the row, and update and delete read that id to find the row, so
 * a row must come from save or query before it can be updated or deleted.
 */
package com.evretec.smartposapi.systemupdate.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * The update database: one table per kept class (strategy, appinfo, resultlog), an integer id
 * and a text column for each of the class's String fields. The DAOs go through save, update,
 * delete and query here.
 */
public class DBHelper<T> extends SQLiteOpenHelper {
	/**
	 * onCreate creates the tables for all these classes at once, whichever DAO opens the database
	 * first. A class missing from this list gets no table.
	 */
	private static final Class<?>[] TABLES = {Strategy.class, AppInfo.class, ResultLog.class};
	private final Class<T> type;

	public DBHelper(Context context, Class<T> type) {
		super(context, "mtms.db", null, 1);
		this.type = type;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (Class<?> c : TABLES) {
			StringBuilder sql = new StringBuilder("CREATE TABLE " + table(c) + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
			for (Field f : columns(c)) {
				sql.append(", ").append(f.getName()).append(" TEXT");
			}
			db.execSQL(sql.append(")").toString());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private static String table(Class<?> c) {
		return c.getSimpleName().toLowerCase();
	}

	private static List<Field> columns(Class<?> c) {
		List<Field> list = new ArrayList<Field>();
		for (Field f : c.getDeclaredFields()) {
			// Only String fields become columns; fields of other types, apart from id, are not
			// stored.
			if (f.getType() == String.class && !Modifier.isStatic(f.getModifiers())) {
				f.setAccessible(true);
				list.add(f);
			}
		}
		return list;
	}

	private ContentValues values(T row) throws IllegalAccessException {
		ContentValues values = new ContentValues();
		for (Field f : columns(type)) {
			values.put(f.getName(), (String) f.get(row));
		}
		return values;
	}

	private static int id(Object row) throws Exception {
		Field f = row.getClass().getDeclaredField("id");
		f.setAccessible(true);
		return f.getInt(row);
	}

	public synchronized boolean save(T row) {
		try {
			long id = getWritableDatabase().insert(table(type), null, values(row));
			Field f = type.getDeclaredField("id");
			f.setAccessible(true);
			// insert returns -1 on failure; that value is still written into id before false is
			// returned.
			f.setInt(row, (int) id);
			return id != -1;
		} catch (Exception e) {
			return false;
		}
	}

	public synchronized boolean update(T row) {
		try {
			// Rows are matched by id. AUTOINCREMENT keys start at 1, so a row that was never saved
			// (id 0) updates nothing and returns false.
			return getWritableDatabase().update(table(type), values(row), "id=?",
					new String[]{String.valueOf(id(row))}) > 0;
		} catch (Exception e) {
			return false;
		}
	}

	public synchronized boolean delete(T row) {
		try {
			return getWritableDatabase().delete(table(type), "id=?", new String[]{String.valueOf(id(row))}) > 0;
		} catch (Exception e) {
			return false;
		}
	}

	/** Rows matching where (with ? for each arg), oldest first; where may be null for all. */
	public synchronized List<T> query(String where, String... args) {
		List<T> list = new ArrayList<T>();
		// Ordering by id makes element 0 the oldest row, which the DAOs rely on for their
		// single-row lookups.
		Cursor cursor = getReadableDatabase().query(table(type), null, where, args, null, null, "id");
		try {
			while (cursor.moveToNext()) {
				T row = type.newInstance();
				Field idField = type.getDeclaredField("id");
				idField.setAccessible(true);
				idField.setInt(row, cursor.getInt(cursor.getColumnIndex("id")));
				for (Field f : columns(type)) {
					f.set(row, cursor.getString(cursor.getColumnIndex(f.getName())));
				}
				list.add(row);
			}
		} catch (Exception e) {
			// A reflection failure is rethrown unchecked instead of returning a partial list; the
			// finally block still closes the cursor.
			throw new RuntimeException(e);
		} finally {
			cursor.close();
		}
		return list;
	}
}
