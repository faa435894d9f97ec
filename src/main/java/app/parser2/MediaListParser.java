/*
 * SAX handler that turns a Media document into a StreamHolder of stream groups. A Rig start tag
 * opens a MediaGroup and a Stream start tag opens a MediaStream. Text inside Stream, Source and
 * Description is appended to that stream's label, URL and comment. Closing a Stream adds it to the
 * current group only if its type is known and it is not inactive. Closing a Rig keeps the group
 * only if it is non-empty, sorting it first, and endDocument wraps every kept group.
 */
package app.parser2;

import app.media.MediaGroup;
import app.media.MediaStream;
import app.media.StreamCollection;
import app.media.StreamHolder;
import streams.MediaStreamStatus;
import streams.MediaStreamType;
import xmlparser.XmlParserBase;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Разбор описания медиапотоков: Media / Rig / Streams / Stream / Source, Description
 */
public class MediaListParser extends XmlParserBase {
  
  /**
   * Groups finished so far; endDocument passes them to the StreamHolder.
   */
  private StreamCollection rigs;
  /**
   * The open group and stream are null outside a Rig or Stream, so handlers can ignore tags and
   * text that fall outside them.
   */
  private MediaGroup currentRig;
  private MediaStream currentStream;

  public MediaListParser() throws ParserConfigurationException, SAXException {
    super();
    this.rigs = new StreamCollection();
    this.currentRig = null;
    this.currentStream = null;
  }


  //--------------------------------------------------
  //------------------ Методы
  //-------------------------------------------------- 

  @Override
  public void onText( String text, String locName ) {
    super.onText( text, locName );
    // The element name picks which field of the open stream gets the text; text with no open
    // stream is dropped.
    if( locName.equals( "Stream" ) && this.currentStream != null )
      this.currentStream.appendLabel( text );
    else if( locName.equals( "Source" ) && this.currentStream != null )
      this.currentStream.appendUrl( text );
    else if( locName.equals( "Description" ) && this.currentStream != null )
      this.currentStream.appendComment( text );

  }


  @Override
  public void onEndTag( String name ) {
    super.onEndTag( name );
    if( name.equals( "Source" ) ){
      ;
    }
    else if( name.equals( "Stream" ) ){
      // A stream closed outside a Rig is discarded even if it is valid.
      if( this.currentRig != null && this.currentStream != null )
        // Поток может быть не разпознанным или недоступным
        if( this.currentStream.getType() != MediaStreamType.eMediaStreamTypeNone && this.currentStream.getStatus() != MediaStreamStatus.eMediaStreamStatusInactive )
          this.currentRig.addItem( this.currentStream );
      // Reset in every case, so later text cannot attach to a filed or rejected stream.
      this.currentStream = null;
    }
    else if( name.equals( "Streams" ) ){
      ;
    }
    else if( name.equals( "Rig" ) ){
      if( this.rigs != null )
        if( this.currentRig != null && !this.currentRig.isEmpty() ){
          // Sorting happens once the group is complete; empty groups are dropped and never reach
          // the holder.
          this.currentRig.sortItems();
          this.rigs.add( this.currentRig );
        }
      this.currentRig = null;
    }
    else if( name.equals( "Media" ) ){
      ;
    }
  }


  @Override
  public void onStartTag( String name, Attributes attrs ) {
    super.onStartTag( name, attrs );
    if( name.equals( "Description" ) ){
      ;
    }
    else if( name.equals( "Source" ) ){
      // Source attributes go to the open stream through readInterval, and a Source outside a
      // Stream is ignored.
      if( this.currentStream != null )
        this.currentStream.readInterval( attrs );
    }
    else if( name.equals( "Stream" ) ){
      // A new Stream replaces any unfinished one without filing it.
      this.currentStream = new MediaStream( attrs );
    }
    else if( name.equals( "Streams" ) ){
      ;
    }
    else if( name.equals( "Rig" ) ){
      // A new Rig likewise replaces an unclosed group without saving it.
      this.currentRig = new MediaGroup( attrs );
    }
    else if( name.equals( "Media" ) ){
      ;
    }
  }
  

  @Override
  public void startDocument() {
    super.startDocument();
  };
  
  
  @Override
  public StreamHolder endDocument() {
    super.endDocument();
    // The holder is built from all groups collected during parsing.
    return new StreamHolder( this.rigs );
  }
  
  
  @Override
  public void fatalError( SAXParseException e ) throws SAXParseException {
    super.fatalError( e );
    // Rethrowing after the base handling ends parsing instead of continuing after a malformed
    // document.
    throw e;
  }
  
}
