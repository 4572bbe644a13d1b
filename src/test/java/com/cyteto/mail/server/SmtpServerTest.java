/*
 * Starts a GreenMail SMTP server on loopback before each test and stops it afterwards. Each test
 * builds an SmtpServer from Properties that default the hostname to localhost. The tests cover
 * delivery to To, Cc and Bcc recipients with subject prefix, charset and sender, refusal of
 * malformed addresses, login checking, and taking the mail Session from an in-memory JNDI context.
 */
package com.cyteto.mail.server;

import static org.junit.jupiter.api.Assertions.*;

import com.cyteto.mail.MailException;
import com.cyteto.mail.MailServer;
import com.cyteto.mail.Message;
import com.icegreen.greenmail.Managers;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.naming.InitialContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class SmtpServerTest
{

  private GreenMail _greenMail;

  @BeforeEach
  public void start()
  {
    _greenMail = new GreenMail( new ServerSetup( ServerSetup.PORT_SMTP, "127.0.0.1", ServerSetup.PROTOCOL_SMTP ) );
    _greenMail.start();
  }

  @AfterEach
  public void stop()
  {
    _greenMail.stop();
  }

  /**
   * Arguments alternate key and value and must be even in number; later pairs override earlier
   * ones, so passing hostname replaces the localhost default.
   */
  private static SmtpServer server( String... keysAndValues ) throws Exception
  {
    Properties properties = new Properties();
    properties.setProperty( "hostname", "localhost" );
    for ( int i = 0; i < keysAndValues.length; i += 2 )
    {
      properties.setProperty( keysAndValues[i], keysAndValues[i + 1] );
    }
    return new SmtpServer( properties );
  }

  private static Message message( String to )
  {
    Message message = new Message();
    message.setTo( to );
    message.setSubject( "Hi" );
    message.setMimeType( "text/plain" );
    message.setBody( "hello" );
    return message;
  }

  @Test
  public void configuredServerSendsToEveryRecipient() throws Exception
  {
    MailServer server = server( "from", "app@cyteto.test", "prefix", "[App]" );
    assertTrue( server.canSend() );
    assertFalse( server.canReceive() );

    // Two addresses in To, with spaces after the comma, to check that the list is split and
    // trimmed.
    Message message = message( "a@one.test, b@two.test" );
    message.setCc( "c@three.test" );
    message.setBcc( "d@four.test" );
    message.setEncoding( "UTF-8" );
    message.setBody( "Grüße" );
    server.send( message );

    Managers managers = _greenMail.getManagers();
    // Each of the four addresses, the Bcc one included, must hold exactly one copy; the address is
    // passed as the assertion message.
    for ( String to : new String[] { "a@one.test", "b@two.test", "c@three.test", "d@four.test" } )
    {
      GreenMailUser user = managers.getUserManager().getUserByEmail( to );
      assertEquals( 1, managers.getImapHostManager().getInbox( user ).getMessageCount(), to );
    }
    for ( MimeMessage received : _greenMail.getReceivedMessages() )
    {
      // The prefix is joined to the subject with a single space: "[App]" and "Hi" give "[App] Hi".
      assertEquals( "[App] Hi", received.getSubject() );
      assertEquals( "text/plain; charset=UTF-8", received.getContentType() );
      assertEquals( "app@cyteto.test", received.getFrom()[0].toString() );
      assertEquals( "Grüße", received.getContent() );
    }
  }

  @Test
  public void badAddressesAreRefused() throws Exception
  {
    // A malformed From value leaves the sender address null instead of failing construction.
    SmtpServer server = server( "from", "<broken" );
    assertNull( server.getFromAddress() );
    // Both a blank To and a list with one malformed entry must fail, and the zero count below
    // shows that nothing was delivered.
    assertThrows( MailException.class, () -> server.send( message( " " ) ) );
    assertThrows( MailException.class, () -> server.send( message( "a@one.test, <broken" ) ) );
    assertEquals( 0, _greenMail.getReceivedMessages().length );
  }

  @Test
  public void loginIsChecked() throws Exception
  {
    // Registers credentials with GreenMail so that it checks the SMTP login.
    _greenMail.setUser( "bob@cyteto.test", "bob", "secret" );
    server( "username", "bob", "password", "secret" ).send( message( "a@one.test" ) );
    assertEquals( 1, _greenMail.getReceivedMessages().length );
    SmtpServer wrong = server( "username", "bob", "password", "wrong" );
    assertThrows( MailException.class, () -> wrong.send( message( "a@one.test" ) ) );
  }

  @Test
  public void sessionComesFromJndi() throws Exception
  {
    // Uses the simple-jndi in-memory context, shared across InitialContext instances and ignoring
    // close, so the bindings stay visible to the server.
    System.setProperty( "java.naming.factory.initial", "org.osjava.sj.MemoryContextFactory" );
    System.setProperty( "org.osjava.sj.jndi.shared", "true" );
    System.setProperty( "org.osjava.sj.jndi.ignoreClose", "true" );
    Properties props = new Properties();
    props.put( "mail.smtp.host", "localhost" );
    InitialContext context = new InitialContext();
    context.rebind( "mailSession", Session.getInstance( props ) );
    context.rebind( "notASession", "text" );

    // The hostname points nowhere, so the delivery shows that the host came from the JNDI session.
    server( "hostname", "nowhere.invalid", "jndiLocation", "mailSession" ).send( message( "a@one.test" ) );
    assertEquals( 1, _greenMail.getReceivedMessages().length );
    // An object bound under the name that is not a Session gives IllegalArgumentException, while
    // an unbound name gives MailException.
    assertThrows( IllegalArgumentException.class,
        () -> server( "jndiLocation", "notASession" ).send( message( "a@one.test" ) ) );
    assertThrows( MailException.class, () -> server( "jndiLocation", "unbound" ).send( message( "a@one.test" ) ) );
  }

}
