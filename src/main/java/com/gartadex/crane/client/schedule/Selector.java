/*
 * Interface that maps a task id and its set of items to one string.
 */
package com.gartadex.crane.client.schedule;

import java.util.Set;

public interface Selector {

    String select(String taskId, Set<String> taskItems);

}
