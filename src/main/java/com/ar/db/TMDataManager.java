/*
 * Keeps a local event database in step with a Parse table and with photos stored in the S3 bucket
 * "tm-event". The public instance methods start async tasks. Queries run on TMService's local
 * executor; insert, update, delete and sync run on its server executor. Insert and update upload
 * any photo to S3, save a Parse object, then write the local row. Delete sets a deleted flag on
 * Parse, then removes the local row and the photos. Sync pages through Parse rows changed since
 * the stored sync time, merges them locally, and posts changes to one static observer on the main
 * thread.
 */
package com.ar.db;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.ar.Util;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public class TMDataManager {
	private final static String sTag = TMDataManager.class.getSimpleName();
	
	/**
	 * A single observer slot shared by every instance; registering replaces whatever was there,
	 * and volatile lets the background sync threads see the latest value.
	 */
	private static volatile TMService.ITmDataChangeObserver<Integer, ContentValues> sDataChangeObserver = null;
	
	public static final int DATA_CHANGE_TYPE_ADD = 1;
	public static final int DATA_CHANGE_TYPE_MODIFY = 2;
	public static final int DATA_CHANGE_TYPE_DELETE = 3;
	public static final int DATA_CHANGE_TYPE_COMMENT_NEW = 4;
	
	public static void registerObserver(TMService.ITmDataChangeObserver<Integer, ContentValues> observer) {
		sDataChangeObserver = observer;
	}
	
	/**
	 * This clears the registered observer only when it is the one passed.
	 */
	public static void unregisterObserver(TMService.ITmDataChangeObserver<Integer, ContentValues> observer) {
		if (sDataChangeObserver == observer) sDataChangeObserver = null;
	}
	
	/**
	 * Called from background tasks, so delivery is moved to the main looper; nothing is queued
	 * when no observer is registered at call time.
	 */
	private static void notifyDataChange(final int type, final ContentValues data) {
		if (sDataChangeObserver != null) {
			Handler handler = new Handler(Looper.getMainLooper()); 
			handler.post(new Runnable(){  
				@Override
				public void run() {  
					// Checked again because the observer may be unregistered between posting and
					// running; the observer called is the one registered when the runnable runs.
					if (sDataChangeObserver != null) sDataChangeObserver.onChange(type, data);  
				}  
			});  
		}
	}
	
	/**
	 * Touches only the local row, with no server call and no observer notification.
	 */
	public static void setReadComment(String objectId, int num) {
		ContentValues values = new ContentValues();
		values.put("objectId", objectId);
		values.put("comment_read_num", num);
		TMService.sEventDb.update(values);
	}
	
	/**
	 * True when more than an hour has passed since the last successful sync, and always true
	 * before the first one, since the default 0 is far in the past. Math.abs also triggers when
	 * the clock moved back, e.g. a stamp two hours in the future gives 7200000 > 3600000.
	 */
	public static boolean needAutoSync() {
		long lastSyncTime = TMService.sDBPreferences.getLong("event_last_sync_trigger_time", 0);
		return (Math.abs(new Date().getTime() - lastSyncTime) > 3600*1000);
	}
	
	/**
	 * Written only after a fully successful sync, together with stampLastSyncTime; commit() writes
	 * synchronously on the calling worker thread.
	 */
	private static void stampLastSyncTriggerTime() {
		SharedPreferences.Editor editor = TMService.sDBPreferences.edit();
		editor.putLong("event_last_sync_trigger_time", new Date().getTime());
		editor.commit();
	}
	
	/**
	 * Stores the server-side updatedAt bound that the next sync uses as its exclusive lower bound;
	 * isFirstSync treats 0 as never synced.
	 */
	private static void stampLastSyncTime(long time) {
		SharedPreferences.Editor editor = TMService.sDBPreferences.edit();
		editor.putLong("event_last_sync_time", time);
		editor.commit();
	}
	
	/**
	 * The callback receives true only when every page, every merged row and the comment fetch all
	 * succeeded.
	 */
	public void syncData(TMService.ITmCallback<Boolean> callback) {
		new DbSyncAsyncTask(TMService.sServerCommandExecutor2, callback).execute();
	}
	
	public void query(String[] projection, String selection, String[] selectionArgs, String sortOrder,
			TMService.ITmCallback<List<ContentValues>> callback){
		// The four arguments are passed in the order that QueryAsyncTask.doInBackgroundInner casts
		// them back.
		new QueryAsyncTask(TMService.sLocalCommandExecutor, callback).execute(projection, selection, selectionArgs, sortOrder);
	}
	/**
	 * The callback receives the stored row as re-read after the server save, or null with an error
	 * message.
	 */
	public void insert(ContentValues values, TMService.ITmCallback<ContentValues> callback) {
		new InsertAsyncTask(TMService.sServerCommandExecutor2, callback).execute(values);
	}
	/**
	 * The callback receives true once the Parse row is flagged deleted, even if the S3 cleanup
	 * that follows fails.
	 */
	public void delete(String objectId, TMService.ITmCallback<Boolean> callback) {
		new DeleteAsyncTask(TMService.sServerCommandExecutor2, callback).execute(objectId);
	}
	public void update(ContentValues values, TMService.ITmCallback<ContentValues> callback) {
		new UpdateAsyncTask(TMService.sServerCommandExecutor2, callback).execute(values);
	}

	//---------------------------------------------------------------------------------------------
	// Helper functions
	//---------------------------------------------------------------------------------------------
	protected static void syncEventCommentInfoInternal(List<TMComment> cmtList) {
		// Several comments can belong to one event, so the ids are collected into a set first;
		// e.g. 5 comments spread over 2 events give 2 COMMENT_NEW notifications.
		if (cmtList != null && cmtList.size() > 0) {
			Set<String> eventIds = new HashSet<String>();
			for (TMComment cmt : cmtList) {
				eventIds.add(cmt.getEventId());
			}
			Util.TMLogger.LogD(sTag, String.format("Update %d comments in %d events", cmtList.size(), eventIds.size()));
			
			for (String eventId : eventIds) {
				ContentValues cv = TMService.sEventDb.query(eventId);
				notifyDataChange(DATA_CHANGE_TYPE_COMMENT_NEW, cv);
			}
		}
	}

	/**
	 * Merges one page of server rows into the local database by four cases: deleted with a local
	 * copy, kept with a local copy, new, or deleted with no local copy. Each row gets its own
	 * result, so one failed row does not stop the rest; ret ends up with the last failure's
	 * message.
	 */
	protected static void syncEventDataInternal(List<ContentValues> serverObjList, TMService.AsyncTaskResult ret) {
		List<TMNotification> notificationList = new ArrayList<TMNotification>(serverObjList.size());
		
		for (ContentValues serverObj : serverObjList){
			// Fresh per row, so a failed photo download on one row leaves the other rows' outcomes
			// unaffected.
			TMService.AsyncTaskResult tmpRet = new TMService.AsyncTaskResult();

			String objectId = serverObj.getAsString("objectId");
			Util.TMLogger.LogD(sTag, String.format("found one, processing: %s", objectId));

			// Requires updatedAt in every row; convert2LocalObj fills it from the Parse object's
			// timestamp.
			long serverUpdateAt = serverObj.getAsLong("updatedAt");

			boolean deleted = false;
			if (serverObj.containsKey("deleted")
					&& serverObj.getAsInteger("deleted") > 0) {
				deleted = true;
			}

			ContentValues localObj = TMService.sEventDb.query(objectId);
			if (localObj != null && deleted) {
				Util.TMLogger.LogD(sTag, "Sync the deleted data.");
				deleteLocalData(localObj);

				notifyDataChange(DATA_CHANGE_TYPE_DELETE, localObj);
				// The server row may lack a description (a photo moment without text), so the
				// notification takes the entry as kept here, dated by the delete.
				localObj.put("updatedAt", serverUpdateAt);
				notificationList.add(TMNotification.genFromEvent(TMNotification.NotificationType.DELETE_EVENT, localObj));
			} else if (localObj != null && !deleted) {//found one existed, check for update
				Util.TMLogger.LogD(sTag, "found one existed, check for update...");
				long localUpdateAt = localObj.getAsLong("updatedAt");
				// Strictly newer only: a row whose server time equals the local one is left as it
				// is.
				if (serverUpdateAt > localUpdateAt) {
					//get the newest data, update item
					updateLocalDataByServerData(localObj, serverObj, tmpRet);
					if (tmpRet.isSucceed()) {
						ContentValues newLocalObj = TMService.sEventDb.query(objectId);
						notifyDataChange(DATA_CHANGE_TYPE_MODIFY, newLocalObj);
						notificationList.add(TMNotification.genFromEvent(TMNotification.NotificationType.EDIT_EVENT, newLocalObj));
					}
				}
			} else if (localObj == null && !deleted) {//new one, add item
				Util.TMLogger.LogD(sTag, "found new item, need to sync and download");
				insertNewDataFromServer(serverObj, tmpRet);
				if (tmpRet.isSucceed()) {
					ContentValues newLocalObj = TMService.sEventDb.query(objectId);
					notifyDataChange(DATA_CHANGE_TYPE_ADD, newLocalObj);
					notificationList.add(TMNotification.genFromEvent(TMNotification.NotificationType.ADD_EVENT, newLocalObj));
				}
			} else {
				// Nothing is stored or notified for a row that was deleted before this device ever
				// saw it.
				Util.TMLogger.LogD(sTag,"not found in local but it was deleted");
			}
			
			if (!tmpRet.isSucceed()) {
				ret.setErrorMessage(tmpRet.getErrorMessage());
			}
		}
		
		
		// The stored sync time is written only after the whole sync, so during the first sync
		// every page skips this; the initial download of the full history raises no notifications.
		if (!isFirstSync()) {
			TMNotificationManager.insertNotification(notificationList);
		}
	}

	/**
	 * DbSyncAsyncTask never stores 0, so this is true only until the first successful sync.
	 */
	private static boolean isFirstSync() {
		long milliLastSyncTime = TMService.sDBPreferences
				.getLong("event_last_sync_time", 0);
		return milliLastSyncTime == 0;
	}
	
	private static boolean isMeCreated(ContentValues values) {
		String creator = values.getAsString("createdByUser");
		return (creator != null 
				&& creator.length() > 0
				&& TMUser.getCurrent().getId().compareTo(creator) == 0);
	}
	
	/**
	 * Replaces the photo only when the server's photo id differs from the local one; a missing
	 * server id counts as "" (photo removed). The old local file is deleted only after the new one
	 * has been downloaded, and the row is left unchanged when the download fails.
	 */
	private static void updateLocalDataByServerData(ContentValues localObj, ContentValues serverObj, TMService.AsyncTaskResult ret) {
		Util.TMLogger.LogD(sTag, "Update the local data");
		TMService.AsyncTaskResult tmpRet = new TMService.AsyncTaskResult();
		
		String localPhotoId = localObj.getAsString("photo_server_id");
		String localPhotoPath = localObj.getAsString("photo_path");
		String newPhotoId;
		if (serverObj.containsKey("photo_server_id")) {
			newPhotoId = serverObj.getAsString("photo_server_id");
		} else {
			newPhotoId = "";
		}
		
		Util.TMLogger.LogD(sTag, String.format("localPhotoId: %s  newPhotoId: %s", localPhotoId, newPhotoId));
		
		// Equal ids skip both the download and the file deletion and go straight to the row
		// update.
		if (localPhotoId.compareTo(newPhotoId) != 0) {
			if (newPhotoId.length() > 0) {
				// The new photo is fetched with the row; a failed download keeps the row as it was.
				downloadPhoto(serverObj, newPhotoId, tmpRet);
			}
			
			if (tmpRet.isSucceed()){
				// Writes the id back so that a server row with no photo id stores "" locally.
				serverObj.put("photo_server_id", newPhotoId);
				Util.TMLogger.LogD(sTag, "going to delete " + localPhotoPath);
				TMPhotoFile pf = new TMPhotoFile(localPhotoPath);
				pf.delete();
			} else {
				Util.TMLogger.LogD(sTag, "Failed, not to update local data");
				ret.setErrorMessage(tmpRet.getErrorMessage());
			}
		}
		
		// tmpRet still reports success when the ids matched or the photo change above went
		// through.
		if (tmpRet.isSucceed()) {
			TMService.sEventDb.update(serverObj);
		} else {
			Util.TMLogger.LogD(sTag, "Failed, not to update local data");
			ret.setErrorMessage(tmpRet.getErrorMessage());
		}
	}
	
	/**
	 * The row is inserted only after its photo is on disk, so a row with a photo id never lands
	 * locally without the file; a row without a photo is inserted directly.
	 */
	private static void insertNewDataFromServer(ContentValues serverObj, TMService.AsyncTaskResult ret) {
		TMService.AsyncTaskResult tmpRet = new TMService.AsyncTaskResult();
		
		Util.TMLogger.LogD(sTag, String.format("A new one, processing: %s", serverObj.toString()));
		String serverPhotoId = serverObj.getAsString("photo_server_id");
		if (serverPhotoId != null && serverPhotoId.length() > 0) {
			// The photo is fetched with the row; a failed download leaves the row for the next sync.
			downloadPhoto(serverObj, serverPhotoId, tmpRet);
		}
		
		if (tmpRet.isSucceed()) {
			// Marks the row as coming from the server, unlike rows written by uploadDataToServer
			// on a failed save.
			serverObj.put("sync_status", TMDataSchema.EVENT_VALUE.SYNCSTATUS_SERVER);
			TMService.sEventDb.insert(serverObj);
		} else {
			ret.setErrorMessage(tmpRet.getErrorMessage());
		}
	}
	
	/** Downloads a synced row's photo from S3 and points the row's photo_path at it. */
	private static void downloadPhoto(ContentValues serverObj, String photoId, TMService.AsyncTaskResult ret) {
		try {
			// photo_path takes whatever path downloadFileFromS3 returns for the target built from
			// the photo id; a failure is reported through ret, not thrown.
			serverObj.put("photo_path", TMService.downloadFileFromS3("tm-event", photoId,
					TMPhotoFile.getEventPhotoPathV2(photoId)));
		} catch (Exception e) {
			Util.TMLogger.LogD(sTag, "Failed to download the photo: " + e.toString());
			ret.setErrorMessage(e.toString());
		}
	}

	/**
	 * Runs before any local write. It uploads the photo to S3 when a non-empty photo_path is
	 * given, then saves the fields to Parse, and copies the server's objectId and timestamps back
	 * into values. On success or on a failed Parse save it also sets sync_status; an S3 failure
	 * stops before the Parse save.
	 */
	private static void uploadDataToServer(ContentValues values, TMService.AsyncTaskResult ret){
		TMUser me = TMUser.getCurrent();
		if (me == null) {
			ret.setErrorMessage("User data is empty");
			return;
		}
		
		// A photo_path key means the photo changed: a non-empty path is a new image to upload, an
		// empty one removes the photo.
		if (values.containsKey("photo_path")) {
			String path = values.getAsString("photo_path");
			if(path != null && path.length() > 0){
				try{
					String s3FileId = TMService.uploadImageToS3(values.getAsString("photo_path"),TMDataConfig.SD_FOLDER_PHOTO_V2,"tm-event",921600);
					values.put("photo_server_id", s3FileId);
					// photo_path is rewritten to the local path derived from the new S3 key, and
					// that is the path later stored in the local row.
					values.put("photo_path", TMPhotoFile.getEventPhotoPathV2(s3FileId));
					Util.TMLogger.LogD(sTag,"s3ObjectKey ="+ s3FileId);
				}catch(Exception e){
					Util.TMLogger.LogD(sTag,e.toString());
					e.printStackTrace();
					ret.setErrorMessage(e.toString());
				}
			} else {
				// An empty id is sent to Parse, so other devices see the photo as removed when
				// they sync.
				values.put("photo_server_id", "");
			}

		}
		
		if (ret.isSucceed()) {
			//Upload to parse
			Util.TMLogger.LogD("", "going to handle parse upload");
			// photo_path itself is never sent; convert2ServerObj sends only photo_server_id.
			ParseObject serverObj = convert2ServerObj(values);
			ParseHelper.setPermission(serverObj);
			// pair_fbid ties the row to the current user and their paired user; DbSyncAsyncTask
			// filters its query on the same value.
			serverObj.put("pair_fbid", TMDataSchema.genPair_FbID(me,me.getPairedUser()));
			try {
				serverObj.save();
			} catch (ParseException e) {
				Util.TMLogger.LogW(sTag, e.toString());
				ret.setErrorMessage(e.toString());
			}
			
			Util.TMLogger.LogD(sTag, "parse done");
			if (ret.isSucceed()) {
				// After save() the Parse object carries the objectId and timestamps given by the
				// server, and these overwrite the ones in values; InsertAsyncTask then uses that
				// objectId as the local key.
				updateLocalObj(serverObj, values);
				values.put("sync_status", TMDataSchema.EVENT_VALUE.SYNCSTATUS_SERVER);
			} else {
				values.put("sync_status", TMDataSchema.EVENT_VALUE.SYNCSTATUS_ONLYLOCAL);
			}
		}
	}
	
	/**
	 * Writes values as a new or existing local row. When an update changes the photo, the previous
	 * S3 object and local file are removed only after the row is written, so a failed write never
	 * leaves the row pointing at deleted files.
	 */
	private static void updateLocalData(Boolean isNewData, ContentValues values, TMService.AsyncTaskResult ret){
		String oldPhotoPath = null;
		String oldPhotoServerId = null;
		
		Util.TMLogger.LogD(sTag, "Going to prepare local data");
		if (values.containsKey("photo_path")) {
			
			// The old photo is read only for updates that carry a photo_path key; an insert has no
			// earlier photo.
			if (!isNewData) {
				String objectId = values.getAsString("objectId");
				ContentValues oldValues = TMService.sEventDb.query(objectId);
				if (oldValues != null) {
					if (oldValues.containsKey("photo_path")) {
						oldPhotoPath = oldValues.getAsString("photo_path");
					}
					if (oldValues.containsKey("photo_server_id")) {
						oldPhotoServerId = oldValues.getAsString("photo_server_id");
					}
				}
			}
			
			//to support remove image
			String newPhotoPath = values.getAsString("photo_path");
			// A null or empty path becomes "" in both photo columns, so the stored row shows no
			// photo.
			if(newPhotoPath == null || newPhotoPath.length() <= 0) {
				values.put("photo_server_id", "");
				values.put("photo_path", "");
			}
		}
		
		//Update the local database
		if (ret.isSucceed()) {
			if (isNewData) {
				TMService.sEventDb.insert(values);
			} else {
				TMService.sEventDb.update(values);
			}
			// Best-effort: a failed S3 delete is only logged and does not change ret.
			if(oldPhotoServerId != null && oldPhotoServerId.length()>0){
				try {
					TMService.deleteFileOnS3("tm-event", oldPhotoServerId);
				} catch(Exception e) {
					e.printStackTrace();
					Util.TMLogger.LogD(sTag, "Failed to delete S3 file: " + oldPhotoServerId);
				}
			}
			if (oldPhotoPath != null) {
				TMPhotoFile pf = new TMPhotoFile(oldPhotoPath);
				pf.delete();
			}
		}
	}
	
	//Deletes the local photo file and the local database row
	private static void deleteLocalData(ContentValues values) {
		// The file is removed before the row, and a row with an empty or missing path skips the
		// file step; the caller still holds values after the delete.
		Util.TMLogger.LogD(sTag, String.format("deleteLocalData: %s", values.toString()));
		String photoPath = values.getAsString("photo_path");
		if (photoPath != null && photoPath.length() > 0) {
			File file = new File(photoPath);
			Util.TMLogger.LogD(sTag, String.format("going to delete file: %s", file.getPath()));
			file.delete();
		}
		
		TMService.sEventDb.delete(values.getAsString("objectId"));
	}

	/**
	 * Builds a local row from a Parse object; only the fields the object contains are set.
	 */
	private static ContentValues convert2LocalObj(final ParseObject serverObj) {
		ContentValues values = new ContentValues();
		updateLocalObj(serverObj, values);
		return values;
	}
	
	/**
	 * Copies the Parse fields into localObj, turning dates into epoch milliseconds and roi numbers
	 * into floats. Keys the object lacks are left untouched in localObj, so an update with a
	 * partial object keeps the other existing values.
	 */
	private static void updateLocalObj(final ParseObject serverObj, final ContentValues localObj) {
		localObj.put("objectId", serverObj.getObjectId());
		java.util.Date createdAt = serverObj.getCreatedAt();
		if (createdAt != null) {
			localObj.put("createdAt", createdAt.getTime());
		}
		java.util.Date updatedAt = serverObj.getUpdatedAt();
		if (updatedAt != null) {
			localObj.put("updatedAt", updatedAt.getTime());
		}
		
		if (serverObj.containsKey("date")) {
			localObj.put("date", serverObj.getDate("date").getTime());
		}
		
		if (serverObj.containsKey("description")) {
			localObj.put("description", serverObj.getString("description"));
		}
		
		if (serverObj.containsKey("place")) {
			localObj.put("place", serverObj.getString("place"));
		}
		if (serverObj.containsKey("photo_server_id")) {
			localObj.put("photo_server_id", serverObj.getString("photo_server_id"));
		}
		if (serverObj.containsKey("createdByUser")) {
			localObj.put("createdByUser", serverObj.getString("createdByUser"));
		}
		
		if (serverObj.containsKey("type")) {
			localObj.put("type", serverObj.getInt("type"));
		}
		if (serverObj.containsKey("done")) {
			localObj.put("done", serverObj.getInt("done"));
		}
		if (serverObj.containsKey("text")) {
			localObj.put("text", serverObj.getString("text"));
		}
		if (serverObj.containsKey("roi_x")) {
			localObj.put("roi_x", serverObj.getNumber("roi_x").floatValue());
		}
		if (serverObj.containsKey("roi_y")) {
			localObj.put("roi_y", serverObj.getNumber("roi_y").floatValue());
		}
		if (serverObj.containsKey("roi_w")) {
			localObj.put("roi_w", serverObj.getNumber("roi_w").floatValue());
		}
		if (serverObj.containsKey("roi_h")) {
			localObj.put("roi_h", serverObj.getNumber("roi_h").floatValue());
		}
		if (serverObj.containsKey("deleted")) {
			localObj.put("deleted", serverObj.getInt("deleted"));
		}
	}
	
	/**
	 * Builds the Parse object that uploadDataToServer saves, carrying only the keys present in
	 * values. A partial update therefore changes only those fields on the server.
	 */
	private static ParseObject convert2ServerObj(final ContentValues values) {
		ParseObject prsobj = null;		
		// With an objectId the object refers to the existing server row, so save() updates it;
		// without one, save() creates a new row.
		if (values.containsKey("objectId")) {
			prsobj = ParseObject.createWithoutData(TMDataConfig.getEventDataTableName(), values.getAsString("objectId"));
		} else {
			prsobj = new ParseObject(TMDataConfig.getEventDataTableName());
		}
		
		if (values.containsKey("description")) {
			prsobj.put("description", values.getAsString("description"));
		}
		
		if (values.containsKey("place")) {
			prsobj.put("place", values.getAsString("place"));
		}
		
		if (values.containsKey("photo_server_id")) {
			prsobj.put("photo_server_id", values.getAsString("photo_server_id"));
		}
		
		if (values.containsKey("date")) {
			// date is held locally as epoch milliseconds and sent as a Date.
			prsobj.put("date", new Date(values.getAsLong("date")));
		}
		
		if (values.containsKey("type")) {
			prsobj.put("type", values.getAsInteger("type"));
		}
		
		if (values.containsKey("createdByUser")) {
			prsobj.put("createdByUser", values.getAsString("createdByUser"));
		}
		
		if (values.containsKey("deleted")) {
			prsobj.put("deleted", values.getAsInteger("deleted"));
		}
		
		if (values.containsKey("done")) {
			prsobj.put("done", values.getAsInteger("done"));
		}
		
		if (values.containsKey("text")) {
			prsobj.put("text", values.getAsString("text"));
		}
		
		if (values.containsKey("roi_x")) {
			prsobj.put("roi_x", values.getAsFloat("roi_x"));
		}
		
		if (values.containsKey("roi_y")) {
			prsobj.put("roi_y", values.getAsFloat("roi_y"));
		}
		
		if (values.containsKey("roi_w")) {
			prsobj.put("roi_w", values.getAsFloat("roi_w"));
		}
		
		if (values.containsKey("roi_h")) {
			prsobj.put("roi_h", values.getAsFloat("roi_h"));
		}
		
		return prsobj;
	}

	//---------------------------------------------------------------------------------------------
	// Helper classes
	//---------------------------------------------------------------------------------------------	
	private class QueryAsyncTask extends TMService.TMAsyncTask<Object, Long> {
		/**
		 * Results are kept in this field because the task result carries only status and message;
		 * onPostExecute hands the list to the callback.
		 */
		TMService.ITmCallback<List<ContentValues>> mCallback = null;
		List<ContentValues> mRetList = null;
		
		QueryAsyncTask(Executor executor, TMService.ITmCallback<List<ContentValues>> callback) {
			super(executor);
			mCallback = callback;
		}		
		
		protected void onPreExecute() {
			mCallback.onPreExecute();
		}
		
		@Override
		protected TMService.AsyncTaskResult doInBackgroundInner(Object... params) {
			Util.TMLogger.LogD(sTag, QueryAsyncTask.class.getSimpleName() + "::doInBackground()");
			Util.TMLogger.LogD(sTag, String.format("Thread: %d %s", Thread.currentThread().getId(), Thread.currentThread().getName()));
			String[] projection = (String[]) params[0];
			String selection = (String) params[1];
			String[] selectionArgs = (String[]) params[2];
			String sortOrder = (String) params[3];
			
			mRetList = TMService.sEventDb.query(projection, selection, selectionArgs, sortOrder);
			
			TMService.AsyncTaskResult ret = new TMService.AsyncTaskResult();
			// Only a null list is a failure; an empty list is a successful query with no matches.
			if (mRetList == null) {
				ret.setErrorMessage("Failed to query");
			}
			
			return ret;
		}

		@Override
		protected void onProgressUpdate(Long... progress) {
			mCallback.onProgress(progress[0]);
		}
		
		@Override
		protected void onPostExecute(TMService.AsyncTaskResult result) {
			mCallback.onComplete(mRetList, result.getErrorMessage());
		}
	}
	
	/**
	 * Runs a new event through server save first, then the local insert, then a fresh read of the
	 * stored row.
	 */
	private class InsertAsyncTask extends TMService.TMServerAsyncTask<ContentValues, Long> {
		TMService.ITmCallback<ContentValues> mCallback = null;
		ContentValues mRetValues = null;
		
		InsertAsyncTask(ExecutorService executor, TMService.ITmCallback<ContentValues> callback) {
			super(executor);
			mCallback = callback;
		}
		
		@Override
		protected void onPreExecute() {
			mCallback.onPreExecute();
		}
		
		@Override
		protected TMService.AsyncTaskResult doInBackgroundInner(ContentValues... params) {
			ContentValues values = params[0];
			TMService.AsyncTaskResult ret = new TMService.AsyncTaskResult();
			TMUser me = TMUser.getCurrent();
			if (me == null) {
				ret.setErrorMessage("User data is empty");
				return ret;
			}
			String currentUserId = me.getId();

			// Set before the upload so the creator and a false deleted flag are saved on Parse as
			// well as locally.
			values.put("createdByUser", currentUserId);
			values.put("deleted", TMDataSchema.EVENT_VALUE.DELETED_FALSE);
			
			//step 1: upload to server, insert into server, getting object ID
			uploadDataToServer(values, ret);
			
			//step 2: update the local database, use the object ID
			if (ret.isSucceed()) {
				// Only reached after a successful Parse save, so values already holds the server
				// objectId used as the local key.
				updateLocalData(true, values, ret);
			}
			
			//step 3: query the local data in the database for return
			if (ret.isSucceed()) {
				String objectId = values.getAsString("objectId");
				mRetValues = TMService.sEventDb.query(objectId);
			}
			
			return ret;
		}

		@Override
		protected void onProgressUpdate(Long... progress) {
			mCallback.onProgress(progress[0]);
		}
		
		@Override
		protected void onPostExecute(TMService.AsyncTaskResult result) {
			mCallback.onComplete(mRetValues, result.getErrorMessage());
		}
	}
	
	/**
	 * Pushes a change to Parse and S3 when needed, then writes it locally, then re-reads the
	 * stored row for the callback.
	 */
	private class UpdateAsyncTask extends TMService.TMServerAsyncTask<ContentValues, Long> {
		TMService.ITmCallback<ContentValues> mCallback = null;
		ContentValues mRetValue = null;
		
		UpdateAsyncTask(ExecutorService executor, TMService.ITmCallback<ContentValues> callback) {
			super(executor);
			mCallback = callback;
		}
		
		@Override
		protected void onPreExecute() {
			mCallback.onPreExecute();
		}
		
		@Override
		protected TMService.AsyncTaskResult doInBackgroundInner(ContentValues... params) {
			// values must carry objectId, both to target the Parse row and to find the local row.
			ContentValues values = params[0];
			TMService.AsyncTaskResult ret = new TMService.AsyncTaskResult();
			//step 1: update the server data, no need to update type.
			
			if (values.containsKey("description") 
					|| values.containsKey("date") 
					|| values.containsKey("done")
					|| values.containsKey("photo_path")
					|| values.containsKey("place")
					|| values.containsKey("text")
					|| values.containsKey("roi_x")) { //Upload to parse & S3
				// Any other change, e.g. only comment_read_num or type, skips the server and
				// updates just the local row. roi_x alone stands for the roi fields here, so a
				// change to roi_y, roi_w or roi_h without roi_x stays local.
				uploadDataToServer(values, ret);
			}
			//step 2: update the local database
			if (ret.isSucceed()) {
				// A failed S3 upload or Parse save leaves the local row unchanged.
				updateLocalData(false, values, ret);
			}
			
			//step 3: query the local data in the database for return
			if (ret.isSucceed()) {
				String objectId = values.getAsString("objectId");
				mRetValue = TMService.sEventDb.query(objectId);
			}
			return ret;
		}

		@Override
		protected void onProgressUpdate(Long... progress) {
			mCallback.onProgress(progress[0]);
		}
		
		@Override
		protected void onPostExecute(TMService.AsyncTaskResult result) {			
			mCallback.onComplete(mRetValue, result.getErrorMessage());
		}
	}
	
	/**
	 * Deletes by setting a flag on Parse rather than removing the row. The save bumps the server's
	 * updatedAt, so other devices fetch the row on their next sync and syncEventDataInternal
	 * removes their copy.
	 */
	private class DeleteAsyncTask extends TMService.TMServerAsyncTask<String, Long> {
		TMService.ITmCallback<Boolean> mCallback = null;
		
		DeleteAsyncTask(ExecutorService executor, TMService.ITmCallback<Boolean> callback) {
			super(executor);
			mCallback = callback;
		}
		
		@Override
		protected void onPreExecute() {
			mCallback.onPreExecute();
		}
		
		@Override
		protected TMService.AsyncTaskResult doInBackgroundInner(String... params) {
			TMService.AsyncTaskResult ret = new TMService.AsyncTaskResult();
			//Delete from Parse
			String objectId = params[0];
			ParseObject prsobj = ParseObject.createWithoutData(TMDataConfig.getEventDataTableName(), objectId);
			prsobj.put("deleted", TMDataSchema.EVENT_VALUE.DELETED_TRUE);//mark as deleted instead of removing it
			
			Util.TMLogger.LogD(sTag, "Going to delete object from Parse: start");
			try {
				prsobj.save();
			} catch (ParseException e) {
				Util.TMLogger.LogW(sTag, String.format("Failed to delete object from Parse: %s", e.toString()));
				ret.setErrorMessage(e.toString());
			} 
			Util.TMLogger.LogD(sTag, "Going to delete object from Parse: end");
			
			// The local row and photos are removed only after the server accepted the flag; on
			// failure the local copy stays.
			if (ret.isSucceed()) {
				//Delete the local data and local photo file.
				ContentValues values = TMService.sEventDb.query(objectId);
				if (values != null) {
					deleteLocalData(values);
					
					//Delete the photo file on S3
					String photoId = values.getAsString("photo_server_id");
					// The S3 object is removed only when the local row existed and had a photo id.
					if (photoId.length() > 0){
						Util.TMLogger.LogD(sTag, "Going to delete object from S3: start");
						Util.TMLogger.LogD(sTag, String.format("Photo: %s", photoId));
						try {
							DeleteObjectRequest s3request = new DeleteObjectRequest("tm-event", photoId);
							TMService.s3Client.deleteObject(s3request);
						} catch (Exception e) {
							// An S3 failure is logged only; ret stays successful, so the callback
							// still gets true.
							Util.TMLogger.LogD(sTag, String.format("Failed to delete photo on S3: %s", e.toString()));
						}
						Util.TMLogger.LogD(sTag, "Going to delete object from S3: end");
						
					}
				}
			}
			return ret;
		}

		@Override
		protected void onProgressUpdate(Long... progress) {
			mCallback.onProgress(progress[0]);
		}
		
		@Override
		protected void onPostExecute(TMService.AsyncTaskResult result) {			
			// Unlike insert and update, the callback gets a Boolean derived from the result rather
			// than a row.
			mCallback.onComplete(result.isSucceed(), result.getErrorMessage());
		}
	}
	
	/**
	 * Pulls every Parse row for the current pair changed since the last successful sync, page by
	 * page, merges each page locally, then fetches new comments, and stamps the sync times only if
	 * everything succeeded.
	 */
	private class DbSyncAsyncTask extends TMService.TMServerAsyncTask<Void, Long> {
		TMService.ITmCallback<Boolean> mCallback;

		DbSyncAsyncTask(ExecutorService executor,
				TMService.ITmCallback<Boolean> callback) {
			super(executor);
			mCallback = callback;
		}		
		
		protected void onPreExecute() {
			mCallback.onPreExecute();
		}
		
		@Override
		protected TMService.AsyncTaskResult doInBackgroundInner(Void... params) {
			Util.TMLogger.LogD(sTag, DbSyncAsyncTask.class.getSimpleName() + "::doInBackground()");
			Util.TMLogger.LogD(sTag, String.format("Thread: %d %s", Thread.currentThread().getId(), Thread.currentThread().getName()));
			
			TMService.AsyncTaskResult ret = new TMService.AsyncTaskResult();
			TMUser me = TMUser.getCurrent();	
			if (me == null) {
				ret.setErrorMessage("User data is empty");
				return ret;
			}
			
			// Used as an exclusive lower bound, so a row whose updatedAt equals the stored time is
			// not fetched again.
			long milliLastSyncTime = TMService.sDBPreferences.getLong("event_last_sync_time", 0);
			long newSyncTime = milliLastSyncTime;
			// With no rows on the server the first page never sets newSyncTime, so 1 is what gets
			// stored.
			if (milliLastSyncTime == 0) {				
				//never store 0, so a finished sync is no longer treated as the first one
				newSyncTime = 1;
			}
			Date updateTimeLowerBound = new Date(milliLastSyncTime);
			Date updateTimeUpperBound = new Date(TMDataSchema.MAX_DATE_TIME); //Dec 31, 9999 23:59:59 UTC
			List<ParseObject> retObjectList = null;
			int page = 0;
			int count_per_page = 1000;
			// Pages hold 1000 rows, newest first; a full page asks for another, and a shorter page
			// (including an empty one after exactly 1000 rows) ends the loop.
			do {
				Util.TMLogger.LogD("", "the parse query: start");
				Util.TMLogger.LogD(sTag, "sync update time lower bound: " + updateTimeLowerBound.toGMTString());
				Util.TMLogger.LogD(sTag, "sync update time upper bound: " + updateTimeUpperBound.toGMTString());
				ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(TMDataConfig.getEventDataTableName());
				query.whereGreaterThan("updatedAt", updateTimeLowerBound);
				query.whereLessThanOrEqualTo("updatedAt", updateTimeUpperBound);
				query.whereEqualTo("pair_fbid", TMDataSchema.genPair_FbID(me,me.getPairedUser()));
				// Descending order lets the first row of page 0 supply the newest server time.
				query.addDescendingOrder("updatedAt");
				query.setLimit(count_per_page);
				query.setSkip(page * count_per_page);
				Util.TMLogger.LogD(sTag, "Page: " + page);
				
				try {
					retObjectList = query.find();
				} catch (ParseException e) {
					e.printStackTrace();
					Util.TMLogger.LogW(sTag, e.toString());
					ret.setErrorMessage(e.toString());
				}

				// ret also carries row failures from syncEventDataInternal, so after a page with a
				// failed row the loop returns here after its next query. Nothing is stamped in
				// that case, and the next sync starts again from the old time.
				if (!ret.isSucceed()) {
					return ret; //directly return
				}
				Util.TMLogger.LogD("", "the parse query: end");

				if (ret.isSucceed() && retObjectList != null) {
					List<ContentValues> cvServerObjList = new ArrayList<ContentValues>(retObjectList.size());
					for (ParseObject object : retObjectList) {
						ContentValues cvServerObj = convert2LocalObj(object);
						cvServerObjList.add(cvServerObj);
					}

					Util.TMLogger.LogD(sTag, "Query size: " + cvServerObjList.size());
					syncEventDataInternal(cvServerObjList, ret);
					
					if (page == 0 && retObjectList.size() > 0) {
						//the newest server update time of the first page becomes the new sync time
						//and the upper bound for the following pages
						newSyncTime = retObjectList.get(0).getUpdatedAt().getTime();
						// Freezing the upper bound keeps the skip offsets stable: rows changed on
						// the server while paging have a later updatedAt and drop out. E.g. last
						// sync 1000 and newest row 5000: later pages skip 1000, 2000, … rows
						// within (1000, 5000].
						updateTimeUpperBound = new Date(newSyncTime);
					}
					
					page++;
				}
			} while (retObjectList != null && retObjectList.size() == count_per_page);

			//fetch comment
			TMComment.syncAllNewFromServer(ret);
			// TMComment.syncAllNewFromServer runs with the same ret, so both stamps are written
			// only if ret still reports success after it.
			if (ret.isSucceed()) {
				TMDataManager.stampLastSyncTime(newSyncTime);
				TMDataManager.stampLastSyncTriggerTime();
			}
			
			return ret;
		}

		@Override
		protected void onProgressUpdate(Long... progress) {
			mCallback.onProgress(progress[0]);
		}
		
		@Override
		protected void onPostExecute(TMService.AsyncTaskResult result) {
			mCallback.onComplete(result.isSucceed(), result.getErrorMessage());
		}
	}
}
