/*
 * Implements InsetsListener without declaring any members of its own.
 */
package app.geo;

import app.listener.InsetsListener;

public final class EmptyInsetsListener implements InsetsListener {}
