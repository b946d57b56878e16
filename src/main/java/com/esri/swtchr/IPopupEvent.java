package com.esri.swtchr;

/**
 * The IPopupEvent interface describes a PopupEvent, which represents a request by a browser for the creation of a new
 * window.
 *
 */
public interface IPopupEvent {

	/**
	 * Get the URL of the new Window.
	 *
	 * @return URL of the new Window, null if not supported by implementing platform
	 */
	public String getURL();

}
