/*
 * Wraps a value and a Jackson ObjectWriter as an OkHttp request body, serializing the value
 * straight into the sink's output stream when the body is written.
 */
package retrofit2.converter.jackson;

import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

final class JacksonStreamingRequestBody extends RequestBody {
  public final ObjectWriter b;
  public final Object c;
  public final MediaType d;

  public JacksonStreamingRequestBody(ObjectWriter objectWriter, Object value, MediaType mediaType) {
    this.b = objectWriter;
    this.c = value;
    this.d = mediaType;
  }

  @Override public MediaType contentType() {
    return this.d;
  }

  @Override public void writeTo(BufferedSink sink) throws IOException {
    // Serialization happens on each writeTo call, so a body written twice serializes the value
    // twice.
    b.writeValue(sink.outputStream(), this.c);
  }
}
