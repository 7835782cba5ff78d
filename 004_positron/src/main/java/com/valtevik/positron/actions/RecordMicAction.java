package com.valtevik.positron.actions;

import com.valtevik.positron.api.connector.AIConnectionException;
import com.valtevik.positron.api.connector.dto.SpeechToTextRequest;
import com.valtevik.positron.core.AICompletionDetailsProvider;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.plugin.chat.UserInputTextHandler;
import com.valtevik.positron.plugin.util.IconsLoader;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.function.Supplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;
import javax.swing.AbstractAction;
import javax.swing.Action;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.io.IOUtil;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Toggle action: the first call starts capturing microphone audio, the second stops it and inserts
 * the speech-to-text result into the chat area. A watchdog stops a recording after
 * MAX_RECORD_TIME, which is 60000 ms or 60 s.
 */
public class RecordMicAction extends AbstractAction {

	/**
	 * Logger 
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(RecordMicAction.class.getName());

	/**
	 * Default audio format
	 */
	private static final String DEFAULT_AUDIO_FORMAT = "audio/wav";
	
	/**
	 * Maximum record time in milliseconds
	 */
	private static final int MAX_RECORD_TIME = 60000;

	/**
	 * <code>true</code> if a record is in progress at the moment.
	 */
	private boolean isRecording = false;
	/**
	 * Audio recording
	 */
	private File recordFile;
	/**
	 * Record start time.
	 */
	private long recordingStartTime;
	/**
	 * Current line used for recording.
	 */
	private TargetDataLine line = null;
	/**
	 * Thread running the current recording.
	 */
	private Thread recordingThread;
	/**
	 * <code>true</code> once the current recording was asked to stop.
	 */
	private boolean stopRequested;
	/**
	 * The chat input text area.
	 */
	private UserInputTextHandler chatArea;
	/**
	 * User configurations provider.
	 */
	private Supplier<AICompletionDetailsProvider> aiCompletionProvider;
	/**
	 * <code>true</code> to submit the chat message right after inserting the
	 * dictation.
	 */
	private boolean autoSubmit;

