/*
 * Callback interface whose single method, onItemClick, receives the clicked item's int index.
 */
package com.taltatia.ddoctor.view.convenientbanner.listener;

/** 
* item点击回调接口
*/
public interface OnItemClickListener {
	void onItemClick(int index);
}
