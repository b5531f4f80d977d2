/*
 * Serializable record of one manager entry for a circle; the fixed serialVersionUID of 1 keeps
 * stored forms readable while the fields stay the same.
 */
package com.taltatia.ddoctor.model;

import java.io.Serializable;

public class CircleManager implements Serializable

{
	private static final long serialVersionUID = 1L;
	public long mid; // 管理员 mid uid一致
	public long cid;
	public long uid;
	public int role;
	public long updatetime; // 修改圈子时间
	public String	circlename;
	public String weirenzhuang;
	public String name;
}
