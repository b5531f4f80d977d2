/*
 * Parses its JSON exactly as PostMessageModel and adds nothing.
 */
package com.taltatia.ddoctor.message.model;

import org.json.JSONObject;

public class AgreeMessageModel extends PostMessageModel {

    public AgreeMessageModel(JSONObject js) {
        super(js);
    }
}
