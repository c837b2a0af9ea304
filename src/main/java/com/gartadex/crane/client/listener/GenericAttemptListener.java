/*
 * Marker type shared by all attempt listeners, extending EventListener.
 */
package com.gartadex.crane.client.listener;

import java.util.EventListener;

public interface GenericAttemptListener extends EventListener {
}
