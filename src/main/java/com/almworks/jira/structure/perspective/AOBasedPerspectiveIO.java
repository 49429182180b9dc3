/*
 * Stores perspectives, which are a numeric id plus a spec string, as PerspectiveAO rows through
 * AOHelper, and converts rows to PerspectiveBean values on the way out. Creation picks a random id
 * and retries the insert when it hits a constraint violation. Reads update each row's last-used
 * time, and deleteBefore later removes rows whose last-used time is older than a cutoff. forAll
 * streams every row through a predicate, and restore replaces the whole table.
 */
package com.almworks.jira.structure.perspective;

import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.db.PerspectiveAO;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.db.AOUtil;
import com.almworks.structure.commons.db.StorageSubsystemException;
import com.atlassian.fugue.Option;
import com.atlassian.fugue.retry.ExceptionHandler;
import com.atlassian.fugue.retry.RetryFactory;
import com.google.common.base.Function;
import com.google.common.base.Supplier;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AOBasedPerspectiveIO implements PerspectiveIO {
  private static final Logger logger = LoggerFactory.getLogger(AOBasedPerspectiveIO.class);

  /**
   * Upper bound on insert tries in tryCreate; create also quotes it in its error message.
   */
  private static final int MAX_INSERT_ATTEMPTS = 10;

  /**
   * Wraps AO_TO_BEAN's result in Option.some so it can be used with flatMap in get; AO_TO_BEAN is
   * looked up only when apply runs, so declaring it after this field is harmless.
   */
  private static final Function<PerspectiveAO, Option<PerspectiveBean>> AO_TO_BEAN_OPTION = new Function<PerspectiveAO, Option<PerspectiveBean>>() {
    @Override
    public Option<PerspectiveBean> apply(PerspectiveAO ao) {
      return Option.some(AO_TO_BEAN.apply(ao));
    }
  };

  private static final Function<PerspectiveAO, PerspectiveBean> AO_TO_BEAN = new Function<PerspectiveAO, PerspectiveBean>() {
    @Override
    public PerspectiveBean apply(PerspectiveAO entity) {
      return new PerspectiveBean(entity.getId(), entity.getSpec());
    }
  };

  /**
   * Retry handler: a constraint violation, such as a random id that already exists, is swallowed
   * so the supplier runs again with a new id; any other runtime exception is rethrown and ends the
   * retries at once.
   */
  private static final ExceptionHandler RETHROW_NOT_CONSTRAINT_VIOLATION = new ExceptionHandler() {
    public void handle(RuntimeException e) {
      if (!AOUtil.isConstraintViolationException(e)) {
        throw e;
      }
    }
  };

  private final AOHelper myActiveObjects;
  /**
   * Source of candidate ids for new rows; RandomIdGenerator yields values from 1 to
   * Integer.MAX_VALUE.
   */
  private final IdGenerator myIdGenerator = new RandomIdGenerator();

  public AOBasedPerspectiveIO(AOHelper ao) {
    myActiveObjects = ao;
  }

  /**
   * Inserts a row stamped with lastUsed and returns a bean built from the stored id and the
   * normalized spec; a StorageSubsystemException from the retrying insert is rewrapped with a
   * message naming the attempt limit.
   */
  @NotNull
  public PerspectiveBean create(@NotNull final String spec, final long lastUsed) {
    try {
      final String nonBlankSpec = StructureUtil.nonBlank(spec);
      final long id = tryCreate(nonBlankSpec, lastUsed).getId();
      return new PerspectiveBean(id, nonBlankSpec);
    } catch (StorageSubsystemException e) {
      throw new StorageSubsystemException("Cannot save structure perspective: insert fails " + MAX_INSERT_ATTEMPTS + " times", e);
    }
  }

  private PerspectiveAO tryCreate(@NotNull final String spec, final long lastUsed) {
    // Each attempt calls nextId afresh, so a retry after an id collision tries a different id; all
    // attempts share the same spec and lastUsed.
    final PerspectiveAO ao = RetryFactory
      .create(
        new Supplier<PerspectiveAO>() {
          @Override
          public PerspectiveAO get() {
            return myActiveObjects.create(
              PerspectiveAO.class,
              new DBParam[]{
                new DBParam("C_ID", myIdGenerator.nextId()),
                new DBParam("C_LAST_USED", lastUsed),
                new DBParam("C_SPEC", spec)});
          }
        },
        MAX_INSERT_ATTEMPTS,
        RETHROW_NOT_CONSTRAINT_VIOLATION)
      .get();

    return ao;
  }

  /**
   * A found row gets its last-used time set to lastUsed and saved before it is returned, so
   * reading a perspective keeps it from being removed by deleteBefore; a missing row gives
   * Option.none and nothing is written.
   */
  @NotNull
  @Override
  public Option<PerspectiveBean> get(long id, long lastUsed) {
    return get(id)
      .flatMap(updateLastUsed(lastUsed))
      .flatMap(AO_TO_BEAN_OPTION);
  }

  @NotNull
  private Option<PerspectiveAO> get(long id) {
    return Option.option(myActiveObjects.get(PerspectiveAO.class, id));
  }

  /**
   * Returns a function that writes the new timestamp to the entity, saves it, and passes the same
   * entity on as Option.some.
   */
  @NotNull
  private Function<PerspectiveAO, Option<PerspectiveAO>> updateLastUsed(final long lastUsed) {
    return new Function<PerspectiveAO, Option<PerspectiveAO>>() {
      @Override
      public Option<PerspectiveAO> apply(@NotNull PerspectiveAO entity) {
        entity.setLastUsed(lastUsed);
        AOHelper.save(entity);
        return Option.some(entity);
      }
    };
  }

  /**
   * Deletes with a strict less-than test: with a cutoff of 1000, a row last used at 999 is removed
   * and one at 1000 is kept.
   */
  @Override
  public void deleteBefore(long deleteBefore) {
    myActiveObjects.delete(PerspectiveAO.class,
      AOHelper.whereLt("C_LAST_USED", deleteBefore));
  }

  @Override
  public int count() {
    return myActiveObjects.count(PerspectiveAO.class);
  }

  /**
   * Gives true for an empty table; otherwise it gives the predicate's result for the last row it
   * read.
   */
  @Override
  public boolean forAll(@NotNull Predicate<PerspectiveBean> predicate) {
    final AtomicBoolean result = new AtomicBoolean(true);
    myActiveObjects.stream(PerspectiveAO.class, myActiveObjects.selectAllFields(PerspectiveAO.class), new EntityStreamCallback<PerspectiveAO, Long>() {
      @Override
      public void onRowRead(PerspectiveAO entity) {
        // On the first false, AOHelper.Enough is thrown to stop the stream, so result stays false
        // and no later row is tested.
        result.set(predicate.test(AO_TO_BEAN.apply(entity)));
        if (!result.get()) {
          throw new AOHelper.Enough();
        }
      }
    });
    return result.get();
  }

  /**
   * Deletes all existing rows first, then inserts each bean under its own id with one shared
   * lastUsed.
   */
  @Override
  public void restore(@NotNull Iterable<PerspectiveBean> perspectives, long lastUsed) {
    myActiveObjects.delete(PerspectiveAO.class);
    for (PerspectiveBean p : perspectives) {
      try {
        myActiveObjects.create(PerspectiveAO.class,
          new DBParam("C_ID", p.getId()),
          new DBParam("C_LAST_USED", lastUsed),
          new DBParam("C_SPEC", p.getSpec()));
      } catch (StorageSubsystemException e) {
        // A row that fails to insert, for example because of a duplicate id, is logged and skipped
        // so the other rows still get restored.
        logger.warn("Failed to restore perspective " + p + ": " + e);
      }
    }
  }
}
