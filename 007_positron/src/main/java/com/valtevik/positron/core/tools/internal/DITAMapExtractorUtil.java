package com.valtevik.positron.core.tools.internal;

import com.valtevik.positron.core.tools.internal.exceptions.CannotComputeDitamapContextException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import ro.sync.ecss.dita.DITAAccess;
import ro.sync.ecss.dita.HrefInfo;
import ro.sync.ecss.extensions.api.node.AttrValue;
import ro.sync.ecss.extensions.api.node.AuthorElement;
import ro.sync.ecss.extensions.api.node.AuthorNode;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.editor.WSEditor;

/**
 * Utility class for operations related with DITAMap Manager tree. 
 */
public class DITAMapExtractorUtil {
	
  /**
   * Reason for denied access. There was no table of contents in the ditamap.
   */
  public static final String NO_TOC_AVAILABLE = "No table of contents structure is available";
  
  /**
	 * Constructor.
	 */
  private DITAMapExtractorUtil() {
    // Thrown so that the class cannot be instantiated, even by reflection.
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
  
  /**
   * Get a node from the ditamapTree.
   * 
   * @param editorLocation The location to search for. Can be <code>null</code>.
   * @param ditamapTree    The ditamap tree.
   * 
   * @return the node, if found. Otherwise the selected node or <code>null</code>.
   */
  private static AuthorNode getNodeFromTree(URL editorLocation, Object ditamapTree) {
		AuthorNode currentNode = null;
		
		// A selected node that references the location is preferred over a full-tree search,
		// because several entries can point to the same URL and the search returns the first one
		// in depth-first order.
		if (editorLocation != null) {
			TreePath[] selectedPaths = TreeAccessProvider.getTreeAccess().getSelectionPaths(ditamapTree);
			if (selectedPaths != null) {
				for (TreePath selPath : selectedPaths) {
					if (isSameNodeURL(editorLocation, (AuthorNode) selPath.getLastPathComponent())) {
						currentNode = (AuthorNode) selPath.getLastPathComponent();
						break;
					}
				}
			}
			if (currentNode == null) {
				// Search the node with the same URL
				currentNode = searchNode(ditamapTree, editorLocation);
			}
		}
		// This fallback also runs when the location is null or no node references it. The result
		// can then be a selected node for a different topic, and it is null only when nothing is
		// selected.
		if (currentNode == null ) {
			// Get the current selected node.
			TreePath selectedPath = TreeAccessProvider.getTreeAccess().getSelectionPath(ditamapTree);
			if (selectedPath != null) {
				currentNode = (AuthorNode) selectedPath.getLastPathComponent();
			}
		}
		
		return currentNode;
	}
  
  /**
   * @param url The URL.
   * @param node The node.
   * @return <code>true</code> if the URL of the ditamap node is the same with the given URL.
   */
  private static boolean isSameNodeURL(URL url, AuthorNode node) {
    HrefInfo hrefInfo = DITAAccess.getHrefInformation(node);
    // Nodes without href information never match. A match requires URL.equals on the reference
    // URL.
    return hrefInfo != null && Objects.equals(url, hrefInfo.getReferenceURL());
  }
  
  /**
   * Search for a node with the given URL
   * 
   * @param tree The ditamap tree
   * @param currentNode The current node
   * @param url The node URL
   * 
   * @return The ditamap node with the given URL.
   */
  private static AuthorNode searchNodeRecursive(Object tree, AuthorNode currentNode, URL url) {
		// This is a pre-order search: a node is checked before its children, so the first match in
		// tree order wins. It returns null when nothing in the subtree matches, and the recursion
		// depth equals the tree depth.
		if (isSameNodeURL(url, currentNode)) {
			return currentNode;
		} else {
			TreeModel model = TreeAccessProvider.getTreeAccess().getTreeModel(tree);
			int noOfChildren = model.getChildCount(currentNode);
			for (int i = 0; i < noOfChildren; i++) {
				AuthorNode result = searchNodeRecursive(
				        tree, (AuthorNode) model.getChild(currentNode, i), url);
				if (result != null) {
					return result;
				}
			}
		}
		return null;
	}
  
  /**
	 * Search for a ditamap node with the given URL, starting from the ditamap root.
	 * 
	 * @param tree    The ditamap tree
	 * @param url     The ditamap node URL
	 * 
	 * @return The ditamap node with the given URL.
	 */
 private static AuthorNode searchNode(Object tree, URL url) {
		AuthorNode root = getDitamapRoot(tree);
		return root != null ? searchNodeRecursive(tree, root, url) : null;
	}
 
  /**
   * Extract the structure of the ditamap.
   * 
   * @param baseTopic           The anchor for the insert action. Can be null or empty. When not indicated
   *                            the insert process will start from root. 
   * @param ditamapTree         The DITAMap tree.
   * @param maxDepth            The maximum depth for extracting the nodes from the ditamap.
   * @param includeDescendants  Include descendants.
   * @return the structure of the ditamap.
   * 
   * @throws MalformedURLException when the topic URL was badly formatted.
   * @throws CannotComputeDitamapContextException when insertion in ditamap could not be computed.
   */
public static StructureNode extractStructureFromDITAMap(
		String baseTopic, Object ditamapTree, int maxDepth, boolean includeDescendants) 
				throws MalformedURLException, CannotComputeDitamapContextException {
  StructureNodeFactory structureNodeFactory = new StructureNodeFactory(ditamapTree);
  
  // Compute the relevant context for insertion in ditamap. Can be the root of the ditamap.
  AuthorNode root = getContextNode(baseTopic, ditamapTree);

  // Null here means no context node was found: there was no match, no selection and no usable map
  // root.
  if (root == null) {
    throw new CannotComputeDitamapContextException(NO_TOC_AVAILABLE);
  }

  // Extract the hierarchy of the ditamap from this node.
  StructureNode rootNode = structureNodeFactory.createStructureNode(root);
  rootNode.setCurrent(true);
  // With descendants, the tree is expanded up to maxDepth levels below the context node. Otherwise
  // only its child count is recorded.
  if (includeDescendants) {
    extractDescendantsRecursively(structureNodeFactory, root, 0, maxDepth, rootNode);
  } else {
    rootNode.setNonExpandedChildren(
        TreeAccessProvider.getTreeAccess().getTreeModel(ditamapTree).getChildCount(root));
  }
  
  return rootNode;
}
  
/**
 * 
 * @param contextTopic The anchor for the insert action. Can be null or empty. When not indicated the insert process will start from root.
 * @param ditamapTree  DITAMap tree
 * @return the node that represent the context of the insertion process.
 * 
 * @throws MalformedURLException when could not create URL out of contextTopic.
 */
private static AuthorNode
    getContextNode(String contextTopic, Object ditamapTree) throws MalformedURLException {
  AuthorNode contextNode = null; 
  // An explicit topic must be a well-formed URL, otherwise MalformedURLException propagates.
  // Unlike the editor branch, this branch does not fall back to the map root, so an unmatched
  // topic with no selection yields null.
  if (contextTopic != null && !contextTopic.isEmpty()) {
    // Search for the node corresponding to the given topic location.
    URL contextTopicRef = new URL(contextTopic);
    contextNode = getNodeFromTree(contextTopicRef, ditamapTree);
  } else {
    // Extract descendants for the current opened topic.
    WSEditor mainEditor = PluginWorkspaceProvider.getPluginWorkspace().getCurrentEditorAccess(
        PluginWorkspace.MAIN_EDITING_AREA);
    // With no editor in the main area, the location is null and only the tree selection is used.
    URL editorLocation = mainEditor != null ? mainEditor.getEditorLocation() : null;
    contextNode = getNodeFromTree(editorLocation, ditamapTree);
    if (contextNode == null) {
      contextNode = getDitamapRoot(ditamapTree);
    }
  }
  
  return contextNode;
}

/**
 * Obtain the ditamap root node.
 * 
 * @param ditamapTree The DITA Maps Manager tree
 * 
 * @return the ditamap root node.
 */
private static AuthorNode getDitamapRoot(Object ditamapTree) {
		TreeAccess treeAccess = TreeAccessProvider.getTreeAccess();
		TreeModel treeModel = treeAccess.getTreeModel(ditamapTree);
		AuthorNode root = (AuthorNode) treeModel.getRoot();
		// When the tree root has no text, a single child stands in as the map root. With zero or
		// several children there is no usable root, so null is returned, which callers turn into
		// NO_TOC_AVAILABLE or a null insert node.
		if (root != null) {
			// Check if the root node has a null value.
			if (Objects.isNull(treeAccess.getTextForNode(root, ditamapTree))) {
				// Check if it has only one child.
				if (treeModel.getChildCount(root) == 1) {
				  // If yes, the single child is used as root.
					root = (AuthorNode) treeModel.getChild(root, 0);
				} else {
				  // There is not a ditamap root node.
					root = null;
				}
			}
		}
		return root;
	}
 /**
 * Extract recursively the hierarchical structure of the ditamap out of given ditamap node.
 * 
 * @param structureNodeFactory The creator of {@link StructureNode}.
 * @param node  Ditamap node.
 * @param depth Depth reached.
 * @param maxDepth Expected maximum depth
 * @param parentNodeStucture The structure corresponding to the parent node.
 */
private static void extractDescendantsRecursively(
  StructureNodeFactory structureNodeFactory, AuthorNode node, int depth, int maxDepth,
  StructureNode parentNodeStucture) {
  TreeModel model = TreeAccessProvider.getTreeAccess().getTreeModel(structureNodeFactory.getDitamapTree());
  int noOfChildren = model.getChildCount(node);
  
  // Depth counts levels below the context node, starting at 0. With maxDepth 2, children (depth 1)
  // and grandchildren (depth 2) are added, and the grandchildren only report their child count.
  // With maxDepth 0 or less, only the context node's child count is recorded.
  if (depth >= maxDepth) {
    parentNodeStucture.setNonExpandedChildren(noOfChildren);
    return;
  }
  
  for (int i = 0; i < noOfChildren; i++) {
    AuthorNode childNode = (AuthorNode) model.getChild(node, i);
    StructureNode childNodeStructure = structureNodeFactory.createStructureNode(childNode);
    parentNodeStucture.addChild(childNodeStructure);
    
    // Recursive excursion.
    extractDescendantsRecursively(
        structureNodeFactory, childNode, depth + 1, maxDepth, childNodeStructure);
  }
}
/**
	 * Check if the node is not shown in the DITA Maps Manager tree.
	 * 
	 * @param parent The node to check.
	 * @return <code>true</code> if the node is of type 7, or is a map element
	 *         whose parent is of type 7.
	 */
	public static boolean isNotVisibleInMapTree(AuthorNode parent) {
		boolean toReturn = false;
		// A node of type 7 is always hidden. An element of type 0 is hidden only when its class
		// attribute contains the " map/map " token and its parent is of type 7.
		if (parent.getType() == 7) {
			toReturn = true;
		} else if(parent.getType() == 0 ) {
			AuthorElement elem = (AuthorElement) parent;
			AttrValue clazz = elem.getAttribute("class");
			// The surrounding spaces make this match a whole class token rather than a substring
			// of a longer one.
			if (clazz != null && clazz.getValue().contains(" map/map ")) {
				AuthorNode parentsParent = elem.getParent();
				if( parentsParent != null && parentsParent.getType() == 7) {
					toReturn = true;
				}
			}
		}
		
		return toReturn;
	}
	
	/**
	 * Get real parent visible in DMM panel
	 * 
	 * @param element     The DITA element
	 * @return search for parent that is visible in DMM panel
	 */
	public static AuthorNode getParent(AuthorNode element) {
		AuthorNode parent = null;
		parent = element.getParent();
		if (parent != null) {
			// Climbing stops with null at a parent of type 2. Hidden parents are skipped
			// recursively until a visible one or the top is reached.
			if( parent.getType() == 2) {
				parent = null;
			} else if( isNotVisibleInMapTree(parent)) {
				parent = getParent(parent);
			}
		}
		
		return parent;
	}
	
	/**
	 * Returns the list of children of the node.
	 *  
	 * @param model    TreeModel
	 * @param node     Node 
	 * @return the list of children of the node.
	 */
	public static List<AuthorNode> getNodeChildren(TreeModel model, AuthorNode node) {
		// The result is a new list in model index order. It is empty for a leaf.
		List<AuthorNode> children = new ArrayList<>();
		int noOfChildren = model.getChildCount(node);
		
		for (int i = 0; i < noOfChildren; i++) {
			children.add((AuthorNode) model.getChild(node, i));
		}
		
		return children;
	}
	
	/**
   * Get the ditamap node relative to which a topic is inserted.
   * 
   * @param editorLocationURL General anchor.
   * @param anchorURL Ditamap node anchor.
   * @param ditamapTree The ditamap tree.
   * @return the first child of the ditamap root when both URLs are the same, otherwise
   *         the node with the anchor URL. Can be <code>null</code>.
   */
	public static AuthorNode getNodeToInsertTopic(URL editorLocationURL, URL anchorURL, Object ditamapTree) {
		AuthorNode searchNode = null;
		// Equal URLs, including both null, mean inserting into the map itself, relative to the
		// root's first child. The result is null when there is no root or the root has no
		// children.
		boolean isInsertingDirectlyToDitamap = Objects.equals(anchorURL, editorLocationURL);
    if(isInsertingDirectlyToDitamap) {
    	AuthorNode root = getDitamapRoot(ditamapTree);
    	if(root != null) {
    		TreeModel model = TreeAccessProvider.getTreeAccess().getTreeModel(ditamapTree);
    		int noOfChildren = model.getChildCount(root);
    		if( noOfChildren > 0) {
    			searchNode = ((AuthorNode) model.getChild(root, 0));
    		}
    	}
    } else {
    	searchNode = searchNode(ditamapTree, anchorURL);
    }
		
		return searchNode;
	}	
}
