package com.valtevik.positron.core.tools.internal;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.positron.core.aiignore.AiIgnoreManager;
import com.valtevik.positron.core.aiignore.AiIgnoreManagerProvider;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.tools.internal.exceptions.CannotComputeDitamapContextException;
import com.valtevik.positron.core.util.TextUtils;
import com.valtevik.positron.utilities.functions.parameters.ExtractDitamapContextParams;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Objects;

import javax.swing.tree.TreeModel;

import ro.sync.basic.util.URLUtil;
import ro.sync.ecss.extensions.api.node.AuthorNode;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.editor.page.ditamap.WSDITAMapEditorPage;

/**
 * Provider for DITA Maps Manager hierarchy.
 */
public class DITAMapHierarchyOverviewProvider {

	/**
	 * The plugin workspace.
	 */
	private final PluginWorkspace pluginWS;
	/**
	 * This text is used both as exception text and as a plain response.
	 */
	private static final String NO_DITAMAP_MESSAGE = "No ditamap is opened in DITA Maps Manager view.";
  //Factory for the structure
  private StructureNodeFactory nodesFactory;
  private ExtractDitamapContextParams extractDitamapParams;
  
  /*
  * Constructor.  
  * */
  public DITAMapHierarchyOverviewProvider(PluginWorkspace pluginWS, ExtractDitamapContextParams params) {
    this.pluginWS = pluginWS;
    this.extractDitamapParams = params;
  }

	/**
	 * Get the DITA Maps Manager hierarchy overview, around the current edited topic.
	 *  
	 * @return The DITA Maps Manager hierarchy overview.
	 * 
	 * @throws JsonProcessingException If the structure cannot be converted to Json.
	 * @throws MalformedURLException If the topic URL is badly formatted.
	 * @throws CannotComputeDitamapContextException If no ditamap is opened or no context could be computed.
	 */
	public String getHierarchy() throws JsonProcessingException, MalformedURLException, CannotComputeDitamapContextException {
		StringBuilder response = new StringBuilder();
		WSEditor currentDMMEditorAccess = pluginWS.getCurrentEditorAccess(
		    PluginWorkspace.DITA_MAPS_EDITING_AREA);

		if (currentDMMEditorAccess != null) {
	    // Check if the edited resource is not in the exclude list.
	    if(AiIgnoreManagerProvider.getAiIgnoreChecker() != null) {
	      AiIgnoreManager aiIgnoreChecker = AiIgnoreManagerProvider.getAiIgnoreChecker();
	      URL editorLocation = currentDMMEditorAccess.getEditorLocation();
	      boolean isIgnoredResource = aiIgnoreChecker.isIgnoredFromAiIgnoreFile(editorLocation);
	      if (isIgnoredResource) {
	        return MessageFormat.format(
	            Translator.getInstance().getTranslation("Access_denied_to_File_is_not_AI_accessible"), 
	            URLUtil.filterPasswords(editorLocation.toExternalForm()));
	      }
	    }
	    computeContextForCurrentTopic(response, currentDMMEditorAccess);
		} else {
	    // There is not a DITA map opened in the DITA Maps Manager.
	    throw new CannotComputeDitamapContextException(NO_DITAMAP_MESSAGE);
		}

		return response.toString();
	}

	/**
	 * Extract context from current edited topic.
	 * 
	 * @param response StructuredResponse capturing the ditamap hierarchy
	 * @param currentDMMEditorAccess The DITA Maps Manager editor.
	 * @throws JsonProcessingException If the structure cannot be converted to Json.
	 */
  private void computeContextForCurrentTopic(StringBuilder response, WSEditor currentDMMEditorAccess)
      throws JsonProcessingException, MalformedURLException, CannotComputeDitamapContextException {
    // The current page of the DITA Maps Manager editor is expected to be a WSDITAMapEditorPage.
    WSDITAMapEditorPage dmmEditorPage = (WSDITAMapEditorPage) currentDMMEditorAccess.getCurrentPage();
    Object ditamapTree = dmmEditorPage.getDITAMapTreeComponent();
    // Stored so that the outline helpers build nodes against the same tree. It must be set before
    // appendResourcesOutline runs.
    nodesFactory = new StructureNodeFactory(ditamapTree);
    StructureNode currentNodeStructure = null;
    currentNodeStructure = DITAMapExtractorUtil.extractStructureFromDITAMap(
        extractDitamapParams.topicURL,
        ditamapTree, 
        extractDitamapParams.maxDepth, 
        extractDitamapParams.isIncludeDescendants());
    if (currentNodeStructure != null) {
      appendResourcesOutline(response, currentNodeStructure,
          TreeAccessProvider.getTreeAccess().getTreeModel(ditamapTree));
    } else {
      response.append(NO_DITAMAP_MESSAGE);
    }
  }

