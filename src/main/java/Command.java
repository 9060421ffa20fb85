import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

/**
 * Serializable commands send to the server
 *
 */
public final class Command {
  /**
   * How the command is transmitted: 0 and 6 by HTTP POST, 4 and 5 over the shared stream (5 as ping).
   * For type 3 connection failures are reported as 404.
   */
  public byte requestType;
  /**
   * If set to false, no HTTP body is read from the response
   */
  private boolean expectBody = true;
  /**
   * Url of the server
   */
  public String url = null;
  /**
   * Error message sent by the server in place of a response
   */
  private String errorMessage = null;
  /**
   * Hashtable for all parameters that are sent to the server
   */
  public Hashtable params = new Hashtable();
  /**
   * Response object containing hashtable received as response
   */
  public Hashtable response = new Hashtable();
  /**
   * Status code of the command: 40 = no url, 41 = error message received, 42 = connection or read error,
   * 203 / 404 = connection refused or not found, otherwise the status code contained in the response
   */
  public int statusCode;
  /**
   * Command id of this command
   */
  public byte commandId;
  /**
   * Short id of this invocation, used to match responses to requests
   */
  public short invocationId;

  private DataOutputStream out = null;
  private DataInputStream input = null;

  /**
   * Written before every serialized request except type 4. The invocation id and a 255 marker byte
   * follow it.
   */
  public static byte[] header = new byte[] {0x45, 0x47, 0x4E, 0x01, 0x03, 0x01, 0x02, 0x00, 0x00, 0x03, 0x00, 0x00, 0x00, 0x00, 0x04}; // |EGN| followed by the protocol header
  /**
   * Sent for type 5 in place of the serialized params. The stream frame then carries flag 0
   * instead of 1.
   */
  private static final byte[] pingBody = new byte[] {0x45, 0x47, 0x4E, 0x00, 0x01, 0x00, 0x00, 0x01, 0x02, 0x00, 0x00, 0x00, 0x00, 0x01, 0x01}; // |EGN| followed by the ping message
  
  /**
   * Number of connections currently open
   */
  public static int activeConnections = 0;
  /**
   * Progress counter of the running command
   */
  public static int progress = 0;

