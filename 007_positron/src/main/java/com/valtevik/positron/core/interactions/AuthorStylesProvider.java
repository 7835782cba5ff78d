/*
 * Abstracts looking up the computed styles of an Author node and, for a parent node, the styles of
 * its pseudo-elements keyed by descriptor.
 */
package com.valtevik.positron.core.interactions;

import java.util.Map;

import ro.sync.ecss.css.Styles;
import ro.sync.ecss.extensions.api.node.AuthorNode;
import ro.sync.ecss.extensions.api.node.AuthorParentNode;
import ro.sync.exml.workspace.api.editor.page.author.PseudoElementDescriptor;

public interface AuthorStylesProvider {
	Styles getStyles(AuthorNode node);
	Map<PseudoElementDescriptor, Styles> getPseudoElementStyles(AuthorParentNode node);
}
