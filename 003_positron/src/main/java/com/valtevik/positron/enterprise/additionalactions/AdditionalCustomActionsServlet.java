package com.valtevik.positron.enterprise.additionalactions;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.http.entity.ContentType;

import ro.sync.ecss.extensions.api.webapp.plugin.ServletPluginExtension;
import ro.sync.ecss.extensions.api.webapp.plugin.servlet.ServletContext;
import ro.sync.ecss.extensions.api.webapp.plugin.servlet.ServletException;
import ro.sync.ecss.extensions.api.webapp.plugin.servlet.http.HttpServletRequest;
import ro.sync.ecss.extensions.api.webapp.plugin.servlet.http.HttpServletResponse;

/**
 * Servlet used for uploading files and data used by the custom actions feature
 */
public class AdditionalCustomActionsServlet extends ServletPluginExtension {
  /**
   * The pattern for uploading a new additional custom action
   */
  private Pattern uploadFilePattern;

  /**
   * Local directory to store custom actions.
   */
  private File localActionsDir;
  
  @Override
  public String getPath() {
    return "additional-custom-actions";
  }

  @Override
  public void init() throws ServletException {
    // Used with find(), so any path info ending in "/upload" matches, for example "/x/upload".
    this.uploadFilePattern = Pattern.compile("/upload$");
    
    ServletContext context = this.config.getServletContext();
    File workDir = (File) context.getAttribute("OXYGEN_WEBAPP_DATA_DIR");
    // Uploaded actions are stored under the web application's data directory.
    this.localActionsDir = new File(workDir, "web-ai-positron-custom-actions");
  }  
  
  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    String requestPath = req.getPathInfo();
    if (uploadFilePattern.matcher(requestPath).find()) {
      uploadAdditionalActionsFile(req, resp);
      return;
    }

    // Any other POST path gets 404 with no body.
    resp.setStatus(404);
  }

  /**
   * Receives a file and stores into the current mediator.
   * 
   * @param req   The http servlet request
   * @param resp  The http servlet response whose result depends on whether the upload was succesful or not
   * 
  * @throws IOException in case of io issues
   */
  private void uploadAdditionalActionsFile(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    InputStream fileInputStream = req.getInputStream();
    // The raw header value is used as the file name, or "actions" when the header is absent. The
    // mediator rejects names that resolve outside localActionsDir.
    String fileName = Optional.ofNullable(req.getHeader("content-disposition")).orElse("actions");
    // temporary store the uploaded file as a draft in the mediator
    AdditionalActionsFileMediatorProvider.getInstance().
      getAdditionalActionsMediator().setNewAdditionalActionsFile(localActionsDir, fileName, fileInputStream);
        
    Map<String, String> responseMap = new HashMap<>();
    // Reports the draft path as a JSON object with the single key "Path".
    responseMap.put("Path", new File(localActionsDir, fileName).getPath());
    
    writeToHttpResponse(resp, new ObjectMapper().writeValueAsString(responseMap), ContentType.APPLICATION_JSON);
  }
  
  /**
   * Writes a message with a provided content type to the http response.
   * 
   * @param resp                The http servlet response.
   * @param messageToWrite      The message to write.
   * @param contentType         The content type to assign the message with.
   */
  private void writeToHttpResponse(HttpServletResponse resp, String messageToWrite, ContentType contentType) {
    try {
      resp.setHeader("Content-Type", contentType.toString());
      resp.getWriter().write(messageToWrite);
      resp.getWriter().flush();
    } catch (IOException e) {
      resp.setStatus(400);
    }
  }
  
  @Override
  public boolean requiresAuthorization() {
    // Uploads are accepted only from authorized requests.
    return true;
  }
}
