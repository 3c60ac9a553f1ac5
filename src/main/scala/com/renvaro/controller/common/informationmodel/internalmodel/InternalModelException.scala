/*
 * Exceptions raised by the internal information model. The abstract base builds getMessage by
 * prefixing each subclass's getInternalModelMessage with a fixed label, so subclasses supply only
 * the detail text.
 */
package com.renvaro.controller.common.informationmodel.internalmodel

abstract class InternalModelException extends Exception
{
  override def getMessage() =
  {
    "Internal Information Model: " + getInternalModelMessage
  }

  protected def getInternalModelMessage : String
}

class InternalModelUndefinedTypeException(typeName : String) extends InternalModelException
{
  def getInternalModelMessage: String = "Undefined type for internal informationmodel: " + typeName
}

class InternalModelUndefinedSymbolListException(symbolList: String) extends InternalModelException
{
  def getInternalModelMessage = "Undefined symbol list: " + symbolList
}

class InternalModelConversionException(value: Any, typeName: String) extends InternalModelException
{
  def getInternalModelMessage = "Can't convert " + value + " to " + typeName
}

/**
 * Thrown by Persistency.apply when a name matches none of its three cases.
 */
class UndefinedPersistencyException(persistencyName : String) extends InternalModelException
{
  def getInternalModelMessage = "No persistency defined for name " + persistencyName + "."
}
