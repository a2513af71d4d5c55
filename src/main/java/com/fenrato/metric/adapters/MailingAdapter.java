package com.fenrato.metric.adapters;

import android.app.Activity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrato.metric.R;
import com.fenrato.metric.interfaces.MailingScoreboardListItemCallback;
import com.fenrato.metric.models.Mailing;
import com.fenrato.metric.util.MailingsManager;
import com.fenrato.metric.util.TypefaceManager;
import com.fenrato.metric.views.InProgressLoadingCircleView;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Scoreboard rows, each a score circle beside the mailing's subject and send date. A row can be
 * swiped sideways to move its mailing to the other list; the moved row then shows an undo strip
 * until checkIfSwipedRowShouldBeRemoved() takes it out of the adapter. Subclasses supply the
 * colours, drawables and undo label.
 */
public abstract class MailingAdapter extends ArrayAdapter<Mailing> {

    private Activity mContext;
    private MailingScoreboardListItemCallback mCallback;
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("MMM dd, yyyy");
    private int mTouchSlop;

    /**
     * The mailing whose row was swiped and not undone yet, or null. It stays in the adapter so
     * the callback can still reach it by position on undo.
     */
    private Mailing mSwipedMailing;

    public MailingAdapter(Activity context, MailingScoreboardListItemCallback callback, List<Mailing> mailings) {
        super(context, 0, mailings);

        mContext = context;
        mCallback = callback;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** @return  colour shown behind a row while it is swiped */
    protected abstract int getColorPalette();

    /** @return  colour of the score text */
    protected abstract int getScoreTextColor();

    /** @return  background colour of the undo strip */
    protected abstract int getUndoColorPalette();

    /** @return  label of the undo strip */
    protected abstract String getUndoText();

    /** @return  drawable resource of the score circle of a completed mailing */
    protected abstract int getCompletedScoreCircleResource();

    /** @return  drawable resource of the score circle of an in-progress mailing */
    protected abstract int getInProgressScoreCircleResource();

    /** @return  drawable resource drawn as the score circle's border */
    protected abstract int getScoreCircleBorderResource();

    /**
     * Forgets a pending swipe without removing its row, e.g. after the list has been refetched.
     */
    public void resetSwipedState() {
        mSwipedMailing = null;
        notifyDataSetChanged();
    }

    /**
     * Removes the row of a pending (swiped, not undone) mailing from the adapter.
     */
    public void checkIfSwipedRowShouldBeRemoved() {
        if (mSwipedMailing != null) {
            Mailing swipedMailing = mSwipedMailing;
            mSwipedMailing = null;
            remove(swipedMailing);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View mailingItemView = convertView;

        // Initializing the bounding box from the item.
        if (mailingItemView == null) {
            mailingItemView = mContext.getLayoutInflater().inflate(R.layout.adapter_mailing, parent, false);

            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.mSwipeBackgroundView = mailingItemView.findViewById(R.id.mailing_swipe_background_view);
            viewHolder.mForegroundView = mailingItemView.findViewById(R.id.mailing_foreground_layout);
            viewHolder.mScoreCircleImageView = (ImageView) mailingItemView.findViewById(R.id.mailing_score_circle_image_view);
            viewHolder.mInProgressLoadingCircleView = (InProgressLoadingCircleView) mailingItemView.findViewById(R.id.mailing_in_progress_loading_circle_view);
            viewHolder.mScoreBorderImageView = (ImageView) mailingItemView.findViewById(R.id.mailing_score_border_image_view);
            viewHolder.mScoreTextView = (TextView) mailingItemView.findViewById(R.id.mailing_score_text_view);
            viewHolder.mSubjectTextView = (TextView) mailingItemView.findViewById(R.id.mailing_subject_text_view);
            viewHolder.mDateTextView = (TextView) mailingItemView.findViewById(R.id.mailing_date_text_view);
            viewHolder.mUndoTextView = (TextView) mailingItemView.findViewById(R.id.mailing_undo_text_view);

            TypefaceManager typefaceManager = TypefaceManager.getInstance(mContext);
            viewHolder.mScoreTextView.setTypeface(typefaceManager.getProximaNovaBold());
            viewHolder.mSubjectTextView.setTypeface(typefaceManager.getProximaNovaSemibold());
            viewHolder.mDateTextView.setTypeface(typefaceManager.getProximaNovaRegular());
            viewHolder.mUndoTextView.setTypeface(typefaceManager.getProximaNovaSemibold());

            // The colours and drawables are fixed per adapter, so they are set once per row.
            viewHolder.mSwipeBackgroundView.setBackgroundColor(getColorPalette());
            viewHolder.mScoreTextView.setTextColor(getScoreTextColor());
            viewHolder.mScoreBorderImageView.setImageResource(getScoreCircleBorderResource());
            viewHolder.mUndoTextView.setBackgroundColor(getUndoColorPalette());
            viewHolder.mUndoTextView.setText(getUndoText());

            viewHolder.mForegroundView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCallback.onSelect(viewHolder.mPosition);
                }
            });
            viewHolder.mForegroundView.setOnTouchListener(new SwipeTouchListener(viewHolder, mailingItemView));
            viewHolder.mUndoTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The mailing is still in the adapter, so the callback finds it by position.
                    mCallback.onUndo(viewHolder.mPosition);
                    mSwipedMailing = null;
                    viewHolder.mUndoTextView.setVisibility(View.GONE);
                }
            });

            mailingItemView.setTag(viewHolder);
        }

        ViewHolder holder = (ViewHolder) mailingItemView.getTag();
        holder.mPosition = position;

        Mailing mailing = getItem(position);
        holder.mSubjectTextView.setText(TextUtils.isEmpty(mailing.getSubject()) ? mailing.getName() : mailing.getSubject());
        holder.mDateTextView.setText(mDateFormat.format(mailing.getSendStarted().getTime()));
        holder.mScoreTextView.setText(String.format("%.1f", mailing.getScore()));

        MailingsManager mailingsManager = MailingsManager.getInstance(mContext);
        if (mailingsManager.isMailingInProgress(mailing)) {
            holder.mScoreCircleImageView.setImageResource(getInProgressScoreCircleResource());
            holder.mInProgressLoadingCircleView.setVisibility(View.VISIBLE);
            // The wedge grows from 12 o'clock to the share of the tracking window that has passed.
            holder.mInProgressLoadingCircleView.setRotationInDegrees(360 * mailingsManager.currentProgressOfMailing(mailing));
            holder.mInProgressLoadingCircleView.startAnimation();
        } else {
            holder.mScoreCircleImageView.setImageResource(getCompletedScoreCircleResource());
            holder.mInProgressLoadingCircleView.setVisibility(View.GONE);
        }

        // A recycled row may have been mid-swipe or showing another mailing's undo strip.
        holder.mForegroundView.setTranslationX(0);
        holder.mUndoTextView.setVisibility(mailing == mSwipedMailing ? View.VISIBLE : View.GONE);

        return mailingItemView;
    }

    /**
     * Moves a row's foreground sideways with the finger. Released past a third of the row's
     * width, the swipe is committed: the row shows its undo strip and the callback moves the
     * mailing. A touch that never moves past the touch slop is a tap.
     */
    private class SwipeTouchListener implements View.OnTouchListener {
        private ViewHolder mHolder;
        private View mRowView;
        private float mDownX;
        private boolean mSwiping;

        SwipeTouchListener(ViewHolder holder, View rowView) {
            mHolder = holder;
            mRowView = rowView;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Raw coordinates, because the view itself moves under the finger.
            float deltaX = event.getRawX() - mDownX;

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDownX = event.getRawX();
                    mSwiping = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!mSwiping && Math.abs(deltaX) > mTouchSlop) {
                        mSwiping = true;
                        // Keep the list from scrolling while the row is dragged.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        mCallback.onDismissRow(mRowView, mHolder.mPosition);
                    }
                    if (mSwiping) {
                        v.setTranslationX(deltaX);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (!mSwiping) {
                        v.performClick();
                        break;
                    }
                    mSwiping = false;
                    v.setTranslationX(0);
                    mCallback.onDismissRow(mRowView, mHolder.mPosition);
                    if (Math.abs(deltaX) > v.getWidth() / 3f) {
                        commitSwipe(mHolder);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    mSwiping = false;
                    v.setTranslationX(0);
                    break;
            }
            return true;
        }
    }

    /**
     * Shows the undo strip on the swiped row and has the callback move its mailing. Only one
     * swipe is pending at a time, so an earlier pending row is removed first.
     */
    private void commitSwipe(ViewHolder holder) {
        Mailing mailing = getItem(holder.mPosition);
        checkIfSwipedRowShouldBeRemoved();

        mSwipedMailing = mailing;
        holder.mUndoTextView.setVisibility(View.VISIBLE);
        mCallback.onMoveMailing(getPosition(mailing));
    }

    /**
     * Caches the row's child views, and the position it shows, so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        public int mPosition;
        public View mSwipeBackgroundView;
        public View mForegroundView;
        public ImageView mScoreCircleImageView;
        public InProgressLoadingCircleView mInProgressLoadingCircleView;
        public ImageView mScoreBorderImageView;
        public TextView mScoreTextView;
        public TextView mSubjectTextView;
        public TextView mDateTextView;
        public TextView mUndoTextView;
    }
}
