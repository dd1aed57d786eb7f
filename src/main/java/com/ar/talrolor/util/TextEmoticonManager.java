/*
 * Serves a combined list of text emoticons for a picker, with recently used entries first and then
 * the full catalog parsed from a string-array resource. Recents are kept in memory, most recent
 * first and capped at six, and are saved to a private SharedPreferences file as indexed value and
 * class keys. initialize must run before recents are loaded, saved or added, and the catalog loads
 * on the first getTextEmoticons call. Positions given to getTextEmoticon index the recents first
 * and then the catalog.
 */
package com.ar.talrolor.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.galrono.R;

import java.util.ArrayList;
import java.util.List;

public class TextEmoticonManager
{
	public static final String NAME = "TEXT_EMOTICON_PREFERENCE";

	public static final String RECENT_TEXT_EMOTICONS_NAME = "RECENT_TEXT_EMOTICON";
	public static final String RECENT_TEXT_EMOTICONS_CLASS_NAME = "RECENT_TEXT_EMOTICON_CLASS";
	private static final int MAX_RECENTLY_USED_COUNT = 6;

	static SharedPreferences sTextEmoticonPreferences = null;
	
	/**
	 * The category label given to every recent entry, read from a string resource at initialize.
	 */
	private static String sRecentTextEmoticonClass;
	private static List<TextEmoticon> sTextEmoticons;
	private static List<TextEmoticon> sRecentTextEmoticons;

	public static void initialize(Context context)
	{
		sRecentTextEmoticonClass = context.getResources().getString(R.string.emoticon_recent);
		sRecentTextEmoticons = new ArrayList<TextEmoticon>();
		sTextEmoticonPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		loadRecentTextEmoticon();
	}

	/**
	 * Builds the key for one slot; index 2 gives RECENT_TEXT_EMOTICON_2.
	 */
	public static String getShareKey(int index)
	{
		return RECENT_TEXT_EMOTICONS_NAME + "_" + index;
	}
	
	public static String getShareKeyForClass(int index)
	{
		return RECENT_TEXT_EMOTICONS_CLASS_NAME + "_" + index;
	}

	public static void loadRecentTextEmoticon()
	{
		ArrayList<String> returnValues = new ArrayList<String>();
		ArrayList<String> returnValuesClass = new ArrayList<String>();
		for (int i = 0; i < MAX_RECENTLY_USED_COUNT; i++)
		{
			// Empty strings are skipped in each list separately, so the value list and the class
			// list each close their own gaps.
			String value = sTextEmoticonPreferences.getString(getShareKey(i), "");
			if (value.length() > 0)
				returnValues.add(value);
			
			String valueClass = sTextEmoticonPreferences.getString(getShareKeyForClass(i), "");
			if (valueClass.length() > 0)
				returnValuesClass.add(valueClass);
		}
		if (sRecentTextEmoticons == null)
			sRecentTextEmoticons = new ArrayList<TextEmoticon>();
		else
			sRecentTextEmoticons.clear();
		
		// Only as many entries as the shorter list are rebuilt; 4 values and 3 classes give 3
		// recents.
		int Max = Math.min(returnValues.size(), returnValuesClass.size());
		for (int i = 0; i < Max; i++)
			sRecentTextEmoticons.add(new TextEmoticon(sRecentTextEmoticonClass, returnValuesClass.get(i), returnValues.get(i)));
	}

	/**
	 * Writes slots 0 up to the smaller of the list size and six. With an empty list only an empty
	 * commit happens, and the stored slots stay as they were.
	 */
	public static void saveRecentTextEmoticon()
	{
		SharedPreferences.Editor editor = sTextEmoticonPreferences.edit();
		ArrayList<String> writeValue = new ArrayList<String>();
		ArrayList<String> writeValueClass = new ArrayList<String>();
		for (TextEmoticon e : sRecentTextEmoticons)
		{
			writeValue.add(e.toString());
			writeValueClass.add(e.getRecordClass());
		}
		if (writeValue.size() > 0)
		{
			int MaxCounts = Math.min(writeValue.size(), MAX_RECENTLY_USED_COUNT);
			MaxCounts = Math.min(writeValueClass.size(), MaxCounts);
			for (int i = 0; i < MaxCounts; i++)
			{
				editor.putString(getShareKey(i), writeValue.get(i));
				editor.putString(getShareKeyForClass(i), writeValueClass.get(i));
			}
		}
		editor.commit();
	}
	
