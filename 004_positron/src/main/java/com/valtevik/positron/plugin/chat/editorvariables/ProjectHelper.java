package com.valtevik.positron.plugin.chat.editorvariables;

import com.valtevik.positron.utilities.functions.DocumentOverview;
import com.valtevik.positron.utilities.functions.ProjecRAGException;
import com.valtevik.positron.utilities.functions.ProjectRAGHelper;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.io.IOUtil;
import ro.sync.basic.util.NumberParserUtil;
import ro.sync.basic.util.URLUtil;
import ro.sync.ecss.extensions.api.node.AuthorDocumentProvider;
import ro.sync.ecss.extensions.api.node.AuthorNode;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;
import ro.sync.exml.workspace.api.standalone.project.ProjectController;
import ro.sync.exml.workspace.api.standalone.project.ProjectIndexer;
import ro.sync.exml.workspace.api.standalone.project.ProjectIndexerException;

/**
 * Utility class for retrieving project-related content using a search index.
 * Provides support for extracting relevant content, generating overviews, and
 * mapping document IDs to URLs.
 */
public class ProjectHelper implements ProjectRAGHelper {

	/**
	 * Logger for tracking errors and debugging.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ProjectHelper.class.getName());

	/**
	 * Default maximum number of tokens allowed in a prompt.
	 */
	public static final int DEFAULT_MAX_NUMBER_OF_TOKENS_IN_PROMPT = 15000;

	/**
	 * Returns the search method from the project indexer if available.
	 * 
	 * @return The {@code search} method from the {@code ProjectIndexer}, or
	 *         {@code null} if not available.
	 */
	public static Method getSearchMethod() {
		ProjectIndexer projectIndexer = getProjectIndexer();
		if (projectIndexer != null) {
			try {
				// The search method is looked up by reflection, so an indexer without a
				// search(String, int) method simply turns project content off. The failure is
				// logged at debug level only, and the null result makes isRagAvailable return
				// false.
				return projectIndexer.getClass().getMethod("search", String.class, int.class);
			} catch (Exception e) {
				LOGGER.debug(e.getMessage(), e);
			}
		}
		return null;
	}

	/**
	 * Retrieves the {@code ProjectIndexer} instance from the project manager.
	 * 
	 * @return The {@code ProjectIndexer} instance, or {@code null} if not
	 *         available.
	 */
	private static ProjectIndexer getProjectIndexer() {
		// The cast assumes the standalone workspace; a missing project manager yields null.
		ProjectController projectManager = ((StandalonePluginWorkspace) PluginWorkspaceProvider.getPluginWorkspace())
				.getProjectManager();
		return projectManager != null ? projectManager.getProjectIndexer() : null;
	}

	/**
	 * Returns null, not an empty string, when no URL was found or none of the files could be read.
	 * A single header comes first, then each file's content preceded by its file name.
	 */
	public String getRelatedProjectContent(String keywords) throws ProjecRAGException {
		List<URL> relatedURLs = getRelatedProjectURLs(keywords);
		StringBuilder relatedContent = null;
		if (relatedURLs != null && !relatedURLs.isEmpty()) {
			// Retrieve content from related project URLs.
			for (int i = 0; i < relatedURLs.size(); i++) {
				try {
					URL url = relatedURLs.get(i);
					// Files are read as UTF-8; a file that fails to read is logged and skipped,
					// and the remaining files are still read.
					Reader reader = PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess().createReader(url,
							"UTF-8");
					if (reader != null) {
						StringBuilder content = IOUtil.read(reader);
						if (relatedContent == null) {
							relatedContent = new StringBuilder(RELATED_CONTENT_FROM_PROJECT);
						}
						relatedContent.append("\nFile: ").append(URLUtil.extractFileName(url)).append("\n");
						relatedContent.append(content);
					}
				} catch (Exception ex) {
					LOGGER.error(ex.getMessage(), ex);
				}
			}
			// Limit the related content size to fit RAG constraints.
			int maxRAGInputChars = getRAGCharacterLimit();
			if (relatedContent != null && relatedContent.length() > maxRAGInputChars) {
				relatedContent.delete(maxRAGInputChars, relatedContent.length());
			}

		}
		return relatedContent != null ? relatedContent.toString() : null;
	}

