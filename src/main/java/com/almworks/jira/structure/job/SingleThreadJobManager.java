/*
 * Sets up the pooled job manager with six named thread pools, kept in insertion order by a
 * LinkedHashMap. The user, indexing and system pools have fixed sizes of 3, 2 and 1 threads. The
 * generator, attribute and effector pool sizes come from getMaxThreads, each read with its own
 * key. Job submitters pick a pool by its key, such as "system" or the INDEXING_EXECUTOR_ID value.
 */
package com.almworks.jira.structure.job;

import com.almworks.structure.commons.job.PooledStructureJobManager;
import com.atlassian.jira.security.JiraAuthenticationContext;

import java.util.LinkedHashMap;
import java.util.Map;

public class SingleThreadJobManager extends PooledStructureJobManager {
    public static final String INDEXING_EXECUTOR_ID = "indexing";
    private static final int MAX_USER_EXECUTOR_THREADS = 3;
    private static final int MAX_INDEXING_EXECUTOR_THREADS = 2;
    /**
     * A single system thread runs jobs submitted to the "system" pool one at a time.
     */
    private static final int MAX_SYSTEM_EXECUTOR_THREADS = 1;

    public SingleThreadJobManager(JiraAuthenticationContext authenticationContext) {
        super(getThreadPoolsConfiguration(), "Structure-Jobs", authenticationContext);
    }

    private static Map<String, ThreadPoolConfiguration> getThreadPoolsConfiguration() {
        Map<String, ThreadPoolConfiguration> configuration = new LinkedHashMap<>();
        configuration.put("user", new ThreadPoolConfiguration(MAX_USER_EXECUTOR_THREADS, "User"));
        configuration.put(INDEXING_EXECUTOR_ID, new ThreadPoolConfiguration(MAX_INDEXING_EXECUTOR_THREADS, "Indexing"));
        configuration.put("system", new ThreadPoolConfiguration(MAX_SYSTEM_EXECUTOR_THREADS, "System"));
        configuration.put("generator", 
            new ThreadPoolConfiguration(getMaxThreads("structure.jobManager.generatorThreads"), "Generator"));
        configuration.put("attribute", 
            new ThreadPoolConfiguration(getMaxThreadsLoadingAttributes(), "Attribute"));
        configuration.put("effector",
            new ThreadPoolConfiguration(getMaxThreads("structure.jobManager.effectorThreads"), "Effector"));
        return configuration;
    }
    
    /**
     * Public so other code can learn the attribute pool's size from the same key that sizes the
     * pool.
     */
    public static int getMaxThreadsLoadingAttributes() {
        return getMaxThreads("structure.jobManager.attributeThreads");
    }
}
