package com.valtevik.positron.functions;

import com.valtevik.positron.api.connector.dto.Message;
import com.valtevik.positron.api.connector.dto.MessageTextContent;
import com.valtevik.positron.api.connector.dto.RoleType;
import com.valtevik.positron.core.chat.ChatInteractor;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.util.ContextExtractorUtil;
import com.valtevik.positron.plugin.util.DiffPresenter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.io.FileSystemUtil;
import ro.sync.basic.util.URLUtil;
import ro.sync.basic.xml.encoding.EncodingDetectorInterface;
import ro.sync.xml.encoding.EncodingDetector;

/**
 * Utility class for managing changes to documents by AI tools.
 */
public abstract class ToolsDocumentsChangesManagerBase implements com.valtevik.positron.core.tools.internal.ToolsDocumentsChangesManager {

	/**
	 * Logger for the class.
	 */
	private static final Logger log = LoggerFactory.getLogger(ToolsDocumentsChangesManagerBase.class);

	/**
	 * The entity that allows us to interact with the chat view.
	 */
	private ChatInteractor chatInteractor;
	
	/**
	 * Map of tool names to their document changes.
	 */
	protected Map<String, Set<DocumentChange>> toolsDocumentChanges = new LinkedHashMap<>();
	
	/**
	 * Tasks to execute when the changes are cleared.
	 */
	private List<Runnable> clearChangesListeners = new ArrayList<>();
	
	/**
	 * Store a document change for a tool.
	 * 
	 * @param toolId Tool name.
	 * @param docURL URL of the changed document.
	 * @param newContent Content after the change.
	 * @param previousContent Content before the change.
	 */
	public void storeChange(String toolId, URL docURL, String newContent, String previousContent) {
		toolsDocumentChanges.computeIfAbsent(toolId, k -> new LinkedHashSet<>());
		toolsDocumentChanges.get(toolId).add(new DocumentChange(docURL, previousContent, newContent, true));
	}
	
	@Override
	public void showChangesForApproval() {
		
		// Only changes that can still be discarded are offered for approval; changes already
		// rolled back or merged are skipped.
		if (hasChanges()) {
		
			// One entry per document: the first stored change for a URL (tools in insertion order)
			// supplies the previous content, and the new content is read from disk now. That
			// content is null if the file cannot be read.
			Map<URL, DocumentChange> documentChanges = new HashMap<>();
			toolsDocumentChanges.forEach((toolId, toolChanges) -> {
				toolChanges.forEach(change -> {
					if (change.isCanDiscardChange()) {
						documentChanges.computeIfAbsent(change.getDocURL(), url -> 
							new DocumentChange(change.getDocURL(), change.getPreviousContent(), getDocumentContent(change.getDocURL()), true));
					}
				});
			});
			
			DocumentChangesApprovalCallbackResult approvalResult = getDocumentChangesApprovalCallback()
					.requestUserApproval(new ArrayList<>(documentChanges.values()));
			
			// Rejection restores each document's previous content, or deletes the file when there
			// was none, before its changes stop being tracked.
			approvalResult.getRejectedChanges().forEach(ToolsDocumentsChangesManagerBase::discardDocumentChange);
			
			// Rejected and accepted documents are both dropped from tracking, so the next approval
			// round only sees later changes.
			removeChangesForDocumentsUrls(approvalResult.getRejectedChanges().stream().map(DocumentChange::getDocURL).collect(Collectors.toList()));

			// The rejection notice is also stored as a user message, so the chat history records
			// which files were reverted.
			if (chatInteractor != null && !approvalResult.getRejectedChanges().isEmpty()) {
				StringBuilder message = new StringBuilder("The following file changes were rejected:");
				approvalResult.getRejectedChanges().forEach(docChange -> 
					message.append('\n').append(URLUtil.extractFileName(docChange.getDocURL()))
				);
				chatInteractor.showAndStoreUserMessage(new Message(RoleType.USER, new MessageTextContent(message.toString())));
			}
			
			removeChangesForDocumentsUrls(approvalResult.getAcceptedChanges().stream().map(DocumentChange::getDocURL).collect(Collectors.toList()));

			// Listeners run after every approval round, but they are cleared only once no tool has
			// pending changes left.
			clearChangesListeners.forEach(Runnable::run);
			
			if (!hasChanges()) {
				clearChangesListeners.clear();
			}
			
		}
		
	}

