/*
 * Callback contract of the server: processRequest runs on the receiving connection's Netty thread,
 * and whatever it throws reaches the server's exceptionCaught.
 */
package com.gartadex.crane.netty;

import com.gartadex.crane.netty.protocol.Command;

import io.netty.channel.ChannelHandlerContext;

/**
 * Handles the commands of one CommandType that a NettyRemotingServer receives.
 */
public interface NettyRequestProcessor {

	void processRequest(ChannelHandlerContext ctx, Command request) throws Exception;

}
