package com.taltatia.ddoctor.view.convenientbanner.holder;

import android.content.Context;
import android.view.View;

/** 
* View holder接口
*/
public interface Holder<T> {
	
    /**
     * 创建View
     */
	View createView(Context context);
	
	/**
	 * 当数据源更新之后, 这个方法就会被调用，用户可以在这里将数据和试图进行绑定
	 */
	void UpdateUI(Context context, int position, T data);
	
}