  /**
   * Each instance takes the next value of the shared Protocol.nextInvocationId counter. A null
   * param leaves params empty, so only the header, the command id and a count of 0 are sent.
   */
  public Command(String url, byte[] param, byte commandId) {
    this.url = url;
    this.commandId = commandId;
    this.invocationId = Protocol.nextInvocationId++;
    if(param != null) {
      setParam(Protocol.BODY, param);
    }
  }
  /**
   * Add a parameter to the parameters that will be sent in the command
   * @param key key of the parameter
   * @param value value of the parameter
   */
  public final void setParam(Byte key, Object value) {
    params.put(key, value);
  }
  /**
   * Get parameter from a response
   * @param key
   * @return response value for a given key
   */
  public final Object getParam(Byte key) {
    return response.get(key);
  }
  /**
   * Executes the command
   * @return 0 = no error, 40 = no url, 41 = errorMessage != null, 42 = connection error or body read error,
   * 203 / 404 = connection refused or not found, otherwise the status code of the response
   */
  public final int execute() {
    // This check runs before activeConnections is incremented, so a command without url never
    // changes the counter.
    if(url == null) {
      statusCode = 40;
      return 40;
    }
    // The matching decrement is in the finally block, which also runs on every early return below.
    activeConnections++;
    progress = 0;
    HttpConnection connection = null;
    OutputStream out = null;
    InputStream input = null;
      try {
      connection = (HttpConnection) Connector.open(url);
      if(Settings.etag != null) {
        connection.setRequestProperty("ETag", Settings.etag);
      }
      progress++;
      byte[] buffer;
      switch(requestType) {
        case 0:
        case 6:
            // serializeParams writes through the field out, not through the local out declared
            // above.
            buffer = serializeParams();
            progress++;
            connection.setRequestMethod(HttpConnection.POST);
            // The length is taken from the finished buffer, so it always matches the bytes written
            // below.
            connection.setRequestProperty("Content-Length", Integer.toString(buffer.length));
            connection.setRequestProperty("connection", "close");
            progress++;
            out = ((OutputConnection) connection).openOutputStream();
            progress++;
            out.write(buffer);  
            progress++;
            break;
        case 4:
        case 5: 
            // Sent over the shared stream, 5 is a ping
            buffer = serializeParams();
            if(requestType == 5) {
              buffer = pingBody;
            }
            System.out.println("invoc: " + invocationId + " len: " + buffer.length);
            // The frame is a 2-byte invocation id, a 4-byte length, a 1-byte flag and then the
            // payload. That is why bytesSent adds 7, so a 100-byte payload counts as 107.
            DataOutputStream output = StreamClient.output;
            output.writeShort(invocationId);
            output.writeInt(buffer.length);
            output.write(requestType == 5 ? 0 : 1);
            output.write(buffer);
            output.flush();
            StreamClient.bytesSent += buffer.length + 7;
            // No response is read here, because replies come back on the shared stream. The
            // finally block still runs: it closes the HTTP connection opened above and decrements
            // activeConnections.
            return 0;
      }
      int responseCode;
      try { 
        responseCode = connection.getResponseCode();
      }
      catch(IOException e) {
        statusCode = 42;
        return statusCode;
      }
      progress++;
      // Every status other than 200, redirects included, is reported as 42.
      if(responseCode != HttpConnection.HTTP_OK) {
        statusCode = 42;
        return statusCode;
      }
      progress++;
      if(expectBody == false){
        statusCode = 0;
        return statusCode;
      }
      int size;
      try {
        // getLength returns -1 when the length is unknown. That case is handled by the
        // byte-by-byte loop below.
        size = (int) (((ContentConnection) connection).getLength());
        input = ((InputConnection) connection).openInputStream();
        // Read body //
        if(size != -1) {
          if(size < 0) {
            throw new IOException("Content-Length: " + size);
          }
          // Grow with the data actually received instead of trusting the announced length
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          byte[] chunk = new byte[1024];
          int processed = 0;
          int n = 0;
          // At most size bytes are read. If the stream ends early, the loop stops and the buffer
          // is shorter than announced; this line does not fail.
          while (processed < size && ((n = input.read(chunk, 0, Math.min(chunk.length, size - processed))) != -1)) {
            baos.write(chunk, 0, n);
            processed += n;
          }
          buffer = baos.toByteArray();
        }
        else {
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          int ch;

          // With no announced length, bytes are read one at a time until end of stream.
          while ((ch = input.read()) != -1) {
            baos.write(ch);
          } 
          buffer = baos.toByteArray();
        }
        // Only types 0 and 6 parse the body. For any other type the body is read and then dropped.
        switch(requestType) {
          case 0:
          case 6:
              readResponse(buffer, response);
              break;
        }
        progress++;
      } catch(IOException e) {
        statusCode = 42; //Body could not be read
        return statusCode;
      }
    }
    catch(SecurityException e) {
      // Connector.open throws SecurityException when the platform or the user denies the
      // connection.
      if(requestType == 3){
        statusCode = 404;
      }
      else {
        statusCode = 203;
      }
      return statusCode;
    }
    catch(IOException e) {
      if(requestType == 3) {
        statusCode = 404;
      }
      else {
        statusCode = 42; //Connection Fehler
      }
      return statusCode;
    }
    finally {
      // Runs on every exit path, including the returns inside the try.
      progress++;
      try {
        if(input != null) {
          input.close();
        }
      }
      catch(IOException io) {}
      try {
        if(out != null) {
          out.close();
        }
      }
      catch(IOException io) {}
      try {
        if(connection != null) {
          connection.close();
        }
      }
      catch(IOException io) {}
      activeConnections--;
    }
    // Reached only after a whole body was read; every other path has already returned.
    if(errorMessage != null) {
      statusCode = 41;
      return statusCode; 
    }
    else if(requestType != 0 && requestType != 6) {
      // Only types 0 and 6 parse a status from the body, so for the others a read body is success.
      statusCode = 0;
      return statusCode;
    }
    else {
      statusCode = (Integer) response.get(Protocol.STATUS_CODE);
      return statusCode;
    }
  }
  