	/**
	 * Retrieves a list of project-related URLs based on the given keywords.
	 * 
	 * @param keywords The keywords to search for relevant documents.
	 * @return A list of URLs related to the given keywords.
	 * @throws ProjecRAGException If an error occurs during the search process.
	 */
	private List<URL> getRelatedProjectURLs(String keywords) throws ProjecRAGException {
		List<URL> urls = new ArrayList<>();
		Method searchMethod = getSearchMethod();
		ProjectIndexer projectIndexer = getProjectIndexer();
		if (searchMethod != null && projectIndexer != null) {
			try {
				@SuppressWarnings("unchecked")
				List<URL> found = (List<URL>) searchMethod.invoke(projectIndexer, keywords, 5);
				if (found != null && !found.isEmpty()) {
					for (int i = 0; i < found.size(); i++) {
						URL url = found.get(i);

						String contentType = PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess()
								.getContentType(url.toString());
						String extension = URLUtil.getExtension(found.get(i).toString());
						// A URL is kept only if its content type is plain text, Markdown or XML
						// and its extension is not ditamap, framework or xpr; an unknown content
						// type excludes it.
						if (
								// Consider text based files. Include here XML and Markdown.
								// No binary files allowed.
								contentType != null
										&& ("text/plain".equals(contentType) || "text/markdown".equals(contentType)
												|| "text/xml".equals(contentType))
										// We don't support DITA maps currently.
										&& !"ditamap".equals(extension)
										// We don't support framework files.
										&& !"framework".equals(extension)
										// We don't support .xpr project files.
										&& !"xpr".equals(extension)) {
							urls.add(url);
						}

					}
				}
			} catch (Exception ex) {
				// Reflection wraps exceptions thrown by search, so the cause is unwrapped first.
				// Indexer errors are passed on as ProjecRAGException; any other error is logged,
				// and the URLs collected before it are still returned.
				Throwable t = ex;
				if (ex instanceof InvocationTargetException) {
					t = ((InvocationTargetException) ex).getCause();
				}
				if (t instanceof ProjectIndexerException) {
					ProjectIndexerException indexerException = (ProjectIndexerException) t;
					throw new ProjecRAGException(indexerException.getMessage(),
							(Exception) indexerException.getCause());
				} else {
					LOGGER.error(t.getMessage(), t);
				}
			}
		}
		return urls;
	}

	public boolean isRagAvailable() {
		return getSearchMethod() != null;
	}

	/**
	 * Mapping from document IDs to their corresponding URLs.
	 */
	private static Map<String, String> documentIDToURLMapping = new HashMap<>();

	/**
	 * Maximum text length for document overviews.
	 */
	private static final int MAX_TEXT_LEN_OVERVIEW = 200;

	/**
	 * This is the XPath to extract the information used in the overview if possible.
	 */
	private static final String OVERVIEW_IMPORTANT_KEYWORDS_XPATH = "//title | " 
			+ "//keyword | "
	        + "//indexterm | " 
			+ "//shortdesc | "
	        + "//abstract";

	/**
	 * Constant text displayed before related content.
	 */
	private static final String RELATED_CONTENT_FROM_PROJECT = "Related content from project:";

	public List<DocumentOverview> getRelatedProjectResourcesOverview(String keywords) throws ProjecRAGException {
		List<DocumentOverview> docs = new ArrayList<>();
		List<URL> relatedURLs = getRelatedProjectURLs(keywords);
		if (relatedURLs != null && !relatedURLs.isEmpty()) {
			for (URL url : relatedURLs) {
				DocumentOverview overview = getOverview(url);
				if (overview != null) {
					docs.add(overview);
					// This entry is what lets getDocumentContent resolve the ID later; URLs whose
					// overview came back null get no entry.
					documentIDToURLMapping.put(overview.getDocumentId(), url.toString());
				}
			}
		}
		return docs;
	}

