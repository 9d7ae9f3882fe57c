// Stand-in for the floating-window library, which is not available from Maven Central.
// Written from this app's calls only (MediaActivity); not the library's code.
package com.petterp.floatingx.assist;

/**
 * Where the floating view lives. This stand-in knows only APP: the whole app, one view that
 * follows the resumed activity.
 */
public enum FxScopeType {
    APP
}
