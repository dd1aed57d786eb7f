/*
 * Renders a timeline list by turning each position of a DisplayManager into one row that shows a
 * group of one or two notes, a month separator or a "today" header. getView picks one of five
 * layouts from the manager's view type, caches the row's child views in a ViewHolder stored as the
 * row's tag, and reuses a recycled row only when that holder's type matches. Note backgrounds and
 * colours follow the gender of the note's creator: the current user if the ids match, otherwise
 * the paired user. Comment counters switch drawable and colour when unread comments exist, and
 * photos load through MainApplication with a region of interest, waiting until the image view has
 * been measured. Each description view carries its note's objectId as its tag, so one shared click
 * listener can look the note up and open one of three detail activities.
 */
package com.ar.talrolor.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ar.MainApplication;
import com.ar.talrolor.data.Note;
import com.ar.talrolor.ui.ShowDateActivity;
import com.ar.talrolor.ui.ShowMomentActivity3;
import com.ar.talrolor.ui.ShowNoteActivity2;
import com.ar.talrolor.util.FontManager;
import com.ar.talrolor.util.ImageLoader.Roi;
import com.ar.talrolor.view.DisplayElement;
import com.ar.talrolor.view.DisplayManager;
import com.ar.db.TMUser;
import com.galrono.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Counts, ids, item groups and view types all come from the manager; this class only inflates and
 * binds rows.
 */
public class LayoutAdapter extends BaseAdapter {

	/**
	 * One instance is shared by every description view of every row. It reads the note id from the
	 * clicked view's tag, so every bind that shows a note must also set that tag.
	 */
	private MyOnClickListener mListener = null;

	private Context mContext;

	private LayoutInflater mInflater;

	/**
	 * Source of all rows. Each position maps to an ArrayList of DisplayElement, and getView binds
	 * only lists of size one or two.
	 */
	private DisplayManager mMgr;

	public LayoutAdapter(Context context, DisplayManager mgr) {
		mContext = context;
		mMgr = mgr;
		mInflater = LayoutInflater.from(context);
		mListener = new MyOnClickListener(mMgr);
	}

	/**
	 * ListView recycles rows per type, so this count must cover every value the manager returns
	 * from getItemViewType.
	 */
	public int getViewTypeCount() {
		return mMgr.getViewTypeCount();
	}

	public int getItemViewType(int position) {
		return mMgr.getItemViewType(position);
	}

	public long getItemId(int position) {
		return mMgr.getItemId(position);
	}

	/**
	 * Returns the whole group for a row, not a single note; getView reads index 0 and, for
	 * two-note rows, index 1.
	 */
	public ArrayList<DisplayElement> getItem(int position) {
		return mMgr.getItem(position);
	}

	public int getCount() {
		return mMgr.getCount();
	}

	/**
	 * Resolves the creator by comparing mCreatedByUser with the current user's id; any other
	 * creator is treated as the paired user. For example, a note written by a female partner gets
	 * bg_female_note. The three background and colour helpers below resolve the creator the same
	 * way.
	 */
	public int getBackgroundId(Note entry) {
		TMUser user = null;
		if (entry.mCreatedByUser.equals(TMUser.getCurrent().getId())) {
			user = TMUser.getCurrent();
		} else {
			user = TMUser.getCurrent().getPairedUser();
		}
		return (user.getGender() == TMUser.GENDER_FEMALE) ? R.drawable.bg_female_note
				: R.drawable.bg_male_note;
	}

	/**
	 * Same creator rule as getBackgroundId, but it returns the pink or green wish background that
	 * the wish rows use.
	 */
	public int getBackgroundWishId(Note entry) {
		TMUser user = null;
		if (entry.mCreatedByUser.equals(TMUser.getCurrent().getId())) {
			user = TMUser.getCurrent();
		} else {
			user = TMUser.getCurrent().getPairedUser();
		}
		return (user.getGender() == TMUser.GENDER_FEMALE) ? R.drawable.timeline_bg_wishpink
				: R.drawable.timeline_bg_wishgreen;
	}

