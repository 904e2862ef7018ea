// Stand-in for the framework's channel holder.
package com.dranenex.rpc.utils;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;

public class ChannelWrapper {

	private final ChannelFuture channelFuture;

	public ChannelWrapper(ChannelFuture channelFuture) {
		this.channelFuture = channelFuture;
	}

	public boolean isOK() {
		Channel channel = channelFuture.channel();
		return channel != null && channel.isActive();
	}

	public Channel getChannel() {
		return channelFuture.channel();
	}

	public ChannelFuture getChannelFuture() {
		return channelFuture;
	}
}
