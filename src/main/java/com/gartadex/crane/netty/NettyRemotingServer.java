/*
 * Receives commands on one port. Each connection gets an ObjectDecoder that turns bytes back into
 * Java objects and a handler that looks up the processor registered for the command's type.
 * Processors must be registered before start, and they run on Netty's worker threads. A failed
 * bind releases the event loops and rethrows, and shutdown closes the listening channel before
 * stopping the loops.
 */
package com.gartadex.crane.netty;

import com.gartadex.crane.netty.protocol.Command;
import com.gartadex.crane.netty.protocol.CommandType;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.serialization.ClassResolvers;
import io.netty.handler.codec.serialization.ObjectDecoder;

import java.util.EnumMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens on a port, decodes each Command and hands it to the processor registered for its type.
 */
public class NettyRemotingServer {

	/** room for a log response of LogRequestProcessor's 500000 characters */
	private static final int MAX_OBJECT_SIZE = 4 * 1024 * 1024;

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	private final int port;

	/**
	 * EnumMap keyed by command type; a later registration for the same type replaces the earlier
	 * one.
	 */
	private final Map<CommandType, NettyRequestProcessor> processors = new EnumMap<CommandType, NettyRequestProcessor>(
			CommandType.class);

	private EventLoopGroup bossGroup;

	private EventLoopGroup workerGroup;

	private Channel channel;

	public NettyRemotingServer(int port) {
		this.port = port;
	}

	public void registerProcessor(CommandType type, NettyRequestProcessor processor) {
		processors.put(type, processor);
	}

	/**
	 * Binds the port before returning; a port that is taken throws.
	 */
	public void start() throws Exception {
		bossGroup = new NioEventLoopGroup(1);
		workerGroup = new NioEventLoopGroup();
		ServerBootstrap bootstrap = new ServerBootstrap().group(bossGroup, workerGroup)
				.channel(NioServerSocketChannel.class).childHandler(new ChannelInitializer<SocketChannel>() {

					@Override
					protected void initChannel(SocketChannel ch) {
						// A decoded object larger than 4 * 1024 * 1024 = 4194304 bytes is
						// rejected; classes are resolved through this class loader without
						// caching.
						ch.pipeline().addLast(new ObjectDecoder(MAX_OBJECT_SIZE,
								ClassResolvers.cacheDisabled(getClass().getClassLoader())), new RequestHandler());
					}
				});
		try {
			channel = bootstrap.bind(port).sync().channel();
		} catch (Exception e) {
			// Shutdown here frees the boss and worker threads that were already created.
			shutdown();
			throw e;
		}
		logger.info("Crane-Client: listening on port {}", port);
	}

	public void shutdown() {
		if (channel != null) {
			channel.close().syncUninterruptibly();
		}
		// Both groups are set together in start, so checking bossGroup covers workerGroup.
		if (bossGroup != null) {
			bossGroup.shutdownGracefully();
			workerGroup.shutdownGracefully();
		}
	}

	private class RequestHandler extends SimpleChannelInboundHandler<Command> {

		@Override
		protected void channelRead0(ChannelHandlerContext ctx, Command command) throws Exception {
			NettyRequestProcessor processor = processors.get(command.getType());
			// A command with no processor is logged and dropped; the sender gets no answer.
			if (processor == null) {
				logger.warn("Crane-Client: no processor for command type {}", command.getType());
			} else {
				processor.processRequest(ctx, command);
			}
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
			// Only logged; the channel is left open here.
			logger.error("Crane-Client: processing a command failed", cause);
		}
	}
}
