package com.almworks.jira.structure.util.servlet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;

import javax.servlet.*;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the plug-in's servlet filters. A filter works on HTTP requests only, either around the
 * chain (doHttpFilter) or before it (doBefore). A failure of the filter's own work is logged and
 * never keeps the request from going on.
 */
public abstract class AbstractStructureServletFilter implements Filter {
  private static final Logger logger = LoggerFactory.getLogger(AbstractStructureServletFilter.class);

  public void init(FilterConfig filterConfig) throws ServletException {
  }

  public void destroy() {
  }

  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
    if (request instanceof HttpServletRequest && response instanceof HttpServletResponse) {
      doHttpFilter((HttpServletRequest) request, (HttpServletResponse) response, chain);
    } else {
      chain.doFilter(request, response);
    }
  }

  protected void doHttpFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
    throws IOException, ServletException
  {
    try {
      doBefore(request, response);
    } catch (Throwable t) {
      handleThrowable(t);
    }
    chain.doFilter(request, response);
  }

  protected void doBefore(HttpServletRequest request, HttpServletResponse response) {
  }

  /**
   * Logs the failure; a VM error other than a linkage error is thrown on.
   */
  protected void handleThrowable(Throwable t) {
    if (t instanceof VirtualMachineError || t instanceof ThreadDeath) throw (Error) t;
    logger.warn(this + ": filter failed", t);
  }
}
