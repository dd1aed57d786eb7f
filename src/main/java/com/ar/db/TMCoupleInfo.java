/*
 * Holds one couple's pair id, status and memorial days, and moves them between three places: a
 * pair row fetched from the server (update), the profile SharedPreferences (saveToLocal,
 * getFromLocal, clearLocal) and the pair row on the server (save). mMemorialDays is the shared
 * state, and every read or write locks on it, so the background save and the main thread see a
 * consistent map. The days travel to the server and the preferences as one JSON string. A
 * registered observer hears about them on the main looper after an update that changed them and
 * after every successful save.
 */
package com.ar.db;

import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.os.Looper;

import com.ar.Util.TMLogger;
import com.ar.db.TMService.AsyncTaskResult;
import com.ar.db.TMService.ITmCallback;
import com.ar.db.TMService.ITmDataChangeObserver;
import com.ar.db.TMService.TMServerAsyncTask;
import com.parse.ParseException;
import com.parse.ParseObject;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * The couple's shared data, held by the server's pair row: its id, its status and the memorial
 * days. The memorial days are kept in "anniversary_day" as a JSON object of name to epoch
 * milliseconds; the key "first_day" is the day the couple got together.
 */
public class TMCoupleInfo {
	private static final String TAG = TMCoupleInfo.class.getSimpleName();

	/**
	 * Returned by getFirstDay when the map has no "first_day" entry; a stored value of -1 would
	 * also read as no first day.
	 */
	public static final long NO_FIRST_DAY = -1;
	static final String FIRST_DAY = "first_day";

	private String mId = "";
	private int mStatus = TMInvitation.STATUS_UNKNOWN;
	/**
	 * Insertion-ordered, so getMemorialDay lists the days in the order they were put, which after
	 * parsing is the order in which the JSON keys were iterated.
	 */
	private final LinkedHashMap<String, Long> mMemorialDays = new LinkedHashMap<String, Long>();
	/**
	 * volatile because notifyObserver reads it on the main looper while registerObserver may be
	 * called from another thread; only one observer is kept, and a new one replaces the old.
	 */
	private volatile ITmDataChangeObserver<Integer, List<Map.Entry<String, Long>>> mObserver = null;

	public TMCoupleInfo()
	{
	}

	public TMCoupleInfo(String id, String anniversaryDay, int status)
	{
		mId = id;
		mStatus = status;
		parseMemorialDays(anniversaryDay);
	}

	/**
	 * org's map is copied while holding only this object's lock, not org's.
	 */
	public void set(TMCoupleInfo org)
	{
		mId = org.mId;
		mStatus = org.mStatus;
		synchronized (mMemorialDays)
		{
			mMemorialDays.clear();
			mMemorialDays.putAll(org.mMemorialDays);
		}
	}

	public String getId()
	{
		return mId;
	}

	/** A pair whose status is STATUS_BREAKUP was ended by one of the two. */
	public boolean isBrokenUp()
	{
		return mStatus == TMInvitation.STATUS_BREAKUP;
	}

	public boolean hasFirstDay()
	{
		return getFirstDay() != NO_FIRST_DAY;
	}

	public long getFirstDay()
	{
		synchronized (mMemorialDays)
		{
			Long day = mMemorialDays.get(FIRST_DAY);
			// A missing entry maps to NO_FIRST_DAY instead of null, so callers never unbox a null.
			return day != null ? day : NO_FIRST_DAY;
		}
	}

	/** A copy of the memorial days, "first_day" included, in the order they were added. */
	public List<Map.Entry<String, Long>> getMemorialDay()
	{
		List<Map.Entry<String, Long>> days = new ArrayList<Map.Entry<String, Long>>();
		synchronized (mMemorialDays)
		{
			for (Map.Entry<String, Long> day : mMemorialDays.entrySet())
			{
				// Each entry is copied into an immutable pair, so callers cannot change the map,
				// and the list stays valid after the lock is released.
				days.add(new AbstractMap.SimpleImmutableEntry<String, Long>(day));
			}
		}
		return days;
	}

	public void setMemorialDay(String name, long day)
	{
		synchronized (mMemorialDays)
		{
			// Changes stay local until save writes them to the server; an existing name is
			// overwritten and keeps its position.
			mMemorialDays.put(name, day);
		}
	}

	public void deleteMemorialDay(String name)
	{
		synchronized (mMemorialDays)
		{
			mMemorialDays.remove(name);
		}
	}

	public void registerObserver(ITmDataChangeObserver<Integer, List<Map.Entry<String, Long>>> observer)
	{
		mObserver = observer;
	}

	/** Brings the pair row, and with it this couple info, up to date from the server. */
	public static void sync(ITmCallback<Boolean> callback)
	{
		TMUser.sync(callback);
	}

	/** Writes the memorial days to the pair row on the server, then keeps them locally. */
	public void save(ITmCallback<Boolean> callback)
	{
		// The task runs on TMService.sServerCommandExecutor2; callback.onPreExecute is called when
		// the task starts and onComplete when it ends.
		new SaveAsyncTask(TMService.sServerCommandExecutor2, callback).execute();
	}

