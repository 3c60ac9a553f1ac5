/*
 * A SAX handler that runs callbacks from a tree of Action rules, starting at a Root, as elements
 * open and close. It keeps a stack of the open elements' actions, and each time that stack changes
 * it picks how the next child name is resolved. Character data goes into one shared buffer, which
 * is cleared when a TextAction element starts and handed to that action's end callback.
 */
package com.renvaro.controller.utils.xml.eventparser

import org.xml.sax.helpers.DefaultHandler
import org.xml.sax.Attributes
import com.renvaro.controller.utils.xml.ExpandedName

private[eventparser] class EventParserContentHandler(private[this] val root: Root) extends DefaultHandler {
  private[this] val DefaultAction = ElementsAction(start = _ => (), rules = Map.empty, end = () => ())
  /**
   * Chosen by the actions setter from the top of the stack; startElement calls it to turn a
   * child's name into an Action.
   */
  private[this] var findAction: ExpandedName => Action = _
    
  private[this] var _actions: List[Action] = _
  private def actions = _actions
  private def actions_= (newActions: List[Action]) = {
    _actions = newActions
    actions match {
      case Nil => // empty stack - looking for the root element
        findAction = expandedName => 
          if (expandedName == root.expandedName) root.action else throw new IllegalArgumentException("bad root element")
      case ElementsAction(_, rules, _) :: _ => // inside an ElementsAction - root already matches
        	// Unlisted children get DefaultAction, whose rules are empty, so that child and all
        	// its descendants are skipped silently.
        	findAction = expandedName => rules.getOrElse(expandedName, DefaultAction)
      case _ => // inside a TextAction - unexpected child node
        findAction = expandedName => throw new IllegalStateException("Unexpected child node in text action")
    }
  }
  // Sets up root matching before the first startElement arrives.
  actions = Nil; // initially
  
  /**
   * Gathers all character data, including text in ElementsAction elements, so only the clear at a
   * TextAction start keeps its text separate.
   */
  private[this] val stringBuffer = new StringBuffer
    
  override def characters(chars: Array[Char], start: Int, length: Int): Unit = {
    super.characters(chars, start, length)
    stringBuffer.append(chars, start, length)
  }
  
  override def startDocument() = {
    super.startDocument()
  }
  
  override def endDocument() = {
    super.endDocument()
  }
  
  override def startElement(uri: String, localName: String, qName: String, attributes: Attributes) = {
    super.startElement(uri, localName, qName, attributes)

    val action = findAction(ExpandedName(Option(uri), localName))
    // The push comes first, so findAction now resolves this element's children from its rules.
    actions = action :: actions // Push current element on stack
    action.start(attributes) // Start action
    action match {
      case TextAction(_, _) => stringBuffer.setLength(0)
      case _ => ()
    }
  }
  
  override def endElement(uri: String, localName: String, qName: String) = {
    super.endElement(uri, localName, qName)
    
    actions match {
      case current :: remaining => {
        // Pop element off the stack
        actions = remaining
        
        current match {
          case ElementsAction(_, _, end) => end()
          // A TextAction throws on any child, so the buffer holds only this element's own text.
          case TextAction(_, end) => end(stringBuffer.toString)
        }
      }
    }
  }
}
