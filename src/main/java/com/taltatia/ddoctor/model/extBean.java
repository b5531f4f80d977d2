/*
 * Serializable holder for three long ids: rid, fromUid and auid.
 */
package com.taltatia.ddoctor.model;

import java.io.Serializable;

public class extBean implements Serializable {

    public long rid;
    public long fromUid;

    public long auid;
}
