/*
 * Converts SWT mouse and key events into the integer values CEF works with: EVENTFLAG modifier
 * bits, Windows virtual-key codes, and a yes-or-no on whether a key press also yields a character.
 * mapModifier is the shared step that turns an SWT state mask into EVENTFLAG bits. CefMouseEvent
 * adds the pressed button to that result, and CefKeyEvent adds the key's left, right or keypad
 * location. Named SWT keys are looked up in the SWT_TO_VK table, which a static initializer fills
 * once, while ordinary characters fall through to an upper-cased character code. No other state is
 * kept, so each result depends only on the event passed in.
 */
package com.esri.swtchr;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;

final class ChromiumEventMapper {
    // Key codes mapped from winuser.h.
    private static final int VK_LBUTTON = 0x01;
    /**
     * Being private, these codes are read only within this class, by the SWT_TO_VK table and
     * mapKeyCode. Values missing from the sequence, such as 0x41 to 0x5A, have no constant; for
     * letters, mapKeyCode produces them from the upper-cased character, so 'a' (97) becomes 65,
     * which is 0x41.
     */
    private static final int VK_RBUTTON = 0x02;
    private static final int VK_CANCEL = 0x03;
    private static final int VK_MBUTTON = 0x04;
    private static final int VK_XBUTTON1 = 0x05;
    private static final int VK_XBUTTON2 = 0x06;
    private static final int VK_BACK = 0x08;
    private static final int VK_TAB = 0x09;
    private static final int VK_CLEAR = 0x0C;
    private static final int VK_RETURN = 0x0D;
    private static final int VK_SHIFT = 0x10;
    private static final int VK_CONTROL = 0x11;
    private static final int VK_MENU = 0x12;
    private static final int VK_PAUSE = 0x13;
    private static final int VK_CAPITAL = 0x14;
    /**
     * VK_KANA and VK_HANGUL share 0x15, as do VK_HANJA and VK_KANJI at 0x19 and VK_OEM_NEC_EQUAL
     * and VK_OEM_FJ_JISHO at 0x92, so a returned code alone cannot tell which name was meant.
     */
    private static final int VK_KANA = 0x15;
    private static final int VK_HANGUL = 0x15;
    private static final int VK_JUNJA = 0x17;
    private static final int VK_FINAL = 0x18;
    private static final int VK_HANJA = 0x19;
    private static final int VK_KANJI = 0x19;
    private static final int VK_ESCAPE = 0x1B;
    private static final int VK_CONVERT = 0x1C;
    private static final int VK_NONCONVERT = 0x1D;
    private static final int VK_ACCEPT = 0x1E;
    private static final int VK_MODECHANGE = 0x1F;
    private static final int VK_SPACE = 0x20;
    private static final int VK_PRIOR = 0x21;
    private static final int VK_NEXT = 0x22;
    private static final int VK_END = 0x23;
    private static final int VK_HOME = 0x24;
    private static final int VK_LEFT = 0x25;
    private static final int VK_UP = 0x26;
    private static final int VK_RIGHT = 0x27;
    private static final int VK_DOWN = 0x28;
    private static final int VK_SELECT = 0x29;
    private static final int VK_PRINT = 0x2A;
    private static final int VK_EXECUTE = 0x2B;
    private static final int VK_SNAPSHOT = 0x2C;
    private static final int VK_INSERT = 0x2D;
    private static final int VK_DELETE = 0x2E;
    private static final int VK_HELP = 0x2F;
    private static final int VK_LWIN = 0x5B;
    private static final int VK_RWIN = 0x5C;
    private static final int VK_APPS = 0x5D;
    private static final int VK_SLEEP = 0x5F;
    /**
     * The numpad digits run from 0x60 to 0x69 in order, but SWT_TO_VK assigns each one by name, so
     * nothing relies on that ordering.
     */
    private static final int VK_NUMPAD0 = 0x60;
    private static final int VK_NUMPAD1 = 0x61;
    private static final int VK_NUMPAD2 = 0x62;
    private static final int VK_NUMPAD3 = 0x63;
    private static final int VK_NUMPAD4 = 0x64;
    private static final int VK_NUMPAD5 = 0x65;
    private static final int VK_NUMPAD6 = 0x66;
    private static final int VK_NUMPAD7 = 0x67;
    private static final int VK_NUMPAD8 = 0x68;
    private static final int VK_NUMPAD9 = 0x69;
    private static final int VK_MULTIPLY = 0x6A;
    private static final int VK_ADD = 0x6B;
    private static final int VK_SEPARATOR = 0x6C;
    private static final int VK_SUBTRACT = 0x6D;
    private static final int VK_DECIMAL = 0x6E;
    private static final int VK_DIVIDE = 0x6F;
    /**
     * F1 to F24 are consecutive from 0x70, but SWT_TO_VK fills only F1 through F20, the SWT keys
     * it lists.
     */
    private static final int VK_F1 = 0x70;
    private static final int VK_F2 = 0x71;
    private static final int VK_F3 = 0x72;
    private static final int VK_F4 = 0x73;
    private static final int VK_F5 = 0x74;
    private static final int VK_F6 = 0x75;
    private static final int VK_F7 = 0x76;
    private static final int VK_F8 = 0x77;
    private static final int VK_F9 = 0x78;
    private static final int VK_F10 = 0x79;
    private static final int VK_F11 = 0x7A;
    private static final int VK_F12 = 0x7B;
    private static final int VK_F13 = 0x7C;
    private static final int VK_F14 = 0x7D;
    private static final int VK_F15 = 0x7E;
    private static final int VK_F16 = 0x7F;
    private static final int VK_F17 = 0x80;
    private static final int VK_F18 = 0x81;
    private static final int VK_F19 = 0x82;
    private static final int VK_F20 = 0x83;
    private static final int VK_F21 = 0x84;
    private static final int VK_F22 = 0x85;
    private static final int VK_F23 = 0x86;
    private static final int VK_F24 = 0x87;
    private static final int VK_NAVIGATION_VIEW = 0x88; // reserved
    private static final int VK_NAVIGATION_MENU = 0x89; // reserved
    private static final int VK_NAVIGATION_UP = 0x8A; // reserved
    private static final int VK_NAVIGATION_DOWN = 0x8B; // reserved
    private static final int VK_NAVIGATION_LEFT = 0x8C; // reserved
    private static final int VK_NAVIGATION_RIGHT = 0x8D; // reserved
    private static final int VK_NAVIGATION_ACCEPT = 0x8E; // reserved
    private static final int VK_NAVIGATION_CANCEL = 0x8F; // reserved
    private static final int VK_NUMLOCK = 0x90;
    private static final int VK_SCROLL = 0x91;
    private static final int VK_OEM_NEC_EQUAL = 0x92; // '=' key on numpad
    private static final int VK_OEM_FJ_JISHO = 0x92; // 'Dictionary' key
    private static final int VK_OEM_FJ_MASSHOU = 0x93; // 'Unregister word' key
    private static final int VK_OEM_FJ_TOUROKU = 0x94; // 'Register word' key
    private static final int VK_OEM_FJ_LOYA = 0x95; // 'Left OYAYUBI' key
    private static final int VK_OEM_FJ_ROYA = 0x96; // 'Right OYAYUBI' key
    /**
     * mapKeyCode never returns these side-specific codes. For a modifier key it gives the generic
     * VK_SHIFT, VK_CONTROL or VK_MENU, and the side is reported separately as EVENTFLAG_IS_LEFT or
     * EVENTFLAG_IS_RIGHT by CefKeyEvent.mapModifiers.
     */
    private static final int VK_LSHIFT = 0xA0;
    private static final int VK_RSHIFT = 0xA1;
    private static final int VK_LCONTROL = 0xA2;
    private static final int VK_RCONTROL = 0xA3;
    private static final int VK_LMENU = 0xA4;
    private static final int VK_RMENU = 0xA5;
    private static final int VK_BROWSER_BACK = 0xA6;
    private static final int VK_BROWSER_FORWARD = 0xA7;
    private static final int VK_BROWSER_REFRESH = 0xA8;
    private static final int VK_BROWSER_STOP = 0xA9;
    private static final int VK_BROWSER_SEARCH = 0xAA;
    private static final int VK_BROWSER_FAVORITES = 0xAB;
    private static final int VK_BROWSER_HOME = 0xAC;
    private static final int VK_VOLUME_MUTE = 0xAD;
    private static final int VK_VOLUME_DOWN = 0xAE;
    private static final int VK_VOLUME_UP = 0xAF;
    private static final int VK_MEDIA_NEXT_TRACK = 0xB0;
    private static final int VK_MEDIA_PREV_TRACK = 0xB1;
    private static final int VK_MEDIA_STOP = 0xB2;
    private static final int VK_MEDIA_PLAY_PAUSE = 0xB3;
    private static final int VK_LAUNCH_MAIL = 0xB4;
    private static final int VK_LAUNCH_MEDIA_SELECT = 0xB5;
    private static final int VK_LAUNCH_APP1 = 0xB6;
    private static final int VK_LAUNCH_APP2 = 0xB7;
    private static final int VK_OEM_1 = 0xBA; // ';:' for US
    private static final int VK_OEM_PLUS = 0xBB; // '+' any country
    private static final int VK_OEM_COMMA = 0xBC; // ',' any country
    private static final int VK_OEM_MINUS = 0xBD; // '-' any country
    private static final int VK_OEM_PERIOD = 0xBE; // '.' any country
    private static final int VK_OEM_2 = 0xBF; // '/?' for US
    private static final int VK_OEM_3 = 0xC0; // '`~' for US
    private static final int VK_GAMEPAD_A = 0xC3; // reserved
    private static final int VK_GAMEPAD_B = 0xC4; // reserved
    private static final int VK_GAMEPAD_X = 0xC5; // reserved
    private static final int VK_GAMEPAD_Y = 0xC6; // reserved
    private static final int VK_GAMEPAD_RIGHT_SHOULDER = 0xC7; // reserved
    private static final int VK_GAMEPAD_LEFT_SHOULDER = 0xC8; // reserved
    private static final int VK_GAMEPAD_LEFT_TRIGGER = 0xC9; // reserved
    private static final int VK_GAMEPAD_RIGHT_TRIGGER = 0xCA; // reserved
    private static final int VK_GAMEPAD_DPAD_UP = 0xCB; // reserved
    private static final int VK_GAMEPAD_DPAD_DOWN = 0xCC; // reserved
    private static final int VK_GAMEPAD_DPAD_LEFT = 0xCD; // reserved
    private static final int VK_GAMEPAD_DPAD_RIGHT = 0xCE; // reserved
    private static final int VK_GAMEPAD_MENU = 0xCF; // reserved
    private static final int VK_GAMEPAD_VIEW = 0xD0; // reserved
    private static final int VK_GAMEPAD_LEFT_THUMBSTICK_BUTTON = 0xD1; // reserved
    private static final int VK_GAMEPAD_RIGHT_THUMBSTICK_BUTTON = 0xD2; // reserved
    private static final int VK_GAMEPAD_LEFT_THUMBSTICK_UP = 0xD3; // reserved
    private static final int VK_GAMEPAD_LEFT_THUMBSTICK_DOWN = 0xD4; // reserved
    private static final int VK_GAMEPAD_LEFT_THUMBSTICK_RIGHT = 0xD5; // reserved
    private static final int VK_GAMEPAD_LEFT_THUMBSTICK_LEFT = 0xD6; // reserved
    private static final int VK_GAMEPAD_RIGHT_THUMBSTICK_UP = 0xD7; // reserved
    private static final int VK_GAMEPAD_RIGHT_THUMBSTICK_DOWN = 0xD8; // reserved
    private static final int VK_GAMEPAD_RIGHT_THUMBSTICK_RIGHT = 0xD9; // reserved
    private static final int VK_GAMEPAD_RIGHT_THUMBSTICK_LEFT = 0xDA; // reserved
    private static final int VK_OEM_4 = 0xDB; // '[{' for US
    private static final int VK_OEM_5 = 0xDC; // '\|' for US
    private static final int VK_OEM_6 = 0xDD; // ']}' for US
    private static final int VK_OEM_7 = 0xDE; // ''"' for US
    private static final int VK_OEM_8 = 0xDF;
    private static final int VK_OEM_AX = 0xE1; // 'AX' key on Japanese AX kbd
    private static final int VK_OEM_102 = 0xE2; // "<>" or "\|" on RT 102-key kbd.
    private static final int VK_ICO_HELP = 0xE3; // Help key on ICO
    private static final int VK_ICO_00 = 0xE4; // 00 key on ICO
    private static final int VK_PROCESSKEY = 0xE5;
    private static final int VK_ICO_CLEAR = 0xE6;
    private static final int VK_PACKET = 0xE7;
    private static final int VK_OEM_RESET = 0xE9;
    private static final int VK_OEM_JUMP = 0xEA;
    private static final int VK_OEM_PA1 = 0xEB;
    private static final int VK_OEM_PA2 = 0xEC;
    private static final int VK_OEM_PA3 = 0xED;
    private static final int VK_OEM_WSCTRL = 0xEE;
    private static final int VK_OEM_CUSEL = 0xEF;
    private static final int VK_OEM_ATTN = 0xF0;
    private static final int VK_OEM_FINISH = 0xF1;
    private static final int VK_OEM_COPY = 0xF2;
    private static final int VK_OEM_AUTO = 0xF3;
    private static final int VK_OEM_ENLW = 0xF4;
    private static final int VK_OEM_BACKTAB = 0xF5;
    private static final int VK_ATTN = 0xF6;
    private static final int VK_CRSEL = 0xF7;
    private static final int VK_EXSEL = 0xF8;
    private static final int VK_EREOF = 0xF9;
    private static final int VK_PLAY = 0xFA;
    private static final int VK_ZOOM = 0xFB;
    private static final int VK_NONAME = 0xFC;
    private static final int VK_PA1 = 0xFD;
    private static final int VK_OEM_CLEAR = 0xFE;

