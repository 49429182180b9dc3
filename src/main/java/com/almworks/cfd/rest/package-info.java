/**
 * Applies the NoCacheRestInterceptor and StructureRestInterceptor chain to REST resources in this
 * package.
 */
@InterceptorChain({NoCacheRestInterceptor.class, StructureRestInterceptor.class})
package com.almworks.cfd.rest;

import com.almworks.structure.commons.rest.NoCacheRestInterceptor;
import com.almworks.structure.commons.rest.StructureRestInterceptor;
import com.atlassian.plugins.rest.common.interceptor.InterceptorChain;
