/*
 * Merges concurrent download requests for the same sticker, keyed by its unique key, into one
 * TMSticker download. The first request registers a relay callback in one map and starts the
 * download, and later requests for a key still in that map only join the per-key list of caller
 * callbacks. The relay passes each pre-execute, progress and completion event on to every listed
 * caller. On completion it empties the list and drops the relay, so the next request starts a
 * fresh download. Both maps are plain static HashMaps used with no locking.
 */
package com.ar.talrolor.util;

import com.ar.db.TMService;
import com.ar.db.TMSticker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StickerDownloadManager
{
	/**
	 * A key is present only while its download is running, and that presence is what makes a
	 * request join rather than start a download.
	 */
	private static Map<String, TMService.ITmCallback<Boolean>> sStickerManagerDownloadCallbacks = new HashMap<String, TMService.ITmCallback<Boolean>>();
	/**
	 * Callers waiting on each key, in request order. After completion the list object stays in the
	 * map and is only emptied.
	 */
	private static Map<String, List<TMService.ITmCallback<Boolean>>> sUserDownloadCallbacks = new HashMap<String, List<TMService.ITmCallback<Boolean>>>();

	public static void downloadSticker(final TMSticker sticker, TMService.ITmCallback<Boolean> callback)
	{
		if (sStickerManagerDownloadCallbacks.containsKey(sticker.getUniqueKey()))
		{
			addUserDownloadCallback(sticker, callback);
			// A joining caller is sent onPreExecute directly because the relay already fired that
			// event before this caller was listed. From here on it gets only progress and
			// completion.
			callback.onPreExecute();
		} else
		{
			// Listed before the download starts, so the relay's first onPreExecute reaches this
			// caller.
			addUserDownloadCallback(sticker, callback);
			TMService.ITmCallback<Boolean> stickerManagerDownloadCallback = new TMService.ITmCallback<Boolean>()
			{
				@Override
				public void onPreExecute()
				{
					notifyAllUserOnPreExecute(sticker);
				}

				@Override
				public void onProgress(Long progress)
				{
					notifyAllUserOnProgress(sticker, progress);
				}

				@Override
				public void onComplete(Boolean ret, String errorMessage)
				{
					// Callers are notified first, then the list is emptied and the key released,
					// so a later request for this sticker starts a new download instead of joining
					// a finished one.
					notifyAllUserOnComplete(sticker, ret, errorMessage);
					removeAllUserDownloadCallback(sticker);
					sStickerManagerDownloadCallbacks.remove(sticker.getUniqueKey());
				}
			};
			sStickerManagerDownloadCallbacks.put(sticker.getUniqueKey(), stickerManagerDownloadCallback);
			TMSticker.downloadSticker(sticker, stickerManagerDownloadCallback);
		}
	}

	private static void addUserDownloadCallback(TMSticker sticker, TMService.ITmCallback<Boolean> userCallback)
	{
		List<TMService.ITmCallback<Boolean>> userCallbackList = null;
		if (sUserDownloadCallbacks.containsKey(sticker.getUniqueKey()))
		{
			userCallbackList = sUserDownloadCallbacks.get(sticker.getUniqueKey());
		} else
		{
			userCallbackList = new ArrayList<TMService.ITmCallback<Boolean>>();
			sUserDownloadCallbacks.put(sticker.getUniqueKey(), userCallbackList);
		}
		userCallbackList.add(userCallback);
	}

	private static void removeAllUserDownloadCallback(TMSticker sticker)
	{
		List<TMService.ITmCallback<Boolean>> userCallbackList = sUserDownloadCallbacks.get(sticker.getUniqueKey());
		if (userCallbackList != null)
		{
			userCallbackList.clear();
		}
	}

	private static void notifyAllUserOnPreExecute(TMSticker sticker)
	{
		List<TMService.ITmCallback<Boolean>> userCallbackList = sUserDownloadCallbacks.get(sticker.getUniqueKey());
		if (userCallbackList != null)
		{
			for (TMService.ITmCallback<Boolean> callback : userCallbackList)
				callback.onPreExecute();
		}
	}

	private static void notifyAllUserOnProgress(TMSticker sticker, long progress)
	{
		List<TMService.ITmCallback<Boolean>> userCallbackList = sUserDownloadCallbacks.get(sticker.getUniqueKey());
		if (userCallbackList != null)
		{
			for (TMService.ITmCallback<Boolean> callback : userCallbackList)
				callback.onProgress(progress);
		}
	}

	private static void notifyAllUserOnComplete(TMSticker sticker, Boolean ret, String errorMessage)
	{
		List<TMService.ITmCallback<Boolean>> userCallbackList = sUserDownloadCallbacks.get(sticker.getUniqueKey());
		if (userCallbackList != null)
		{
			for (TMService.ITmCallback<Boolean> callback : userCallbackList)
				callback.onComplete(ret, errorMessage);
		}
	}
}
