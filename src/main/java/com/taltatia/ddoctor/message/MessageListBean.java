/*
 * Holds one page of messages: data carries a hasMore flag for paging and a list of message items
 * with sender, content, read state and ids.
 */
package com.taltatia.ddoctor.message;

import java.io.Serializable;
import java.util.List;

public class MessageListBean {
	public MessageData data;
	public static final class MessageData {
		public boolean hasMore;
		public List<MessageItemData> messages;
	}
	
	/**
	 * Declared non-static, so each item is tied to an enclosing MessageListBean instance.
	 */
	public class MessageItemData implements Serializable{
		public int is_read;
		public String aAvatar;
		public long fromUid;
		public int type;
		public long msgfromuid;
		public String ext;
		public String aName;
		public String content;
		public long create_time;
		public long xid;
		public int sub_type;
		public long mid;
	}
}
