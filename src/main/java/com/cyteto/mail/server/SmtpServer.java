/*
 * Sends mail over SMTP and never receives it. Settings arrive as bean properties copied from a
 * Properties object. getSession builds a JavaMail session once and caches it. That session is
 * either looked up through JNDI when a JNDI location is set, or created from the hostname, with
 * login only when a username is given. send validates the message, builds a MimeMessage on that
 * session and hands it to Transport.
 */
package com.cyteto.mail.server;

import com.cyteto.mail.MailException;
import com.cyteto.mail.MailServer;
import com.cyteto.mail.Message;

import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** A mail server using SMTP */

public class SmtpServer
    implements MailServer
{

  private static Log _log = LogFactory.getLog( SmtpServer.class );

  private String _hostname;
  private String _username;
  private String _password;
  /**
   * Null until the first successful getSession call, then reused by every later send.
   */
  private Session _session;
  private String _from;
  private String _prefix;
  private String _jndiLocation;
  /**
   * Written only by setFrom; a failed parse keeps the previous value, which is null at first.
   */
  private InternetAddress _fromAddress;

  public SmtpServer( Properties properties )
      throws Exception
  {
    if ( _log.isDebugEnabled() )
    {
      // only the keys are logged, the values may contain the password
      _log.debug( "instantiating server off properties" + ( properties != null ? properties.keySet() : null ) );
    }
    // Each property key is matched to a bean setter by name, so "hostname" reaches setHostname and
    // "from" reaches setFrom; any copy failure propagates out of the constructor.
    PropertyUtils.copyProperties( this, properties );
  }

  public String getHostname()
  {
    return _hostname;
  }

  public InternetAddress getFromAddress()
  {
    return _fromAddress;
  }

  public String getFrom()
  {
    return _from;
  }

  public String getPrefix()
  {
    return _prefix;
  }

  public String getUsername()
  {
    return _username;
  }

  public String getJndiLocation()
  {
    return _jndiLocation;
  }

  public String getPassword()
  {
    return _password;
  }

  public Session getSession() throws MailException
  {
    // Later changes to hostname, username or JNDI location do not affect a session that is already
    // cached.
    if ( _session == null )
    {
      if (isSessionServer())
      {
        try
        {
          Object jndiSession = getJndiSession();

          // instanceof is also false for null, so a lookup that returns null ends here; this error
          // is an IllegalArgumentException rather than a MailException.
          if( !(jndiSession instanceof Session) )
          {
            StringBuffer msg = new StringBuffer();
            msg.append( "Mail server at location [" ).append( getJndiLocation() ).append( "]" );
            msg.append( " is not of required type javax.mail.Session. " );
            msg.append( "It is of type: [" ).append( (jndiSession!=null)? jndiSession.getClass().getName() : null ).append( "] instead" );

            _log.error( msg.toString() );
            throw new IllegalArgumentException(
                "Mail server at location [" +
                getJndiLocation() +
                "] is not of required type javax.mail.Session. "
            );
          }

          _session = (Session) jndiSession;
        }
        catch ( NamingException e )
        {
          // _session stays null, so the next call repeats the lookup.
          throw new MailException( e );
        }

      }
      else
      {
        Properties props = new Properties();

        props.put( "mail.smtp.host", getHostname() );
        props.put( "mail.transport.protocol", "smtp" );

        Authenticator auth = null;
        // An authenticator is installed, and SMTP login switched on, only for a non-empty username;
        // the password is read lazily when JavaMail asks for it.
        if ( !"".equals( getUsername() ) && getUsername() != null )
        {
          props.put( "mail.smtp.auth", "true" );
          auth = new LoginAuthenticator();
        }

        _session = Session.getInstance( props, auth );

      }
    }
    return _session;
  }

  public boolean getSessionServer()
  {
    // JNDI mode is chosen purely by whether a location was set; hostname and username are then
    // ignored.
    return getJndiLocation() != null;
  }

  public boolean isSessionServer()
  {
    return getSessionServer();
  }


  public void setUsername( String username )
  {
    _username = username;
  }

  public void setPassword( String password )
  {
    _password = password;
  }

  public void setHostname( String hostname )
  {
    _hostname = hostname;
  }

  public void setJndiLocation( String jndiLocation )
  {
    _jndiLocation = jndiLocation;
  }

  public void setPrefix( String prefix )
  {
    _prefix = prefix;
  }

  public void setFrom( String from )
  {
    _from = from;
    try
    {
      _fromAddress = new InternetAddress( getFrom() );
    }
    catch ( AddressException ex )
    {
      _log.fatal( "unable to create inet address for: " + getFrom(), ex );
    }
  }

  public boolean canSend()
  {
    return true;
  }

  public boolean canReceive()
  {
    return false;
  }

  /** Send an email message
   * @throws MailException In case any operation fails */
  public void send( Message message )
      throws MailException
  {
    // A recipient of "  " trims to "" and is rejected before any session is built.
    if ( message.getTo() == null || "".equals( message.getTo().trim() ) )
    {
      throw new MailException( "attempt to send email with no recepients" );
    }

    try
    {

      MimeMessage msg;
      Session session = getSession();
      if ( _log.isDebugEnabled() )
      {
        _log.debug( "got session: " + session );
      }

      msg = new MimeMessage( session );
      msg.setSentDate( new Date() );
      msg.setRecipients( javax.mail.Message.RecipientType.TO, message.getTo() );
      // CC and BCC are only checked for null, so unlike To an empty string is passed on to
      // JavaMail.
      if ( message.getCc() != null )
        msg.setRecipients( javax.mail.Message.RecipientType.CC, message.getCc() );
      if ( message.getBcc() != null )
        msg.setRecipients( javax.mail.Message.RecipientType.BCC, message.getBcc() );
      msg.setFrom( getFromAddress() );

      String fullSubject = message.getSubject();

      // With prefix "[app]" and subject "Hi" the subject becomes "[app] Hi".
      if ( getPrefix() != null )
      {
        fullSubject = getPrefix() + " " + fullSubject;
      }

      String mimeTypeAndEncoding = message.getMimeType();

      // The encoding applies to both subject and body; mime type "text/plain" with encoding
      // "UTF-8" gives "text/plain; charset=UTF-8".
      if ( message.getEncoding() != null )
      {
        msg.setSubject( fullSubject, message.getEncoding() );
        mimeTypeAndEncoding += "; charset=" + message.getEncoding();
      }
      else
      {
        msg.setSubject( fullSubject );
      }

      msg.setContent( message.getBody(), mimeTypeAndEncoding );
      session.getTransport( "smtp" );
      // Transport.send uses the session the message was built on, so login settings come from
      // getSession; any MessagingException raised in this block is wrapped in a MailException.
      Transport.send( msg );

    }
    catch ( MessagingException e )
    {
      throw new MailException( e );
    }

  }

  /**
   * Protected so the lookup can be replaced; a new InitialContext is created and closed per call,
   * which happens only until a session is cached.
   */
  protected Object getJndiSession() throws NamingException
  {
    Context ctx = new InitialContext();
    try
    {
      return ctx.lookup( getJndiLocation() );
    }
    finally
    {
      ctx.close();
    }
  }

  private class LoginAuthenticator extends Authenticator
  {
    /**
     * As a non-static inner class it reads the enclosing server's username and password each time
     * JavaMail asks.
     */
    public PasswordAuthentication getPasswordAuthentication()
    {
      return new PasswordAuthentication( getUsername(),
                                         getPassword() );
    }
  }

}
