/*
 * Pane action callbacks; HomeMainLayout's arrow button invokes onPaneDown.
 */
package com.taltatia.ddoctor.home;

public interface OnPaneButtonClickListener {
	void onPaneUp();
	void onPaneDown();
	void onRefresh();
}
