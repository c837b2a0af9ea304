/*
 * Holds, per thread, the shard items and shard count of the task running on that thread. A thread
 * with nothing set reads an empty list and a count of 1. initValue only sets the pair when none is
 * present, so the values stay until destroy removes them.
 */
package com.gartadex.crane.client.common.util;

import com.gartadex.crane.netty.utils.Pair;

import java.util.Collections;
import java.util.List;

public class ShardItemsContext {

  private final static ThreadLocal<Pair<List<Integer>, Integer>> shardContextHolder = new ThreadLocal<>();

  public static List<Integer> getShardItems() {
    Pair<List<Integer>, Integer> shardPair = shardContextHolder.get();
    if (shardPair == null) {
      return Collections.emptyList();
    } else {
      return shardPair.getFirst();
    }
  }

  public static int getShardCount() {
    Pair<List<Integer>, Integer> shardPair = shardContextHolder.get();
    if (shardPair == null) {
      return 1;
    } else {
      return shardPair.getSecond();
    }
  }

  /**
   * A second call before destroy is ignored, so the first pair wins.
   */
  public static void initValue(List<Integer> shardItems, int shardCount) {
    Pair<List<Integer>, Integer> originShardPair = shardContextHolder.get();
    if (originShardPair == null) {
      shardContextHolder.set(new Pair<>(shardItems, shardCount));
    }
  }

  public static void destroy() {
    Pair<List<Integer>, Integer> shardPair = shardContextHolder.get();
    if (shardPair != null) {
      shardContextHolder.remove();
    }
  }
}
