/*
 * Sends commands one way. Every send opens a new connection to the host on the fixed port, writes
 * the command with Java serialization, waits for the write and closes the channel. No decoder is
 * installed, so nothing the peer returns is read.
 */
package com.gartadex.crane.netty;

import com.gartadex.crane.netty.exception.RemotingSendRequestException;
import com.gartadex.crane.netty.protocol.Command;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.serialization.ObjectEncoder;

/**
 * Sends a Command to a host at the port this client was made with, one connection a command.
 */
public class NettyRemotingClient {

	private final int port;

	/**
	 * One event loop thread serves all sends of this client.
	 */
	private final EventLoopGroup group = new NioEventLoopGroup(1);

	private final Bootstrap bootstrap;

	public NettyRemotingClient(int port) {
		this.port = port;
		this.bootstrap = new Bootstrap().group(group).channel(NioSocketChannel.class)
				.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 3000).handler(new ChannelInitializer<SocketChannel>() {

					@Override
					protected void initChannel(SocketChannel ch) {
						ch.pipeline().addLast(new ObjectEncoder());
					}
				});
	}

	public void send(String host, Command command) throws RemotingSendRequestException {
		Channel channel = null;
		try {
			// Both syncs block the caller; a refused connection or the 3000 ms connect timeout
			// surfaces here as an exception.
			channel = bootstrap.connect(host, port).sync().channel();
			channel.writeAndFlush(command).sync();
		} catch (Exception e) {
			// Any failure, interruption included, becomes one checked RemotingSendRequestException
			// naming the command type and the target.
			throw new RemotingSendRequestException("send " + command.getType() + " to " + host + ":" + port
					+ " failed", e);
		} finally {
			if (channel != null) {
				channel.close();
			}
		}
	}

	public void shutdown() {
		group.shutdownGracefully();
	}
}