  /**
   * Serialize params
   * @return byte[]
   * @throws IOException
   */
  private final byte[] serializeParams() throws IOException {
    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
    out = new DataOutputStream(byteOut);

    progress += 10;
    // Type 4 has no header, invocation id or 255 marker, because its stream frame already carries
    // the id. Instead a 0 byte follows the command id.
    if(requestType != 4){
    out.write(header);  
    out.writeShort(invocationId);
    out.write(255);
    }
    out.write(commandId);
    if(requestType == 4) {
      out.write(0);
    }
    // Next come the entry count as a short, then each entry as a key byte and a typed value.
    // Entries follow Hashtable enumeration order, which is not fixed.
    out.writeShort(params.size());
    progress += 10;
    Byte key;
    for(Enumeration e = params.keys(); e.hasMoreElements();) {
      key = (Byte) e.nextElement();
      out.write(key.byteValue());
      writeValue(params.get(key), true);
    }
    progress += 10;
    //Output stream has now filled the byteArrayOutputStream, close both streams
    try {
      out.close();
      byteOut.close();
    }
    catch(IOException e) {
      System.out.println("deserialize.close() " + e.getMessage());
      throw e;
    }
    progress += 10;
    return byteOut.toByteArray();
  }

  /**
   * Write the basic value types
   * @param value Object
   * @param withType boolean
   * @throws IOException
   */
  private final void writeValue(Object value, boolean withType) throws IOException {
    if(value instanceof String) {
      writeString((String) value, withType);
    }
    else if(value instanceof String[]) {
      writeStringArray((String[]) value, withType);
    }
    else if(value instanceof byte[]) {
      writeBytes((byte[]) value, withType);
    }
    else if(value instanceof int[]) {
      writeIntArray((int[]) value, withType);
    }
    else if(value instanceof Hashtable) {
      writeHashtable((Hashtable) value, withType);
    }
    else if(value instanceof Vector) {
      writeVector((Vector) value, withType);
    }
    else if(value instanceof Boolean) {
      writeBoolean((Boolean) value, withType);
    }
    else if(value instanceof Byte) {
      writeByte((Byte) value, withType);
    }
    else if(value instanceof Short) {
      writeShort((Short) value, withType);
    }
    else if(value instanceof Integer) {
      writeInteger((Integer) value, withType);
    }
    else if(value instanceof Long) {
      writeLong((Long) value, withType);
    }
    else {
      throw new IllegalStateException("serialize() : " + value.getClass());
    }
  }

  private final void writeString(String value, boolean withType) throws IOException {
    if(withType) {
      out.writeByte('s');
    }
    // writeUTF adds a 2-byte length and throws UTFDataFormatException if the encoded string
    // exceeds 65535 bytes.
    out.writeUTF(value);
  }

  /**
   * The elements are written without tags, since the array tag already fixes their type.
   */
  private final void writeStringArray(String[] value, boolean withType) throws IOException {
    if(withType) {
      out.writeByte('a');
    }
    out.writeShort(value.length);
    for(int i = 0; i < value.length; i++) {
      writeString(value[i], false);
    }
  }

  private final void writeBytes(byte[] value, boolean withType) throws IOException {
    if(withType) {
      out.writeByte('x');
    }
    out.writeInt(value.length);
    out.write(value, 0, value.length);
  }

  private final void writeIntArray(int[] value, boolean withType) throws IOException {
    if(withType) {
      out.writeByte('n');
    }
    out.writeInt(value.length);
    for(int i = 0; i < value.length; i++) {
      out.writeInt(value[i]);
    }
  }

  private final void writeInteger(Integer value, boolean withType) throws IOException {
    if(withType) {
      out.writeByte('i');
    }
    out.writeInt(value.intValue());
  }

  /**
   * Unlike vector elements, every key and every value carries its own tag.
   */
  private final void writeHashtable(Hashtable value, boolean withType) throws IOException {
    if(withType) {
      out.writeByte('h');
    }
    Object key;
    Enumeration e;
    out.writeShort(value.size());
    for(e = value.keys(); e.hasMoreElements();) {
      key = e.nextElement();
      writeValue(key, true);
      writeValue(value.get(key), true);
    }
  }
  /**
   * Only the first element carries a type byte, the following elements share it
   */
  private final void writeVector(Vector value, boolean withType) throws IOException {
    if(withType) {
      out.writeByte('v');
    }
    out.writeShort(value.size());
    boolean withElementType = true;
    Enumeration e = value.elements();
    while(e.hasMoreElements()) {
      writeValue(e.nextElement(), withElementType);
      withElementType = false;
    }
  }

  private final void writeBoolean(Boolean value, boolean withType) throws IOException {
    if(withType) {
      out.writeByte('o');
    }
    out.writeBoolean(value.booleanValue());
  }

  private final void writeShort(Short value, boolean withType) throws IOException {
    if(withType) {
      out.writeByte('k');
    }
    out.writeShort(value.shortValue());
  }