	/** Takes the status and the memorial days of a pair row fetched from the server. */
	void update(ParseObject pairObj)
	{
		// The JSON text is compared before and after, so the observer hears only of a real change
		// to the days; a change of status alone notifies no one.
		String before = formatMemorialDays();
		mStatus = pairObj.getInt(TMDataSchema.PAIR_KEY.STATUS);
		// A missing or empty ANNIVERSARY_DAY clears all the days, first_day included.
		parseMemorialDays(pairObj.getString(TMDataSchema.PAIR_KEY.ANNIVERSARY_DAY));
		if (!before.equals(formatMemorialDays()))
		{
			notifyObserver();
		}
	}

	void saveToLocal()
	{
		Editor editor = TMService.sProfilePreferences.edit();
		editor.putString("pair_id", mId);
		editor.putInt("pair_status", mStatus);
		editor.putString("anniversary_day", formatMemorialDays());
		// commit writes synchronously and returns only after the preferences are stored.
		editor.commit();
	}

	void clearLocal()
	{
		Editor editor = TMService.sProfilePreferences.edit();
		editor.remove("pair_id");
		editor.remove("pair_status");
		editor.remove("anniversary_day");
		editor.commit();
	}

	/** Null when no pair was stored. */
	static TMCoupleInfo getFromLocal()
	{
		String id = TMService.sProfilePreferences.getString("pair_id", "");
		// An empty pair_id means no pair was saved, or clearLocal has removed it.
		if (id.length() == 0)
		{
			return null;
		}
		// If their keys are missing, the status falls back to STATUS_UNKNOWN and the days to none.
		return new TMCoupleInfo(id, TMService.sProfilePreferences.getString("anniversary_day", ""),
				TMService.sProfilePreferences.getInt("pair_status", TMInvitation.STATUS_UNKNOWN));
	}

	private void parseMemorialDays(String anniversaryDay)
	{
		synchronized (mMemorialDays)
		{
			// The map is cleared before parsing, so empty input leaves no days rather than the old
			// ones.
			mMemorialDays.clear();
			if (anniversaryDay == null || anniversaryDay.length() == 0)
			{
				return;
			}
			try
			{
				JSONObject json = new JSONObject(anniversaryDay);
				Iterator<String> keys = json.keys();
				while (keys.hasNext())
				{
					String key = keys.next();
					// getLong throws JSONException for a value that is not a number; any days read
					// before that key stay in the map.
					mMemorialDays.put(key, json.getLong(key));
				}
			}
			catch (JSONException e)
			{
				// The error is logged and swallowed, so the map keeps only the days parsed before
				// the failure.
				TMLogger.LogW(TAG, "Bad anniversary_day: " + anniversaryDay);
			}
		}
	}

	private String formatMemorialDays()
	{
		synchronized (mMemorialDays)
		{
			// e.g. a map holding first_day 1400000000000 gives {"first_day":1400000000000}, and an
			// empty map gives {}.
			return new JSONObject(mMemorialDays).toString();
		}
	}

	private void notifyObserver()
	{
		// Posted to the main looper so the observer can touch views; the list is built when the
		// runnable runs, so it shows the map at that moment.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				// Checked when the runnable runs, so an observer registered after the post is
				// still reached.
				if (mObserver != null)
				{
					mObserver.onChange(0, getMemorialDay());
				}
			}
		});
	}

	private class SaveAsyncTask extends TMServerAsyncTask<Void, Long>
	{
		ITmCallback<Boolean> mCallback;

		SaveAsyncTask(ExecutorService exe, ITmCallback<Boolean> callback)
		{
			super(exe);
			mCallback = callback;
		}

		@Override
		protected void onPreExecute()
		{
			mCallback.onPreExecute();
		}

		@Override
		protected AsyncTaskResult doInBackgroundInner(Void... params)
		{
			AsyncTaskResult ret = new AsyncTaskResult();
			// createWithoutData refers to the existing row by mId, so the save sends only the
			// ANNIVERSARY_DAY field of that row.
			ParseObject pairObject = ParseObject.createWithoutData(TMDataSchema.PAIR_TABLE_NAME, mId);
			pairObject.put(TMDataSchema.PAIR_KEY.ANNIVERSARY_DAY, formatMemorialDays());
			try
			{
				// The save blocks; the local copy and the observer are updated only after the
				// server has accepted it, so a failure leaves the preferences unchanged.
				pairObject.save();
				saveToLocal();
				notifyObserver();
			}
			catch (ParseException e)
			{
				TMLogger.LogD(TAG, e.toString());
				ret.setErrorMessage(e.toString());
			}
			return ret;
		}

		@Override
		protected void onPostExecute(AsyncTaskResult result)
		{
			mCallback.onComplete(result.isSucceed(), result.getErrorMessage());
		}
	}
}
