/*
 * Builds a Mailing from one JSON object by reading its identifiers, name, webview URL, recipient
 * count, sender, send start, status, subject and type, and fills the remaining constructor
 * arguments with fixed defaults. The send start text goes through convertStringToCalendar, which
 * strips a "@D:" marker and parses the rest as a local date-time.
 */
package com.fenrato.metric.models.deserializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.fenrato.metric.models.Mailing;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Deserializer called by Gson upon conversion of Json to a Mailing object.
 *
 */
public class MailingDeserializer implements JsonDeserializer<Mailing> {


    @Override
    public Mailing deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject mailingData = json.getAsJsonObject();

        // JsonObject.get returns null for a missing key, so this key and every other key read
        // without a check must be present, or the getAs call fails.
        long accountID = mailingData.get("account_id").getAsLong();
        // Values not taken from the JSON get fixed defaults: both flags false, an empty preview
        // URL, score 0 and wasUpdated false.
        boolean hasShownScoreCongratulationsScreen = false;
        boolean isArchived = false;
        long mailingID = mailingData.get("mailing_id").getAsLong();
        String name = "";
        // The name key must be present, but a JSON null leaves the empty default name.
        if (!mailingData.get("name").isJsonNull())
        {
            name = mailingData.get("name").getAsString();
        }
        String previewImageURL = "";
        String publicWebViewURL = "";
        if (mailingData.get("public_webview_url") != null)
        { // may be absent so need to check before calling getAsString
            publicWebViewURL = mailingData.get("public_webview_url").getAsString();
        }
        int recipientCount = mailingData.get("recipient_count").getAsInt();
        float score = 0.0f;
        String sender = mailingData.get("sender").getAsString();
        Calendar sendStarted = convertStringToCalendar(mailingData.get("send_started").getAsString());
        // getAsCharacter takes the first character of the string value, and that char widens to
        // its int code, so status and type hold character codes, not parsed numbers.
        int status = mailingData.get("mailing_status").getAsCharacter();
        String subject = mailingData.get("subject").getAsString();
        int type = mailingData.get("mailing_type").getAsCharacter();
        boolean wasUpdated = false;

        return new Mailing(mailingID, accountID, hasShownScoreCongratulationsScreen, isArchived, name, previewImageURL, publicWebViewURL, recipientCount, score, sender, sendStarted, status, subject, type, wasUpdated);
    }


    /**
     * Returns null only for null input; the pattern has no zone, so the default time zone applies,
     * and parse reads from the start of the text, ignoring anything after the match.
     */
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
