/*
 * Same parsing as PostMessageModel; the subclass adds no fields or behavior.
 */
package com.taltatia.ddoctor.message.model;

import org.json.JSONObject;

public class CmmtMessageModel extends PostMessageModel {

    public CmmtMessageModel(JSONObject js) {
        super(js);
    }
}
