/*
 * Keeps the app's in-memory sticker package lists: a master list loaded from the local database
 * and three lists built from it, one for the keyboard and two for the shop sections. initialize
 * clears all lists, copies the bundled default package from assets to storage and starts a server
 * sync. When the sync ends, the local database is queried, valid packages replace the master list,
 * the other lists are rebuilt, and the listener and any caller callback are told. The getters
 * return the live lists themselves, so callers see later rebuilds in place.
 */
package com.ar.talrolor.util;

import android.content.Context;
import android.content.res.AssetManager;

import com.ar.Util;
import com.ar.db.TMDataConfig;
import com.ar.db.TMDataSchema;
import com.ar.db.TMService;
import com.ar.db.TMSticker;
import com.ar.db.TMStickerPackage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class StickerManager
{
	// layers:
	// 1. sStickerPackages is the data source of all sticker packages.
	// 2. sShowOnKeyboardStickerPackages is the data source for show on
	// keyboard sticker packages, which allows user to send the sticker on it.
	// 3. sFreeAvailableInShopStickerPackages and
	// sOnSellInShopStickerPackages are the data source for both showed sticker packages in
	// shop screen.

	private static final String sDefaultCopyAssetPackageName = "00000";
	private static String TAG = StickerManager.class.getSimpleName();

	/**
	 * Implemented by code that reacts to a rebuild; it receives the live master list and the
	 * keyboard list.
	 */
	public interface OnStickerChangedListener
	{
		void onStickerChanged(List<TMStickerPackage> accompanyStickerPackages, List<TMStickerPackage> keyboardSendableStickerPackages);
	}

	private static int sCopyAssetStatus = 0;	// 0: not started or list failed, 1: success, 2: already exist, 3: failed
	
	/**
	 * Status 2 counts as done because an earlier run left the package flag. Statuses 0 and 3 both
	 * mean the copy can't be relied on.
	 */
	public static boolean isCopyAssetDone()
	{
		return (sCopyAssetStatus == 1 || sCopyAssetStatus == 2);
	}

	/**
	 * Holds one listener; setting a new one replaces the old, and null turns notification off.
	 */
	static OnStickerChangedListener sStickerChangedListener;

	public static void setStickerChangedListener(OnStickerChangedListener listener)
	{
		sStickerChangedListener = listener;
	}
	
	final static ArrayList<TMStickerPackage> sStickerPackages = new ArrayList<TMStickerPackage>();
	final static ArrayList<TMStickerPackage> sShowOnKeyboardStickerPackages = new ArrayList<TMStickerPackage>();
	final static ArrayList<TMStickerPackage> sFreeAvailableInShopStickerPackages = new ArrayList<TMStickerPackage>();
	final static ArrayList<TMStickerPackage> sOnSellInShopStickerPackages = new ArrayList<TMStickerPackage>();

	public static void initialize(Context context)
	{
		if (sStickerPackages.size() > 0)
			sStickerPackages.clear();
		if (sShowOnKeyboardStickerPackages.size() > 0)
			sShowOnKeyboardStickerPackages.clear();
		if (sFreeAvailableInShopStickerPackages.size() > 0)
			sFreeAvailableInShopStickerPackages.clear();
		if (sOnSellInShopStickerPackages.size() > 0)
			sOnSellInShopStickerPackages.clear();

		// The copy runs synchronously on the caller's thread before the sync starts, so the status
		// is already set when sync results are classified.
		copyAsset(context);

		// No callback here, so the results arrive only through the listener.
		syncFromServerInBackground(null);
	}

	private static void copyAsset(Context context)
	{
		// The asset folder, its destination under the sticker storage folder, and a package-level
		// flag file whose existence marks a finished copy.
		String assetPath = "stickers" + "/" + sDefaultCopyAssetPackageName;
		String copiedPath = TMDataConfig.SD_FOLDER_STICKERS + sDefaultCopyAssetPackageName;
		String copiedCompleteFlagPath = TMDataConfig.SD_FOLDER_STICKERS + sDefaultCopyAssetPackageName + "/" + sDefaultCopyAssetPackageName + ".f";

		final AssetManager assetManager = context.getAssets();

		try
		{
			// The asset list is read before the flag check, so a listing failure sets status 0
			// even when an earlier copy had finished.
			String[] files = assetManager.list(assetPath);

			File completeFlag = new File(copiedCompleteFlagPath);
			if (completeFlag.exists())
			{
				sCopyAssetStatus = 2;
				return;
			}

			File outputFolder = new File(copiedPath);
			// mkdirs returns false when the folder already exists, so only a false result with no
			// directory there counts as failure.
			boolean successed = outputFolder.mkdirs();
			if (!successed && !outputFolder.isDirectory())
			{
				sCopyAssetStatus = 3;
				return;
			}

			for (String filename : files)
			{
				try
				{
					final File outputFile = new File(copiedPath, filename);
					final OutputStream out = new FileOutputStream(outputFile);
					final InputStream in = assetManager.open(assetPath + "/" + filename);
					copyFile(in, out);
					in.close();
					out.flush();
					out.close();

					// Each copied file also gets an empty flag file named after it with .f
					// appended.
					createCompleteFlag(copiedPath + "/" + filename + ".f");

				} catch (IOException e)
				{
					// Failed to copy asset file, don't copy rest file.
					Util.TMLogger.LogE("tag", "Failed to copy asset file: " + filename + ", exception : " + e);
					// Stops at the first failing file and leaves the earlier files and their flags
					// in place. No package flag is written, so the next run copies everything
					// again.
					sCopyAssetStatus = 3;
					return;
				}
			}
			// The status is set to success before the package flag is written. If writing the flag
			// fails it is only logged, and the next run copies again.
			sCopyAssetStatus = 1;
			createCompleteFlag(copiedCompleteFlagPath);
		} catch (IOException e)
		{
			Util.TMLogger.LogE("tag", "Failed to get asset file list." + e);
			sCopyAssetStatus = 0;
		}
	}

	/**
	 * Creates an empty marker file. createNewFile returning false for an existing file is ignored,
	 * and IO failures are only logged.
	 */
	private static void createCompleteFlag(String outputFilename)
	{
		File flag = new File(outputFilename);
		try
		{
			flag.createNewFile();
		} catch (IOException e)
		{
			Util.TMLogger.LogE(TAG, "Failed to create complete flag : " + e);
		}
	}

	private static void copyFile(InputStream in, OutputStream out) throws IOException
	{
		// Copies in 1024-byte chunks until read returns -1, writing only the count actually read;
		// a final 300-byte chunk writes 300 bytes.
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, read);
		}
	}

	public static void syncFromServerInBackground(final TMService.ITmCallback<Boolean> callback)
	{
		TMSticker.sync(new TMService.ITmCallback<Boolean>()
		{
			@Override
			public void onPreExecute()
			{
				if (callback != null)
					callback.onPreExecute();
			}

			@Override
			public void onProgress(Long progress)
			{

			}

			@Override
			public void onComplete(Boolean ret, String errorMessage)
			{
				// The local query runs whether or not the sync succeeded, so the lists are rebuilt
				// from whatever the database holds. The caller's callback is completed by that
				// query, not here, and ret is used only for logging.
				queryFromLocalDb(callback);
				if (!ret)
				{
					Util.TMLogger.LogE(TAG, errorMessage);
				}
			}
		});
	}

	private static void queryFromLocalDb(final TMService.ITmCallback<Boolean> callback)
	{
		TMSticker.query(null, null, null, null, new TMService.ITmCallback<List<TMStickerPackage>>()
		{
			@Override
			public void onPreExecute()
			{

			}

			@Override
			public void onProgress(Long progress)
			{

			}

			@Override
			public void onComplete(List<TMStickerPackage> ret, String errorMessage)
			{
				// A null result leaves every list as it was and reports failure.
				if (ret == null)
				{
					Util.TMLogger.LogE(TAG, errorMessage);
					if (callback != null)
						callback.onComplete(false, errorMessage);
				} else
				{
					// The master list is replaced only after a non-null result, and the other
					// lists are then rebuilt from it.
					sStickerPackages.clear();
					// keep only valid sticker packages
					for (TMStickerPackage p : ret)
					{
						if (p.checkDataValid())
							sStickerPackages.add(p);
					}
					classifyStickerPackages();
					// Runs after classification, so the lookup sees the new master list.
					markAssetPackageAsDownloaded();
					if (callback != null)
						callback.onComplete(true, errorMessage);
				}
			}
		});
	}

	/**
	 * When the bundled package was copied or was already present, finds it in the master list by
	 * its key and passes it to TMSticker.downloadStickerPackage with no callback. No
	 * reclassification follows here.
	 */
	public static void markAssetPackageAsDownloaded()
	{
		if (isCopyAssetDone())
		{
			TMStickerPackage p = getStickerPackageFromAll(sDefaultCopyAssetPackageName);
			if (p != null)
				TMSticker.downloadStickerPackage(p, null);
		}
	}

	/**
	 * Rebuilds the keyboard and shop lists in place from the master list, then tells the listener
	 * with the live master and keyboard lists. A package can be on the keyboard and in a shop list
	 * at the same time, and each shop package goes to exactly one shop list according to isFree.
	 */
	public static void classifyStickerPackages()
	{
		sShowOnKeyboardStickerPackages.clear();

		for (TMStickerPackage sp : sStickerPackages)
		{
			// Any one of downloaded, default or sendable is enough for a package to appear on the
			// keyboard.
			if (sp.isDownloaded() || sp.isDefaultPackage() || sp.isSendable())
				sShowOnKeyboardStickerPackages.add(sp);
		}

		sFreeAvailableInShopStickerPackages.clear();
		sOnSellInShopStickerPackages.clear();

		for (TMStickerPackage sp : sStickerPackages)
		{
			if (sp.isAvailableInShop())
			{
				if (sp.isFree())
					sFreeAvailableInShopStickerPackages.add(sp);
				else
					sOnSellInShopStickerPackages.add(sp);
			}
		}
		if (sStickerChangedListener != null)
		{
			sStickerChangedListener.onStickerChanged(getAllStickerPackages(), getOnKeyboardStickerPackages());
		}
	}

	/**
	 * The live list, not a copy; it changes in place on each query and classification.
	 */
	public static List<TMStickerPackage> getAllStickerPackages()
	{
		return sStickerPackages;
	}

	public static List<TMStickerPackage> getShopFreeAvailableStickerPackages()
	{
		return sFreeAvailableInShopStickerPackages;
	}

	public static List<TMStickerPackage> getOnKeyboardStickerPackages()
	{
		return sShowOnKeyboardStickerPackages;
	}

	public static List<TMStickerPackage> getShopOnSaleStickerPackages()
	{
		return sOnSellInShopStickerPackages;
	}

	/**
	 * Indexes the keyboard list; an index out of range throws from ArrayList.get.
	 */
	public static TMStickerPackage getKeyboardSendableStickerPackage(int index)
	{
		return sShowOnKeyboardStickerPackages.get(index);
	}

	/**
	 * Call after a package's flags change so the rebuilt lists and the listener catch up.
	 */
	public static void updateStickerPackageStatus()
	{
		classifyStickerPackages();
	}

	public static int getKeyboardSendableStickerPackageCount()
	{
		return sShowOnKeyboardStickerPackages.size();
	}

	/**
	 * Linear search; returns the first package whose key matches, or null.
	 */
	public static TMStickerPackage getStickerPackageFromKeyboardSendable(String key)
	{
		TMStickerPackage tmsp = null;
		for (TMStickerPackage p : sShowOnKeyboardStickerPackages)
			if (p.sameKey(key))
			{
				tmsp = p;
				break;
			}
		return tmsp;
	}

	public static TMStickerPackage getStickerPackageFromAll(String key)
	{
		TMStickerPackage tmsp = null;
		for (TMStickerPackage p : sStickerPackages)
			if (p.sameKey(key))
			{
				tmsp = p;
				break;
			}
		return tmsp;
	}

	/**
	 * Returns null for the schema's default comment-sticker key without searching. Otherwise it
	 * asks each package in master-list order and returns the first sticker found, or null. A null
	 * key throws.
	 */
	public static TMSticker getSticker(String key)
	{
		if (key.equalsIgnoreCase(TMDataSchema.COMMENT_STICKER_KEY_DEFAULT_VALUE))
			return null;
		TMSticker s = null;
		for (TMStickerPackage p : sStickerPackages)
		{
			s = p.getSticker(key);
			if (s != null)
				break;
		}
		return s;
	}

	public static boolean addRecentSticker(TMSticker recent)
	{
		return false;
	}

}
