package com.esri.swtchr;

import org.eclipse.swt.browser.AuthenticationListener;
import org.eclipse.swt.browser.CloseWindowListener;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.browser.StatusTextListener;
import org.eclipse.swt.browser.TitleListener;
import org.eclipse.swt.widgets.Composite;

/**
 * A common Browser interface that is implemented by this plug-in to reduce differences between the various
 * browser controls provided by the underlying platforms.
 * <p> Note: the following methods provided by SWT Browser are <em> not </em> currently supported:
 * <li> <code> swt.Browser.setText( text, trusted ); </code> use setText( text ) instead
 * <li> <code> swt.Browser.addOpenWindowListener(...) </code> use addPopupListener(...) instead
 * <li> <code> swt.Browser.removeOpenWindowListener(...) </code> use removePopupListener(...) instead
 * <li> <code> swt.Browser.addVisibilityWindowListener(...) </code> -- not supported
 * <li> <code> swt.Browser.removeVisibilityWindowListener(...) </code> -- not supported
 */
public interface IBrowser {

	/**
	 * The InvocationType enumeration describes how a function/callback is called.
	 */
	public enum InvocationType {
		/**
		 * Call the callback in the current context/thread.
		 */
		CURRENT_THREAD,
		/**
		 * Call the callback on the main UI thread asynchronously.
		 */
		SWT_ASYNC,
		/**
		 * Call the callback on the main UI thread synchronously.
		 */
		SWT_SYNC,
	}

	/**
	 * The EvaluationStatus enumeration describes the result of an evaluation.
	 */
	public static enum EvaluationStatus {
		/**
		 * The evaluation was successful, evaluationResult is the result of the evaluation.
		 */
		SUCCESS,
		/**
		 * An exception occured during the evaluation.
		 */
		EXCEPTION,
		/**
		 * The evaluation was canceled.
		 */
		CANCELED;

		/**
		 * values() returns a fresh copy on every call, so the array is taken once here and never
		 * written, making each lookup allocation-free. Indices follow declaration order (SUCCESS
		 * is 0, EXCEPTION is 1, CANCELED is 2), so reordering or inserting constants changes what
		 * any integer already produced by ordinal() maps back to.
		 */
		private static EvaluationStatus[] values = values();

		/**
		 * Return the EvaluationStatus for a particular .ordinal() field.
		 * @param i ordinal field.
		 * @return The EvaluationStatus
		 */
		public static EvaluationStatus fromInteger(int i) {
			// There is no range check: any i outside 0..2, negative values included, throws
			// ArrayIndexOutOfBoundsException. For example, fromInteger(1) yields EXCEPTION and
			// fromInteger(3) throws.
			return values[i];
		}
	}

	/**
	 * The IEvaluationCallback interface represents a call back registered for evaluating a script from within a web
	 * page.
	 * <p>
	 * Methods of a class that implements this interface must have be thread safe, unless the InvocationType indicates
	 * otherwise. They must be synchronous in all cases.
	 */
	@FunctionalInterface
	public interface IEvaluationCallback {
		/**
		 * Invoke the evaluation callback.
		 *
		 * @param result the result of the evaluation.
		 * @param status the evaluation status
		 */
		public void invoke(Object result, EvaluationStatus status);
	}

	/**
	 * The IFunctionCallback interface represents a function call back registered with the browser.
	 * <p>
	 * Methods of a class that implements this interface have to be thread safe, unless the InvocationType indicates
	 * otherwise.
	 */
	@FunctionalInterface
	public interface IFunctionCallback {
		/**
		 * This function will be called by the script in the web page.
		 *
		 * @param arguments all script objects can be passed as arguments, java Objects will be converted to a javascript object
		 *
		 * @return a script-compatible value (e.g., String, Boolean) that will be passed back to the calling script
		 */
		public Object invoke(Object[] arguments);
	}

	/** Default URL of a browser. */
	static final String DEFAULT_URL = "about:blank";

	/**
	 * Releases all resources managed by this Browser instance.
	 */
	void dispose();

	/**
	 * Refresh the current page.
	 */
	void refresh();

	/**
	 * Stop any loading/processing that is in progress for the current page.
	 */
	void stop();

	/**
	 * Get the URL of the current page.
	 *
	 * @return the URL of the current page
	 */
	String getUrl();

	/**
	 * Set the browser's URL.
	 *
	 * @param url the URL to display in the browser -- must not be null.
	 *
	 * @return true if the URL was set successfully and false otherwise.
	 */
	boolean setUrl(String url);

	/**
	 * Set the browser's URL. If the URL is accompanied by a non null postData parameter, the URL will be POSTed to the
	 * browser with the postData. If POST data is specified, each element of headers must either specify a name and value
	 * separated by a colon (e.g., &quot;Content-Type:text/html&quot;) or it must be a well known HTTP header.
	 *
	 * @param url the URL to display in the browser -- must not be null.
	 * @param postData the data, formatted as specified by the Content-Type in the headers parameter, to post to the URL.
	 *            optional (may be null)
	 * @param headers an array containing the names and values of the headers to add when requesting the url.
	 *
	 * @return true if the URL was set successfully and false otherwise.
	 */
	boolean setUrl(String url, String postData, String[] headers);

	/**
	 * Get the text of the browser's current HTML page.
	 *
	 * @return the HTML text of the browser's current page
	 */
	String getText();

	/**
	 * Set the page contents of the browser to the specified html text.
	 *
	 * @param html HTML text to set as the content of the browser page.
	 *
	 * @return true if the page contents were set successfully and false otherwise.
	 */
	boolean setText(String html);

