/*
 * Callback that receives a new view pager position when a web view slides down.
 */
package com.fenrato.metric.interfaces;

public interface MailingPreviewWebViewListener {
    void onWebViewSlidesDown(int newViewPagerPosition);
}
