/*
 * Callback that tells a listener which DogType the user picked.
 */
package com.taltatia.ddoctor.account;

import com.taltatia.ddoctor.model.DogType;

public interface OnDogSelectListener {
	void onDogSelected(DogType type);
}
