package com.cyteto.mail;

/** A server that mail can be sent through or received from */

public interface MailServer
{

  boolean canSend();

  boolean canReceive();

  /**
   * Bad addresses and refused logins surface here as MailException.
   */
  void send( Message message )
      throws MailException;

}
