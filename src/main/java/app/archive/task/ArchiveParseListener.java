/*
 * Receives the outcome of ArchiveParseTask: onProgress when the task is cancelled, onResult when a
 * run ends without cancellation.
 */
package app.archive.task;

import app.xml2.FileInfo;

public interface ArchiveParseListener
{
  void onProgress(int aMode, short aPos);
  void onResult(final FileInfo aInfo, final int aArchiveIndex,
                final int aMode, final short aStartPos, final short aEndPos,
                final int aCrc, final boolean bParseOk);
}//interface ArchiveParseListener
