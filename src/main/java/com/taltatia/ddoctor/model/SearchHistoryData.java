/*
 * Serializable, so the list of history strings can be stored or passed as one object.
 */
package com.taltatia.ddoctor.model;

import java.io.Serializable;
import java.util.List;

/**
 * 用于包裹搜索记录
 */
public class SearchHistoryData implements Serializable {
    public List<String> historyData;
}