    // CEF event flags.
    static final int EVENTFLAG_NONE = 0;
    /**
     * Each flag is its own bit, so several can be combined in one int with OR; for example, Shift
     * plus the left button gives 2 | 16 = 18.
     */
    static final int EVENTFLAG_CAPS_LOCK_ON = 1 << 0;
    static final int EVENTFLAG_SHIFT_DOWN = 1 << 1;
    static final int EVENTFLAG_CONTROL_DOWN = 1 << 2;
    static final int EVENTFLAG_ALT_DOWN = 1 << 3;
    static final int EVENTFLAG_LEFT_MOUSE_BUTTON = 1 << 4;
    static final int EVENTFLAG_MIDDLE_MOUSE_BUTTON = 1 << 5;
    static final int EVENTFLAG_RIGHT_MOUSE_BUTTON = 1 << 6;
    // Mac OS-X command key.
    static final int EVENTFLAG_COMMAND_DOWN = 1 << 7;
    static final int EVENTFLAG_NUM_LOCK_ON = 1 << 8;
    static final int EVENTFLAG_IS_KEY_PAD = 1 << 9;
    static final int EVENTFLAG_IS_LEFT = 1 << 10;
    static final int EVENTFLAG_IS_RIGHT = 1 << 11;
    static final int EVENTFLAG_ALTGR_DOWN = 1 << 12;
    