	/**
	 * Remove stored changes for the given documents.
	 * 
	 * @param docURLs URLs of the document for which changes need to be removed.
	 */
	private void removeChangesForDocumentsUrls(List<URL> docURLs) {
		// Tools whose sets become empty are removed afterwards, so the map holds no empty entries
		// and hasChanges stays accurate.
		toolsDocumentChanges.values().forEach(changes -> changes.removeIf(change -> docURLs.contains(change.getDocURL())));
		
		List<String> emptyKeys = toolsDocumentChanges.entrySet().stream()
				.filter(entry -> entry.getValue().isEmpty())
				.map(Map.Entry::getKey).collect(Collectors.toList());
		
		emptyKeys.forEach(toolsDocumentChanges::remove);
	}
	
	/**
	 * Undo changes made by a tool.
	 * 
	 * @param toolId The tool that made the changes.
	 */
	public void rollback(String toolId) {
		Set<DocumentChange> changesOfTool = toolsDocumentChanges.getOrDefault(toolId, Collections.emptySet());
		
		List<DocumentChange> newestFirstChanges = new ArrayList<>(changesOfTool);
		Collections.reverse(newestFirstChanges);
		newestFirstChanges.forEach(ToolsDocumentsChangesManagerBase::discardDocumentChange);
	}
	
