/*
 * Specializes MailingAdapter for unarchived mailings by supplying the colors, the undo label and
 * the score-circle drawables that the base class asks for through these overridden hooks.
 */
package com.fenrato.metric.adapters;

import android.app.Activity;

import com.fenrato.metric.R;
import com.fenrato.metric.interfaces.MailingScoreboardListItemCallback;
import com.fenrato.metric.models.Mailing;

import java.util.List;

public class UnarchivedMailingAdapter extends MailingAdapter {

    public UnarchivedMailingAdapter(Activity context, MailingScoreboardListItemCallback mailingScoreboardListItemCallback, List<Mailing> mailings) {
        super(context, mailingScoreboardListItemCallback, mailings);
    }

    @Override
    protected int getColorPalette() {
        // Colors are resolved through the adapter's own context resources on each call, not
        // cached.
        return getContext().getResources().getColor(R.color.mailings);
    }

    @Override
    protected int getScoreTextColor() {
        return getContext().getResources().getColor(R.color.mailing_list_item_score);
    }

    @Override
    protected int getUndoColorPalette() {
        // The undo action uses the archive color, which pairs with the undo label below.
        return getContext().getResources().getColor(R.color.archive);
    }

    @Override
    protected String getUndoText() {
        // A hard-coded literal, so unlike the colors it is not taken from resources and is not
        // localized.
        return "Undo Archive";
    }

    @Override
    protected int getCompletedScoreCircleResource() {
        return R.drawable.unarchived_completed_mailings_score_circle;
    }

    @Override
    protected int getInProgressScoreCircleResource() {
        return R.drawable.unarchived_in_progress_mailings_score_circle;
    }

    @Override
    protected int getScoreCircleBorderResource() {
        return R.drawable.unarchived_mailings_score_circle_border;
    }

}
