package com.valtevik.positron.core.interactions.textpage;

import java.util.List;

import javax.swing.text.BadLocationException;

import ro.sync.exml.workspace.api.editor.page.text.WSTextEditorPage;
import ro.sync.exml.workspace.api.editor.page.text.xml.XPathException;

/**
 * Finds elements relative to a fixed target range, using every element in the page as a candidate.
 */
public class NodeDetectorForTextPage {
	private final WSTextEditorPage textEditorPage;
	private final int targetStart;
	private final int targetEnd;

	/**
	 * Finds the element whose offsets overlap the target offsets and are the
	 * closest to them.
	 *
	 * @return The element closest to the given start and end offsets, or null if
	 *         no element overlaps them.
	 * @throws BadLocationException
	 * @throws XPathException
	 */
	public NodeOffset findFirstNodeThatFullyContainsTargetOffsets() throws BadLocationException, XPathException {
		TextXPathEffector textXPathEffector = new TextXPathEffector(textEditorPage);
		List<NodeOffset> offsets = textXPathEffector.findNodeOffsetsByXPath("//*");

		NodeOffset bestMatch = null;
		int minDistance = Integer.MAX_VALUE;

		for (NodeOffset offset : offsets) {
			// Overlap is inclusive on both sides, so an element that ends exactly at targetStart
			// still counts.
			if (offset.getEnd() >= targetStart && offset.getStart() <= targetEnd) {
				// Example: element 10..50 and target 12..40 give 2 + 10 = 12. The strict
				// comparison below keeps the first element in document order on ties.
				int distance = Math.abs(offset.getStart() - targetStart) + Math.abs(offset.getEnd() - targetEnd);
				if (distance < minDistance) {
					minDistance = distance;
					bestMatch = offset;
				}
			}
		}

		return bestMatch;
	}

	/**
	 * Finds the smallest element that strictly contains the given start and end
	 * offsets.
	 *
	 * @return The smallest element that strictly contains the given start and
	 *         end offsets, or null if no such element exists.
	 * @throws BadLocationException
	 * @throws XPathException
	 */
	public NodeOffset findFirstParent() throws BadLocationException, XPathException {
		TextXPathEffector textXPathEffector = new TextXPathEffector(textEditorPage);
		List<NodeOffset> offsets = textXPathEffector.findNodeOffsetsByXPath("//*");

		NodeOffset bestParent = null;
		int smallestSpan = Integer.MAX_VALUE;

		for (NodeOffset offset : offsets) {
			// Check if the current offset strictly contains the target offsets.
			boolean strictlyContains = offset.getStart() < targetStart && offset.getEnd() > targetEnd;

			// Both bounds must be strictly outside the target, so an element sharing either bound
			// with it is skipped. Called on its own result, this always moves outward.
			if (strictlyContains) {
				// Calculate the span of the parent node
				int span = offset.getEnd() - offset.getStart();

				// Update the best parent node if the current one has the smallest span.
				if (span < smallestSpan) {
					// Strict less-than keeps the earliest element among equal spans.
					smallestSpan = span;
					bestParent = offset;
				}
			}
		}

		return bestParent;
	}

	/**
	 * Constructor.
	 *
	 * @param textEditorPage Text page to manipulate.
	 * @param targetStart    Start offset.
	 * @param targetEnd      End offset.
	 */
	public NodeDetectorForTextPage(WSTextEditorPage textEditorPage, int targetStart, int targetEnd) {
		this.textEditorPage = textEditorPage;
		this.targetStart = targetStart;
		this.targetEnd = targetEnd;
	}
}
