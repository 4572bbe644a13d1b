/*
 * Loads SMTP settings from the properties file named by the first argument, builds a plain-text
 * message from the next three arguments and sends it once.
 */
import com.cyteto.mail.Message;
import com.cyteto.mail.server.SmtpServer;

import java.io.FileInputStream;
import java.util.Properties;

/** Sends one text/plain message: SendMail PROPERTIES-FILE TO SUBJECT BODY */

public class SendMail
{

  public static void main( String[] args )
      throws Exception
  {
    Properties properties = new Properties();
    // Try-with-resources closes the file once loading finishes.
    try ( FileInputStream in = new FileInputStream( args[0] ) )
    {
      properties.load( in );
    }
    Message message = new Message();
    message.setTo( args[1] );
    message.setSubject( args[2] );
    message.setBody( args[3] );
    message.setMimeType( "text/plain" );
    new SmtpServer( properties ).send( message );
  }

}
