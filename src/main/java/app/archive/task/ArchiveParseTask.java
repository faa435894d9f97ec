/*
 * Parses one archive record's XML text on a worker task and reports to the ArchiveParseListener
 * obtained from getResult. run reads the Day1, Day2 and CRC attributes, rewrites the text starting
 * at its List element into a parseable form, parses it with ListXmlHandler and overwrites the
 * parsed offsets with the day values. cancel aborts a running parser and reports through
 * onProgress instead, and run's finally block sends onResult only if the task was not cancelled,
 * so each run ends in exactly one of the two callbacks.
 */
package app.archive.task;

import app.tasks.Task;
import app.util.ConvertUtils;
import app.util.XmlAttributes;
import app.xml.ListXmlHandler;
import app.xml2.FileInfo;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Map;

import org.xml.sax.InputSource;

//===============================================================================================
//Задание на разбор архивной записи в отдельном потоке
//===============================================================================================
public final class ArchiveParseTask extends Task
{
  public ArchiveParseTask(final String aXMLText, final int aIndex, final int aMode, final short aStartPos, final short aEndPos)
  {
    xmlText       = aXMLText;
    archiveIndex  = aIndex;
    mode          = aMode;
    startPos      = aStartPos;
    endPos        = aEndPos;
    xmlParser     = null;
  }//constructor ArchiveParseTask

  //---
  private String extractListXml(final String aXmlString)
  {
    //find list offset
    final int offset  = aXmlString.indexOf("<List");
    // Without a List element the whole text is parsed as it is.
    if (offset < 0) return aXmlString;

    //extract list data
    String result = aXmlString.substring(offset);

    if (result.length() > 0)
    {
      //replace root
      result = ConvertUtils.replaceRange(result, "<", "<n", true, 0, result.length());
      result = ConvertUtils.replaceRange(result, "<n/", "</n", true, 0, result.length());
    }//if ...

    return result;
  }//extractListXml

  //---
  @Override
  public final void cancel()
  {
    // A second cancel does nothing, so onProgress is reported once.
    if (isCancelled()) return;

    super.cancel();

    // xmlParser stays null until run starts parsing, hence the check.
    if (null != xmlParser) xmlParser.abort();
    ((ArchiveParseListener)getResult()).onProgress(mode, startPos);
  }//cancel

  //---
  @Override
  public void run()
  {
    FileInfo result     = null;
    boolean  bParseok   = false;
    // These stay zero when attributes are missing or the parse is skipped.
    int      dayFrom = 0, dayTo = 0, nCrc = 0;

    try
    {
      super.run();

      //check params
      if ((null != xmlText) && (xmlText.length() != 0) && (archiveIndex >= 0))
      {
        //---
        final Map<String, String> map = XmlAttributes.findAttributes(xmlText, Arrays.asList("Day1", "Day2", "CRC"));

        if (null != map)
        {
          String str = map.get("Day1");
          if (null != str) dayFrom = ConvertUtils.parseIntSafe(str);

          str = map.get("Day2");
          if (null != str) dayTo = ConvertUtils.parseIntSafe(str);

          str = map.get("CRC");
          if (null != str) nCrc = ConvertUtils.parseIntSafe(str); //crc
        }//if ...

        //преобразуем в формат пригодный для парсинга
        String str = extractListXml(xmlText);

        //---
        if (str.length() != 0)
        {
          try
          {
            //parse
            xmlParser = new ListXmlHandler(mode == 1);
            xmlParser.parse(new InputSource(new StringReader(str)));

            //получаем результат
            result = (FileInfo)xmlParser.getResult();

            // The day attributes replace the parsed offsets, and the parsed CRC replaces the
            // attribute value.
            if (null != result)
            {
              //уточняем смещения
              result.startOffset  = dayFrom;
              result.endOffset    = dayTo;
              nCrc                = result.crc;
            }//if ...

            //флаг успеха
            bParseok = true;
          }
          catch (Exception e) { result = null; }
        }//if ...
        else
        result = null;
      }//if ...
    }
    catch (Throwable e)
    {
      //unexpected failures are reported with the parse flag set
      bParseok = true;
      // The throwable still propagates after the finally block has sent onResult.
      throw e;
    }
    finally
    {
      //send results if it was not cancelled
      if (!isCancelled())
      ((ArchiveParseListener)getResult()).onResult(result, archiveIndex, mode, startPos, endPos, nCrc, bParseok);
    }//try
  }//run

//=======================================================================================
  private final String          xmlText;
  private final int             archiveIndex, mode;
  private final short           startPos, endPos;
  private ListXmlHandler        xmlParser;
}//class ArchiveParseTask
