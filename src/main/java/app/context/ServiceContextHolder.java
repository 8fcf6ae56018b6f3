/*
 * A ContextHolder whose constructor accepts a Context but stores none of it.
 */
package app.context;

import android.content.Context;

public final class ServiceContextHolder implements ContextHolder {
  public ServiceContextHolder(Context context) {}
}
