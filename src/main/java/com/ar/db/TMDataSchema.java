/*
 * Gathers the table names, record key strings and integer value codes that the rest of the program
 * uses for events, comments, pairs, invitations, stickers, picks, users and registrations. It also
 * has two small helpers: one builds the pair identifier shared by two linked users, and one tests
 * whether a region-of-interest value is valid. Apart from genPair_FbID, which reads TMUser fields,
 * the class keeps no state beyond these static fields.
 */
package com.ar.db;

public class TMDataSchema {
	
	/**
	 * These table names are public static but not final, so any code can reassign them, and later
	 * reads see the new value.
	 */
	public static String  EVENT_TABLE_NAME = "events";
	public static String  COMMENT_TABLE_NAME = "comments";
	public static String  PAIR_TABLE_NAME = "pair";
	public static String  GCM_REGISTRATION_TABLE_NAME = "gcm_registration";
	public static String  INVITATION_TABLE_NAME = "pair_invitation";
	
	public static final long MAX_DATE_TIME = 253402300799000L;
	/**
	 * This is Long.MAX_VALUE, the largest long. Unlike MAX_DATE_TIME it is not final.
	 */
	public static long MAX_BIRTHDAY_TIME=Long.MAX_VALUE;
	/**
	 * This is the placeholder value stored under COMMENT_KEY.STICKER_KEY. It is not final.
	 */
	public static String COMMENT_STICKER_KEY_DEFAULT_VALUE = "NONE";
	
	public static final String REQUEST_KEY_CLIENT_VERSION = "client_version";
	
	/**
	 * Requires me and me.mFbId to be non-null. With no paired user, the result is just me's id.
	 * Otherwise the result is "smaller_partner", where smaller is whichever user has the lower
	 * mFbId, and partner is read from that user's mPairedUser rather than from the paired
	 * argument. So u1.mPairedUser must be set, or this throws NullPointerException. Because of the
	 * ordering, both members of a mutually linked pair get the same id.
	 */
	public static String  genPair_FbID(TMUser me, TMUser paired){
		String pair_fbid = null;
		if(paired==null){
			// substring(0) gives a string with the same characters as mFbId, so an unpaired user's
			// pair id is their own id.
			pair_fbid = me.mFbId.substring(0);
		}else{
			// The comparison is lexicographic, not numeric. For "9" and "10", "10" sorts first, so
			// u1 is the user with "10" and, if the links hold, the result is "10_9". When the ids
			// are equal, compareTo returns 0, so paired is chosen.
			TMUser  u1 = me.mFbId.compareTo(paired.mFbId)<0?me:paired;
			TMUser u2 = u1.mPairedUser;
			pair_fbid = String.format("%s_%s", u1.mFbId, u2.mFbId);
		}
		return pair_fbid;
	}
	
	/**
	 * Only negative values count as invalid, so EVENT_VALUE.INVALID_ROI_VALUE (-1) returns true.
	 * Zero is treated as valid, and so is NaN, because NaN < 0f is false.
	 */
	public static boolean  IS_INVALID_ROI(float roi){
		return roi<0f;
	}
	
	/**
	 * EVENTOBJ is the same "event" string as COMMENT_KEY.EVENTOBJ.
	 */
	public static class NOTIFICATION_KEY{
		
		public final static String EVENTOBJ = "event";
		public final static String TYPE = "type";
		public final static String DATE = "date";
		public final static String UPDATEDAT = "updatedAt";
		public final static String TEXT = "text";
		public final static String READ = "read";
	}
	
	/**
	 * Each user-side key has a mirrored USER1_/USER2_ form. STATUS and ANNIVERSARY_DAY belong to
	 * the pair as a whole.
	 */
	public static class PAIR_KEY{
		
		public final static String PAIR_ID = "pair_id";
		public final static String USER1_NAME = "user1_name";
		public final static String USER1_ID = "user1_id";
		
		public final static String USER1_NICKNAME = "user1_nickname";
		public final static String USER1_EMAIL = "user1_email";
		public final static String USER1_FBID = "user1_fbid";
		public final static String USER1_BIRTHDAY = "user1_birthday";
		public final static String USER1_GENDER = "user1_gender";
		public final static String USER1_PICTURE = "user1_picture";
		
		public final static String USER2_NAME = "user2_name";
		public final static String USER2_ID = "user2_id";
		
		public final static String USER2_NICKNAME = "user2_nickname";
		public final static String USER2_EMAIL = "user2_email";
		public final static String USER2_FBID = "user2_fbid";
		public final static String USER2_BIRTHDAY = "user2_birthday";
		public final static String USER2_GENDER = "user2_gender";
		public final static String USER2_PICTURE = "user2_picture";
		public final static String STATUS = "status";
		public final static String ANNIVERSARY_DAY = "anniversary_day";
	}
	
	/**
	 * The view codes are 0 for seen and 1 for unread. DEFAULT_CREATE_DATE is the Unix epoch
	 * written as an ISO 8601 UTC string.
	 */
	public static class GALRONO_PICKS_VALUE{
		public final static int VIEW_STATUS_PICKS_SEEN = 0;
		public final static int VIEW_STATUS_PICKS_UNREAD = 1;
		public final static String DEFAULT_CREATE_DATE = "1970-01-01T00:00:00Z";
	}
	
