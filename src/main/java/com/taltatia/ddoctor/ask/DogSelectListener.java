/*
 * Single-method callback interface that receives the DogInfo a caller reports as selected.
 */
package com.taltatia.ddoctor.ask;

import com.taltatia.ddoctor.model.DogInfo;

public interface DogSelectListener {

	void onDogSelected(final DogInfo dog);
	
}
