/*
 * A mutable value holding an int code and a description. The no-argument constructor leaves code 0
 * and description null, which toString() prints as "0: null".
 */
package com.ralnevan.android;

/**
 * An SDK error value handed to callbacks: a code from utils.ErrorCode (or a server status) and a
 * description.
 */
public class Error
{
  private int code;
  private String description;

  public Error()
  {
  }

  public Error(int code)
  {
    this.code = code;
  }

  public Error(int code, String description)
  {
    this.code = code;
    this.description = description;
  }

  public Error(int code, Throwable cause)
  {
    // Keeps only cause.toString(), such as the exception's class and message; the Throwable itself
    // is not stored.
    this(code, cause == null ? null : cause.toString());
  }

  public int getCode()
  {
    return this.code;
  }

  public String getDescription()
  {
    return this.description;
  }

  public void setCode(int code)
  {
    this.code = code;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public String toString()
  {
    return this.code + ": " + this.description;
  }
}
