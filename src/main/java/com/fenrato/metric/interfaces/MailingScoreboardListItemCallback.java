/*
 * Callback for scoreboard list rows: dismissing a row view, moving a mailing, and selecting or
 * undoing by index.
 */
package com.fenrato.metric.interfaces;

import android.view.View;

public interface MailingScoreboardListItemCallback {
    void onDismissRow(View listItemView, int position);
    void onMoveMailing(int position);
    void onSelect(int index);
    void onUndo(int index);
}
