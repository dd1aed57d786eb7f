/*
 * Feeds a list view with one row per notification: each row shows the paired user's avatar, a
 * localized sentence built from the notification type and text, and a relative time. setSource
 * supplies the list, and getView binds each row and stores its notification in a ViewHolder kept
 * in the row's tag. A single click listener shared by all rows reads that holder to decide what to
 * open. A tap looks the event up through DisplayManager and starts the note, moment or date
 * screen, or shows a toast when the event is deleted or can no longer be found.
 */
package com.ar.talrolor.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ar.ImageUtility;
import com.ar.talrolor.data.Note;
import com.ar.talrolor.ui.ShowDateActivity;
import com.ar.talrolor.ui.ShowMomentActivity3;
import com.ar.talrolor.ui.ShowNoteActivity2;
import com.ar.talrolor.view.DisplayManager;
import com.ar.db.TMNotification;
import com.ar.db.TMUser;
import com.galrono.R;

import java.util.List;

public class MessageAdapter extends BaseAdapter {

    /**
     * Null until setSource is called; getCount then reports 0 and getItem returns null.
     */
    private List<TMNotification> mNotifications;
    private Context mContext;

    private LayoutInflater mInflater;
    private DisplayManager mMgr;
    /**
     * One listener instance serves every row, so it finds the tapped notification through the
     * ViewHolder in the row's tag rather than through a position.
     */
    private MyOnClickListener mListener;

    public MessageAdapter(Context context, DisplayManager mgr)
    {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mMgr = mgr;
        mListener = new MyOnClickListener(mMgr);
    }

    /**
     * Only swaps the list reference and does not notify observers, so an attached list redraws
     * only after the caller calls notifyDataSetChanged.
     */
    public void setSource(List<TMNotification> notifications)
    {
        mNotifications = notifications;
    }

    @Override
    public int getCount() {
        return ( mNotifications!=null? mNotifications.size():0 );
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever the list contents change.
        return position;
    }

    @Override
    public TMNotification getItem(int position) {
        return ( mNotifications!=null? mNotifications.get(position):null );
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Recycled rows already carry their holder and listener, so inflation, listener hookup and
        // view lookups happen only for newly created rows.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.message_center_item, parent, false);
            convertView.setOnClickListener(mListener);

            holder = new ViewHolder();
            holder.avatar = (ImageView)convertView.findViewById(R.id.left_status_pic);
            holder.mText = (TextView)convertView.findViewById(R.id.message_time_text);
            holder.timeAgo = (TextView)convertView.findViewById(R.id.time_ago_label);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)convertView.getTag();
        }

        TMNotification n = getItem(position);
        // Reassigned on every bind, recycled rows included, so the click listener always sees the
        // notification the row currently shows.
        holder.mNotification = n;
        // The avatar always shows the paired user's picture, whatever notification the row holds.
        String profilePicturePath = TMUser.getCurrent().getPairedUser().getProfilePicture();

        if( n != null ) {
            // Starts from the add message, which stays as is with no suffix for any type not
            // matched below. Example: ADD_EVENT with text Dinner yields the add message, the
            // colon, the left parenthesis, Dinner and the right parenthesis.
            String sContent = mContext.getString(R.string.notification_add_message);
            String sColonContent = mContext.getString(R.string.notification_colon);
            String sLeftParenthesisContent = mContext.getString(R.string.notification_left_parenthesis);
            String sRightParenthesisContent = mContext.getString(R.string.notification_right_parenthesis);

            ImageUtility.setCircleProfileImage(mContext, holder.avatar, profilePicturePath,
                    TMUser.getCurrent().getPairedUser().getGender());
            if(n.getType() == TMNotification.NotificationType.ADD_EVENT) {
                sContent += (sColonContent+sLeftParenthesisContent+n.getText()+sRightParenthesisContent);
            }
            else if(n.getType() == TMNotification.NotificationType.EDIT_EVENT) {
                sContent = mContext.getString(R.string.notification_edit_message);
                sContent += (sColonContent+sLeftParenthesisContent+n.getText()+sRightParenthesisContent);
            }
            else if(n.getType() == TMNotification.NotificationType.DELETE_EVENT) {
                sContent = mContext.getString(R.string.notification_delete_message);
                sContent += (sColonContent+sLeftParenthesisContent+n.getText()+sRightParenthesisContent);
            }
            else if(n.getType()==TMNotification.NotificationType.ADD_COMMENT) {
                sContent = mContext.getString(R.string.notification_add_comment);
                sContent += (sColonContent + sLeftParenthesisContent + n.getText() + sRightParenthesisContent);
            }
            else if(n.getType()==TMNotification.NotificationType.ADD_COMMENT_STICKER) {
                sContent = mContext.getString(R.string.notification_add_comment);
                // Sticker comments put the localized sticker label inside the parentheses instead
                // of the notification text.
                sContent += (sColonContent + sLeftParenthesisContent +
                        mContext.getString(R.string.notification_sticker_text) + sRightParenthesisContent);
            }
            holder.mText.setText( sContent );

            // Times within a week render as abbreviated relative spans with second resolution;
            // older ones fall back to normal date formatting.
            holder.timeAgo.setText(DateUtils.getRelativeDateTimeString(mContext,
                    n.getUpdateTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.WEEK_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE));
        }

        return convertView;
    }

    /**
     * Stored as the row's tag; mNotification ties a recycled view to its current data for the
     * click handler.
     */
    class ViewHolder {
        TMNotification mNotification;
        ImageView avatar;
        TextView mText;
        TextView timeAgo;
    }
    private static class MyOnClickListener implements View.OnClickListener {

        DisplayManager mMgr;

        public MyOnClickListener(DisplayManager mMgr) {
            this.mMgr = mMgr;
        }

        @Override
        public void onClick(View view) {
            MessageAdapter.ViewHolder holder = (MessageAdapter.ViewHolder) view.getTag();
            if( holder != null ) {
                TMNotification n = holder.mNotification;
                if( n != null ) {
                    // Delete notifications skip the lookup entirely; the user only gets a toast.
                    if (n.getType() == TMNotification.NotificationType.DELETE_EVENT) {
                        Toast.makeText(view.getContext(),R.string.notification_event_has_been_deleted,200).show();
                        return;
                    }

                    String id = n.getEventId();
                    // The event may be gone by the time of the tap; a missing note gets the same
                    // toast as a delete notification.
                    Note n2 = mMgr.find(id);
                    if( n2 == null )
                    {
                        Toast.makeText(view.getContext(),R.string.notification_event_has_been_deleted,200).show();
                        return;
                    }

                    Bundle bundle = new Bundle();
                    // Every target screen receives the event id under the objectId key.
                    bundle.putString("objectId", id);
                    if (n2.isNoteType()) {
                        Intent intent = new Intent(view.getContext(), ShowNoteActivity2.class);
                        intent.putExtras(bundle);
                        view.getContext().startActivity(intent);
                    } else {
                        // Non-note events split on time: a date strictly before now opens the
                        // moment screen, and a later one opens the date screen.
                        if (n2.isBeforeOrToday()) {
                            Intent intent = new Intent(view.getContext(), ShowMomentActivity3.class);
                            intent.putExtras(bundle);
                            view.getContext().startActivity(intent);
                        } else {
                            Intent intent = new Intent(view.getContext(), ShowDateActivity.class);
                            intent.putExtras(bundle);
                            view.getContext().startActivity(intent);
                        }

                    }
                }
            }
        }
    }
}
