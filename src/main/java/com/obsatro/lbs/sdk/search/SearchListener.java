package com.obsatro.lbs.sdk.search;

/**
 * Listener for Search related results.
 *
 */
public interface SearchListener {

	/**
	 * Gets invoked after a Search call, containing SearchResultData.
	 * @param  response SearchResultData containing searched data.
	 * @param  payload custom object passed by client in search operation call.
	 */
	public void handleSearchResult(SearchResultData response, Object payload);
}
