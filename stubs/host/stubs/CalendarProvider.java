/*
 * Stand-in for the phone's calendar provider (CalendarContract's authority), which is a part of the
 * phone that Robolectric does not have: a ContentProvider on SQLite with the calendars and events
 * tables and the columns the app reads and writes. It takes the app's selections as the SQL they
 * are, and answers query, insert, update and delete for real. install() registers it under
 * Robolectric with one calendar account, as a phone would have.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import java.util.Arrays;

import org.robolectric.Robolectric;

public class CalendarProvider extends ContentProvider {
	private static final int CALENDARS = 1;
	private static final int EVENTS = 2;
	private static final int EVENT_ID = 3;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		MATCHER.addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS);
		MATCHER.addURI(CalendarContract.AUTHORITY, "events", EVENTS);
		MATCHER.addURI(CalendarContract.AUTHORITY, "events/#", EVENT_ID);
	}

	private SQLiteOpenHelper helper;

	/** Registers the provider and adds one calendar whose display name is account. */
	public static CalendarProvider install(String account) {
		CalendarProvider provider = Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
		ContentValues calendar = new ContentValues();
		calendar.put(Calendars.ACCOUNT_NAME, account);
		calendar.put(Calendars.CALENDAR_DISPLAY_NAME, account);
		provider.insert(Calendars.CONTENT_URI, calendar);
		return provider;
	}

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, calendar_displayName TEXT)");
				db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT,"
						+ " description TEXT, dtstart INTEGER, dtend INTEGER, eventTimezone TEXT, customAppPackage TEXT, customAppUri TEXT)");
				db.execSQL("CREATE VIEW event_view AS SELECT events.*, calendars.calendar_displayName FROM events"
						+ " LEFT JOIN calendars ON calendars._id = events.calendar_id");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private static String table(Uri uri) {
		switch (MATCHER.match(uri)) {
		case CALENDARS:
			return "calendars";
		case EVENTS:
		case EVENT_ID:
			return "events";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/** For events/#: the selection narrowed to that row, whose id is the last argument. */
	private static String where(Uri uri, String selection) {
		if (MATCHER.match(uri) != EVENT_ID) {
			return selection;
		}
		String byId = Events._ID + " = ?";
		return selection == null ? byId : "(" + selection + ") AND " + byId;
	}

	private static String[] args(Uri uri, String[] selectionArgs) {
		if (MATCHER.match(uri) != EVENT_ID) {
			return selectionArgs;
		}
		String[] args = selectionArgs == null ? new String[1] : Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
		args[args.length - 1] = String.valueOf(ContentUris.parseId(uri));
		return args;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = table(uri).equals("events") ? "event_view" : "calendars";
		return helper.getReadableDatabase().query(table, projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, helper.getWritableDatabase().insertOrThrow(table(uri), null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().delete(table(uri), where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