	/**
	 * Go to the previous session history item.
	 *
	 * @return true if the operation was successful and false otherwise.
	 *
	 * @see IBrowser#isBackEnabled()
	 */
	boolean back();

	/**
	 * Returns true if the receiver can navigate to the previous session history item, and false otherwise.
	 *
	 * @return boolean the receiver's back command enabled state
	 *
	 * @see IBrowser#back
	 */
	boolean isBackEnabled();

	/**
	 * Go to the next session history item.
	 *
	 * @return true if the operation was successful and false otherwise.
	 *
	 * @see IBrowser#isForwardEnabled()
	 */
	boolean forward();

	/**
	 * Returns true if the receiver can navigate to the next session history item, and false otherwise.
	 *
	 * @return boolean the receiver's forward command enabled state
	 *
	 * @see IBrowser#forward()
	 */
	boolean isForwardEnabled();

	/**
	 * Execute the specified script.
	 *
	 * @param script JavaScript to be executed
	 *
	 * @return true if the operation was successful and false otherwise.
	 */
	boolean execute(String script);

	/**
	 * Evaluate the specified script.
	 *
	 * @param script JavaScript to be executed
	 * @param callback called with the result of the evaluation
	 *
	 * @return true if the evaluation was successful
	 *
	 * @see IBrowser#evaluate(String, InvocationType, IEvaluationCallback)
	 */
	boolean evaluate(String script, IEvaluationCallback callback);

	/**
	 * Evaluate the specified script.
	 *
	 * @param script JavaScript to be executed
	 * @param invocationType determines where the callback is called
	 * @param callback called with the result of the evaluation
	 *
	 * @return true if the operation was successful and false otherwise.
	 *
	 * @see IBrowser#evaluate(String, IEvaluationCallback)
	 */
	boolean evaluate(String script, InvocationType invocationType, IEvaluationCallback callback);

	/**
	 * Register the specified function to be executed for the specified name.
	 *
	 * @param name the name of the function to be executed
	 * @param function function to be executed
	 *
	 * @see IBrowser#registerFunction(String, InvocationType, IFunctionCallback)
	 */
	void registerFunction(String name, IFunctionCallback function);

	/**
	 * Register the specified function to be executed for the specified name.
	 *
	 * @param name the name of the function to be executed
	 * @param invocationType determines where the callback is called
	 * @param function function to be executed
	 *
	 * @see IBrowser#registerFunction(String, IFunctionCallback)
	 */
	void registerFunction(String name, InvocationType invocationType, IFunctionCallback function);

	/**
	 * Disables (or Enables) DnD.
	 *
	 * @param enabled (true or false)
	 */
	void setDnDEnabled(boolean enabled);

	/**
	 * Adds a AuthenticationListener listener to be called just before a page is loaded.
	 *
	 * @param listener the listener to be added
	 */
	void addAuthenticationListener(AuthenticationListener listener);

	/**
	 * Removes a AuthenticationListener listener.
	 *
	 * @param listener the listener to be removed
	 */
	void removeAuthenticationListener(AuthenticationListener listener);

	/**
	 * Adds a LocationListener listener to be called just before a page is loaded.
	 *
	 * @param listener the listener to be added
	 */
	void addLocationListener(LocationListener listener);

	/**
	 * Removes a LocationListener listener.
	 *
	 * @param listener the listener to be removed
	 */
	void removeLocationListener(LocationListener listener);

	/**
	 * Adds a CloseWindowListener listener to be called before the the browser window closes. This listener is only enabled
	 * for for browser windows opened via calls to window.open() implemented by the underlying platform.
	 *
	 * @param listener the listener to be added
	 */
	void addCloseWindowListener(CloseWindowListener listener);

	/**
	 * Removes a CloseWindowListener listener.
	 *
	 * @param listener the listener to be removed
	 */
	void removeCloseWindowListener(CloseWindowListener listener);

	/**
	 * Adds a IPopupListener listener to be called before new windows are created. This listener is only enabled for browser
	 * windows opened via calls to window.open() implemented by the underlying platform.
	 *
	 * @param listener the listener to be added
	 */
	void addPopupListener(IPopupListener listener);

	/**
	 * Removes a IPopupListener listener.
	 *
	 * @param listener the listener to be removed
	 */
	void removePopupListener(IPopupListener listener);

	/**
	 * Adds a ProgressListener listener to be called when a page is loading or when loading is complete.
	 *
	 * @param listener the listener to be added
	 */
	void addProgressListener(ProgressListener listener);

	/**
	 * Removes a ProgressListener listener.
	 *
	 * @param listener the listener to be removed
	 */
	void removeProgressListener(ProgressListener listener);

	/**
	 * Adds a StatusTextListener listener to be called when the browser wants to display some status text.
	 *
	 * @param listener the listener to be added
	 */
	void addStatusTextListener(StatusTextListener listener);

	/**
	 * Removes a StatusTextListener listener.
	 *
	 * @param listener the listener to be removed
	 */
	void removeStatusTextListener(StatusTextListener listener);

	/**
	 * Adds a TitleListener listener to be called when a page is loading or when the title has changed.
	 *
	 * @param listener the listener to be added
	 */
	void addTitleListener(TitleListener listener);

	/**
	 * Removes a TitleListener listener.
	 *
	 * @param listener the listener to be removed
	 */
	void removeTitleListener(TitleListener listener);

	/**
	 * Get the type of the browser.
	 *
	 * @return the type of the browser (for example, "none", "mozilla", "ie", "webkit", "chromium")
	 */
	String getBrowserType();

	/**
	 * Get the browser widget.
	 *
	 * @return the browser widget
	 */
	Composite getWidget();

}
