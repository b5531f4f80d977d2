/*
 * Lets a SpannableStringBuilder be stored wherever a Parcelable is required, for example in a
 * Bundle. CREATOR rebuilds instances through a constructor that reads nothing, so an unparcelled
 * copy holds no text or spans.
 */
package com.taltatia.ddoctor.base.widget;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;

/**
 * 实现了Parcelable接口的SpannableStringBuilder，
 * 不向Parcel写入任何内容
 */
public class PDSpannableStringBuilder extends SpannableStringBuilder implements Parcelable {

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

	}

	public PDSpannableStringBuilder(CharSequence text) {
		super(text);
	}

	/**
	 * The implicit super() call creates an empty builder, and the parcel is ignored.
	 */
	protected PDSpannableStringBuilder(Parcel in) {}

	public static final Parcelable.Creator<PDSpannableStringBuilder> CREATOR = new Parcelable.Creator<PDSpannableStringBuilder>() {

		@Override
		public PDSpannableStringBuilder createFromParcel(Parcel source) {

			return new PDSpannableStringBuilder(source);
		}

		@Override
		public PDSpannableStringBuilder[] newArray(int size) {

			return new PDSpannableStringBuilder[size];
		}
	};
}