  /**
	 * Get the outline of DITA Maps Manager content-tree
	 * 
	 * @param response                   Receives the ditamap hierarchy as Json.
	 * @param selectedNodeStructure      Structure of the selected node.
	 * @param model                      Model to obtain node children
	 * @throws JsonProcessingException   If the structure of the ditamap cannot be converted to Json.
	 */
	private void appendResourcesOutline(StringBuilder response, StructureNode selectedNodeStructure, TreeModel model)
			throws JsonProcessingException {
		Deque<AuthorNode> ancestorNodes = getAncestorNodes(selectedNodeStructure);

		AuthorNode selectedNode = selectedNodeStructure.getNode();
		// Parent and grandparent come from tree positions, while the ancestor chain comes from
		// document parents.
		AuthorNode parentNode = TreeAccessProvider.getTreeAccess().getParentNode(nodesFactory.getDitamapTree(), selectedNode);
		AuthorNode grandParentNode = TreeAccessProvider.getTreeAccess().getParentNode(nodesFactory.getDitamapTree(), parentNode);
		AuthorNode currentNode = null;
    StructureNode lastDescendantNode = null;
    StructureNode root = null;
		
	  //Add ancestors to hierarchy outline
		while (!ancestorNodes.isEmpty()) {
			currentNode = ancestorNodes.pop();
			StructureNode nodeStructure = nodesFactory.createStructureNode(currentNode);
			// Nameless ancestors are dropped, and the chain continues with the next one, so that
			// level collapses.
			if (TextUtils.isNullOrBlank(nodeStructure.getName())) {
				continue;
			}
			if (Objects.equals(currentNode, selectedNode)
			    && (!extractDitamapParams.includeDescendants || extractDitamapParams.maxDepth == 0)) {
			  //If children should not be included => mark them as non expanded.
			  //If selected node has children, include in structure and mark the children as non expanded.
		    nodeStructure.setNonExpandedChildren(model.getChildCount(selectedNode));
			} else if (grandParentNode != null && !Objects.equals(currentNode, grandParentNode)) {
				// Ancestor Element tag
				nodeStructure.setNonExpandedChildren(Math.max(0, model.getChildCount(currentNode) - 1));
			}

			// The first kept ancestor becomes the root, and each later one nests under the
			// previous one, forming a single chain.
			if (root == null) {
				root = nodeStructure;
        lastDescendantNode = root;
			} else {
				lastDescendantNode.addChild(nodeStructure);
				lastDescendantNode = nodeStructure;
			}
		}

		//Add uncles or if non, parent to hierarchy outline
		if (null != grandParentNode) {
			if (root == null) {
				root = nodesFactory.createStructureNode(grandParentNode);
				lastDescendantNode = root;
			}
		  lastDescendantNode = appendGrandParentNodeChildren(
				model, parentNode, grandParentNode, lastDescendantNode);
		} 
		// With no ancestors and no grandparent, the parent becomes the root.
		if (lastDescendantNode == null && parentNode != null) {
			root = nodesFactory.createStructureNode(parentNode);
      lastDescendantNode = root;
		}
		

		//Add current node and siblings to hierarchy outline
		selectedNodeStructure.setCurrent(true);
		if (null != lastDescendantNode) {
		  appendCurrentNodeAndSiblings(model, selectedNode, parentNode, lastDescendantNode, selectedNodeStructure);
		} else {
		  // With no parent either, the selected node alone is the outline.
		  root = selectedNodeStructure; 
		}
		// Jackson serializes the whole nested structure starting from the root.
		response.append(root != null ? (new ObjectMapper().writeValueAsString(root)) : NO_DITAMAP_MESSAGE);
	}