	/**
	 * Removes the stored slots only; the in-memory recent list is left unchanged.
	 */
	public static void clearRecentTextEmoticonCache()
	{
		SharedPreferences.Editor editor = sTextEmoticonPreferences.edit();
		for (int i = 0; i < MAX_RECENTLY_USED_COUNT; i++)
		{
			editor.remove(getShareKey(i));
			editor.remove(getShareKeyForClass(i));
		}
		editor.commit();
	}

	public static List<TextEmoticon> getTextEmoticons(Context context)
	{
		if (sTextEmoticons == null)
		{
			sTextEmoticons = loadTextEmoticons(context, R.array.text_emoticons);
		}
		return sTextEmoticons;
	}
	
	/**
	 * With 2 recents, positions 0 and 1 return recents, position 2 returns catalog entry 0, and a
	 * position past the end returns null. The assert is checked only when assertions are enabled,
	 * so a null catalog throws NullPointerException in the else branch.
	 */
	public static TextEmoticon getTextEmoticon(int position)
	{
		assert(sTextEmoticons != null && sRecentTextEmoticons != null);
		TextEmoticon emoticon;
		if (position < sRecentTextEmoticons.size())
		{
			emoticon = sRecentTextEmoticons.get(position);
		}
		else
		{
			position -= sRecentTextEmoticons.size();
			if (position >= sTextEmoticons.size())
				emoticon = null;
			else
				emoticon = sTextEmoticons.get(position);
		}
		return emoticon;
	}
	
	public static int getCount()
	{
		// Zero until both initialize and getTextEmoticons have run.
		if (sTextEmoticons == null || sRecentTextEmoticons == null)
			return 0;
		return sTextEmoticons.size() + sRecentTextEmoticons.size();
	}
	
	/**
	 * Copies the emoticon under the recent category and removes any entry with the same string,
	 * ignoring case. It then inserts the copy at the front and trims the list to six, so adding a
	 * seventh distinct emoticon drops the oldest. Changes stay in memory until
	 * saveRecentTextEmoticon runs.
	 */
	public static synchronized boolean addRecentTextEmoticon(TextEmoticon recently)
	{
		TextEmoticon recentForAdd = new TextEmoticon(sRecentTextEmoticonClass, recently.getRecordClass(), recently.getValue());
		// if recently exists in sRecentTextEmoticons already
		for (TextEmoticon e : sRecentTextEmoticons)
		{
			if (e.toString().equalsIgnoreCase(recently.toString()))
			{
				// Breaking right after the removal keeps the loop from going on over the changed
				// list.
				sRecentTextEmoticons.remove(e);
				break;
			}
		}
		sRecentTextEmoticons.add(0, recentForAdd);
		if (sRecentTextEmoticons.size() > MAX_RECENTLY_USED_COUNT)
			sRecentTextEmoticons.remove(sRecentTextEmoticons.size() - 1);
		return true;
	}
	
	/**
	 * Expects a start marker, the section count and the total count, then for each section a
	 * section_start marker, its item count, classification, record class and that many emoticon
	 * strings. A section with count 2 takes six entries and moves i forward by 6.
	 */
	private static List<TextEmoticon> loadTextEmoticons(Context context, int resource)
	{
		List<TextEmoticon> textEmoticons = new ArrayList<TextEmoticon>();
		String[] raw = context.getResources().getStringArray(resource);
		assert(raw != null);
		assert(raw.length >= 3);
		assert(raw[0].equalsIgnoreCase("text_emoticons_start"));
		
		int sectionCounts = Integer.parseInt(raw[1]);
		int emoticonsCounts = Integer.parseInt(raw[2]);
		
		int emoticons = 0, i = 3;
		for (int section = 0; section < sectionCounts; ++section)
		{
			assert(raw[i].equalsIgnoreCase("section_start"));
			int count = Integer.parseInt(raw[i + 1]);
			String classification = raw[i + 2];
			String recordClass = raw[i + 3];
			i += 4;
			for (int j = 0; j < count; ++j)
			{
				TextEmoticon e = new TextEmoticon(classification, recordClass, raw[i]);
				textEmoticons.add(e);
				++i;
			}
			emoticons += count;
		}
		
		// Checked only when assertions are enabled; otherwise a mismatched total goes unnoticed.
		assert(emoticons == emoticonsCounts);
		
		return textEmoticons;
	}
}