	/**
	 * Generates a document overview from the given URL by extracting key metadata
	 * or a text-based preview.
	 * 
	 * @param url The URL of the document to analyze.
	 * @return A {@code DocumentOverview} object containing metadata or a text
	 *         preview, or {@code null} if none could be obtained.
	 */
	private static DocumentOverview getOverview(URL url) {
		String contentType = PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess()
				.getContentType(url.toString());
		try {
			String overview = null;
			if ("text/xml".equals(contentType)) {
				// If it's an XML we will search for a relevant list of elements
				AuthorDocumentProvider authProvider = PluginWorkspaceProvider.getPluginWorkspace()
						.createAuthorDocumentProvider(url, null);
				// The overview text comes from the title, keyword, indexterm, shortdesc and
				// abstract elements, joined by spaces with NUL characters turned into spaces. This
				// XML overview is not cropped.
				AuthorNode[] nodes = authProvider.getAuthorDocumentController().findNodesByXPath(
						OVERVIEW_IMPORTANT_KEYWORDS_XPATH,
						true, true, true);
				if (nodes != null && nodes.length > 0) {
					// If we found such important nodes, we will use the content of those as an
					// overview.
					StringBuilder overviewBuilder = new StringBuilder();
					for (AuthorNode node : nodes) {
						overviewBuilder.append(node.getTextContent().replace('\0', ' ') + " ");
					}
					overview = overviewBuilder.toString();
				}
			} else {
				// Read the entire content.
				StringBuilder content = IOUtil.read(
						PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess().createReader(url, "UTF-8"));
				// Other text files give at most their first 200 characters; an empty file gives no
				// overview.
				if (content.length() > 0) {
					// Crop it at a fixed size.
					overview = content.length() > MAX_TEXT_LEN_OVERVIEW ? content.substring(0, MAX_TEXT_LEN_OVERVIEW)
							: content.toString();
				}
			}

			if (overview != null) {
				// The ID is the URL hash code as text, so the same URL always gets the same ID,
				// and two URLs with equal hash codes share one mapping entry.
				String docId = url.hashCode() + "";
				return new DocumentOverview(docId, overview);
			}
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
		}

		return null;
	}

	/**
	 * Only IDs handed out by getRelatedProjectResourcesOverview resolve; any other ID, or a read
	 * failure, gives null.
	 */
	public String getDocumentContent(String docId) {
		String url = documentIDToURLMapping.get(docId);
		if (url != null) {
			try {
				String content = IOUtil
						.read(PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess()
								.createReader(new URL(url), "UTF-8"))
						.toString();
				int maxRAGInputChars = getRAGCharacterLimit();
				if (content.length() > maxRAGInputChars) {
					content = content.substring(0, maxRAGInputChars);
				}
				return content;
			} catch (IOException e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
		return null;
	}

	private int getRAGCharacterLimit() {
		WSOptionsStorage optionsStorage = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
		if (optionsStorage != null) {
			String limitContentValue = optionsStorage.getOption(
					"oxygen.positron.plugin.limit.content.rag",
					Integer.toString(DEFAULT_MAX_NUMBER_OF_TOKENS_IN_PROMPT));
			try {
				// The option is a token count, turned into characters at four per token, so 15000
				// gives 60000. An unparsable value or missing options storage falls back to the
				// same 60000.
				return (int) (NumberParserUtil.parseInt(limitContentValue) * 4F);
			} catch (ro.sync.basic.util.NumberFormatException e) {
				return 4 * DEFAULT_MAX_NUMBER_OF_TOKENS_IN_PROMPT;
			}
		} else {
			return 4 * DEFAULT_MAX_NUMBER_OF_TOKENS_IN_PROMPT;
		}
	}

	public boolean isRAGEnabledInChat() {
		WSOptionsStorage optionsStorage = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
		if (optionsStorage != null) {
			String enableChatValue = optionsStorage.getOption(
					"oxygen.positron.plugin.enable.chat.rag",
					String.valueOf(true));
			boolean isRAGOptionSelected = Boolean.parseBoolean(enableChatValue);
			// Enabled only when the option is on (true by default) and the indexer offers search;
			// without options storage it is off.
			return isRagAvailable() && isRAGOptionSelected;
		}
		return false;
	}

	public boolean isRAGEnabledForActions() {
		WSOptionsStorage optionsStorage = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
		if (optionsStorage != null) {
			String enableActionValue = optionsStorage.getOption(
					"oxygen.positron.plugin.enable.project.rag.for.actions",
					String.valueOf(true));
			boolean isRAGOptionSelected = Boolean.parseBoolean(enableActionValue);
			// Same rule as for chat, read from its own option.
			return isRagAvailable() && isRAGOptionSelected;
		}
		return false;
	}
}
