/*
 * Sets up and wraps the Flurry analytics agent. A static initializer picks the API key, the
 * verbose-log flag and the test-server flag depending on whether a marker file exists. init and
 * checkSetLog pass those values to FlurryAgent, and both logEvent overloads forward events only
 * while IS_ENABLED is true. The string constants name events and attributes, and the format
 * helpers build event names, user IDs and bucketed attribute values for gender, event counts and
 * relationship length. The static block runs when ANALYTIC is first used, so the key is already
 * set before init reads it.
 */
package com.ar;

import android.content.Context;
import android.util.Log;

import com.ar.db.TMDataConfig;
import com.ar.db.TMUser;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.Calendar;
import java.util.Map;

public class AppConfig {

    // for flurry log
    public static class ANALYTIC {

        static {
            {
                // the test key is used when the test marker file exists
                File f = new File(TMDataConfig.TEST_ANALYTICS);
                // The three fields below are declared without initializers, so these assignments
                // stick. Giving them values in their declarations would overwrite what this block
                // sets, because static initializers run in textual order.
                if (f.exists()) {
                    FLURRY_API_KEY = "YOUR_FLURRY_TEST_API_KEY";
                    IS_FLURRY_INTERNAL_LOG_ENABLE = true;
                    IS_TEST_SERVER = true;
                } else {
                    FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
                    IS_FLURRY_INTERNAL_LOG_ENABLE = false;
                    IS_TEST_SERVER = false;
                }
            }
        }

        /**
         * Assigned only by the static block above, and read by init.
         */
        public static String FLURRY_API_KEY ;
        public static boolean IS_FLURRY_INTERNAL_LOG_ENABLE;
        public static boolean IS_TEST_SERVER;


        /**
         * Master switch checked by init and both logEvent overloads; when it is false those
         * methods make no Flurry call, though checkSetLog still does.
         */
        public static boolean IS_ENABLED = true;

        // event name
        public static String EVENT_FROM_GALRONO_PICKS = "Event_From_Galrono_Picks_Save";
        public static String EVENT_SAVE_MOMENT = "Event_Save_Moment";
        public static String EVENT_SAVE_NOTE = "Event_Save_Note";
        public static String EVENT_SAVE_PLAN_DATE = "Event_Save_Plan_Date";
        public static String EVENT_REPLY_COMMENT = "Event_Comment_Reply";
        public static String EVENT_CHANGE_NICKNAME = "Event_Change_Nickname";
        public static String EVENT_CHANGE_PROFILE_IMAGE = "Event_Change_Profile_Photo";
        public static String EVENT_CHANGE_BIRTHDAY = "Event_Change_Birthday";
        public static String EVENT_CHANGE_FIRST_DAY = "Event_Change_First_Day";
        public static String EVENT_TELL_FRIENDS = "Event_Tell_Friends";
        public static String EVENT_SEND_FEEDBACK = "Event_Send_Feedback";
        public static String EVENT_INVITE = "Event_invite";
        public static String EVENT_UNPAIR = "Event_Unpair";

        public static String EVENT_VIEW_GALRONO_PICKS_WEBLINK = "Event_View_Galrono_Picks_Web_Link";
        public static String EVENT_TEXT_EMOTICON = "Event_Text_Emoticon";
        public static String EVENT_STICKER_SEND = "Event_Sticker_Send";
        public static String EVENT_STICKER_DOWNLOAD_ATTEMPT = "Event_Sticker_Download_Attempt";
        public static String EVENT_STICKER_DOWNLOADED = "Event_Sticker_Downloaded";
        public static String EVENT_STICKER_VIEW_DETAIL = "Event_Sticker_View_Detail";
        public static String EVENT_EXPORT_CLICK_EXPORT = "EVENT_EXPORT_CLICK_EXPORT";
        public static String EVENT_EXPORT_SUCCEED = "EVENT_EXPORT_SUCCEED";
        public static String EVENT_STICKER_PURCHASE_ATTEMPT = "Event_Sticker_Purchase_Attempt";
        public static String EVENT_STICKER_PURCHASE_ATTEMPT_CANCEL = "Event_Sticker_Purchase_Attempt_Cancel";
        public static String EVENT_STICKER_PURCHASED_ALSO_DOWNLOAD_ATTEMPT = "Event_Sticker_Purchased_Download_Attempt";
        public static String EVENT_STICKER_PURCHASE_DONE = "Event_Sticker_Purchase_Success";
        public static String EVENT_STICKER_PURCHASE_RESTORE = "Event_Sticker_Purchase_Restore";
        public static String EVENT_STICKER_PURCHASE_RESTORE_DONE = "Event_Sticker_Purchase_Restore_Success";
        // parameter name
        public static String PARAMETERS_PHOTO = "Attr_Has_Photo";
        public static String PARAMETERS_DESCRIPTION = "Attr_Has_Description";
        public static String PARAMETERS_PLACE = "Attr_Has_Place";
        public static String PARAMETERS_DATE = "Attr_Has_Date";
        public static String PARAMETERS_TODAY = "Attr_Is_Today";
        public static String PARAMETERS_DATEID = "Attr_Date_Id";
        public static String PARAMETERS_GENDER = "Attr_Gender";
        public static String PARAMETERS_TEXT_EMOTICON_CLASS = "Attr_Text_Emoticon_Class";
        public static String PARAMETERS_STICKER_SEND_PACKAGE = "Attr_Sticker_Send_Package_ID";
        public static String PARAMETERS_STICKER_SEND_ID = "Attr_Sticker_Send_ID";
        public static String PARAMETERS_STICKER_PACKAGE_ID = "Attr_Sticker_Package_ID";
        public static String PARAMETERS_EVENT_COUNT = "Attr_event_count";
        public static String PARAMETERS_RELATIONSHIP_LENGTH = "Attr_Relatoinship_Length";


