/*
 * Immutable holder of two values; equals and hashCode are not overridden, so pairs compare by
 * identity.
 */
package com.gartadex.crane.netty.utils;

public class Pair<F, S> {

	private final F first;

	private final S second;

	public Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}

	public static <F, S> Pair<F, S> create(F first, S second) {
		return new Pair<F, S>(first, second);
	}

	public F getFirst() {
		return first;
	}

	public S getSecond() {
		return second;
	}

}
