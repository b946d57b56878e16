package com.esri.swtchr;

/**
 * The IPopupListener interface represents a listener for popup requests (created using window.open() ) registered with
 * the browser.
 * <p>
 * Methods of a class that implements this interface have to be thread safe.
 */
public interface IPopupListener {

	/**
	 * Called when a popup from the browser is requested.
	 *
	 * @param popupEvent all detailed attributes have to be arranged within an PopupEvent
	 */
	public void popupRequested(final IPopupEvent popupEvent);

}