  private final void writeLong(Long value, boolean withType) throws IOException {
    if(withType) {
      out.writeByte('l');
    }
    out.writeLong(value.longValue());
  }
  private final void writeByte(Byte value, boolean withType) throws IOException {
    if(withType) {
      out.writeByte('b');
    }
    out.writeByte(value.byteValue());
  }
  
  /**
   * Read response from buffer into the given hashtable
   *
   * @param buffer byte[]
   * @param response Hashtable
   * @throws IOException
   */
  private final void readResponse(byte[] buffer, Hashtable response) throws IOException {

    ByteArrayInputStream byteArrayStream = new ByteArrayInputStream(buffer);
    input = new DataInputStream(byteArrayStream);
    boolean isError;
    Object value = null;
    // The response layout is a boolean error flag. If it is true, a UTF message follows. Otherwise
    // a short count follows, then pairs of a key byte and a typed value.
    isError = input.readBoolean();
    if(isError == true) {
      errorMessage = input.readUTF();
    }
    else {
      short len = input.readShort();
      for(int i = 0; i < len; i++) {
        byte key = input.readByte();
        // An unreadable value leaves the rest out of step, so the whole body counts as unread.
        try {
          value = readValue();
        }
        catch(Exception e) {throw new IOException(e.getMessage());};
        if(value != null) {
          response.put(new Byte(key), value);
        }
      }
    }
    //Close streams
    try {
      input.close();
      byteArrayStream.close();
    }
    catch(Exception e) {
      System.out.println("deserialize.close() " + e.getMessage());
    }
  }
  /**
   * Read an object from the stream
   * @return Object
   * @throws IOException
   */
  private final Object readValue() throws IOException {
    char type = (char) input.readByte();
    return readTyped(type);
  }
  /**
   * The tag chars must match those used by the write methods. An unknown tag throws
   * IllegalStateException, which readResponse turns into an IOException.
   */
  private final Object readTyped(char type) throws IOException {
    switch(type) {
      case 'o':
        return readBoolean();
      case 'x':
        return readBytes();
      case 's':
        return readString();
      case 'b':
        return readByte();
      case 'i':
        return readInteger();
      case 'k':
        return readShort();
      case 'l':
        return readLong();
      case 'a':
        return readStringArray();
      case 'n':
        return readIntArray();
      case 'h':
        return readHashtable();
      case 'v':
        return readVector();
      default:
        throw new IllegalStateException("deserialize(): " + type);
    }
  }
   private final Integer readInteger() throws IOException {
     return new Integer(input.readInt());
   }
   private final String readString() throws IOException {
     return input.readUTF();
   }
   private final String[] readStringArray() throws IOException {
     short size = input.readShort();
     String[] result = new String[size];
     for(int i = 0; i < size; i++) {
       result[i] = readString();
     }
     return result;
   }
   private final byte[] readBytes() throws IOException {
     int size = input.readInt();
     // The length is checked against the bytes still in the buffer before allocating. A corrupt
     // length therefore cannot allocate more than the response holds.
     if(size < 0 || size > input.available()) {
       throw new IOException("deserialize(): " + size);
     }
     byte[] result = new byte[size];
     input.readFully(result, 0, size);
     return result;
   }
   private final int[] readIntArray() throws IOException{
     int size = input.readInt();
     // Each int takes 4 bytes, so with 10 bytes left at most 2 ints are accepted.
     if(size < 0 || size > input.available() / 4) {
       throw new IOException("deserialize(): " + size);
     }
     int[] result = new int[size];
     for(int i = 0; i < size; i++) {
       result[i] = input.readInt();
     }
     return result;
   }
   private final Hashtable readHashtable() throws IOException {
     short size = input.readShort();
     Hashtable result = new Hashtable(size);
     for(int i = 0; i < size; i++) {
       result.put(readValue(), readValue());
     }
     return result;
   }

   // All elements share the type byte read before the first element
   private final Vector readVector() throws IOException {
     // For size 0 no tag byte is read, which matches writeVector writing none.
     short size = input.readShort();
     Vector result = new Vector(size);
     if(size > 0) {
       char type = (char) input.readByte();
       for(int i = 0; i < size; i++) {
         result.addElement(readTyped(type));
       }
     }
     return result;
   }
private final Boolean readBoolean() throws IOException {
 return new Boolean(input.readBoolean());
}
private final Short readShort() throws IOException {
 return new Short(input.readShort());
}

private final Long readLong() throws IOException {
 return new Long(input.readLong());
}

private final Byte readByte() throws IOException {
 return new Byte(input.readByte());
}
}
