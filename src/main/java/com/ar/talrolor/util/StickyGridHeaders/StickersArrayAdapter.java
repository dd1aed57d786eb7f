/*
 * Adapts one sticker package, looked up lazily from a key, to a sticky-header grid in which every
 * item shares one header. Each cell shows the sticker image from a local file. A tap logs an
 * analytics event, records the sticker as recent and forwards it to the registered
 * ViewClickListener.
 */
package com.ar.talrolor.util.StickyGridHeaders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ar.AppConfig;
import com.ar.MainApplication;
import com.ar.talrolor.util.StickerManager;
import com.ar.db.TMSticker;
import com.ar.db.TMStickerPackage;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.galrono.R;

import java.util.HashMap;
import java.util.Map;

public class StickersArrayAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {
    protected static final String TAG = StickersArrayAdapter.class.getSimpleName();

    private Context mCtx;
    private TMStickerPackage mStickerPackage;
    private String       mStickerKey;
    private LayoutInflater        mInflater;
    private int mHeaderResId, mItemResId;
    private ViewClickListener mListener;

    public StickersArrayAdapter(Context context, int headerResId, int itemResId, String key) {
        init(context, headerResId, itemResId);
        mStickerKey = key;
    }

    public TMStickerPackage getStickerPackage() {
        // The package is looked up on first call and cached, but a null result is not cached, so
        // the lookup repeats on later calls until a package is found.
        if (mStickerPackage == null) {
            mStickerPackage = StickerManager.getStickerPackageFromKeyboardSendable(mStickerKey);
        }

        return mStickerPackage;
    }

    public void setKeyClickListener(ViewClickListener listener) {
        mListener = listener;
    }

    public void displayImage(String path, ImageView view) {
        // Null or empty paths clear the bitmap so that a recycled cell does not keep the previous
        // sticker's image.
        if (path != null && !path.equals("")) {
            MainApplication.getApplication(mCtx).displayImage(ImageDownloader.Scheme.FILE.wrap(path), view);
        } else {
            view.setImageBitmap(null);
        }
    }

    protected class ViewHolder {
        public ImageView imageView;
    }


    protected class HeaderViewHolder {
        public TextView textView;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list check isEnabled for each position.
        return false;
    }

    @Override
    public int getCount() {
        // With no package the grid is empty.
        return getStickerPackage() == null ? 0 : getStickerPackage().getSendablePackageStickerCount();
    }

    @Override
    public long getHeaderId(int position) {
        // A constant ID puts every item under the same single header.
        return 200;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(mHeaderResId, parent, false);
            holder = new HeaderViewHolder();
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder)convertView.getTag();
        }

        return convertView;
    }

    @Override
    public TMSticker getItem(int position) {
        return getStickerPackage() == null ? null : getStickerPackage().getSticker(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            // New cells are inflated once and keep their ImageView in a tagged ViewHolder, so
            // recycled cells skip findViewById.
            convertView = mInflater.inflate(mItemResId, parent, false);
            holder = new ViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.sticker_image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)(convertView.getTag());
        }

        TMSticker icon = getItem(position);
        displayImage(icon.getPath(), holder.imageView);

        // A new listener is set on each bind. It reads the sticker from the view tag at click time
        // rather than capturing icon, so a recycled view reports the sticker it currently shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TMSticker icon = (TMSticker) v.getTag(R.id.ID_STICKER);
                if (icon != null) {
                    //log analytics event
                    Map<String, String> params = new HashMap<String, String>();
                    params.put(AppConfig.ANALYTIC.PARAMETERS_STICKER_SEND_PACKAGE, icon.getPackageId());
                    params.put(AppConfig.ANALYTIC.PARAMETERS_STICKER_SEND_ID, icon.getUniqueKey());
                    params.put(AppConfig.ANALYTIC.PARAMETERS_GENDER, AppConfig.ANALYTIC.formatUserGender());
                    AppConfig.ANALYTIC.logEvent(AppConfig.ANALYTIC.EVENT_STICKER_SEND, params, false);

                    StickerManager.addRecentSticker(icon);
                    // Makes the grid rebind, reading getCount and getItem from the package again.
                    notifyDataSetChanged();

                    if (mListener != null) {
                        // The id argument is always 0, and the sticker travels in data.
                        mListener.onViewClicked(v, 0, icon);
                    }
                }
            }
        });
        // The tag is set on every bind, after the listener, so it always matches the position just
        // bound.
        convertView.setTag(R.id.ID_STICKER, icon);
        return convertView;
    }

    private void init(Context context, int headerResId, int itemResId) {
        mCtx          = context;
        mHeaderResId  = headerResId;
        mItemResId    = itemResId;
        // mCtx is kept because displayImage uses it to reach the application.
        mInflater     = LayoutInflater.from(mCtx);
    }
}
