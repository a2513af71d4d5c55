/*
 * Turns one JSON object of response counts into a MailingResponseSeries holding a timestamp, seven
 * per-entry counts, seven matching total counts and a mailing id of 0. Every key must be present,
 * since JsonObject.get returns null for a missing key and the getAs call on it would fail. The
 * timestamp text is parsed by convertStringToCalendar, which works the same way as the helper in
 * MailingDeserializer.
 */
package com.fenrato.metric.models.deserializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.fenrato.metric.models.MailingResponseSeries;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Deserializer called by Gson upon conversion of a MailingResponseSeriesItem to a Mailing Response Series object.
 *
 */
public class MailingResponseSeriesDeserializer implements JsonDeserializer<MailingResponseSeries> {


    @Override
    public MailingResponseSeries deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject mailingResponseSeriesItemJson = json.getAsJsonObject();

        // A JSON null timestamp makes getAsString throw, so the null branch in
        // convertStringToCalendar is never reached from this call.
        Calendar timestamp = convertStringToCalendar(mailingResponseSeriesItemJson.get("timestamp").getAsString());
        int deliveries = mailingResponseSeriesItemJson.get("deliveries").getAsInt();
        int bounces = mailingResponseSeriesItemJson.get("bounces").getAsInt();
        int opens = mailingResponseSeriesItemJson.get("opens").getAsInt();
        int clicks = mailingResponseSeriesItemJson.get("clicks").getAsInt();
        int unique_clicks = mailingResponseSeriesItemJson.get("unique_clicks").getAsInt();
        int optouts = mailingResponseSeriesItemJson.get("optouts").getAsInt();
        int shares = mailingResponseSeriesItemJson.get("shares").getAsInt();
        // The total_ keys are read into their own locals, apart from the per-entry counts; nothing
        // is summed here, so each value is used exactly as sent.
        int total_deliveries = mailingResponseSeriesItemJson.get("total_deliveries").getAsInt();
        int total_bounces = mailingResponseSeriesItemJson.get("total_bounces").getAsInt();
        int total_opens = mailingResponseSeriesItemJson.get("total_opens").getAsInt();
        int total_clicks = mailingResponseSeriesItemJson.get("total_clicks").getAsInt();
        int total_unique_clicks =  mailingResponseSeriesItemJson.get("total_unique_clicks").getAsInt();
        int total_optouts = mailingResponseSeriesItemJson.get("total_optouts").getAsInt();
        int total_shares = mailingResponseSeriesItemJson.get("total_shares").getAsInt();
        // The JSON holds no mailing id, so 0 is passed.
        long mailingID = 0;

        // Arguments must follow the constructor's parameter order; the fourteen counts are all
        // int, so two swapped positions would still compile and quietly mix up fields.
        return new MailingResponseSeries(timestamp, deliveries, bounces, opens, clicks, unique_clicks, optouts, shares, total_deliveries, total_bounces, total_opens,
                total_clicks, total_unique_clicks, total_optouts, total_shares, mailingID);
    }


    private Calendar convertStringToCalendar(String inputString) {
        Calendar calendar = null;

        if (inputString != null)
        {
            calendar = GregorianCalendar.getInstance();

            String sendAtStringFixed = inputString.replace("@D:", "");
            Date date = null;
            try {
                date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(sendAtStringFixed);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            calendar.setTime(date);
        }

        return calendar;
    }
}