	public static class GALRONO_PICKS_KEY{
		
		public static final String SW_PICKS_CREATE_DATE = "create_date";
		public static final String SW_PICKS_CATEGORIES = "categories";
		public static final String SW_PICKS_HREF_IMAGE = "href_image";
		public static final String SW_PICKS_HREF_SOURCE = "href_source";
		public static final String SW_PICKS_IS_CATEGORY = "is_category";
		public static final String SW_PICKS_ID = "picks_id";
		public static final String SW_PICKS_COUNTRY = "country";
		public static final String SW_PICKS_PLACE = "place";
		public static final String SW_PICKS_OBJECT_ID = "objectId";
		public static final String SW_PICKS_VIEW_STATUS = "view_status";
		public static final String SW_PICKS_LANGUAGE = "language";
		public static final String SW_PICKS_NAME = "name";
		/**
		 * SW_PICKS_ORDER and SW_PICKS_ORDER_FROM_SERVER are different strings ("picks_order" and
		 * "order"), so one cannot be used in place of the other.
		 */
		public static final String SW_PICKS_ORDER = "picks_order";
		public static final String SW_PICKS_ORDER_FROM_SERVER = "order";
		public static final String SW_PICKS_TIME = "time";
	}
	
	/**
	 * The view-status codes 0–2 and the sendable codes 10–11 use separate ranges, so a value from
	 * one group never equals a value from the other.
	 */
	public static class STICKER_PACKAGE_VALUE{
		public static final int VALUE_STATUS_NEW_PACKAGE = 1;
		public static final int VALUE_STATUS_PACKAGE_SEEN = 0;
		public static final int VALUE_STATUS_PACKAGE_UPDATED = 2;
		
		public static final int VALUE_STATUS_IS_NOT_SENDABLE = 10;
		public static final int VALUE_STATUS_IS_SENDABLE = 11;
	}
	
	public static class STICKER_PACKAGE_KEY{
		
		/**
		 * Three different keys hold identifiers: package_server_id, package_id and objectId.
		 */
		public static final String STICKER_PACKAGE_SERVER_ID = "package_server_id";
		public static final String STICKER_PACKAGE_ID = "package_id";
		public static final String STICKER_PACKAGE_ORDER_NUM = "order_num";
		public static final String STICKER_PACKAGE_IS_EXPIRED = "is_expired";
		public static final String STICKER_PACKAGE_AUTHOR_DESC = "author_desc";
		public static final String STICKER_PACKAGE_AUTHORS = "authors";
		public static final String STICKER_PACKAGE_OBJECT_ID = "objectId";
		public static final String STICKER_PACKAGE_URL = "detail_url";
		public static final String STICKER_PACKAGE_DESCRIPTION = "description";
		public static final String STICKER_PACKAGE_IS_FREE = "is_free";
		public static final String STICKER_PACKAGE_EXPIRATION_TIME = "expiration_time";
		public static final String STICKER_PACKAGE_CREATED_TIME = "created_time";
		public static final String STICKER_PACKAGE_VALID_DAYS = "valid_days";
		public static final String STICKER_PACKAGE_THUMBNAIL_NORMAL = "thumbnail_normal";
		public static final String STICKER_PACKAGE_THUMBNAIL_DISABLED = "thumbnail_disabled";
		public static final String STICKER_PACKAGE_PRODUCT_ID = "and_product_id";
		public static final String STICKER_PACKAGE_NAME = "name";
		public static final String STICKER_PACKAGE_IS_DEFAULT_PACKAGE = "is_default_package";
		public static final String STICKER_PACKAGE_DOWNLOAD_STATUS = "download_status";
		public static final String STICKER_PACKAGE_STARTING_TIME_OF_DOWNLOAD = "starting_time_of_download";
		public static final String STICKER_PACKAGE_IS_SENDABLE = "is_sendable";
		public static final String STICKER_PACKAGE_VIEW_STATUS = "view_status";
		public static final String STICKER_PACKAGE_VERSION = "version_seq";
		
		/**
		 * These keys use the same camel-case spelling as the createdAt/updatedAt keys in
		 * STICKER_KEY and EVENT_KEY.
		 */
		public static final String STICKER_PACKAGE_CREATEDAT = "createdAt";
		public static final String STICKER_PACKAGE_UPDATEDAT = "updatedAt";
	}
	
	
	
	public static class STICKER_KEY{
		public static final String STICKER_OBJECT_ID = "objectId";
		public static final String STICKER_SERVER_ID = "sticker_server_id";
		public static final String STICKER_ID = "sticker_id";
		public static final String STICKER_PACKAGE_ID = "package_id";
		public static final String STICKER_TEXT = "text_description";
		/**
		 * Despite the constant's name, the stored key string is "is_downloaded".
		 */
		public static final String STICKER_DOWNLOAD_STATUS = "is_downloaded";
		public static final String STICKER_WIDTH = "width";
		public static final String STICKER_HEIGHT = "height";
		public static final String STICKER_ORDER_NUM = "order_num";
		public static final String STICKER_UPDATEDAT = "updatedAt";
		public static final String STICKER_CREATEDAT = "createdAt";
		
		
	}
	
