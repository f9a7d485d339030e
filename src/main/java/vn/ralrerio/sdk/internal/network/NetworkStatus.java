/*
 * Enumerates the outcome categories a network operation can be reported with.
 */
package vn.ralrerio.sdk.internal.network;

public enum NetworkStatus {
	SUCCESS,
	CANCEL,
	NETWORK_ERROR,
	SERVER_ERROR,
	AUTHENTICATION_AGENT_ERROR,
	INTERNAL_ERROR
}
