package com.fenrato.metric.interfaces;

import com.fenrato.metric.models.Mailing;
import com.fenrato.metric.models.MailingResponseSeries;
import com.fenrato.metric.models.MailingSharesNetwork;

import java.util.List;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * The interface uses Retrofit to make a request to the Emma API
 */

public interface EmmaAPIService {

    /**
     * Get the Mailings from the past 12 months for an account
     *
     * @param accountID The ID of the account for which the mailings should be loaded
     * @param start     The number of the list item from which the range of list items to load should start
     * @param callback  Gives access to the returned list of mailings
     */
    @GET("/{account_ID}/mailings" +
            "?filter=%5B%22and%22,%20%5B%22send_started%22,%20%22in%20last%22,%20%7B%22month%22:%2012%7D%5D%5D" +
            "&mailing_statuses=s,c" +
            "&mailing_types=m,s")
    void getMailings(@Path("account_ID") long accountID, @Query("start") int start, Callback<List<Mailing>> callback);

    /**
     * Get the number of Mailings from the past 12 months for an account
     *
     * @param accountID The ID of the account for which the mailings should be loaded
     * @param callback  Gives access to the returned count of mailings
     */
    @GET("/{account_ID}/mailings?count=true" +
            "&filter=%5B%22and%22,%20%5B%22send_started%22,%20%22in%20last%22,%20%7B%22month%22:%2012%7D%5D%5D" +
            "&mailing_statuses=s,c" +
            "&mailing_types=m,s")
    void getMailingsCount(@Path("account_ID") long accountID, Callback<Integer> callback);

    /**
     * Get the resonse series timeline for opens, clicks, etc. for a specific mailing
     *
     * @param accountID The ID of the account for which the mailing was sent
     * @param mailingID The ID of the mailing for which the series timeline should be loaded
     * @param callback  Gives access to the returned list of responses
     */
    @GET("/{account_ID}/response/series/{mailing_ID}")
    void getResponseSeriesForMailing(@Path("account_ID") long accountID, @Path("mailing_ID") long mailingID, Callback<List<MailingResponseSeries>> callback);

    /**
     * Get an overview of the shares for a specific mailing
     *
     * @param accountID The ID of the account for which the mailing was sent
     * @param mailingID The ID of the mailing for which the shares overview should be loaded
     * @param callback  Gives access to the returned list of shares
     */
    @GET("/{account_ID}/response/{mailing_ID}/shares/overview")
    void getSharesOverviewForMailing(@Path("account_ID") long accountID, @Path("mailing_ID") long mailingID, Callback<List<MailingSharesNetwork>> callback);

    /**
     * Get a mailing with a specified mailing ID
     *
     * @param accountID The ID of the account for which the mailing was sent
     * @param mailingID The ID of the mailing to be returned
     * @param callback  Gives access to the returned mailing
     */
    @GET("/{account_ID}/mailings/{mailing_ID}")
    void getMailingWithID(@Path("account_ID") long accountID, @Path("mailing_ID") long mailingID, Callback<Mailing> callback);
}
