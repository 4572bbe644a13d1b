package com.cyteto.mail;

/** Thrown when a mail operation fails */

public class MailException
    extends Exception
{

  public MailException( String message )
  {
    super( message );
  }

  /**
   * Wraps an underlying failure, which getCause then returns.
   */
  public MailException( Throwable cause )
  {
    super( cause );
  }

}
