/*
 * Calls the static mapping helpers of ChromiumEventMapper directly on KeyEvent and MouseEvent
 * objects built from plain SWT Events, with no browser involved. Each event needs a widget, so it
 * takes the shared shell, which also brings up the default display. Each case compares the
 * helper's result with a fixed key code or combination of flags.
 */
package com.esri.swtchr;

import static com.esri.swtchr.ChromiumEventMapper.EVENTFLAG_ALT_DOWN;
import static com.esri.swtchr.ChromiumEventMapper.EVENTFLAG_CONTROL_DOWN;
import static com.esri.swtchr.ChromiumEventMapper.EVENTFLAG_IS_KEY_PAD;
import static com.esri.swtchr.ChromiumEventMapper.EVENTFLAG_LEFT_MOUSE_BUTTON;
import static com.esri.swtchr.ChromiumEventMapper.EVENTFLAG_RIGHT_MOUSE_BUTTON;
import static com.esri.swtchr.ChromiumEventMapper.EVENTFLAG_SHIFT_DOWN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Event;
import org.junit.Test;

/**
 * The mapping of SWT key and mouse events to the renderer's key codes and modifier flags.
 */
public class ChromiumEventMapperTest {

    /**
     * KeyEvent copies its fields from the Event; location is the SWT key location, for example
     * SWT.KEYPAD for a key on the number pad.
     */
    private static KeyEvent key(final int keyCode, final char character, final int stateMask, final int location) {
        final Event event = new Event();
        event.widget = BrowserTests.shell();
        event.keyCode = keyCode;
        event.character = character;
        event.stateMask = stateMask;
        event.keyLocation = location;
        return new KeyEvent(event);
    }

    private static MouseEvent mouse(final int button, final int stateMask) {
        final Event event = new Event();
        event.widget = BrowserTests.shell();
        event.button = button;
        event.stateMask = stateMask;
        return new MouseEvent(event);
    }

    @Test
    public void mapsKeyCodes() {
        // Special keys map through a table, so ARROW_UP gives 0x26 and keypad 0 gives 0x60 rather
        // than its digit; a letter maps to its upper case, so 'a' gives 'A', and a digit maps to
        // itself.
        assertEquals(0x26, ChromiumEventMapper.CefKeyEvent.mapKeyCode(key(SWT.ARROW_UP, '\0', 0, 0)));
        assertEquals(0x70, ChromiumEventMapper.CefKeyEvent.mapKeyCode(key(SWT.F1, '\0', 0, 0)));
        assertEquals(0x60, ChromiumEventMapper.CefKeyEvent.mapKeyCode(key(SWT.KEYPAD_0, '0', 0, 0)));
        assertEquals(0x2E, ChromiumEventMapper.CefKeyEvent.mapKeyCode(key(SWT.DEL, SWT.DEL, 0, 0)));
        assertEquals(0x11, ChromiumEventMapper.CefKeyEvent.mapKeyCode(key(SWT.CTRL, '\0', 0, 0)));
        assertEquals(0x10, ChromiumEventMapper.CefKeyEvent.mapKeyCode(key(SWT.SHIFT, '\0', 0, 0)));
        assertEquals(0x12, ChromiumEventMapper.CefKeyEvent.mapKeyCode(key(SWT.ALT, '\0', 0, 0)));
        assertEquals('A', ChromiumEventMapper.CefKeyEvent.mapKeyCode(key('a', 'a', 0, 0)));
        assertEquals('7', ChromiumEventMapper.CefKeyEvent.mapKeyCode(key('7', '7', 0, 0)));
    }

    @Test
    public void mapsKeyModifiersAndLocation() {
        // A key at SWT.KEYPAD adds the keypad flag to the shift and control flags taken from the
        // state mask.
        assertEquals(EVENTFLAG_SHIFT_DOWN | EVENTFLAG_CONTROL_DOWN | EVENTFLAG_IS_KEY_PAD,
                ChromiumEventMapper.CefKeyEvent.mapModifiers(key('1', '1', SWT.SHIFT | SWT.CONTROL, SWT.KEYPAD)));
        assertEquals(EVENTFLAG_ALT_DOWN, ChromiumEventMapper.CefKeyEvent.mapModifiers(key('x', 'x', SWT.ALT, 0)));
    }

    @Test
    public void tellsCharactersFromShortcutsAndControlKeys() {
        // A character with only shift held counts as typed text; the same key with control is a
        // shortcut, and Enter and the arrows are control keys, so isChar is false for them.
        assertTrue(ChromiumEventMapper.CefKeyEvent.isChar(key('a', 'a', SWT.SHIFT, 0)));
        assertFalse(ChromiumEventMapper.CefKeyEvent.isChar(key('a', 'a', SWT.CONTROL, 0)));
        assertFalse(ChromiumEventMapper.CefKeyEvent.isChar(key(SWT.CR, '\r', 0, 0)));
        assertFalse(ChromiumEventMapper.CefKeyEvent.isChar(key(SWT.ARROW_LEFT, '\0', 0, 0)));
    }

    @Test
    public void mapsMouseButtonAndState() {
        // Button 1 sets the left flag from the button itself. Button 3 while BUTTON1 is held sets
        // both the right and left flags, and button 5 with an empty state maps to no flags.
        assertEquals(EVENTFLAG_LEFT_MOUSE_BUTTON | EVENTFLAG_SHIFT_DOWN,
                ChromiumEventMapper.CefMouseEvent.mapModifiers(mouse(1, SWT.SHIFT)));
        assertEquals(EVENTFLAG_RIGHT_MOUSE_BUTTON | EVENTFLAG_LEFT_MOUSE_BUTTON,
                ChromiumEventMapper.CefMouseEvent.mapModifiers(mouse(3, SWT.BUTTON1)));
        assertEquals(0, ChromiumEventMapper.CefMouseEvent.mapModifiers(mouse(5, 0)));
    }
}
