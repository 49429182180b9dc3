/*
 * Reads one XML section from a pull parser whose current position is the section's start tag,
 * stopping at the matching end tag. Subclasses receive each nested start tag through element and
 * each nested end tag through endElement, and finish runs last. A depth counter keeps nested
 * elements with the section's own name from ending the section early.
 */
package com.almworks.jira.structure.backup;

import javolution.text.CharArray;
import javolution.xml.stream.XMLStreamConstants;
import javolution.xml.stream.XMLStreamException;
import javolution.xml.stream.XMLStreamReader;

abstract class SectionReader {
  private final String mySectionTag;
  private final XMLStreamReader myReader;

  public SectionReader(String sectionTag, XMLStreamReader reader) {
    mySectionTag = sectionTag;
    myReader = reader;
  }

  /**
   * Depth starts at 1 for the already consumed section start tag. For section tag a and input
   * <a><b/></a>: the start of b makes depth 2, the end of b makes depth 1 and goes to endElement,
   * and the end of a makes depth 0 and stops the loop. A premature END_DOCUMENT also stops the
   * loop, after which finish still runs.
   */
  public void read() throws XMLStreamException {
    int depth = 1;
    boolean finished = false;
    while (!finished && myReader.getEventType() != XMLStreamConstants.END_DOCUMENT) {
      switch (myReader.next()) {
        case XMLStreamConstants.START_ELEMENT:
          depth++;
          CharArray name = myReader.getLocalName();
          String sname = name.toString();
          element(name, myReader);
          if (myReader.isEndElement() && myReader.getLocalName().equals(sname)) // element() may have consumed its own end tag
            depth--;
          break;
        case XMLStreamConstants.END_ELEMENT:
          depth--;
          CharArray ename = myReader.getLocalName();
          // An end tag consumed by element() never reaches endElement.
          if (depth == 0 && ename.equals(mySectionTag)) {
            finished = true;
          } else {
            endElement(ename, myReader);
          }
          break;
      }
    }
    finish(myReader);
  }

  protected void finish(XMLStreamReader reader) throws XMLStreamException {
  }

  protected abstract void element(CharArray name, XMLStreamReader reader) throws XMLStreamException;

  protected void endElement(CharArray tag, XMLStreamReader reader) throws XMLStreamException {
  }

  /**
   * Must be called while the reader is on a start tag. Skipper then reads up to and including the
   * matching end tag.
   */
  protected void skipThisElement() throws XMLStreamException {
    new Skipper(myReader.getLocalName().toString(), myReader).read();
  }

  static class Skipper extends SectionReader {
    public Skipper(String sectionTag, XMLStreamReader reader) {
      super(sectionTag, reader);
    }

    @Override
    protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
    }
  }
}
