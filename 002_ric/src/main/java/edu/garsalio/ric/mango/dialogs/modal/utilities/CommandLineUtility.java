package edu.garsalio.ric.mango.dialogs.modal.utilities;

/**
 * One command-line utility that InstallUtilitiesDialog writes a launcher script for: the script's
 * name and the main class the script runs. A plugin utility runs the proxy main class and names
 * its plugin class as the proxy class, which the script passes on right after the main class.
 */
public class CommandLineUtility {
	private final String scriptName;
	private final String className;
	/**
	 * Null for the built-in utilities, which run their own main class.
	 */
	private String proxyClass;

	public CommandLineUtility(String scriptName, String className) {
		this.scriptName = scriptName;
		this.className = className;
	}

	public String getClassName() {
		return className;
	}

	public String getProxyClass() {
		return proxyClass;
	}

	public String getScriptName() {
		return scriptName;
	}

	public void setProxyClass(String proxyClass) {
		this.proxyClass = proxyClass;
	}
}
