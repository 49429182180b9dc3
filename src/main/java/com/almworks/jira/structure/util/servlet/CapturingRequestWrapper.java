/*
 * Wraps a request so that body bytes pulled through it are also copied into an in-memory buffer,
 * up to a fixed limit, for later inspection with getString. getInputStream lazily builds one tee
 * stream over the container's stream, getReader decodes that same stream, and getString decodes
 * the buffer with the request's charset. Only bytes read through this wrapper are captured, so the
 * wrapper itself must be handed down the chain.
 */
package com.almworks.jira.structure.util.servlet;

import org.jetbrains.annotations.NotNull;

import java.io.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Keeps a copy of the first bytes of the request body, as the request is read by whoever handles
 * it, so that the body can be looked at afterwards.
 */
public class CapturingRequestWrapper extends HttpServletRequestWrapper {
  private final int myLimit;
  private final ByteArrayOutputStream myCaptured = new ByteArrayOutputStream();
  /**
   * Created on the first getInputStream call and returned afterwards, so every reader shares one
   * capture.
   */
  private ServletInputStream myStream;
  private BufferedReader myReader;

  public CapturingRequestWrapper(HttpServletRequest request, int limit) {
    super(request);
    myLimit = limit;
  }

  @Override
  public ServletInputStream getInputStream() throws IOException {
    if (myStream == null) {
      ServletInputStream in = super.getInputStream();
      myStream = new ServletInputStream() {
        public int read() throws IOException {
          int b = in.read();
          // The -1 of end of stream is not stored; once the buffer holds myLimit bytes, further
          // bytes pass through uncaptured.
          if (b >= 0 && myCaptured.size() < myLimit) myCaptured.write(b);
          return b;
        }

        public int read(@NotNull byte[] buf, int off, int len) throws IOException {
          int n = in.read(buf, off, len);
          // Copies only the room left: with limit 10, 6 bytes already captured and n = 8, 4 bytes
          // are kept; max(0, ...) keeps the length from going negative when there is no room.
          if (n > 0) myCaptured.write(buf, off, Math.max(0, Math.min(n, myLimit - myCaptured.size())));
          return n;
        }

        public boolean isFinished() {
          return in.isFinished();
        }

        public boolean isReady() {
          return in.isReady();
        }

        public void setReadListener(ReadListener readListener) {
          in.setReadListener(readListener);
        }
      };
    }
    return myStream;
  }

  @Override
  public BufferedReader getReader() throws IOException {
    // Built over getInputStream, so text read through it is captured too; the BufferedReader may
    // pull bytes ahead of what the caller consumes, and those count as captured.
    if (myReader == null) myReader = new BufferedReader(new InputStreamReader(getInputStream(), getCharset()));
    return myReader;
  }

  /**
   * @return what was read of the body so far, at most the limit
   */
  @NotNull
  public String getString() throws IOException {
    return new String(myCaptured.toByteArray(), getCharset());
  }

  private Charset getCharset() {
    String encoding = getCharacterEncoding();
    try {
      // An unknown or malformed encoding name makes forName throw, which falls back to UTF-8 just
      // like a missing one.
      return encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
    } catch (Exception e) {
      return StandardCharsets.UTF_8;
    }
  }
}
