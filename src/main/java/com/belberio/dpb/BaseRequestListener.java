/*
 * Abstract callback for a background request: it receives the reply text and the caller's state
 * object.
 */
package com.belberio.dpb;

/**
 * Receives the answer of a request that was sent in the background.
 */
public abstract class BaseRequestListener {

	public abstract void onComplete(String response, Object state);
}
