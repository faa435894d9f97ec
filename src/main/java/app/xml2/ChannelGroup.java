/*
 * Declares a FirstLastArrayList subtype, used as the type of FileInfo.group, that adds no members.
 */
package app.xml2;

import app.collections2.FirstLastArrayList;

public final class ChannelGroup extends FirstLastArrayList { }
