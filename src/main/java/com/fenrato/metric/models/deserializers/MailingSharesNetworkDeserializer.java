/*
 * Builds a MailingSharesNetwork from one JSON object holding a network name and two counts; all
 * three keys must be present, since JsonObject.get returns null for a missing key.
 */
package com.fenrato.metric.models.deserializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.fenrato.metric.models.MailingSharesNetwork;

import java.lang.reflect.Type;

/**
 * Deserializer to parse JSON to a MailingSharesNetwork object using Gson.
 *
 */
public class MailingSharesNetworkDeserializer implements JsonDeserializer<MailingSharesNetwork> {


    @Override
    public MailingSharesNetwork deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject sharesData = json.getAsJsonObject();

        String networkName = sharesData.get("network").getAsString();
        int shareCount = sharesData.get("share_count").getAsInt();
        // The JSON key share_clicks supplies clickCount, so the JSON name and the Java name
        // differ.
        int clickCount = sharesData.get("share_clicks").getAsInt();
        // No id is read from this JSON, so 0 is passed.
        long mailingID = 0;

        return new MailingSharesNetwork(networkName, shareCount, clickCount, mailingID);
    }
}
