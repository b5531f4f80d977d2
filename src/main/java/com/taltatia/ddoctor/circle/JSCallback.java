/*
 * Declares a single callback that receives the URL of a clicked image.
 */
package com.taltatia.ddoctor.circle;

public interface JSCallback {
	void onImageClicked(String url);
}