	/**
	 * Constructor.
	 * 
	 * @param chatArea             The chat input text area.
	 * @param aiCompletionProvider User configurations provider.
	 * @param autoSubmit           <code>true</code> to submit the chat message
	 *                             right after inserting the dictation.
	 */
	public RecordMicAction(UserInputTextHandler chatArea, Supplier<AICompletionDetailsProvider> aiCompletionProvider, boolean autoSubmit) {
		super(Translator.getInstance().getTranslation("Start_recording_mic"),
				IconsLoader.loadIcon("/images/MicrophoneStartButton16.png"));

		putValue(Action.SHORT_DESCRIPTION, Translator.getInstance().getTranslation("Start_recording_mic"));
		this.autoSubmit = autoSubmit;
		this.chatArea = chatArea;
		this.aiCompletionProvider = aiCompletionProvider;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (!isRecording) {
			isRecording = true;
			stopRequested = false;
			putValue(Action.SHORT_DESCRIPTION, Translator.getInstance().getTranslation("Stop_recording_mic"));
			putValue(SMALL_ICON, IconsLoader.loadIcon("/images/MicrophoneStopButton16.png"));
			// record() blocks until the line is closed, so it runs on its own thread. The finally
			// block restores the start icon and tooltip after a normal stop and after a failure.
			recordingThread = new Thread(() -> {
				try {
					record();
				} catch (LineUnavailableException | IOException | IllegalArgumentException ex) {
					PluginWorkspaceProvider.getPluginWorkspace()
							.showErrorMessage("Could not start recording. Cause: " + ex.getMessage(), ex);
					LOGGER.error(ex.getMessage(), ex);
				} finally {
					resetRecordingState();
				}
			});
			recordingThread.start();

			// Stop recording when time exceeds 60 seconds
			long before = System.currentTimeMillis();
			// The watchdog polls every 500 ms, so a timed-out recording ends between 60 and about
			// 60.5 seconds. It exits when a manual stop clears the flag.
			new Thread(() -> {
				while (isRecording) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException ex) {
						LOGGER.error(ex.getMessage(), ex);
					}
					if (System.currentTimeMillis() - before > MAX_RECORD_TIME) {
						// A timed-out recording is converted but never auto-submitted.
						stopRecording(false);
						break;
					}
				}
			}).start();
		} else {
			// Only a manual stop honours autoSubmit.
			stopRecording(autoSubmit);
		}
	}

	/**
	 * Perform the recording.
	 * 
	 * @throws LineUnavailableException Audio line unavailable.
	 * @throws IOException              Audio file access problem.
	 */
	private void record() throws LineUnavailableException, IOException {
		recordFile = File.createTempFile("recording", ".wav");
		recordFile.deleteOnExit();
		recordingStartTime = System.currentTimeMillis();

		// Create a line for capturing audio data from microphone
		AudioFormat format = new AudioFormat(16000, 16, 1, true, false);
		DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);
		synchronized (this) {
			line = (TargetDataLine) AudioSystem.getLine(info);
			line.open(format);
			line.start();
			// A stop that came before the line was opened ends the recording at once.
			if (stopRequested) {
				line.close();
			}
		}
		// createTempFile only reserves a unique name; AudioSystem.write creates the file again
		// below.
		recordFile.delete();
		// Create an input audio stream from the microphone line
		// Blocks until all data between open and close is recorded.
		AudioSystem.write(new AudioInputStream(line), AudioFileFormat.Type.WAVE, recordFile);
	}

	/**
	 * Stops the current recording.
	 * 
	 * @param submit <code>true</code> to submit the message to AI after inserting
	 *               the dictation.
	 */
	private void stopRecording(boolean submit) {
		// Closing the line ends the AudioInputStream, which lets the blocked AudioSystem.write in
		// record() return.
		synchronized (this) {
			if (stopRequested) {
				return;
			}
			stopRequested = true;
			if (line != null) {
				line.stop();
				line.close();
			}
		}
		// Waits until record() has finished writing the file.
		try {
			recordingThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (recordFile != null) {
			AICompletionDetailsProvider provider = aiCompletionProvider.get();
			if (provider == null || !provider.isEnabledSpeechToText()) {
				PluginWorkspaceProvider.getPluginWorkspace().showErrorMessage(
						Translator.getInstance().getTranslation("Speech_text_not_available"));
			} else {
				try (FileInputStream fis = new FileInputStream(recordFile)) {
					// The duration is whole seconds, truncated, so 59800 ms becomes 59.
					SpeechToTextRequest request = new SpeechToTextRequest(IOUtil.readBytes(fis),
							(int) ((System.currentTimeMillis() - recordingStartTime) / 1000), DEFAULT_AUDIO_FORMAT, getInputLanguage());
					String content = provider.convertSpeechToText(request);
					chatArea.insertTextAtCurrentPosition(content);
					if (submit) {
						chatArea.submit();
					}
				} catch (AIConnectionException | IOException e1) {
					PluginWorkspaceProvider.getPluginWorkspace().showErrorMessage(e1.getMessage(), e1);
					LOGGER.error(e1.getMessage(), e1);
				} finally {
					recordFile.delete();
					recordFile = null;
					recordingStartTime = 0;
				}
			}
		}
	}
	
	/**
	 * Provides the user input language (e.g. "en-US") based on UI language (e.g. en_US)
	 * 
	 * @return the related language.
	 */
	private String getInputLanguage() {
		// Falls back to "en-US" when there is no workspace or no UI language.
		String lang = "en-US";
		if (PluginWorkspaceProvider.getPluginWorkspace() != null){
			String userInterfaceLanguage = PluginWorkspaceProvider.getPluginWorkspace().getUserInterfaceLanguage();
			if (userInterfaceLanguage != null) {
				lang = userInterfaceLanguage;
				// Turns "en_US" into "en-US"; a value without an underscore is used unchanged.
				if(userInterfaceLanguage.contains("_")) {
					lang = userInterfaceLanguage.replace('_', '-');
				}
			}
		}
		return lang;
	}

	/**
	 * Resets the recording status.
	 */
	private void resetRecordingState() {
		putValue(Action.SHORT_DESCRIPTION, Translator.getInstance().getTranslation("Start_recording_mic"));
		putValue(SMALL_ICON, IconsLoader.loadIcon("/images/MicrophoneStartButton16.png"));
		isRecording = false;
	}
}
