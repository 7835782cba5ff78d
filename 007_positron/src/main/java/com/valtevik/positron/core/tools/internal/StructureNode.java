package com.valtevik.positron.core.tools.internal;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import ro.sync.basic.util.URLUtil;
import ro.sync.ecss.dita.DITAAccess;
import ro.sync.ecss.dita.HrefInfo;
import ro.sync.ecss.extensions.api.node.AuthorNode;

/**
 * Represents a node from the Maps navigation side panel (Global Navigation
 * Structure or Breadcrumb).
 * 
 */
class StructureNode {

  /**
   * The name of the Node.
   */
  private String name;

  /**
   * The url associated with the node.
   */
  private URL url;

  /**
   * Collection of children.
   */
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  private List<StructureNode> children;

  /**
   * True if this is a node for the current document.
   */
  @JsonInclude(JsonInclude.Include.NON_DEFAULT)
  private boolean current = false;

  /**
   * Gives the number of children of the current node that could not be expanded
   * (because the backing structure node did not have 'href' attributes - for
   * example a node from Utility Structure).
   */
  @JsonInclude(JsonInclude.Include.NON_DEFAULT)
  private int notExpandedChildren = 0;

  /**
   * The structure node (reference to Standalone tree).
   */
  @JsonIgnore
  private final AuthorNode node;

  /**
   * Constructor.
   * 
   * @param node A node from the underlying structure.
   * @param tree The underlying tree.
   */
  public StructureNode(AuthorNode node, Object tree) {
    // TreeAccessProvider must hold a TreeAccess before any node is built, since it is null until
    // set. The name is computed once here and never refreshed.
    this.name = TreeAccessProvider.getTreeAccess().getTextForNode(node, tree);
    this.children = new ArrayList<StructureNode>();
    this.node = node;

    // Get the URL.
    HrefInfo hrefInfo = DITAAccess.getHrefInformation(node);
    // A node with no href gets a URL only when its parent has type 2. Any other such node keeps a
    // null URL.
    if (hrefInfo != null) {
      url = hrefInfo.getReferenceURL();
    } else if (node.getParent() != null && node.getParent().getType() == 2) {
      // The parent is the document node. Use document url.
      url = node.getXMLBaseURL();
    }
    if (url != null) {
      // The stored and serialized URL is always the form returned by URLUtil.clearUserInfo.
      url = URLUtil.clearUserInfo(url);
    }
  }

  /**
   * Add a child to the node.
   * 
   * @param child The new node to be added.
   */
  public void addChild(StructureNode child) {
    this.children.add(child);
  }

  /**
   * Flag the current node as being the current document.
   * 
   * @param current <code>true</code> the node is for the current document.
   */
  public void setCurrent(boolean current) {
    this.current = current;
  }

  /**
   * Number of children that could not be expanded (because the backing
   * structure node did not have href attributes).
   * 
   * @param notExpandedChildren Number of non expanded nodes.
   */
  public void setNonExpandedChildren(int notExpandedChildren) {
    this.notExpandedChildren = notExpandedChildren;
  }

  /**
   * Includes the children, so the output covers the whole subtree below this node.
   */
  public String toString() {
    return "StructureNode(name=" + this.getName() + ", url=" + this.getUrl() + ", children=" + this.getChildren()
        + ", current=" + this.isCurrent() + ", notExpandedChildren=" + this.getNotExpandedChildren() + ", node="
        + this.getNode() + ")";
  }

  /**
   * @return The name of the node
   */
  public String getName() {
    return name;
  }

  /**
   * @return The URL associated with the node.
   */
  public URL getUrl() {
    return url;
  }

  /**
   * @return Collection of children.
   */
  public List<StructureNode> getChildren() {
    // Returns the live list, so changes by callers alter this node's children.
    return children;
  }

  /**
   * @return True if this is a node for the current document.
   */
  public boolean isCurrent() {
    return current;
  }

  /**
   * @return Gives the number of children of the current node that could not be
   *         expanded (because the backing structure node did not have 'href'
   *         attributes - for example a node from Utility Structure).
   */
  public int getNotExpandedChildren() {
    return notExpandedChildren;
  }

  /**
   * @return The structure node (reference to Standalone tree).
   */
  public AuthorNode getNode() {
    return node;
  }
}