    /**
     * Translates only the three mouse-button bits and Control, Shift and Alt from an SWT state
     * mask; any other bit, such as SWT.COMMAND, adds nothing. For example, SWT.CONTROL | SWT.SHIFT
     * gives 4 | 2 = 6, and a mask of 0 gives 0, the same as EVENTFLAG_NONE.
     */
    private static int mapModifier(final int modifiers) {
        int result = 0;
        
        if ((modifiers & SWT.BUTTON1) != 0)
            result |= EVENTFLAG_LEFT_MOUSE_BUTTON;
        if ((modifiers & SWT.BUTTON2) != 0)
            result |= EVENTFLAG_MIDDLE_MOUSE_BUTTON;
        if ((modifiers & SWT.BUTTON3) != 0)
            result |= EVENTFLAG_RIGHT_MOUSE_BUTTON;
        
        if ((modifiers & SWT.CONTROL) != 0)
            result |= EVENTFLAG_CONTROL_DOWN;
        if ((modifiers & SWT.SHIFT) != 0)
            result |= EVENTFLAG_SHIFT_DOWN;
        if ((modifiers & SWT.ALT) != 0)
            result |= EVENTFLAG_ALT_DOWN;
        
        return result;
    }
    
    /**
     * Holds static mouse helpers and no instance data.
     */
    static final class CefMouseEvent {
        /**
         * CEF button numbers start at 0, one below the SWT button numbers tested in mapModifiers
         * (1 left, 2 middle, 3 right).
         */
        static final int MBT_LEFT = 0;
        static final int MBT_MIDDLE = 1;
        static final int MBT_RIGHT = 2;
        
