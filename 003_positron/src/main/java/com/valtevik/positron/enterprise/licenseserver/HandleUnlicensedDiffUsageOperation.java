package com.valtevik.positron.enterprise.licenseserver;

import com.valtevik.positron.plugin.util.ReflectionUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.ecss.extensions.api.ArgumentsMap;
import ro.sync.ecss.extensions.api.AuthorOperationException;
import ro.sync.ecss.extensions.api.WebappCompatible;
import ro.sync.ecss.extensions.api.webapp.AuthorDocumentModel;
import ro.sync.ecss.extensions.api.webapp.AuthorOperationWithResult;
import ro.sync.ecss.extensions.api.webapp.WebappRestSafe;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.license.LicenseInformationProvider;

/**
 * Framework operation that, when running in a Web Author component without
 * a Diff server license, requests a license from the License Server and 
 * registers it as an alternate Diff license key, using the API for that.
 */
@WebappRestSafe
@WebappCompatible
public class HandleUnlicensedDiffUsageOperation extends AuthorOperationWithResult {

	/**
	 * The logger.
	 */
	private static final Logger log = LoggerFactory.getLogger(HandleUnlicensedDiffUsageOperation.class);

	/**
	 * Looked up by name through reflection, so this code still loads when the Diff API class is
	 * absent.
	 */
	private static final String RO_SYNC_DIFF_API_DIFF_LICENSE_CHECKER_AND_REGISTER = "ro.sync.diff.api.DiffLicenseCheckerAndRegister";

	private static final String REGISTER_ALTERNATE_LICENSE_KEY_API_METHOD_NAME = "registerAlternateLicenseKey";

	@Override
	public String doOperation(AuthorDocumentModel model, ArgumentsMap args)
			throws IllegalArgumentException, AuthorOperationException {
		// Both checks must pass: the license must have Web Author without Diff, and the
		// registration API must be present at runtime. Otherwise nothing is requested.
		if(isWebappComponentWithoutDiff() && isLicenseDiffWithAlternateKeyApiAvailable()) {
			try {
				// Send the call to the Positron LS License Server
				LicenseServerAPIResponse serverAPIResponse = LicenseServerChecker.requestLicenseNow(
						model
						.getReviewController().getReviewerAuthorName());
				//Try to register the diff license
				if(serverAPIResponse != null && serverAPIResponse.getResponseCode().startsWith("LIC_GRANTED")) {
					//Registers alternate license key from the response
					String licenseFromLS = serverAPIResponse.getLicenseText();
					// Only a granted response with license text is registered. Refusals and
					// responses without text are ignored.
					if(licenseFromLS != null) {
						Class<?> clazz = Class.forName(RO_SYNC_DIFF_API_DIFF_LICENSE_CHECKER_AND_REGISTER);
						String methodName = REGISTER_ALTERNATE_LICENSE_KEY_API_METHOD_NAME;
						ReflectionUtil.callStatic(clazz, methodName, new Class[] {String.class}, new String[] { licenseFromLS });
					}
				}
			} catch (Exception e) {
				// Any failure is swallowed and logged only at debug level, so callers cannot tell
				// whether registration happened.
				if(log.isDebugEnabled()) {
					log.debug(e.getMessage(), e);
				}
			}
		}
		// Always "OK", whether or not a license was requested or registered.
		return "OK";
	}
	
	/**
	 * Checks whether the license components contain the Web Author component
	 * but not the Diff server component.
	 * 
	 * @return {@code true} if the Web Author component is licensed without the Diff server component.
	 */
	private static boolean isWebappComponentWithoutDiff() {
		// A missing workspace, license provider or component list counts as "not this case" and
		// yields false.
		PluginWorkspace pluginWorkspace = PluginWorkspaceProvider.getPluginWorkspace();
		if(pluginWorkspace != null) {
			LicenseInformationProvider licenseInformationProvider = pluginWorkspace.getLicenseInformationProvider();
			if(licenseInformationProvider != null) {
				List<String> components = licenseInformationProvider.getComponents();
				if(components != null) {
					return components.contains("Author-WebApp") && !components.contains("Diff-Srv");
				}
			}
		}
		return false;
	}

	/**
	 * Checks if it is possible to register an alternate Diff license key programmatically.
	 * 
	 * @return {@code true} if we can register an alternate license programmatically.
	 */
	private boolean isLicenseDiffWithAlternateKeyApiAvailable() {
		// Any reflection failure, such as the class being absent, means the API is treated as
		// unavailable.
		try {
			Class<?> clazz = Class.forName(RO_SYNC_DIFF_API_DIFF_LICENSE_CHECKER_AND_REGISTER);
			String methodName = REGISTER_ALTERNATE_LICENSE_KEY_API_METHOD_NAME;
			Class<?>[] argTypes = new Class<?>[] {String.class};
			return ReflectionUtil.isApiAvailable(clazz, methodName, argTypes);
		}catch (Exception e) {
			return false;
		}
	}
}
