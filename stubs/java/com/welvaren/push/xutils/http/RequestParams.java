// Stand-in for xUtils' RequestParams: the query-string parameters of a request, kept as given.
package com.welvaren.push.xutils.http;

public class RequestParams {

	private final StringBuilder query = new StringBuilder();

	public void addQueryStringParameter(String name, String value) {
		// Name and value go in unencoded, whereas xUtils URL-encodes query parameters.
		query.append(query.length() == 0 ? '?' : '&').append(name).append('=').append(value);
	}

	/** "?name=value&..." as added, or "" when there is none. */
	public String query() {
		return query.toString();
	}
}
