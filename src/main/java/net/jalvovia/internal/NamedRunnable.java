/*
 * Renames the running thread to a formatted name while a subclass's execute runs, and the finally
 * block restores the previous name even when execute throws.
 */
package net.jalvovia.internal;

import okhttp3.internal.Util;

/**
 * Runnable which allows a custom name for its duration.
 */
public abstract class NamedRunnable implements Runnable {
  protected final String name;

  public NamedRunnable(String format, Object... args) {
    this.name = Util.format(format, args);
  }

  @Override public final void run() {
    String oldName = Thread.currentThread().getName();
    Thread.currentThread().setName(name);
    try {
      execute();
    } finally {
      Thread.currentThread().setName(oldName);
    }
  }

  protected abstract void execute();
}