  /**
	 * Collect the ancestors of the selected node that are visible and have a text in the tree.
	 * 
	 * @param selectedNodeStructure Structure of the selected node.
	 * @return the ancestors, the top-most one first.
	 */
	private Deque<AuthorNode> getAncestorNodes(StructureNode selectedNodeStructure) {
		Deque<AuthorNode> ancestorNodes = new ArrayDeque<>();
		
		// The walk starts from the document parent, and the first node collected is that parent's
		// visible parent. Nodes without tree text are skipped, and addFirst leaves the top-most
		// ancestor first.
		AuthorNode currentNode = selectedNodeStructure.getNode().getParent();
		while (null != currentNode) {
			currentNode = DITAMapExtractorUtil.getParent(currentNode);
			if (currentNode != null) {
			  //Check if the current node has a valid text. If not, we should exclude it from the structure.
			  String textForNode = TreeAccessProvider.getTreeAccess().getTextForNode(currentNode, nodesFactory.getDitamapTree());
			  if(textForNode != null) {
	      ancestorNodes.addFirst(currentNode);
			  }
			}
		}
		return ancestorNodes;
	}

	/**
	 * Append to hierarchy outline the current node and its siblings to the structured response.
	 * 
	 * @param model                 The tree model
	 * @param selectedNode          The current node
	 * @param parentNode            Parent node of the current selections
	 * @param lastDescendantNode    Contain the last node added to the structure
	 * @param currentStructuredNode Selected node structure
	 */
	private void appendCurrentNodeAndSiblings(TreeModel model, AuthorNode selectedNode, 
	    AuthorNode parentNode, StructureNode lastDescendantNode, StructureNode currentStructuredNode) {
		
		List<AuthorNode> currentNodeWithSiblings = new ArrayList<>();
		
		//Append current node and siblings children
		// List of children of the node parent.
		currentNodeWithSiblings.addAll(DITAMapExtractorUtil.getNodeChildren(model, parentNode));
		//Append to outline
		appendNodeAndSiblings(selectedNode, lastDescendantNode, currentStructuredNode, currentNodeWithSiblings);
	}

  /**
   * Add the given nodes as children of the last descendant. The selected node gets its
   * existing structure; the others get a new one with non expanded children and are
   * skipped when they have no name.
   */
  private void appendNodeAndSiblings(AuthorNode selectedNode, StructureNode lastDescendantNode,
      StructureNode currentStructuredNode, List<AuthorNode> currentNodeWithSiblings) {
    for (AuthorNode node : currentNodeWithSiblings) {
			// The node is matched by reference, so the selected node keeps its already built
			// structure, with its descendants and current flag.
			if (selectedNode == node) {
				lastDescendantNode.addChild(currentStructuredNode);
			} else {
				StructureNode nodeLocal = nodesFactory.createStructureNode(node);
				nodeLocal.setNonExpandedChildren(
				    TreeAccessProvider.getTreeAccess().getTreeModel(
				        nodesFactory.getDitamapTree()).getChildCount(node));
				// Siblings without a name are left out. The selected node is always added.
				if (!TextUtils.isNullOrBlank(nodeLocal.getName())) {
					lastDescendantNode.addChild(nodeLocal);
				}
			}
		}
  }

	/**
	 * Append the parent node and its siblings.
	 * 
	 * @param model               The tree model
	 * @param parentNode          The parent node
	 * @param grandParentNode     Parent node of the parent node 
	 * @param lastDescendantNode  The last added node to the structure
	 * 
	 * @return The last descendant node appended.
	 */
  private StructureNode appendGrandParentNodeChildren(TreeModel model,
      AuthorNode parentNode, AuthorNode grandParentNode, StructureNode lastDescendantNode) {
		StructureNode parentStructureNode = nodesFactory.createStructureNode(parentNode);
	  List<AuthorNode> currentParentAndUncles = new ArrayList<>();
		currentParentAndUncles.addAll(DITAMapExtractorUtil.getNodeChildren(model, grandParentNode));
		appendNodeAndSiblings(parentNode, lastDescendantNode, parentStructureNode, currentParentAndUncles);
		
		// Returned so that the selected node and its siblings nest under the parent's structure.
		return parentStructureNode;
	}

}