	/**
	 * Returns a bitmap drawable instead of a resource id so that tiling can be set. The cast
	 * assumes both resources decode to a BitmapDrawable.
	 */
	public Drawable getBackgroundDrawable(Note entry) {
		TMUser user = null;
		if (entry.mCreatedByUser.equals(TMUser.getCurrent().getId())) {
			user = TMUser.getCurrent();
		} else {
			user = TMUser.getCurrent().getPairedUser();
		}
		int drawable = R.drawable.bg_male_note2;
		if (user.getGender() == TMUser.GENDER_FEMALE) {
			drawable = R.drawable.bg_female_note2;
		}

		BitmapDrawable d = (BitmapDrawable) mContext.getResources().getDrawable(
				drawable);
		// REPEAT tiles the bitmap across the width; CLAMP extends its edge pixels vertically
		// instead of repeating it.
		d.setTileModeX(Shader.TileMode.REPEAT);
		d.setTileModeY(Shader.TileMode.CLAMP);
		return d;
	}

	/**
	 * The R.string.day text is appended to "MMM d" as raw pattern text, so SimpleDateFormat parses
	 * any letters in it as pattern letters unless they are quoted. The locale is the current
	 * configuration's.
	 */
	public String generateDateString(Note entry) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d"
				+ mContext.getString(R.string.day), mContext.getResources()
				.getConfiguration().locale);
		return dateFormat.format(entry.mDate);
	}

	/**
	 * Clears the view when the note has no photo; otherwise it loads the photo cropped to the
	 * note's ROI. elementPos is the list position and inElementPos the note's index in that row's
	 * group (0 or 1).
	 */
	protected void displayImage(final Note note, final ImageView imageView,
			int elementPos, int inElementPos) {
		if (note.getPhotoUri() == null) {
			imageView.setImageBitmap(null);
		} else {
			// An unmeasured view reports a width or height of 0, which happens on the first bind
			// before layout, so loading is put off until a pre-draw pass finds a real size.
			if (imageView.getMeasuredHeight() == 0
					|| imageView.getMeasuredWidth() == 0) {
				// Not measured yet: defer loading until the view has a size
				final ImageView photoView = imageView;
				// The position is kept in tags instead of being captured because the row may be
				// recycled before it is drawn; a later bind overwrites these tags, and the
				// listener then loads whatever note the row shows by then.
				photoView.setTag(R.id.ID_PHOTO_ELEMENT_POS, elementPos);
				photoView.setTag(R.id.ID_PHOTO_IN_ELEMENT_POS, inElementPos);
				ViewTreeObserver observer = photoView.getViewTreeObserver();
				if (observer != null) {
					observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
						@Override
						public boolean onPreDraw() {

							ViewTreeObserver vto = photoView
									.getViewTreeObserver();
							// A ViewTreeObserver can be replaced when the view is attached, and
							// calling methods on a dead one throws IllegalStateException.
							if (vto.isAlive()) {
								if (photoView.getMeasuredWidth() != 0
										&& photoView.getMeasuredHeight() != 0) {
									// The listener removes itself only after it sees a non-zero
									// size; until then it stays registered and checks again on
									// each pre-draw.
									vto.removeOnPreDrawListener(this);

									int groupPos = (Integer) photoView
											.getTag(R.id.ID_PHOTO_ELEMENT_POS);
									int pos = (Integer) photoView
											.getTag(R.id.ID_PHOTO_IN_ELEMENT_POS);

									// The note is fetched again from the manager instead of using
									// the note parameter, so the photo matches the row's current
									// contents.
									ArrayList<DisplayElement> elements = mMgr
											.getItem(groupPos);
									// Guards against a group that has shrunk since the tags were
									// written, such as a two-note row becoming a one-note row.
									if (elements != null
											&& pos < elements.size()) {
										DisplayElement ele = elements.get(pos);
										Note note = ele.getNote();
										if (note != null) {
											MainApplication
													.getApplication(mContext)
													.displayImageWRoiForEvent(
															note.getPhotoUri(),
															photoView,
															new Roi(
																	note.mROI_X,
																	note.mROI_Y,
																	note.mROI_W,
																	note.mROI_H));
										}
									}
								}
							}

							// Returning true lets the current frame draw normally.
							return true;
						}
					});

				} else {
					// Without an observer the image cannot wait for layout, so it loads right away
					// with the unmeasured view.
					MainApplication.getApplication(mContext)
							.displayImageWRoiForEvent(
									note.getPhotoUri(),
									imageView,
									new Roi(note.mROI_X, note.mROI_Y,
											note.mROI_W, note.mROI_H));
				}
			} else {
				MainApplication.getApplication(mContext)
						.displayImageWRoiForEvent(
								note.getPhotoUri(),
								imageView,
								new Roi(note.mROI_X, note.mROI_Y, note.mROI_W,
										note.mROI_H));
			}
		}
	}

	/**
	 * Plan rows use a solid colour instead of a drawable, chosen by the same creator-gender rule.
	 */
	public int getPlanBackgroundColor(Note entry) {
		TMUser user = null;
		if (entry.mCreatedByUser.equals(TMUser.getCurrent().getId())) {
			user = TMUser.getCurrent();
		} else {
			user = TMUser.getCurrent().getPairedUser();
		}
		return (user.getGender() == TMUser.GENDER_FEMALE) ? mContext.getResources().getColor(
				R.color.female_color) : mContext.getResources().getColor(
				R.color.male_color);
	}

	/**
	 * Does two things in turn: it obtains a row view of the right layout, then binds the group's
	 * notes into it.
	 */
	@SuppressWarnings("deprecation")
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = null;
		ViewHolder holder = null;

		ArrayList<DisplayElement> elements = mMgr.getItem(position);
		int type = getItemViewType(position);

		// A recycled row is reused only if its holder was built for the same type; otherwise the
		// ids cached in the holder would point to views that the layout lacks.
		if (convertView == null
				|| ((ViewHolder) convertView.getTag()).type != type) {

			if (type == DisplayManager.VIEW_TYPE_INDICATOR) {
				v = mInflater.inflate(R.layout.separater_indicator, parent,
						false);
				holder = new ViewHolder();

				holder.indicator = (TextView) v
						.findViewById(R.id.indicator_description);
				v.setTag(holder);

			} else if (type == DisplayManager.VIEW_TYPE_TODAY) {
				v = mInflater.inflate(R.layout.today_indicator, parent, false);
				holder = new ViewHolder();

				holder.indicator = (TextView) v
						.findViewById(R.id.indicator_description);
				holder.dateValue = (TextView) v.findViewById(R.id.date_value);
				v.setTag(holder);

			} else if (type == DisplayManager.VIEW_TYPE_MEMORY) {
				// The memory layout has two halves, moments_1 and moments_2, each with a note,
				// place, time, zoomable image and comment counter; the second half is hidden for
				// one-note rows.
				v = mInflater.inflate(R.layout.layout_moment, parent, false);
				holder = new ViewHolder();

				holder.view1 = (RelativeLayout) v.findViewById(R.id.moments_1);

				holder.description = (TextView) v.findViewById(R.id.moment_note);
				holder.description.setOnClickListener(mListener);
				holder.place = (TextView) v.findViewById(R.id.moment_place);
				holder.time = (TextView) v.findViewById(R.id.moment_time);
				holder.image = (ImageViewTouch) v.findViewById(R.id.moment_image);
				holder.totalComment = (TextView) v.findViewById(R.id.comment_numbers);
				holder.comment1 = (RelativeLayout)v.findViewById(R.id.comments_layout);
				
				holder.view2 = (RelativeLayout) v.findViewById(R.id.moments_2);

				holder.description2 = (TextView) v.findViewById(R.id.moment_note_2);
				holder.description2.setOnClickListener(mListener);
				holder.place2 = (TextView) v.findViewById(R.id.moment_place_2);
				holder.time2 = (TextView) v.findViewById(R.id.moment_time_2);
				holder.image2 = (ImageViewTouch) v
						.findViewById(R.id.moment_image_2);
				holder.totalComment2 = (TextView) v.findViewById(R.id.comment_numbers_2);
				holder.comment2 = (RelativeLayout)v.findViewById(R.id.comments_layout_2);
				
				v.setTag(holder);

			} else if (type == DisplayManager.VIEW_TYPE_WISH) {
				// Wish rows have no place, time or image, so those holder fields stay null for
				// this type.
				v = mInflater.inflate(R.layout.layout_future_moment, parent,
						false);
				holder = new ViewHolder();

				holder.view1 = (RelativeLayout) v
						.findViewById(R.id.future_note_layout);

				holder.description = (TextView) v.findViewById(R.id.future_note);
				holder.description.setOnClickListener(mListener);
				holder.totalComment = (TextView) v.findViewById(R.id.future_note_comment_numbers);
				holder.comment1 = (RelativeLayout)v.findViewById(R.id.future_note_comments_layout);
				
				holder.view2 = (RelativeLayout) v
						.findViewById(R.id.future_note_layout_2);

				holder.description2 = (TextView) v
						.findViewById(R.id.future_note_2);
				holder.description2.setOnClickListener(mListener);
				holder.totalComment2 = (TextView) v.findViewById(R.id.future_note_comment_numbers_2);
				holder.comment2 = (RelativeLayout)v.findViewById(R.id.future_note_comments_layout_2);
				
				v.setTag(holder);

			} else {
				// Any type that is not indicator, today, memory or wish inflates the plan layout.
				v = mInflater.inflate(R.layout.layout_plan_moment, parent,
						false);
				holder = new ViewHolder();

				holder.view1 = (RelativeLayout) v
						.findViewById(R.id.plan_note_layout);

				holder.description = (TextView) v.findViewById(R.id.plan_note);
				holder.description.setOnClickListener(mListener);
				holder.place = (TextView) v.findViewById(R.id.plan_place);
				holder.time = (TextView) v.findViewById(R.id.plan_time);
				holder.totalComment = (TextView) v.findViewById(R.id.plan_comment_numbers);
				holder.comment1 = (RelativeLayout)v.findViewById(R.id.plan_comments_layout);
				
				holder.view2 = (RelativeLayout) v
						.findViewById(R.id.plan_note_layout_2);

				holder.description2 = (TextView) v.findViewById(R.id.plan_note_2);
				holder.description2.setOnClickListener(mListener);
				holder.place2 = (TextView) v.findViewById(R.id.plan_place_2);
				holder.time2 = (TextView) v.findViewById(R.id.plan_time_2);
				holder.totalComment2 = (TextView) v.findViewById(R.id.plan_comment_numbers_2);
				holder.comment2 = (RelativeLayout)v.findViewById(R.id.plan_comments_layout_2);
				
				v.setTag(holder);

			}
			// Records the layout so that a later recycle can be checked against it.
			holder.type = type;
		} else {
			holder = (ViewHolder) convertView.getTag();
			v = convertView;
		}
		
		// With a null group the row is returned without binding and keeps whatever a recycled view
		// last showed.
		if (elements != null) {

			if (type == DisplayManager.VIEW_TYPE_INDICATOR) {
				// Separator rows read only the first note of their group: "someday" notes get the
				// fixed label, and all others get an abbreviated month name and year in the device
				// locale.
				Note entry = elements.get(0).getNote();
				if (entry.isSomeday()) {
					holder.indicator.setText(R.string.someday_timeline);
				} else {

					SimpleDateFormat dateFormat = new SimpleDateFormat("MMM y",
							mContext.getResources().getConfiguration().locale);
					holder.indicator.setText(dateFormat.format(entry.mDate));
				}
			} else if (type == DisplayManager.VIEW_TYPE_TODAY) {
				holder.indicator.setText(mContext.getString(R.string.today));
				// Both branches set padding and text so that a recycled header never keeps an old
				// day count.
				if (MainApplication.hasFirstDay()) {
					holder.dateValue.setPadding(10, 0, 10, 0);
					holder.dateValue.setText(MainApplication.daysSinceTogether(true) + " "
							+ mContext.getString(R.string.days));
				} else {
					holder.dateValue.setPadding(0, 0, 0, 0);
					holder.dateValue.setText("");
				}

			} else if (type == DisplayManager.VIEW_TYPE_WISH) {
				// Only sizes 1 and 2 are bound; a group of any other size leaves the recycled
				// row's old contents in place.
				if (elements.size() == 1) {
					Note entry = elements.get(0).getNote();

					holder.description.setText(entry.mDescription);
					// The tag set here is what MyOnClickListener casts to String and looks up.
					holder.description.setTag(entry.mObjectId);
					holder.description.setBackgroundResource(getBackgroundWishId(entry));

					// INVISIBLE rather than GONE keeps the counter's space, so rows with and
					// without comments line up. The count shown is mComments, and unread is
					// mComments minus mReadComments: for example, 5 comments with 3 read leaves 2
					// unread and uses the partner's unread icon and colour, while 5 with 5 read
					// uses the read icon and colour.
					if(entry.mComments == 0){
						holder.comment1.setVisibility(View.INVISIBLE);
					}
					else{
						holder.comment1.setVisibility(View.VISIBLE);
						holder.totalComment.setText(String.valueOf(entry.mComments));
						if(entry.mComments - entry.mReadComments>0){
							holder.totalComment.setCompoundDrawablesWithIntrinsicBounds(getPartnerUnreadCommentDrawable(), null, null, null);
							holder.totalComment.setTextColor(getPartnerUnreadCommentNumberColor());
						}
						else{
							holder.totalComment.setCompoundDrawablesWithIntrinsicBounds(getReadCommentDrawable(), null, null, null);
							holder.totalComment.setTextColor(mContext.getResources().getColor(R.color.comment_number_read));
						}
					}
					
					// Hides the whole second half, which a recycled two-note row may still show.
					holder.view2.setVisibility(View.GONE);

				} else if (elements.size() == 2) {
					Note entry = elements.get(0).getNote();
					holder.description.setBackgroundResource(getBackgroundWishId(entry));
					holder.description.setText(entry.mDescription);
					holder.description.setTag(entry.mObjectId);
					
					if(entry.mComments == 0){
						holder.comment1.setVisibility(View.INVISIBLE);
					}
					else{
						holder.comment1.setVisibility(View.VISIBLE);
						holder.totalComment.setText(String.valueOf(entry.mComments));
						if(entry.mComments - entry.mReadComments>0){
							holder.totalComment.setCompoundDrawablesWithIntrinsicBounds(getPartnerUnreadCommentDrawable(), null, null, null);
							holder.totalComment.setTextColor(getPartnerUnreadCommentNumberColor());
						}
						else{
							holder.totalComment.setCompoundDrawablesWithIntrinsicBounds(getReadCommentDrawable(), null, null, null);
							holder.totalComment.setTextColor(mContext.getResources().getColor(R.color.comment_number_read));
						}
					}

					// entry is reused for the second note; everything from here on writes to the
					// second-half views.
					entry = elements.get(1).getNote();
					holder.description2.setTag(entry.mObjectId);
					holder.description2.setText(entry.mDescription);

					holder.description2.setBackgroundResource(getBackgroundWishId(entry));
					
					// The same counter rule, applied to comment2 and totalComment2.
					if(entry.mComments == 0){
						holder.comment2.setVisibility(View.INVISIBLE);
					}
					else{
						holder.comment2.setVisibility(View.VISIBLE);
						holder.totalComment2.setText(String.valueOf(entry.mComments));
						if(entry.mComments - entry.mReadComments>0){
							holder.totalComment2.setCompoundDrawablesWithIntrinsicBounds(getPartnerUnreadCommentDrawable(), null, null, null);
							holder.totalComment2.setTextColor(getPartnerUnreadCommentNumberColor());
						}
						else{
							holder.totalComment2.setCompoundDrawablesWithIntrinsicBounds(getReadCommentDrawable(), null, null, null);
							holder.totalComment2.setTextColor(mContext.getResources().getColor(R.color.comment_number_read));
						}
					}

					// Set explicitly because a recycled one-note row left this half GONE.
					holder.view2.setVisibility(View.VISIBLE);

				}

			} else if (type == DisplayManager.VIEW_TYPE_PLAN) {
				// Plan rows bind place and date as well; a "someday" note gets an empty date
				// instead of a formatted one.
				if (elements.size() == 1) {
					Note entry = elements.get(0).getNote();

					holder.description.setText(entry.mDescription);
					holder.description.setTag(entry.mObjectId);
					// setBackgroundColor replaces any drawable the view had with a solid colour.
					holder.description.setBackgroundColor(getPlanBackgroundColor(entry));
					holder.place.setText(entry.mPlace);
					if (!entry.isSomeday()) {
						holder.time.setText(generateDateString(entry));
					} else {
						holder.time.setText("");
					}
					
					if(entry.mComments == 0){
						holder.comment1.setVisibility(View.INVISIBLE);
					}
					else{
						holder.comment1.setVisibility(View.VISIBLE);
						holder.totalComment.setText(String.valueOf(entry.mComments));
						if(entry.mComments - entry.mReadComments>0){
							holder.totalComment.setCompoundDrawablesWithIntrinsicBounds(getPartnerUnreadCommentDrawable(), null, null, null);
							holder.totalComment.setTextColor(getPartnerUnreadCommentNumberColor());
						}
						else{
							holder.totalComment.setCompoundDrawablesWithIntrinsicBounds(getReadCommentDrawable(), null, null, null);
							holder.totalComment.setTextColor(mContext.getResources().getColor(R.color.comment_number_read));
						}
					}

					holder.view2.setVisibility(View.GONE);

				} else if (elements.size() == 2) {
					// The first half is bound exactly as in the one-note case; the second note
					// follows below.
					Note entry = elements.get(0).getNote();

					holder.description.setText(entry.mDescription);
					holder.description.setTag(entry.mObjectId);
					holder.description.setBackgroundColor(getPlanBackgroundColor(entry));
					holder.place.setText(entry.mPlace);
					if (!entry.isSomeday()) {
						holder.time.setText(generateDateString(entry));
					} else {
						holder.time.setText("");
					}
					
					if(entry.mComments == 0){
						holder.comment1.setVisibility(View.INVISIBLE);
					}
					else{
						holder.comment1.setVisibility(View.VISIBLE);
						holder.totalComment.setText(String.valueOf(entry.mComments));
						if(entry.mComments - entry.mReadComments>0){
							holder.totalComment.setCompoundDrawablesWithIntrinsicBounds(getPartnerUnreadCommentDrawable(), null, null, null);
							holder.totalComment.setTextColor(getPartnerUnreadCommentNumberColor());
						}
						else{
							holder.totalComment.setCompoundDrawablesWithIntrinsicBounds(getReadCommentDrawable(), null, null, null);
							holder.totalComment.setTextColor(mContext.getResources().getColor(R.color.comment_number_read));
						}
					}

					// Second note of the plan pair, bound into the second-half views.
					entry = elements.get(1).getNote();

					holder.description2.setTag(entry.mObjectId);
					holder.description2.setText(entry.mDescription);
					holder.description2.setBackgroundColor(getPlanBackgroundColor(entry));
					holder.place2.setText(entry.mPlace);
					if (!entry.isSomeday()) {
						holder.time2.setText(generateDateString(entry));
					} else {
						holder.time2.setText("");
					}
					
					if(entry.mComments == 0){
						holder.comment2.setVisibility(View.INVISIBLE);
					}
					else{
						holder.comment2.setVisibility(View.VISIBLE);
						holder.totalComment2.setText(String.valueOf(entry.mComments));
						if(entry.mComments - entry.mReadComments>0){
							holder.totalComment2.setCompoundDrawablesWithIntrinsicBounds(getPartnerUnreadCommentDrawable(), null, null, null);
							holder.totalComment2.setTextColor(getPartnerUnreadCommentNumberColor());
						}
						else{
							holder.totalComment2.setCompoundDrawablesWithIntrinsicBounds(getReadCommentDrawable(), null, null, null);
							holder.totalComment2.setTextColor(mContext.getResources().getColor(R.color.comment_number_read));
						}
					}

					holder.view2.setVisibility(View.VISIBLE);

				}
			} else {

				// Memory rows are bound by the final else, which handles every type not matched
				// above; this includes VIEW_TYPE_MEMORY.
				if (elements.size() == 1) {
					Note entry = elements.get(0).getNote();
					// The app font is applied only to the date views, and only when a date is
					// shown.
					Typeface typeface = FontManager.getAppFont(mContext);

					holder.description.setText(entry.mDescription);
					holder.description.setTag(entry.mObjectId);

					holder.place.setText(entry.mPlace);
					
					if(entry.mComments == 0){
						holder.comment1.setVisibility(View.INVISIBLE);
					}
					else{
						holder.comment1.setVisibility(View.VISIBLE);
						holder.totalComment.setText(String.valueOf(entry.mComments));
						if(entry.mComments - entry.mReadComments>0){
							holder.totalComment.setCompoundDrawablesWithIntrinsicBounds(getPartnerUnreadCommentDrawable(), null, null, null);
							holder.totalComment.setTextColor(getPartnerUnreadCommentNumberColor());
						}
						else{
							holder.totalComment.setCompoundDrawablesWithIntrinsicBounds(getReadCommentDrawable(), null, null, null);
							holder.totalComment.setTextColor(mContext.getResources().getColor(R.color.comment_number_read));
						}
					}

					
					// Slot 0 matches the group index used by the deferred loader in displayImage.
					this.displayImage(entry, holder.image, position, 0);
					
					if (!entry.isSomeday()) {
						holder.time.setTypeface(typeface);
						holder.time.setText(generateDateString(entry));
					} else {
						holder.time.setText("");
					}
					

					// Without a photo the description gets three lines and a background: tiled
					// per-gender art for note-type entries, the plain per-gender resource
					// otherwise. With a photo it shrinks to one line over a transparent
					// background, so it sits with the image.
					if (entry.getPhotoUri() == null) {
						if (entry.isNoteType()) {
							holder.description.setSingleLine(false);
							holder.description.setLines(3);
							holder.description.setMaxLines(3);
							holder.description
									.setBackgroundDrawable(this
											.getBackgroundDrawable(entry));
						} else {
							holder.description.setSingleLine(false);
							holder.description.setLines(3);
							holder.description.setMaxLines(3);
							holder.description.setBackgroundResource(this
									.getBackgroundId(entry));
						}
					} else {
						holder.description.setSingleLine(true);
						holder.description.setLines(1);
						holder.description.setMaxLines(1);
						holder.description
								.setBackgroundResource(android.R.color.transparent);
					}

					// Clearing image2 drops the photo left by a recycled two-note row, even though
					// its half is hidden.
					holder.view2.setVisibility(View.GONE);
					holder.image2.setImageDrawable(null);

				} else if (elements.size() == 2) {

					Note entry = elements.get(0).getNote();
					// Both notes in a pair share this typeface lookup.
					Typeface typeface = FontManager.getAppFont(mContext);

					holder.description.setText(entry.mDescription);
					holder.description.setTag(entry.mObjectId);

					holder.place.setText(entry.mPlace);
					
					if(entry.mComments == 0){
						holder.comment1.setVisibility(View.INVISIBLE);
					}
					else{
						holder.comment1.setVisibility(View.VISIBLE);
						holder.totalComment.setText(String.valueOf(entry.mComments));
						if(entry.mComments - entry.mReadComments>0){
							holder.totalComment.setCompoundDrawablesWithIntrinsicBounds(getPartnerUnreadCommentDrawable(), null, null, null);
							holder.totalComment.setTextColor(getPartnerUnreadCommentNumberColor());
						}
						else{
							holder.totalComment.setCompoundDrawablesWithIntrinsicBounds(getReadCommentDrawable(), null, null, null);
							holder.totalComment.setTextColor(mContext.getResources().getColor(R.color.comment_number_read));
						}
					}

					// The first note's photo uses slot 0 of this position.
					this.displayImage(entry, holder.image, position, 0);
					
					if (!entry.isSomeday()) {
						holder.time.setTypeface(typeface);
						holder.time.setText(this.generateDateString(entry));
					} else {
						holder.time.setText("");
					}

					if (entry.getPhotoUri() == null) {
						if (entry.isNoteType()) {
							holder.description.setSingleLine(false);
							holder.description.setLines(3);
							holder.description.setMaxLines(3);
							holder.description
									.setBackgroundDrawable(this
											.getBackgroundDrawable(entry));
						} else {
							holder.description.setSingleLine(false);
							holder.description.setLines(3);
							holder.description.setMaxLines(3);
							holder.description.setBackgroundResource(this
									.getBackgroundId(entry));
						}
					} else {
						holder.description.setSingleLine(true);
						holder.description.setLines(1);
						holder.description.setMaxLines(1);
						holder.description
								.setBackgroundResource(android.R.color.transparent);
					}

					// From here the second note is bound into the second-half views with the same
					// text, counter and photo rules.
					entry = elements.get(1).getNote();

					holder.description2.setTag(entry.mObjectId);
					holder.description2.setText(entry.mDescription);

					holder.place2.setText(entry.mPlace);
					
					if(entry.mComments == 0){
						holder.comment2.setVisibility(View.INVISIBLE);
					}
					else{
						holder.comment2.setVisibility(View.VISIBLE);
						holder.totalComment2.setText(String.valueOf(entry.mComments));
						if(entry.mComments - entry.mReadComments>0){
							holder.totalComment2.setCompoundDrawablesWithIntrinsicBounds(getPartnerUnreadCommentDrawable(), null, null, null);
							holder.totalComment2.setTextColor(getPartnerUnreadCommentNumberColor());
						}
						else{
							holder.totalComment2.setCompoundDrawablesWithIntrinsicBounds(getReadCommentDrawable(), null, null, null);
							holder.totalComment2.setTextColor(mContext.getResources().getColor(R.color.comment_number_read));
						}
					}

					if (!entry.isSomeday()) {
						holder.time2.setTypeface(typeface);
						holder.time2.setText(this.generateDateString(entry));
					} else {
						holder.time2.setText("");
					}

					// Slot 1 tells a deferred load to fetch the second note of this group.
					this.displayImage(entry, holder.image2, position, 1);

					// Shown before the description layout is adjusted, because a recycled one-note
					// row had this half GONE.
					holder.view2.setVisibility(View.VISIBLE);

					// The same photo-dependent line count and background rule as the first note,
					// applied to description2.
					if (entry.getPhotoUri() == null) {
						if (entry.isNoteType()) {
							holder.description2.setSingleLine(false);
							holder.description2.setLines(3);
							holder.description2.setMaxLines(3);
							holder.description2
									.setBackgroundDrawable(this
											.getBackgroundDrawable(entry));
						} else {
							holder.description2.setSingleLine(false);
							holder.description2.setLines(3);
							holder.description2.setMaxLines(3);
							holder.description2.setBackgroundResource(this
									.getBackgroundId(entry));
						}
					} else {
						holder.description2.setSingleLine(true);
						holder.description2.setLines(1);
						holder.description2.setMaxLines(1);
						holder.description2
								.setBackgroundResource(android.R.color.transparent);
					}

				}
			}
		}

		return v;
	}
	
	/**
	 * Lazily cached so that binding each counter does not load the resource again. maleDrawable is
	 * loaded on the first call whatever the partner's gender is.
	 */
	Drawable maleDrawable;
	Drawable femaleDrawable;
	/**
	 * Picks the unread icon by the paired user's gender, not by the note's creator.
	 */
	private Drawable getPartnerUnreadCommentDrawable() {
		
		if(maleDrawable == null){
			maleDrawable = mContext.getResources().getDrawable(R.drawable.commentunread_male_small);
		}
		TMUser user = TMUser.getCurrent().getPairedUser();
		// For a female partner the conditional both assigns femaleDrawable on first use and
		// returns it; any other gender returns maleDrawable.
		return (user.getGender() == TMUser.GENDER_FEMALE) ? (femaleDrawable == null ? femaleDrawable = mContext.getResources().getDrawable(R.drawable.commentunread_female_small): femaleDrawable) : maleDrawable;
	}

	Drawable readDrawable;
	/**
	 * Every read counter gets this single cached drawable, whoever the users are.
	 */
	private Drawable getReadCommentDrawable() {
		if(readDrawable == null){
			readDrawable = mContext.getResources().getDrawable(R.drawable.commentread_male_small);
		}
		return readDrawable;
	}

	/**
	 * Defaults to the male unread colour and switches only when the paired user is female; unlike
	 * the drawables, it is looked up on every call.
	 */
	private int getPartnerUnreadCommentNumberColor() {
		int color = mContext.getResources().getColor(R.color.comment_number_unread_male);
		
		TMUser user = TMUser.getCurrent().getPairedUser();
		if (user.getGender() == TMUser.GENDER_FEMALE) {
			color = mContext.getResources().getColor(R.color.comment_number_unread_female);
		}
		return color;
	}

	/**
	 * Which fields are filled depends on type: indicator and dateValue exist only for header rows,
	 * image and image2 only for memory rows, and place and time are absent from wish rows. type
	 * records the layout for the recycle check.
	 */
	public class ViewHolder {
		RelativeLayout view1;
		TextView time;
		TextView description;
		TextView place;
		TextView totalComment;	
		RelativeLayout comment1;
		ImageViewTouch image;
		RelativeLayout view2;
		TextView totalComment2;
		TextView time2;
		TextView description2;
		TextView place2;
		ImageViewTouch image2;
		TextView indicator;
		RelativeLayout comment2;
		TextView dateValue;
		int type;
	}

	/**
	 * A static nested class, so it holds no reference to the adapter, only to the manager it needs
	 * for lookups.
	 */
	private static class MyOnClickListener implements View.OnClickListener {

		DisplayManager mMgr;

		public MyOnClickListener(DisplayManager mgr) {
			mMgr = mgr;
		}

		public void onClick(View v) {
			// Requires the tag to be the String objectId set during binding; the same id is passed
			// on under the "objectId" key.
			String objectId = (String) v.getTag();
			Note note = mMgr.find(objectId);

			Bundle bundle = new Bundle();
			bundle.putString("objectId", (String) v.getTag());

			// Note-type entries open ShowNoteActivity2; other entries open ShowMomentActivity3 if
			// isBeforeOrToday is true, otherwise ShowDateActivity.
			if (note.isNoteType()) {
				Intent intent = new Intent(v.getContext(),
						ShowNoteActivity2.class);
				intent.putExtras(bundle);
				v.getContext().startActivity(intent);
			} else if (note.isBeforeOrToday()) {
				Intent intent = new Intent(v.getContext(),
						ShowMomentActivity3.class);
				intent.putExtras(bundle);
				v.getContext().startActivity(intent);
			} else {
				Intent intent = new Intent(v.getContext(),
						ShowDateActivity.class);
				intent.putExtras(bundle);
				v.getContext().startActivity(intent);
			}
		}
	}
}