        /**
         * ORs the flag for the event's own button into the state-mask flags, so that button's flag
         * is present even when the mask does not list it. For example, button 3 with SWT.CONTROL
         * gives 64 | 4 = 68. Button 0, or 4 and up, adds no button flag.
         */
        static int mapModifiers(final MouseEvent event) {
            int result = 0;
            
            // Map event mouse button code to CEF modifier.
            if (event.button == 1) {
                result |= EVENTFLAG_LEFT_MOUSE_BUTTON;
            } else if (event.button == 2) {
                result |= EVENTFLAG_MIDDLE_MOUSE_BUTTON;
            } else if (event.button == 3) {
                result |= EVENTFLAG_RIGHT_MOUSE_BUTTON;
            }
            
            // Map SWT state mask to CEF modifiers.
            result |= mapModifier(event.stateMask);
            
            return result;
        }
    }
    
    /**
     * Key helpers: the lookup table plus conversions for modifiers, key code, and whether a press
     * counts as a character.
     */
    static final class CefKeyEvent {
        static final int KEYEVENT_RAWKEYDOWN = 0;
        static final int KEYEVENT_KEYDOWN = 1;
        static final int KEYEVENT_KEYUP = 2;
        static final int KEYEVENT_CHAR = 3;
        
        /**
         * Read-only once the static initializer finishes. Entries left unassigned stay 0, so
         * mapKeyCode returns 0 for any SWT key inside the range that has no VK code listed.
         */
        private static final int[] SWT_TO_VK;
        static {
            // Indexed by SWT key code minus (SWT.KEYCODE_BIT + 1).
            final int base = SWT.KEYCODE_BIT + 1;

            // Sized from base up to PRINT_SCREEN, so every SWT code assigned below must fall in
            // that range. Otherwise the static initializer throws ArrayIndexOutOfBoundsException
            // and the class fails to load.
            final int[] swtToVk = new int[SWT.PRINT_SCREEN - base + 1];
            swtToVk[SWT.ARROW_UP - base] = VK_UP;
            swtToVk[SWT.ARROW_DOWN - base] = VK_DOWN;
            swtToVk[SWT.ARROW_LEFT - base] = VK_LEFT;
            swtToVk[SWT.ARROW_RIGHT - base] = VK_RIGHT;
            swtToVk[SWT.PAGE_UP - base] = VK_PRIOR;
            swtToVk[SWT.PAGE_DOWN - base] = VK_NEXT;
            swtToVk[SWT.HOME - base] = VK_HOME;
            swtToVk[SWT.END - base] = VK_END;
            swtToVk[SWT.INSERT - base] = VK_INSERT;
            swtToVk[SWT.F1 - base] = VK_F1;
            swtToVk[SWT.F2 - base] = VK_F2;
            swtToVk[SWT.F3 - base] = VK_F3;
            swtToVk[SWT.F4 - base] = VK_F4;
            swtToVk[SWT.F5 - base] = VK_F5;
            swtToVk[SWT.F6 - base] = VK_F6;
            swtToVk[SWT.F7 - base] = VK_F7;
            swtToVk[SWT.F8 - base] = VK_F8;
            swtToVk[SWT.F9 - base] = VK_F9;
            swtToVk[SWT.F10 - base] = VK_F10;
            swtToVk[SWT.F11 - base] = VK_F11;
            swtToVk[SWT.F12 - base] = VK_F12;
            swtToVk[SWT.F13 - base] = VK_F13;
            swtToVk[SWT.F14 - base] = VK_F14;
            swtToVk[SWT.F15 - base] = VK_F15;
            swtToVk[SWT.F16 - base] = VK_F16;
            swtToVk[SWT.F17 - base] = VK_F17;
            swtToVk[SWT.F18 - base] = VK_F18;
            swtToVk[SWT.F19 - base] = VK_F19;
            swtToVk[SWT.F20 - base] = VK_F20;
            
            // Keypad keys map to the numpad codes, not to the codes the main-row characters would
            // produce.
            swtToVk[SWT.KEYPAD_MULTIPLY - base] = VK_MULTIPLY;
            swtToVk[SWT.KEYPAD_ADD - base] = VK_ADD;
            swtToVk[SWT.KEYPAD_SUBTRACT - base] = VK_SUBTRACT;
            swtToVk[SWT.KEYPAD_DECIMAL - base] = VK_DECIMAL;
            swtToVk[SWT.KEYPAD_DIVIDE - base] = VK_DIVIDE;
            swtToVk[SWT.KEYPAD_0 - base] = VK_NUMPAD0;
            swtToVk[SWT.KEYPAD_1 - base] = VK_NUMPAD1;
            swtToVk[SWT.KEYPAD_2 - base] = VK_NUMPAD2;
            swtToVk[SWT.KEYPAD_3 - base] = VK_NUMPAD3;
            swtToVk[SWT.KEYPAD_4 - base] = VK_NUMPAD4;
            swtToVk[SWT.KEYPAD_5 - base] = VK_NUMPAD5;
            swtToVk[SWT.KEYPAD_6 - base] = VK_NUMPAD6;
            swtToVk[SWT.KEYPAD_7 - base] = VK_NUMPAD7;
            swtToVk[SWT.KEYPAD_8 - base] = VK_NUMPAD8;
            swtToVk[SWT.KEYPAD_9 - base] = VK_NUMPAD9;
            swtToVk[SWT.KEYPAD_EQUAL - base] = VK_OEM_PLUS;

            // KEYPAD_CR yields VK_RETURN, the same code the main Enter key gets through its
            // character 13. The keypad origin shows only as EVENTFLAG_IS_KEY_PAD from
            // mapModifiers.
            swtToVk[SWT.KEYPAD_CR - base] = VK_RETURN;
            swtToVk[SWT.HELP - base] = VK_HELP;
            swtToVk[SWT.CAPS_LOCK - base] = VK_CAPITAL;
            swtToVk[SWT.NUM_LOCK - base] = VK_NUMLOCK;
            swtToVk[SWT.SCROLL_LOCK - base] = VK_SCROLL;
            swtToVk[SWT.PAUSE - base] = VK_PAUSE;

            swtToVk[SWT.PRINT_SCREEN - base] = VK_SNAPSHOT;
            
            SWT_TO_VK = swtToVk;
        }
        
