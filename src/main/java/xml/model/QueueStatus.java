/*
 * Parses queue counters and flags from attributes, with missing ones defaulting to 0 or false. It
 * then reads the finished flag from element text that may arrive in chunks.
 */
package xml.model;

import org.xml.sax.Attributes;

import app.util.ConvertUtils;

public final class QueueStatus {
  private int size;
  private int used;
  private int unread;
  private int errors;
  private boolean paused;
  private boolean auto;
  private boolean finished;

  private String textBuffer;

  public QueueStatus(Attributes attributes) {
    textBuffer = "";
    String queueErrors = attributes.getValue("Errors");
    errors = queueErrors != null? ConvertUtils.parseIntSafe(queueErrors) : 0;
    String queueAuto = attributes.getValue("Auto");
    auto = queueAuto != null && Boolean.parseBoolean(queueAuto);
    String queueSize = attributes.getValue("Size");
    size = queueSize != null? ConvertUtils.parseIntSafe(queueSize) : 0;
    String queueUsed = attributes.getValue("Used");
    used = queueUsed != null? ConvertUtils.parseIntSafe(queueUsed) : 0;
    String queueUnread = attributes.getValue("Unread");
    unread = queueUnread != null? ConvertUtils.parseIntSafe(queueUnread) : 0;
    String queuePause = attributes.getValue("Pause");
    paused = queuePause != null && Boolean.parseBoolean(queuePause);
    finished = false;
  }

  public final int getSize() {
    return size;
  }

  public final int getUnread() {
    return unread;
  }

  public final int getUsed() {
    return used;
  }

  public final boolean isFinished() {
    return finished;
  }

  public final void appendText(String text) {
    // Chunks accumulate until the buffer equals "true" or "false" ignoring case. Example: "tr"
    // leaves finished false, then "ue" makes "true", so finished becomes true and the buffer
    // resets. Any other content keeps growing and holds finished at false.
    textBuffer += text;
    if (textBuffer.toLowerCase().equals("true") || 
        textBuffer.toLowerCase().equals("false")) {
      finished = Boolean.parseBoolean(textBuffer);
      textBuffer = "";
    }
    else
      finished = false;
  }
}
