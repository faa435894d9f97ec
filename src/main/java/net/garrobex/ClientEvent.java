/*
 * Carries an event source together with a message and either a numeric code or a string tag. The
 * tagged flag records which constructor built it, and the other value is left at 0 or null.
 */
package net.garrobex;

import java.util.EventObject;

public class ClientEvent extends EventObject {

  private final String tag;
  private final boolean tagged;
  private final int code;
  private final String message;

  public ClientEvent(Object source, int code, final String message) {
    super(source);
    this.code = code;
    this.message = message;
    this.tagged = false;
    this.tag = null;
  }

  public ClientEvent(Object source, String tag, final String message) {
    super(source);
    this.code = 0;
    this.message = message;
    this.tagged = true;
    this.tag = tag;
  }

}