        /**
         * Combines the state-mask flags with one location flag. SWT.LEFT adds EVENTFLAG_IS_LEFT
         * (1024), SWT.KEYPAD adds EVENTFLAG_IS_KEY_PAD (512), SWT.RIGHT adds EVENTFLAG_IS_RIGHT
         * (2048), and any other location adds nothing. For example, keypad 5 with Shift held gives
         * 2 | 512 = 514.
         */
        static int mapModifiers(final KeyEvent event) {
            int result = 0;
            
            result |= mapModifier(event.stateMask);
            
            if (event.keyLocation == SWT.LEFT) {
                result |= EVENTFLAG_IS_LEFT;
            } else if (event.keyLocation == SWT.KEYPAD) {
                result |= EVENTFLAG_IS_KEY_PAD;
            } else if (event.keyLocation == SWT.RIGHT) {
                result |= EVENTFLAG_IS_RIGHT;
            }
            
            return result;
        }
        
        /**
         * Tries three routes in order: the SWT_TO_VK table for SWT's own key codes, a direct
         * answer for DEL, then the modifier bits. Whatever is left over is returned as the
         * upper-cased key code.
         */
        static int mapKeyCode(final KeyEvent event) {
            // SWT -> VK
            final int keyCode = event.keyCode;

            // Codes above SWT.KEYCODE_BIT are SWT-defined keys. Subtracting KEYCODE_BIT + 1 always
            // gives an index of 0 or more, and the length check sends codes beyond the table on to
            // the steps below.
            if (keyCode > SWT.KEYCODE_BIT) {
                final int swtKeyCode = keyCode - SWT.KEYCODE_BIT - 1;
                if (swtKeyCode < SWT_TO_VK.length) {
                    return SWT_TO_VK[swtKeyCode];
                }
            } else if (keyCode == SWT.DEL) {
                return VK_DELETE;
            }
            
            // Convert the character code to VK and handle modifier keys.
            if ((keyCode & SWT.MOD1) != 0) {
                return VK_CONTROL;
            } else if ((keyCode & SWT.MOD2) != 0) {
                return VK_SHIFT;
            } else if ((keyCode & SWT.MOD3) != 0) {
                return VK_MENU;
            }
            
            // Letters map by case: 'a' (97) and 'A' both give 65. Codes with no case pass through
            // unchanged: Enter (13), Tab (9), Backspace (8), Escape (0x1B) and space (0x20) equal
            // VK_RETURN, VK_TAB, VK_BACK, VK_ESCAPE and VK_SPACE.
            return Character.toUpperCase(event.keyCode);
        }
        
        /**
         * Decides whether a press should also produce a character. It returns false whenever Ctrl
         * or Alt is held or the character is one of the control values below, and true otherwise.
         */
        static boolean isChar(final KeyEvent event) {
            // Keys pressed together with CTRL or ALT are not characters.
            final int state = event.stateMask;
            // For example, Ctrl+C gives false whatever its character. Shift alone does not block,
            // so Shift+a, whose character is 'A', gives true.
            if ((state & (SWT.CONTROL | SWT.ALT)) != 0) {
                return false;
            }
            
            // These keys are sent as key events only, not as characters.
            switch (event.character) {
            // '\0' covers keys with no character at all, such as arrows and function keys. Enter,
            // Tab, Backspace, Escape, Delete and newline reach CEF only as key events carrying
            // their VK codes.
            case '\0':
            case SWT.DEL:
            case '\r':  // enter
            case '\t':
            case '\b':
            case SWT.ESC:
            case '\n':
                return false;
            }
            
            return true;
        }
    }
}
