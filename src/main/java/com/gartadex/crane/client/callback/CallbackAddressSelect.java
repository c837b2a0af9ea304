/*
 * Contract for choosing a callback address string for a scheduled task.
 */
package com.gartadex.crane.client.callback;

import com.gartadex.crane.netty.protocol.ScheduleTask;

public interface CallbackAddressSelect {

	public String select(ScheduleTask task);

}
