package com.almworks.structure.commons.rest;

/**
 * The request data can't be used; the client gets 400 Bad Request.
 */
public class InvalidDataException extends Exception {
  public InvalidDataException(String message) {
    super(message);
  }
}