	public static class INVITATION_KEY{
		public final static String FROM_USER_ID = "from_user_id";
		public final static String FROM_FB_NAME = "from_fb_name";
		/**
		 * This key and TO_FB_ID contain capital letters ("from_Fb_Id", "to_Fb_Id"), unlike the
		 * other keys in this class, and must be matched exactly as written.
		 */
		public final static String FROM_FB_ID = "from_Fb_Id";
		public final static String FROM_USER_GENDER = "from_user_gender";
		
		public final static String TO_USER_ID = "to_user_id";
		public final static String TO_FB_NAME = "to_fb_name";
		public final static String TO_FB_ID = "to_Fb_Id";
		public final static String TO_USER_GENDER = "to_user_gender";
		
		public final static String STATUS = "status";
		public final static String INVITATION_ID = "invitation_id";
		public final static String STATUSLIST = "status_list";
	}
	
	public static class USER_KEY{
		
		public final static String GENDER = "gender";
		public final static String FB_ID = "fb_id";
		public final static String FB_NAME = "fb_name";
		public final static String PAIR_OBJ = "pair_obj";
		public final static String INV_OBJ = "inv_obj";
		/**
		 * This is camel case ("pairedUser"), whereas the neighbouring keys here use underscores.
		 */
		public final static String PAIRED_USER = "pairedUser";
		public final static String EMAIL = "email";
	}
	
	public static class COMMENT_VALUE{
		/**
		 * Comment types are 1 for text and 2 for sticker. Any other value, including the default
		 * 0, is unknown.
		 */
		public final static int TYPE_UNKNOWN = 0;
		public final static int TYPE_TEXT = 1;
		public final static int TYPE_STICKER = 2;
	}
	
	public static class GCM_REGISTRATION_KEY{
		public final static String INSTALLATIONID = "installationId";
		public final static String CHANNEL = "channel";
		public final static String REGID = "regId";
		public final static String APPVERSION = "appVersion";
		
	}
	
	public static class COMMENT_KEY{
		
		public final static String TEXT = "text";
		public final static String OBJECTID = "objectId";
		public final static String TYPE = "type";
		public final static String EVENTOBJ = "event";
		public final static String CREATEDAT = "createdAt";
		public final static String CREATEDBYUSER = "createdByUser";
		/**
		 * This key uses the same "pair_fbid" string as EVENT_KEY.PAIR_FBID.
		 */
		public final static String PAIR_FBID = "pair_fbid";
		public final static String STICKER_KEY = "sticker_key";
	}
	
	public static class EVENT_VALUE{
		
		/**
		 * Event types run from 0 to 6. The two birthday types follow the USER1/USER2 sides used in
		 * PAIR_KEY.
		 */
		public final static int TYPE_MOMENT = 0;
		public final static int TYPE_TODO = 1;
		public final static int TYPE_DATE = 2;
		public final static int TYPE_NOTE = 3;
		public final static int TYPE_USER1_BIRTHDAY = 4;
		public final static int TYPE_USER2_BIRTHDAY = 5;
		public final static int TYPE_ANNIVERSARY = 6;

		/**
		 * Sync status is 1 once a record is on the server and 0 while it exists only locally.
		 */
		public final static int SYNCSTATUS_SERVER = 1;
		public final static int SYNCSTATUS_ONLYLOCAL = 0;

		public final static int DELETED_FALSE = 0;
		public final static int DELETED_TRUE = 1;
		
		/**
		 * The int literal -1 widens to -1.0f. Since it is negative, IS_INVALID_ROI returns true
		 * for it.
		 */
		public final static float INVALID_ROI_VALUE = -1;

	}

	public static class EVENT_KEY{

		public final static String TEXT = "text";
		public final static String OBJECTID = "objectId";
		/**
		 * The stored key string is "photo_server_id", not "photoid".
		 */
		public final static String PHOTOID = "photo_server_id";
		public final static String TYPE = "type";
		public final static String DATE = "date";
		public final static String UPDATEDAT = "updatedAt";
		public final static String CREATEDAT = "createdAt";
		public final static String CREATEDBYUSER = "createdByUser";
		public final static String COMMENT_NUM = "comment_num";
		/**
		 * COMMENT_NUM and COMMENT_READ are separate keys ("comment_num" and "comment_read_num").
		 */
		public final static String COMMENT_READ = "comment_read_num";
		
		/**
		 * The region is stored as four separate keys: x, y, width and height.
		 */
		public final static String ROI_X = "roi_x";
		public final static String ROI_Y = "roi_y";
		public final static String ROI_W = "roi_w";
		public final static String ROI_H = "roi_h";
		
		public final static String DESCRIPTION = "description";
		public final static String PHOTO_PATH = "photo_path";
		public final static String PLACE = "place";
		public final static String DONE = "done";
		public final static String DELETED = "deleted";
		public final static String PAIR_FBID = "pair_fbid";
		public final static String SYNCSTATUS = "sync_status";
		
	}


}