        /**
         * Uses the key chosen by the static block. Log settings come from checkSetLog, which this
         * method does not call.
         */
        public static void init(Context appCtx) {
            if (IS_ENABLED) FlurryAgent.init(appCtx, FLURRY_API_KEY);
        }

        public static void checkSetLog() {
            // Verbose Flurry logging follows the test-marker flag; in every other case logging is
            // turned off.
            if (IS_FLURRY_INTERNAL_LOG_ENABLE) {
                FlurryAgent.setLogEnabled(true);
                FlurryAgent.setLogLevel(Log.VERBOSE);
            } else {
                FlurryAgent.setLogEnabled(false);
            }
        }
        // activity event
        public static String formatActivityEnterEvent(String activity){
            // For "Main" this yields "Activity_Main".
            return String.format("%s_%s","Activity",activity);
        }

        // custom event name
        public static String formatCustomEvent(String eventName){
            return String.format("%s_%s","Event",eventName);
        }

        /**
         * The name comes first, so userName "u" and userID "42" give "u_42".
         */
        public static String formatUserID(String userID, String userName){
            return String.format("%s_%s",userName,userID);
        }
        /**
         * Returns "male" or "female" from the current user's gender constant. It returns
         * "no_gender" when there is no current user or the gender matches neither constant.
         */
        public static String formatUserGender(){
            String gender = "no_gender";
            TMUser me = TMUser.getCurrent();
            if(me == null) gender = "no_gender";
            else{
                if(me.getGender() == TMUser.GENDER_MALE){
                    gender = "male";
                }else if(me.getGender() == TMUser.GENDER_FEMALE){
                    gender = "female";
                }
            }
            return gender;
        }

        /**
         * timedEvent is passed through to FlurryAgent so the event can be recorded as a timed
         * event.
         */
        public static void logEvent(String eventName, boolean timedEvent) {
            if (IS_ENABLED) FlurryAgent.logEvent(eventName,timedEvent);
        }
        public static void logEvent(String eventName, Map<String,String> params, boolean timedEvent) {
            if (IS_ENABLED) FlurryAgent.logEvent(eventName,params,timedEvent);
        }

        /**
         * Each bucket includes its lower bound and excludes its upper one: 19 gives "0~20", 20
         * gives "20~50", 999 gives "500~1000", and 1000 or more gives "1000+". Negative counts
         * fall into "0~20".
         */
        public static String formatEventCount(int count){
            String result = "";
            if( count < 20 ){
                result = "0~20";
            }else if( count < 50 ){
                result = "20~50";
            }else  if( count < 100 ){
                result = "50~100";
            }else  if( count < 200 ){
                result = "100~200";
            }else  if( count < 300 ){
                result = "200~300";
            }else  if( count < 400 ){
                result = "300~400";
            }else  if( count < 500 ){
                result = "400~500";
            }else  if( count < 1000 ){
                result = "500~1000";
            }else {
                result = "1000+";
            }
            return result;
        }

        /**
         * pairDay is an epoch millisecond timestamp compared with the current time. A month is
         * taken as 30 days (2,592,000,000 ms), so the labels are in days. Example: a pairDay 100
         * days ago gives a duration of 100 days, which is not under 90 but is under 180, so the
         * result is "90~180".
         */
        public static String formatRelationshipLength(long pairDay) {
            // one day in milliseconds
            long micro = 24L * 60L * 60L * 1000L;
            long month = micro * 30L;
            String result = "";
            long now = Calendar.getInstance().getTimeInMillis();
            long duration = now - pairDay;
            // Zero or negative values give "na" before any duration check. A future date gives a
            // negative duration and lands in "0~30".
            if( pairDay == 0 || pairDay < 0 ){
                result = "na";
            }else  if( duration < month ){
                result = "0~30";
            }else if( duration < 3L * month ){
                result = "30~90";
            }else  if(duration < 6L * month){
                result = "90~180";
            }else if( duration < 12L * month ){
                result = "180~360";
            }else  if( duration < 24L * month ){
                result = "360~720";
            }else {
                result = "720+";
            }
            return result;
        }
    }



}
