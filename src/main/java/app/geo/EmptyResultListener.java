/*
 * Implements ResultListener without declaring any members of its own.
 */
package app.geo;

import app.listener.ResultListener;

public final class EmptyResultListener implements ResultListener {}
