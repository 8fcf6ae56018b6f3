/*
 * An Unbinder whose unbind does nothing, shared through one static instance.
 */
package app.binding;

import butterknife.Unbinder;

public final class NoOpUnbinder implements Unbinder {
  public static final NoOpUnbinder INSTANCE = new NoOpUnbinder();

  @Override
  public void unbind() {}
}
