/*
 * Declares an abstract AppHelper subtype that adds no members of its own.
 */
package app.text;

import app.support.AppHelper;

public abstract class AbstractTextHelper extends AppHelper {
}
