/*
 * Callback pair receiving doApi's parsed reply or its failure details.
 */
package com.dalverio.afm.United.net.data;

public interface NetworkHandler {
	public void onSuccess(final BaseData response);
	public void onFailure(final int statusCode, final String resultString, final Throwable e);
}
