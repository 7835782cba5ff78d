package com.valtevik.positron.core.tools.thread.strategy;

/**
 * Strategy to be applied for AI tool calls (function calls).
 */
public enum ThreadFunctionCallStrategy {
	/** Remove all calls with this function, including assitant calls messages and tool response. */
	DISCARD_ALL_CALLS,
	/** Keep the last call, corresponding response message, discard older assistant calls messages and corresponding tool responses. */
	KEEP_ONLY_LAST_CALL,
	/** Keep all calls, corresponding response messages. */
	KEEP_ALL_CALLS;
}
