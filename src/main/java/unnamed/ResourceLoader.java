package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Reads a resource over HTTP, such as the image that the gateway sends for an image code.
 */
public final class ResourceLoader {

  /**
   * Returns the body at the URL. Any failure, a status other than 200 included, becomes an
   * AppException.
   */
  public static byte[] loadBytes(String url) throws AppException {
    HttpConnection connection = null;
    InputStream in = null;
    try {
      connection = (HttpConnection) Connector.open(url, Connector.READ);
      if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
        throw new AppException("HTTP " + connection.getResponseCode());
      }
      in = connection.openInputStream();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      byte[] buffer = new byte[512];
      int read;
      while ((read = in.read(buffer)) != -1) {
        body.write(buffer, 0, read);
      }
      return body.toByteArray();
    } catch (IOException e) {
      throw new AppException(e.toString());
    } catch (RuntimeException e) {
      throw new AppException(e.toString());
    } finally {
      try {
        if (in != null) {
          in.close();
        }
        if (connection != null) {
          connection.close();
        }
      } catch (IOException e) {
      }
    }
  }
}
