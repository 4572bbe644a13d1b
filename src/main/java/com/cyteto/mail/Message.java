/*
 * Plain holder for one email's recipients, subject, MIME type, character encoding and body. Every
 * field starts null, and each setter stores its argument exactly as given, with no parsing or
 * checking.
 */
package com.cyteto.mail;

/** An email message; To, Cc and Bcc hold comma-separated addresses */

public class Message
{

  private String _to;
  private String _cc;
  private String _bcc;
  private String _subject;
  private String _mimeType;
  /**
   * Charset name such as UTF-8; the tests expect it to appear as the charset parameter of the sent
   * Content-Type.
   */
  private String _encoding;
  private String _body;

  public String getTo()
  {
    return _to;
  }

  public void setTo( String to )
  {
    _to = to;
  }

  public String getCc()
  {
    return _cc;
  }

  public void setCc( String cc )
  {
    _cc = cc;
  }

  public String getBcc()
  {
    return _bcc;
  }

  public void setBcc( String bcc )
  {
    _bcc = bcc;
  }

  public String getSubject()
  {
    return _subject;
  }

  public void setSubject( String subject )
  {
    _subject = subject;
  }

  public String getMimeType()
  {
    return _mimeType;
  }

  public void setMimeType( String mimeType )
  {
    _mimeType = mimeType;
  }

  public String getEncoding()
  {
    return _encoding;
  }

  public void setEncoding( String encoding )
  {
    _encoding = encoding;
  }

  public String getBody()
  {
    return _body;
  }

  public void setBody( String body )
  {
    _body = body;
  }

}
