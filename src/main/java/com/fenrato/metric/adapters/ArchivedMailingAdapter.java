/*
 * Supplies the styling for the archived list on top of MailingAdapter. It passes its arguments to
 * the parent constructor unchanged and overrides protected hooks to return archive colors, an undo
 * label and archived score-circle drawables.
 */
package com.fenrato.metric.adapters;

import android.app.Activity;

import com.fenrato.metric.R;
import com.fenrato.metric.interfaces.MailingScoreboardListItemCallback;
import com.fenrato.metric.models.Mailing;

import java.util.List;

public class ArchivedMailingAdapter extends MailingAdapter {
    public ArchivedMailingAdapter(Activity context, MailingScoreboardListItemCallback interfaceCallback, List<Mailing> dataList) {
        super(context, interfaceCallback, dataList);
    }

    @Override
    protected int getColorPalette() {
        // The color is looked up through the adapter's context each time this hook is called, and
        // no value is cached.
        return getContext().getResources().getColor(R.color.archive);
    }

    @Override
    protected int getScoreTextColor() {
        return getContext().getResources().getColor(R.color.mailing_list_item_score);
    }

    @Override
    protected int getUndoColorPalette() {
        // The undo color comes from the mailings color rather than the archive color, which pairs
        // with the "Undo Restore" label below.
        return getContext().getResources().getColor(R.color.mailings);
    }

    @Override
    protected String getUndoText() {
        return "Undo Restore";
    }

    @Override
    protected int getCompletedScoreCircleResource() {
        return R.drawable.archived_completed_mailings_score_circle;
    }

    @Override
    protected int getInProgressScoreCircleResource() {
        return R.drawable.archived_in_progress_mailings_score_circle;
    }

    @Override
    protected int getScoreCircleBorderResource() {
        return R.drawable.archived_mailings_score_circle_border;
    }
}
