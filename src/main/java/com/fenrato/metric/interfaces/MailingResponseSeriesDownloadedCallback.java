/*
 * Callback that receives the whole list of response series entries once their download completes.
 */
package com.fenrato.metric.interfaces;

import com.fenrato.metric.models.MailingResponseSeries;

import java.util.List;

public interface MailingResponseSeriesDownloadedCallback {
    void downloadComplete(List<MailingResponseSeries> responseSeries);
}
