package com.valsaria.chariot.server.core.io;

import com.valsaria.common.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages a pool of NIO selectors
 *
 */
public class SelectorPool {

    /**
     * Shared by all pools, and every message is prefixed with the connector type to tell pools
     * apart in the log.
     */
    static final Logger logger = LoggerFactory.getLogger(SelectorPool.class);

    public List<AbstractSelectorWorker> workers;


    private int numOfWorkers;
    private String connectorType;
    private ISelectedOpHandler opHandler;
    private int counter = 0;

    public SelectorPool(String connectorType, int numOfWorkers, ISelectedOpHandler opHandler) {
        this.connectorType = connectorType;
        this.numOfWorkers = numOfWorkers;
        // The list starts empty and is filled only by initialize(), so start() uses emptiness to
        // detect a pool that was never initialized.
        this.workers = new ArrayList<AbstractSelectorWorker>(numOfWorkers);
        this.opHandler = opHandler;
    }

    /**
     * Initialize the selector workers of a selector pool for a specific protocol
     */
    public void initialize() throws IOException {

        try {
            logger.debug("[{}] Initializing selector pool with {} workers", connectorType, numOfWorkers);
            for (int i = 0; i < numOfWorkers; i++) {
                String workerId = StringUtils.join(connectorType, "-PooledSelectorWorker-", i);
                AbstractSelectorWorker worker = new ReadWriteSelectorWorker(workerId, opHandler);
                workers.add(worker);
            }
        } catch (IOException e) {
            // Workers already built are shut down before rethrowing, so a partial pool does not
            // leave open selectors behind.
            logger.error("[{}] Error initializing selector pool", connectorType, e);

            // Trigger the shutdown of each selector worker in case some were created
            for (AbstractSelectorWorker worker : workers) {
                worker.shutdown();
            }
            throw e;
        }

    }

    /**
     * Start and begin execution of selector workers
     */
    public void start() {
        if (workers.isEmpty()) {
            logger.error("[{}] Selector Pool not starting, not initialized", connectorType);
            return;
        }

        // Start and execute workers
        for (int i = 0; i < numOfWorkers; i++) {
            AbstractSelectorWorker worker = workers.get(i);
            new Thread(
                    worker,
                    (StringUtils.join(connectorType, "-PooledSelectorThread-", i))
            ).start();
        }
    }

    /**
     * Stops all selector workers
     */
    public void stop() {
        for (AbstractSelectorWorker worker : workers) {
            worker.shutdown();
        }
    }

    /**
     * Get the next worker in the pool
     **/
    public AbstractSelectorWorker getWorker() {
        // Round robin over the workers: with 3 workers, successive calls return 0, 1, 2, 0, 1, ...
        // The counter is not synchronized, so concurrent callers may be handed the same worker.
        if (counter == numOfWorkers) {
            counter = 0;
        }
        return workers.get(counter++);
    }

}
