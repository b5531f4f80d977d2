/*
 * Receives the integer tag of a tapped menu entry, as LeftPaneView forwards it.
 */
package com.taltatia.ddoctor.circle;

public interface OnMenuClickedListener {
	void onMenuClicked(int id);
}
