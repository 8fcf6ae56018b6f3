/*
 * A ContextHolder whose constructor accepts a Context but keeps nothing from it.
 */
package app.context;

import android.content.Context;

public final class AppContextHolder implements ContextHolder {
  public AppContextHolder(Context context) {}
}
