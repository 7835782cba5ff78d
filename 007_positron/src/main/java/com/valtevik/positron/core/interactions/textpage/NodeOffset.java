package com.valtevik.positron.core.interactions.textpage;

/**
 * The start and end offsets of a node in the text of a document.
 */
public class NodeOffset {
	
	/**
	 * The start offset.
	 */
	private final int start;
	
	/**
	 * The end offset.
	 */
	private final int end;
	
	/**
	 * @param start The start offset.
	 * @param end   The end offset.
	 */
	public NodeOffset(int start, int end) {
		this.start = start;
		this.end = end;
	}
	
	/**
	 * @return The start offset.
	 */
	public int getStart() {
		return start;
	}
	
	/**
	 * @return The end offset.
	 */
	public int getEnd() {
		return end;
	}
}
