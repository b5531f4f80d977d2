/*
 * Callback interface reporting which tag string was clicked.
 */
package com.taltatia.ddoctor.circle;

public interface OnTagClickedListener {
	public void onTagClicked(String tag);
}
