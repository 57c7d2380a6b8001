package com.evsara.snsutils;

/** Told which button of an alert dialog was pressed: 0 positive, 1 negative, 2 neutral. */
public interface SNSDialogListener {
	/**
	 * index is 0, 1 or 2, not AlertDialog's negative BUTTON_ constants.
	 */
	void onButtonClick(int index);
}