	/**
	 * Discard the given document change.
	 * 
	 * @param change The document change to be discarded.
	 */
	protected static void discardDocumentChange(DocumentChange change) {
		// Guards against reverting twice; a second revert would overwrite later edits with stale
		// content.
		if (!change.isCanDiscardChange()) {
			return;
		}
		
		// A null previous content means the tool created the document, so undoing it deletes the
		// file.
		if (change.getPreviousContent() == null) {
			try {
				Files.delete(Path.of(change.getDocURL().toURI()));
			} catch (IOException | URISyntaxException e) {
				log.error(e.getMessage(), e);
			}
		} else {
			try {
				writeToURL(change.getPreviousContent(), change.getDocURL());
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
		}
		
		// Set even when the write or delete failed, so this change is never attempted again.
		change.setCanDiscardChange(false);
	}
	
	/**
	 * Show a diff editor with the diffs.
	 * 
	 * @param toolId The tool for which to show changes
	 */
	public void seeChanges(String toolId) {
		showDocumentsChanges(toolsDocumentChanges.getOrDefault(toolId, Collections.emptySet()));
	}

	/**
	 * Show a diff editor.
	 * 
	 * @param changesToSee The changes to display in the diff.
	 * @return The URLs of the documents whose changes were accepted.
	 */
	protected List<URL> showDocumentsChanges(Set<DocumentChange> changesToSee) {
		
		List<URL> acceptedChanges = new ArrayList<>();
		List<File> tmpFiles = new ArrayList<>();
		LinkedHashMap<URL, URL> filesToPreview = new LinkedHashMap<>();
		LinkedHashMap<URL, URL> originalUrlsMap = new LinkedHashMap<>();
		try {
			changesToSee.forEach(change -> {
				try {
					// Both temporary files are named after the document's file name in the shared
					// temp directory, prefixed with the document's index in this preview. The
					// proposed version gets a "current-" prefix so the pair does not collide.
					int previewIndex = originalUrlsMap.size();
					File oldTmpFile = new File(FileSystemUtil.getOxygenTempDirectory(), 
							previewIndex + "-" + FileSystemUtil.getName(change.getDocURL().toExternalForm()));
					File currentTmpFile = new File(FileSystemUtil.getOxygenTempDirectory(), 
							"current-" + previewIndex + "-" + FileSystemUtil.getName(change.getDocURL().toExternalForm()));
					
					// A missing side, such as a created or deleted document, is shown as empty
					// content.
					writeToURL(change.getPreviousContent() != null ? change.getPreviousContent() : "", 
							URLUtil.correct(oldTmpFile));
					writeToURL(change.getNewContent() != null ? change.getNewContent() : "", 
							URLUtil.correct(currentTmpFile));
					
					tmpFiles.add(oldTmpFile);
					tmpFiles.add(currentTmpFile);
					
					// Maps each temporary "previous" URL back to the real document, because the
					// dialog reports accepted items by temporary URL.
					originalUrlsMap.put(URLUtil.correct(oldTmpFile), change.getDocURL());
					filesToPreview.put(URLUtil.correct(oldTmpFile), URLUtil.correct(currentTmpFile));
				} catch (IOException e1) {
					log.error(e1.getMessage(), e1);
				}
			});
			
			// A single document opens a plain diff with no accept action, so nothing is reported
			// as accepted. An empty set also falls through to the dialog branch.
			if (filesToPreview.size() == 1) {
				// We have only one changed file.
				filesToPreview.forEach((oldUrl, newUrl) -> 
					DiffPresenter.doShowDiff(
							Translator.getInstance().getTranslation("See_Changes"), 
							oldUrl , 
							Translator.getInstance().getTranslation("Previous_Version"),
							false,
							newUrl, 
							Translator.getInstance().getTranslation("Proposed_Version"),
							false));
			} else {
				// A null result from the dialog counts as nothing accepted.
				acceptedChanges.addAll(Optional
						.ofNullable(openPreviewDialog(Translator.getInstance().getTranslation("See_Changes"),
								Translator.getInstance().getTranslation("Accept_Changes"),
								filesToPreview))
						.orElse(Collections.emptyList())
						.stream()
						.map(originalUrlsMap::get)
						.collect(Collectors.toList()));
			}		
		} catch (Exception e) {			
			log.error(e.getMessage(), e);
		} finally {
			// Clean up the temporary files.
			tmpFiles.forEach(File::delete);
		}
		
		// The temporary files are already deleted when this returns; callers only get the original
		// document URLs.
		return acceptedChanges;
	}
	
	/**
	 * Save content to a URL, taking into consideration the document's encoding.
	 * 
	 * @param content The content to save.
	 * @param urlToWriteTo The URL to write the content to.
	 * 
	 * @throws IOException If an input/output error occurs.
	 */
	static void writeToURL(String content, URL urlToWriteTo) throws IOException {
		// The encoding is detected from the text being written, falling back to UTF-8 when none is
		// detected.
		EncodingDetectorInterface encodingDetector = EncodingDetector.getInstance();
		String javaEncoding = encodingDetector.getJavaEncoding(new StringReader(content), false, new ArrayList<>());
		try (
				OutputStream outputStreamFromURL = URLUtil.openOutputStream(urlToWriteTo);
				OutputStreamWriter writerWithEncoding = new OutputStreamWriter(outputStreamFromURL,
						javaEncoding != null ? javaEncoding : StandardCharsets.UTF_8.name());) {
			writerWithEncoding.write(content);
		}
	}
	
	/**
	 * @param toolId The provided tool ID.
	 * @return <code>true</code> if the given tool has changes. <code>false</code> otherwise.
	 */
	@Override
	public boolean hasChanges(String toolId) {
		return !toolsDocumentChanges.getOrDefault(toolId, Collections.emptySet()).isEmpty();
	}

	/**
	 * Show a changes preview dialog and return the files that have been accepted to commit.
	 * 
	 * @param title            The dialogs title.
	 * @param acceptButtonText The accept button text of the dialog.
	 * @param originalURL      The original URL of the preview changes.
	 * @return The accepted changes URLs.
	 * @throws Exception If the dialog could not be opened successfully.
	 */
	protected abstract List<URL> openPreviewDialog(String title, String acceptButtonText, LinkedHashMap<URL, URL> originalURL) throws Exception;
	
	public void rollback(Collection<String> toolIds) {
		// Map documents with their changes.
		Map<URL, Set<DocumentChange>> changesMap = groupChangesByDocumentURL(toolIds);
		
		// Each document is reduced to one change: its own if it has one, otherwise a merged change
		// from the first previous content to the last new content.
		Set<DocumentChange> changesToDiscard = computeOldestToNewestChanges(changesMap);
		
		changesToDiscard.forEach(ToolsDocumentsChangesManagerBase::discardDocumentChange);
		
		// Every grouped change, including intermediate ones, becomes non-discardable so a later
		// rollback or approval does not revert it again.
		changesMap.values().forEach(changes -> changes.forEach(change -> change.setCanDiscardChange(false)));
	}

	public void seeChanges(Collection<String> toolIds) {
		// Map documents with their changes.
		Map<URL, Set<DocumentChange>> changesMap = groupChangesByDocumentURL(toolIds);

		Set<DocumentChange> changesToPreview = computeOldestToNewestChanges(changesMap);
		
		// Only the multi-document dialog can return accepted URLs; their changes stop being
		// tracked for the given tools.
		List<URL> changesToKeep = showDocumentsChanges(changesToPreview);
		
		changesToKeep.forEach(urlToKeep -> {
			toolIds.forEach(toolId -> {
				Set<DocumentChange> changes = toolsDocumentChanges.getOrDefault(toolId, Collections.emptySet());
				changes.removeIf(change -> Objects.equals(change.getDocURL(), urlToKeep));
				// For a tool with no entry this briefly stores an empty set, which the check below
				// removes again.
				toolsDocumentChanges.put(toolId, changes);
				
				if (changes.isEmpty()) {
					toolsDocumentChanges.remove(toolId);
				}
			});
		});
	}

	/**
	 * Group the stored changes by the associated documents' URLs.
	 * 
	 * @param toolIds The IDs of the tools for which to group the changes.
	 * @return The changes grouped by document URL.
	 */
	private Map<URL, Set<DocumentChange>> groupChangesByDocumentURL(Collection<String> toolIds) {
		// Insertion order is kept, so within a document changes appear in toolIds order and then
		// in each tool's storage order.
		Map<URL, Set<DocumentChange>> changesMap = new LinkedHashMap<>();
		toolIds.forEach(toolId -> {
			Set<DocumentChange> changes = toolsDocumentChanges.getOrDefault(toolId, Collections.emptySet());
			changes.forEach(change -> {
				if (!changesMap.containsKey(change.getDocURL())) {
					changesMap.put(change.getDocURL(), new LinkedHashSet<>());
				}
				changesMap.get(change.getDocURL()).add(change);
			});
		});
		return changesMap;
	}

	/**
	 * Compute the first version and the most recent version of the change.
	 * 
	 * @param changesMap The changes map for which to compute the changes.
	 * @return The first version and most recent version of the change.
	 */
	private Set<DocumentChange> computeOldestToNewestChanges(Map<URL, Set<DocumentChange>> changesMap) {
		Set<DocumentChange> changesToPreview = new HashSet<>();
		
		changesMap.forEach((docURL, changes) -> {
			// The first element is treated as the oldest and the last as the newest, which relies
			// on the insertion order kept by groupChangesByDocumentURL.
			List<DocumentChange> sortedChanges = new ArrayList<>(changes);
			
			if (sortedChanges.size() > 1) {
				DocumentChange oldestChange = sortedChanges.get(0);
				DocumentChange mostRecentChange = sortedChanges.get(sortedChanges.size() - 1);
				
				// The merged change can be discarded while one of its changes can, so
				// discardDocumentChange restores the oldest previous content for it.
				DocumentChange mergedChange = new DocumentChange(docURL, oldestChange.getPreviousContent(), mostRecentChange.getNewContent(),
						sortedChanges.stream().anyMatch(DocumentChange::isCanDiscardChange));
				changesToPreview.add(mergedChange);
			} else if (sortedChanges.size() == 1) {
				changesToPreview.add(sortedChanges.get(0));
			}
		});
		
		return changesToPreview;
	}
	
	@Override
	public boolean hasChanges() {
		return toolsDocumentChanges.keySet().stream().anyMatch(this::hasChanges);
	}

	/**
	 * @param docURL The URL of a document.
	 * @return The content of the document or <code>null</code> if we are not able 
	 * to read the content.
	 */
	private String getDocumentContent(URL docURL) {
		// Read failures are swallowed and reported as null content.
		String content = null;
		try {
			content = ContextExtractorUtil.readDocumentContent(docURL);
		} catch (IOException e) {
		}
		return content;
	}
	
	/**
	 * @return Entity responsible for asking the user to approve or reject document changes. 
	 */
	protected abstract DocumentChangesApprovalCallback getDocumentChangesApprovalCallback();
	
	/**
	 * Set the entity that allows us to interact with the chat view.
	 * 
	 * @param chatInteractor
	 */
	public void setChatInteractor(ChatInteractor chatInteractor) {
		this.chatInteractor = chatInteractor;
	}

	public void executeOnClearChanges(Runnable clearChangesRunnable) {
		clearChangesListeners.add(clearChangesRunnable);
	}
	
}
