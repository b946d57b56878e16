package com.esri.swtchr;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.AuthenticationListener;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.CloseWindowListener;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.browser.StatusTextListener;
import org.eclipse.swt.browser.TitleListener;
import org.eclipse.swt.widgets.Composite;

/**
 * An implementation of to IBrowser interface using SWT's stock SWT Browser widget
 *
 */
final class SWTBrowser implements IBrowser {

	private final Browser browser;

	private final ListenerList<IPopupListener> popupListeners = new ListenerList<>();

	/**
	 * Construct an SWTBrowser control.
	 * @param parent a widget which will be the parent of the new instance (cannot be null)
	 * @param style the style of widget to construct
	 * @param defaultURL the url to load once created
	 */
	SWTBrowser( Composite parent, int style, String defaultURL ) {
		browser = new Browser( parent, style );
		// SWT applies this setting only to pages loaded afterwards, so it has to come before the
		// first setUrl for the default page to run scripts.
		browser.setJavascriptEnabled( true );
		// SWT does not tell the url of a new window, so the popup event's url is null.
		browser.addOpenWindowListener( event -> popupListeners.forEach( listener -> listener.popupRequested( () -> null ) ) );
		browser.setUrl( defaultURL );
	}

	@Override
	public void dispose() {
		browser.dispose();
	}

	@Override
	public void refresh() {
		browser.refresh();
	}

	@Override
	public void stop() {
		browser.stop();
	}

	@Override
	public String getUrl() {
		return browser.getUrl();
	}

	@Override
	public boolean setUrl(String url) {
		return browser.setUrl( url );
	}

	@Override
	public boolean setUrl(String url, String postData, String[] headers) {
		return browser.setUrl( url, postData, headers );
	}

	@Override
	public String getText() {
		return browser.getText();
	}

	@Override
	public boolean setText(String html) {
		return browser.setText( html );
	}

	@Override
	public boolean back() {
		return browser.back();
	}

	@Override
	public boolean isBackEnabled() {
		return browser.isBackEnabled();
	}

	@Override
	public boolean forward() {
		return browser.forward();
	}

	@Override
	public boolean isForwardEnabled() {
		return browser.isForwardEnabled();
	}

	@Override
	public boolean execute(String script) {
		return browser.execute( script );
	}

	@Override
	public boolean evaluate(String script, IEvaluationCallback callback) {
		// SWT evaluates synchronously, so the callback runs on the calling thread before this
		// method returns. A null result is reported as EXCEPTION, which includes a script that
		// legitimately evaluates to null or undefined.
		final Object result = browser.evaluate( script );
		callback.invoke( result, result == null ? EvaluationStatus.EXCEPTION : EvaluationStatus.SUCCESS );
		// This is always true once the callback has been invoked, whatever status was passed to
		// it.
		return true;
	}

	@Override
	public boolean evaluate(String script, InvocationType invocationType, IEvaluationCallback callback) {
		// invocationType is ignored here, so the callback always runs on the current thread, even
		// when SWT_ASYNC or SWT_SYNC is requested.
		return evaluate( script, callback );
	}

	@Override
	public void registerFunction(final String name, final IFunctionCallback function) {
		// The BrowserFunction constructor installs itself on the browser. No reference is kept, so
		// the function cannot be removed individually and lives as long as the browser.
		new BrowserFunction( browser, name ) {
			@Override
			public Object function(Object[] arguments) {
				return function.invoke( arguments );
			}
		};
	}

	@Override
	public void registerFunction(String name, InvocationType invocationType, IFunctionCallback function) {
		// invocationType is ignored here; the function runs on whatever thread SWT uses for
		// BrowserFunction calls.
		registerFunction( name, function );
	}

	@Override
	public void addAuthenticationListener(AuthenticationListener listener) {
		browser.addAuthenticationListener( listener );
	}

	@Override
	public void removeAuthenticationListener(AuthenticationListener listener) {
		browser.removeAuthenticationListener( listener );
	}

	@Override
	public void addLocationListener(LocationListener listener) {
		browser.addLocationListener( listener );
	}

	@Override
	public void removeLocationListener(LocationListener listener) {
		browser.removeLocationListener( listener );
	}

	@Override
	public void addCloseWindowListener(CloseWindowListener listener) {
		browser.addCloseWindowListener( listener );
	}

	@Override
	public void removeCloseWindowListener(CloseWindowListener listener) {
		browser.removeCloseWindowListener( listener );
	}

	@Override
	public void addPopupListener(IPopupListener listener) {
		if ( listener == null )
			SWT.error( SWT.ERROR_NULL_ARGUMENT );
		popupListeners.add( listener );
	}

	@Override
	public void removePopupListener(IPopupListener listener) {
		if ( listener == null )
			SWT.error( SWT.ERROR_NULL_ARGUMENT );
		popupListeners.remove( listener );
	}

	@Override
	public void addProgressListener(ProgressListener listener) {
		browser.addProgressListener( listener );
	}

	@Override
	public void removeProgressListener(ProgressListener listener) {
		browser.removeProgressListener( listener );
	}

	@Override
	public void addStatusTextListener(StatusTextListener listener) {
		browser.addStatusTextListener( listener );
	}

	@Override
	public void removeStatusTextListener(StatusTextListener listener) {
		browser.removeStatusTextListener( listener );
	}

	@Override
	public void addTitleListener(TitleListener listener) {
		browser.addTitleListener( listener );
	}

	@Override
	public void removeTitleListener(TitleListener listener) {
		browser.removeTitleListener( listener );
	}

	@Override
	public void setDnDEnabled(boolean enabled) {
		// Every call throws, whatever the argument, so callers holding an IBrowser of this type
		// must not use it.
		throw new UnsupportedOperationException();
	}

	@Override
	public String getBrowserType() {
		return browser.getBrowserType();
	}

	@Override
	public Composite getWidget() {
		// This returns the SWT Browser itself, so disposing the returned widget or its shell
		// disposes this browser.
		return browser;
	}

	/**
	 * Clear session data, if implemented by underlying platform.
	 */
	static void clearSessions() {
		Browser.clearSessions();
	}

	/**
	 * Get the cookie for a specified url.
	 *
	 * @param url the url to operate on
	 * @param name the cookie name
	 *
	 * @return the cookie if it exists.
	 */
	static String getCookie(String url, String name) {
		// SWT's Browser.getCookie takes the name first and the url second, the reverse of this
		// method's parameter order.
		return Browser.getCookie( name, url );
	}

	/**
	 * Set a cookie. If a cookie with the same name already exists, it will be overwritten.
	 *
	 * @param url the url to operate on
	 * @param value the cookie string
	 *
	 * @return true if successful
	 */
	static boolean setCookie(String url, String value) {
		// SWT's Browser.setCookie takes the value first and the url second, the reverse of this
		// method's parameter order.
		return Browser.setCookie( value, url );
	}

}
