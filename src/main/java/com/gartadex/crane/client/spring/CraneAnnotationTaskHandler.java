/*
 * Adapts a scheduled task to a @Crane method. Only the first task item is passed as the argument,
 * or null when the items are null or empty, and CraneTask turns null into a no-argument call.
 */
package com.gartadex.crane.client.spring;

import com.gartadex.crane.client.ITaskHandler;
import com.gartadex.crane.netty.protocol.ScheduleTask;

import java.util.List;

public class CraneAnnotationTaskHandler implements ITaskHandler {

    private CraneTask craneTask;

    public CraneAnnotationTaskHandler(CraneTask craneTask) {
        this.craneTask = craneTask;
    }

    public void setCraneTask(CraneTask craneTask) {
        this.craneTask = craneTask;
    }

    @Override
    public void handleTask(ScheduleTask task) throws Exception {
        List<String> taskItems = task.getTaskItems();
        if (taskItems == null || taskItems.isEmpty()) craneTask.invoke(null);
        else craneTask.invoke(taskItems.get(0));
    }
}
