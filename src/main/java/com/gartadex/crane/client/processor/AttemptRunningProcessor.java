/*
 * Answers a command by submitting a pool worker that does no other work. The worker only sets the
 * command's run state to 1 and reports it through callBack with no content. As in the other
 * processors, the future and command are recorded under the job unique code.
 */
package com.gartadex.crane.client.processor;

import com.gartadex.crane.client.callback.CallBack;
import com.gartadex.crane.netty.NettyRequestProcessor;
import com.gartadex.crane.netty.protocol.Command;
import com.gartadex.crane.netty.utils.Pair;

import io.netty.channel.ChannelHandlerContext;

import java.util.concurrent.Future;

public class AttemptRunningProcessor extends AbstractRequestProcessor implements
    NettyRequestProcessor {

  public AttemptRunningProcessor(CallBack callBack, int serviceCapacity) {
    super(callBack, serviceCapacity);
  }

  @Override
  public void processRequest(ChannelHandlerContext ctx, Command request) throws Exception {
    TaskWorker worker = new TaskWorker(request);
    Future executeFuture = this.taskService.submit(worker);
    Pair<Future, Command> executingTaskAndResultFuture = Pair.create(executeFuture, request);
    this.executingTasksAndResultFuture.put(request.getJobUniqueCode(), executingTaskAndResultFuture);
  }


  private class TaskWorker implements Runnable {

    private Command task;

    public TaskWorker(Command task) {
      this.task = task;
    }

    @Override
    public void run() {
      task.setRunState(1);
      callBack(this.task, null);
    }

  }
}
