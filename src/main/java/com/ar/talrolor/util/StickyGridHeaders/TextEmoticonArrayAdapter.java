/*
 * Feeds a sticky-header grid of text emoticons. All data, including the recently used list, lives
 * in TextEmoticonManager and is read there by position; the adapter keeps only the layouts, the
 * inflater and a click listener. Header ids come from each item's class, so items of the same
 * class share one header. A click logs an analytics event, moves the emoticon into the recent
 * list, refreshes the grid and then notifies the listener.
 */
package com.ar.talrolor.util.StickyGridHeaders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ar.AppConfig;
import com.ar.talrolor.util.TextEmoticon;
import com.ar.talrolor.util.TextEmoticonManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Grid adapter for the text emoticons: the recently used ones first, then every class of
 * R.array.text_emoticons, in TextEmoticonManager's order. Items of one class share a header. The
 * header and item layouts must each be a single TextView.
 */
public class TextEmoticonArrayAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {
    protected static final String TAG = TextEmoticonArrayAdapter.class.getSimpleName();

    private Context mCtx;
    private LayoutInflater        mInflater;
    private int mHeaderResId, mItemResId;
    private ViewClickListener mListener;

    public TextEmoticonArrayAdapter(Context context, int headerResId, int itemResId) {
        // init runs first, so the inflater and layout ids exist before any view is asked for.
        init(context, headerResId, itemResId);
        // Loads the emoticon list on first use, so that getCount and getItem can read it.
        TextEmoticonManager.getTextEmoticons(context);
    }

    public void setKeyClickListener(ViewClickListener listener) {
        mListener = listener;
    }

    /**
     * Holds the emoticon last bound to a recycled item view, for the click handler to read.
     */
    protected class ViewHolder {
        public TextView textView;
        public TextEmoticon emoticon;
    }


    protected class HeaderViewHolder {
        public TextView textView;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getCount() {
        // The count comes from the manager, so it grows or shrinks with the recent list without
        // anything stored here.
        return TextEmoticonManager.getCount();
    }

    @Override
    public long getHeaderId(int position) {
        // One header section per class. The recent emoticons carry the recent class, so they get
        // their own section.
        TextEmoticon emoticon = getItem(position);
        // Items whose class strings are equal get equal ids and so share a section; a null item
        // falls under id 0.
        return emoticon == null ? 0 : emoticon.getClassification().hashCode();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            // Inflated with attachToRoot false, as adapters must; the grid attaches the view
            // itself.
            convertView = mInflater.inflate(mHeaderResId, parent, false);
            holder = new HeaderViewHolder();
            holder.textView = (TextView) convertView;
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder)convertView.getTag();
        }

        TextEmoticon emoticon = getItem(position);
        // A null item shows an empty header instead of throwing.
        holder.textView.setText(emoticon == null ? "" : emoticon.getClassification());
        return convertView;
    }

    @Override
    public TextEmoticon getItem(int position) {
        // A position is counted across the recent list and the class lists together, in the
        // manager's order.
        return TextEmoticonManager.getTextEmoticon(position);
    }

    @Override
    public long getItemId(int position) {
        // The ID is the position, so it is only stable while the recent list does not change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(mItemResId, parent, false);
            holder = new ViewHolder();
            holder.textView = (TextView) convertView;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)(convertView.getTag());
        }

        // Kept in the holder on every bind, so a recycled view reports the emoticon it shows.
        holder.emoticon = getItem(position);
        holder.textView.setText(holder.emoticon == null ? "" : holder.emoticon.getValue());

        // A new listener is set on every bind, but it reads the emoticon from the view's tag when
        // clicked, so a recycled view reports its current item.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextEmoticon emoticon = ((ViewHolder) v.getTag()).emoticon;
                if (emoticon != null) {
                    //log analytics event
                    Map<String, String> params = new HashMap<String, String>();
                    // The event records the emoticon's record class and the user's gender; the
                    // final false is passed on unchanged to logEvent.
                    params.put(AppConfig.ANALYTIC.PARAMETERS_TEXT_EMOTICON_CLASS, emoticon.getRecordClass());
                    params.put(AppConfig.ANALYTIC.PARAMETERS_GENDER, AppConfig.ANALYTIC.formatUserGender());
                    AppConfig.ANALYTIC.logEvent(AppConfig.ANALYTIC.EVENT_TEXT_EMOTICON, params, false);

                    // notifyDataSetChanged redraws the grid after the recent list changes.
                    TextEmoticonManager.addRecentTextEmoticon(emoticon);
                    // The recent list and the positions after it have just changed, so the grid
                    // must redraw.
                    notifyDataSetChanged();

                    if (mListener != null) {
                        // id is always 0; null data marks a text emoticon, whose text is the
                        // clicked TextView's.
                        mListener.onViewClicked(v, 0, null);
                    }
                }
            }
        });
        return convertView;
    }

    /**
     * Must run before getView, which depends on the inflater and resource IDs.
     */
    private void init(Context context, int headerResId, int itemResId) {
        // Only stores the values and builds the inflater from the context; no data is loaded here.
        mCtx          = context;
        mHeaderResId  = headerResId;
        mItemResId    = itemResId;
        mInflater     = LayoutInflater.from(mCtx);
    }
}
