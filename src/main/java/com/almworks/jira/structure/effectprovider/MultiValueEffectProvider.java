/*
 * Resolves, describes, undoes and merges effects that change a field holding a collection of
 * values, with subclasses supplying how keys are parsed, mapped to values and shown. Each effect
 * carries add, remove and set lists, which the inner parameter class resolves into values. resolve
 * then applies add and remove to the issue's current value, or treats set as a full replacement,
 * and returns no effect when nothing changes. optimize groups stored effects by issue and field
 * and folds each group into one effect, recording keys whose outcome was contested in a conflicts
 * parameter. getDescriptionHTML turns those conflicts into select controls inside the description.
 */
package com.almworks.jira.structure.effectprovider;

import com.almworks.jira.structure.api.effect.Effect;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.effectprovider.parameter.AbstractParameter;
import com.almworks.jira.structure.effectprovider.parameter.BooleanParameter;
import com.almworks.jira.structure.effectprovider.parameter.ConflictsParameter;
import com.almworks.jira.structure.effectprovider.parameter.EffectProviderParameter;
import com.almworks.jira.structure.util.Response;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Multi-value fields are fields with single or multiple values, optionally from a list of predefined possible values.
 * This provider supports optimization of conflicting parameters.
 *
 * In general, values are derived from keys, but they might be the same thing.
 * Keys can be of any type, they can be labels or Longs, doesn't matter.
 */
public abstract class MultiValueEffectProvider<K, V> extends UpdateIssueEffectProvider implements ConflictSupportingEffectProvider {
  protected final FieldTypeDescriptor myFieldTypeDescriptor;
  /**
   * Message key used when a parameter names a key that keyToValue cannot map; the offending key is
   * passed as its argument.
   */
  protected final String myBadParamI18nKey;

  /**
   * Each of these three parameters resolves to null when its name is absent from the stored
   * effect; resolve and describe use that to tell a set effect from an add/remove effect.
   */
  protected final MultiValueParameter myAddParameter = addParameter(new MultiValueParameter(OperationType.ADD));
  protected final MultiValueParameter myRemoveParameter = addParameter(new MultiValueParameter(OperationType.REMOVE));
  protected final MultiValueParameter mySetParameter = addParameter(new MultiValueParameter(OperationType.SET));

  /**
   * Holds keys, and possibly ConflictsParameter.EMPTY_VALUE, whose final state was contested among
   * merged effects; optimizeMultiValued writes it, and describeConflict and getDescriptionHTML
   * read it.
   */
  protected final ConflictsParameter myConflictsParameter = addParameter(new ConflictsParameter());
  protected final BooleanParameter mySendNotificationsParameter = addParameter(new BooleanParameter("sendNotifications"));

  public MultiValueEffectProvider(EffectProviderHelper providerHelper, FieldTypeDescriptor fieldTypeDescriptor,
    String badParamI18nKey)
  {
    super(providerHelper);
    myFieldTypeDescriptor = fieldTypeDescriptor;
    myBadParamI18nKey = badParamI18nKey;
    // Runs last, after the field initializers have registered the parameters and both fields are
    // assigned, so init sees a fully set up provider.
    fieldTypeDescriptor.init(this);
  }

  protected static StoredEffect moveEffect(String moduleKey, Issue issue, CustomField customField, Object from, Object to)
  {
    // from goes into remove and to goes into add, each as a one-element list or an empty list when
    // null, so the effect resolves in the add/remove branch; a null custom field stores a null
    // field id.
    return StoredEffect.builder(moduleKey)
      .setParameter("issue", issue.getId())
      .setParameter("customField", customField == null ? null : customField.getId())
      .setParameter("add", to == null ? Collections.emptyList() : Collections.singletonList(to))
      .setParameter("remove", from == null ? Collections.emptyList() : Collections.singletonList(from))
      .build();
  }

  /**
   * @return keys of the given parameter (possibly empty)
   */
  @NotNull
  protected abstract List<K> parseKeys(@NotNull Map<String, Object> parameters, @NotNull String parameterName);

  /**
   * Must return current value of the field.
   */
  @NotNull
  protected abstract Collection<V> getIssueValue(@NotNull Issue issue, ResolvedParameters rp);

  /**
   * @param key a key to convert to value
   * @return a value with the key, or null if it doesn't exist
   */
  @Nullable
  protected abstract V keyToValue(@NotNull K key);

  /**
   * Keys from this method drive every comparison in resolve, createUndo and optimizeMultiValued,
   * so two values with equal keys count as the same value.
   */
  @NotNull
  protected abstract K valueToKey(@NotNull V value);

  /**
   * Must return a mostly human-friendly representation of the value.
   */
  @NotNull
  protected abstract String valueToString(@NotNull V value);

  /**
   * Must return a human-friendly representation of a key that doesn't correspond to an existing value.
   */
  @NotNull
  protected abstract String describeUnknownValue(@NotNull K key);

  /**
   * Must return a mostly human-friendly representation of an empty value (null).
   */
  @NotNull
  protected String describeEmptyValue() {
    return StructureUtil.getTextInCurrentUserLocale("s.ext.effect.empty-value");
  }

  /**
   * Called by resolve with the final values after the no-op check; a non-null text becomes the
   * error response and no effect is built.
   */
  protected abstract I18nText validate(@NotNull Issue issue, @NotNull Collection<V> valuesToSet,
    @NotNull Collection<V> existingValues, @NotNull ResolvedParameters resolvedParameters);

  /**
   * @param keysToSet the keys of values to set
   * @return an effect that sets field value to the given keys
   */
  @NotNull
  protected Response<Effect> keysToEffect(@NotNull Set<K> keysToSet, @NotNull Collection<V> valuesToSet, @NotNull Issue issue, @NotNull Field field, @NotNull ResolvedParameters rp) {
    // Delegates to the helper, passing a supplier that builds the undo effect and a callback that
    // writes the keys, as a string array, into the field the descriptor names.
    return myProviderHelper
      .updateIssueEffect(myIssueParameter, mySendNotificationsParameter, myFieldTypeDescriptor, rp,
        () -> createUndo(issue, rp),
        iip -> iip.addCustomFieldValue(myFieldTypeDescriptor.getFieldId(rp), La.stringValue().array(keysToSet)));
  }

  @Nullable
  protected String keyToString(K key) {
    V value = keyToValue(key);
    // Falls back to describeUnknownValue when the key maps to no value, so descriptions still get
    // text for such keys.
    return value == null ? describeUnknownValue(key) : valueToString(value);
  }

  @Override
  protected Response<Effect> resolve(@NotNull Issue issue, @NotNull ResolvedParameters rp) {
    Field field = myFieldTypeDescriptor.resolveField(rp);
    if(field == null) {
      // The missing-field message differs for custom and system fields.
      String i18nKey = myFieldTypeDescriptor.isCustomField() ? "s.ext.gen.grouper.issuefield.block.custom.no-field" : "s.ext.gen.grouper.issuefield.block.no-field";
      return Response.error(i18nKey);
    }

    // Each is null when its parameter name was absent from the stored effect, and an empty list
    // when present but empty.
    final Collection<V> paramAdd = rp.get(myAddParameter);
    final Collection<V> paramRemove = rp.get(myRemoveParameter);
    final Collection<V> paramSet = rp.get(mySetParameter);

    // Keying by key keeps first-seen order and collapses duplicate keys; newValues and
    // newValuesKeys are live views of this map, so they reflect every later put and remove.
    Map<K, V> newValuesMap = new LinkedHashMap<>();
    Collection<V> newValues = newValuesMap.values();
    Collection<V> oldValues = getIssueValue(issue, rp);
    Set<K> newValuesKeys = newValuesMap.keySet();
    Set<K> oldValuesKeys = oldValues.stream().map(this::valueToKey).collect(Collectors.toSet());
    // Set mode: with neither add nor remove, the new content is exactly the set values, or nothing
    // when set is also absent, which clears the field.
    if (paramAdd == null && paramRemove == null) { // set
      if (paramSet != null) {
        paramSet.forEach(value -> newValuesMap.put(valueToKey(value), value));
      }
    } else { // replace add remove
      assert paramSet == null;
      // Starts from the current value; adds are applied before removes, so a key in both lists
      // ends up removed.
      oldValues.forEach(value -> newValuesMap.put(valueToKey(value), value));
      if (paramAdd != null) {
        paramAdd.forEach(value -> newValuesMap.put(valueToKey(value), value));
      }
      if (paramRemove != null) {
        paramRemove.forEach(value -> newValuesMap.remove(valueToKey(value)));
      }
    }
    // No-op check: old {a, b} with add [b] gives {a, b}, the same size and holding all old keys,
    // so no effect is produced; old {a, b} with add [c] and remove [a] gives {b, c}, the same size
    // but missing a, so it goes on.
    if (newValuesMap.size() == oldValues.size() && newValuesMap.keySet().containsAll(oldValuesKeys)) {
      return Response.value(null);
    }

    I18nText error = validate(issue, newValues, oldValues, rp);
    if (error != null) return Response.error(error);
    return keysToEffect(newValuesKeys, newValues, issue, field, rp);
  }

  /**
   * Creates undo effect for the supplied resolved parameters
   * @param issue issue the effect is applied to
   * @param rp resolved parameters of the effect
   * @return undo effect
   */
  protected StoredEffect createUndo(Issue issue, ResolvedParameters rp) {
    // Chooses the undo mode from the raw stored parameters: any add or remove entry means an
    // add/remove effect.
    StoredEffect effect = rp.getStoredEffect();
    StoredEffect.Builder undo = new StoredEffect.Builder(effect);
    Object add = effect.getParameters().get(OperationType.ADD.getParameterName());
    Object remove = effect.getParameters().get(OperationType.REMOVE.getParameterName());
    if(add != null || remove != null) {
      // Reads the issue's value when the undo is built, so the undo only reverses keys that
      // actually change: old {a} with add [a, b] and remove [c] gives undoAdd [b] and undoRemove
      // [], so the undo removes b and adds nothing.
      Set<K> oldKeys = getIssueValue(issue, rp).stream().map(this::valueToKey).collect(Collectors.toSet());
      Collection<V> paramAdd = rp.get(myAddParameter);
      Collection<V> paramRemove = rp.get(myRemoveParameter);
      Collection<K> undoAdd =
        paramAdd == null ? Collections.emptyList() : paramAdd.stream().map(this::valueToKey).filter(k -> !oldKeys.contains(k)).collect(Collectors.toList());
      Collection<K> undoRemove =
        paramRemove == null ? Collections.emptyList() : paramRemove.stream().map(this::valueToKey).filter(oldKeys::contains).collect(Collectors.toList());
      // An empty side is stored as null only when the other side has entries; if both are empty
      // both stay as empty lists. Set is nulled so the undo is not also a set effect.
      return undo
        .setParameter(OperationType.ADD.getParameterName(), undoRemove.isEmpty() && !undoAdd.isEmpty() ? null : undoRemove)
        .setParameter(OperationType.REMOVE.getParameterName(), undoAdd.isEmpty() && !undoRemove.isEmpty() ? null : undoAdd)
        .setParameter(OperationType.SET.getParameterName(), null)
        .build();
    } else {
      // For a set effect the undo restores the whole current value as a set; an empty current
      // value is stored as a null set rather than an empty list.
      List<K> oldValuesKeys = getIssueValue(issue, rp).stream().map(this::valueToKey).collect(Collectors.toList());
      return undo
        .setParameter(OperationType.SET.getParameterName(), oldValuesKeys.isEmpty() ? null : oldValuesKeys)
        .build();
    }
  }

  @Override
  protected I18nText describeEffect(ResolvedParameters rp) {
    return describe(rp, "description");
  }

  @Override
  protected I18nText describeSuccess(ResolvedParameters rp) {
    return describe(rp, "success");
  }

  /**
   * Builds the key from which parameters are present and the purpose, e.g. add and remove with
   * purpose success gives s.ext.effect.multi.replace.+success. Arguments are packed as remove,
   * add, set, field name, issue, conflict, an order getDescriptionHTML and
   * getDescriptionParametersByKey depend on.
   */
  protected I18nText describe(ResolvedParameters rp, String purpose) {
    String resolvedSet = rp.describe(mySetParameter);
    String resolvedAdd = rp.describe(myAddParameter);
    String resolvedRemove = rp.describe(myRemoveParameter);
    String resolvedIssue = rp.describe(myIssueParameter);
    String conflict = describeConflict(rp);
    Field field = myFieldTypeDescriptor.resolveField(rp);
    String fieldName = field == null ? "(?)" : field.getName();

    // Add/remove mode takes precedence over set, as in resolve.
    if (resolvedAdd != null || resolvedRemove != null) {
      assert resolvedSet == null;
      resolvedSet = null;
    }

    // Conflicts only appear in the description purpose, which switches to conflict; for success
    // text the conflict argument is dropped.
    if ("description".equals(purpose) && conflict != null) {
      purpose = "conflict";
    } else {
      conflict = null;
    }

    String i18nKeyFragment;
    if (resolvedAdd != null && resolvedRemove != null) {
      i18nKeyFragment = "replace";
    } else if (resolvedAdd != null && resolvedRemove == null) {
      i18nKeyFragment = "add";
    } else if (resolvedAdd == null && resolvedRemove != null) {
      i18nKeyFragment = "remove";
    } else if (resolvedSet != null) {
      i18nKeyFragment = "set";
    } else {
      // No operation described at all means the effect empties the field.
      i18nKeyFragment = "clear";
    }

    String key = "s.ext.effect.multi." + i18nKeyFragment + ".+" + purpose;
    return new I18nText(key, myProviderHelper.packParameters(resolvedRemove, resolvedAdd, resolvedSet, fieldName, resolvedIssue, conflict));
  }

  /**
   * @return description of the user-set conflicts as human-readable string, or null if there were no conflicts
   */
  @Nullable
  private String describeConflict(ResolvedParameters rp) {
    List<Object> conflictsRaw = rp.get(myConflictsParameter);
    if(conflictsRaw != null && !conflictsRaw.isEmpty()) {
      StringJoiner joiner = new StringJoiner(", ");
      // EMPTY_VALUE is no parseable key, so it is described first through describeEmptyValue and
      // filtered out; the rest are parsed through parseKeys using a one-entry map under a
      // throwaway name.
      if(conflictsRaw.contains(ConflictsParameter.EMPTY_VALUE)) {
        joiner.add(describeEmptyValue());
        conflictsRaw = conflictsRaw.stream().filter(x -> !ConflictsParameter.EMPTY_VALUE.equals(x)).collect(Collectors.toList());
      }
      List<K> conflictKeys = parseKeys(ImmutableMap.of("?", conflictsRaw), "?");
      for(K key : conflictKeys) {
        V value = keyToValue(key);
        // Keys with no value go through keyToString, which ends in describeUnknownValue.
        joiner.add(value == null ? keyToString(key) : valueToString(value));
      }
      return joiner.toString();
    } else {
      return null;
    }
  }

  /**
   * Each constant's name is the stored-effect parameter name for that operation.
   */
  private enum OperationType {
    ADD("add"), REMOVE("remove"), SET("set");

    private final String myParameterName;

    OperationType(String parameterName) {
      myParameterName = parameterName;
    }

    public String getParameterName() {
      return myParameterName;
    }
  }

  /**
   * Represents single value operation on multiple value field,
   * which can be one of {@link OperationType}s.
   */
  private class MultiValueParameter extends AbstractParameter<Collection<V>> {
    protected MultiValueParameter(OperationType operationType) {
      super(operationType.getParameterName());
    }

    @Override
    public Response<Collection<V>> resolve(StoredEffect effect) {
      // An absent name resolves to null rather than an empty list, so callers can tell a missing
      // operation from an empty one.
      if(!effect.getParameters().containsKey(myKey)) return Response.value(null);
      List<K> keys = parseKeys(effect.getParameters(), myKey);
      List<V> values = new ArrayList<>(keys.size());
      for (K key : keys) {
        // Null keys are skipped, but the first key with no value fails the whole parameter: keys
        // [1, null, 7] where 7 has no value give an error naming 7.
        if (key == null) {
          continue;
        }
        V value = keyToValue(key);
        if (value == null) {
          return Response.error(myBadParamI18nKey, key);
        }
        values.add(value);
      }
      return Response.value(Collections.unmodifiableList(values));
    }

    @Override
    public String describe(Collection<V> value, StoredEffect effect, ResolvedParameters rp) {
      // Prefers resolved values; when none resolved or the list is empty, falls back to the raw
      // keys through keyToString, or to getSingleParameter when no keys parse.
      if (value != null && !value.isEmpty()) {
        return value.stream().map(MultiValueEffectProvider.this::valueToString).collect(Collectors.joining(", "));
      } else {
        List<K> keys = parseKeys(effect.getParameters(), myKey);
        if (keys.isEmpty()) {
          return getSingleParameter(effect);
        } else {
          return keys.stream().map(MultiValueEffectProvider.this::keyToString).collect(Collectors.joining(", "));
        }
      }
    }
  }

  /**
   * Workhorse class, tracks history of single-value operation values and indicates possible conflicts.
   */
  private static class OperationTrace {
    /**
     * Becomes true the first time a key sees an operation different from the previous one and
     * stays true: add, add, remove gives a conflict with last type REMOVE, while add, add gives
     * none.
     */
    private boolean myConflict = false;
    private OperationType myLastOperationType = null;

    public void add(OperationType operationType) {
      OperationType last = myLastOperationType;
      if(last != null && last != operationType) {
        myConflict = true;
      }
      myLastOperationType = operationType;
    }

    public boolean isConflict() {
      return myConflict;
    }

    public OperationType getLastOperationType() {
      return myLastOperationType;
    }
  }

  private BiConsumer<K, OperationTrace> resolveConflict(Set<Object> conflicts, Consumer<K> addOperation,
    Consumer<K> removeOperation)
  {
    // Per-key action: the key is recorded as a conflict if its trace flipped, then only its last
    // operation is applied through the callbacks, so a key's net effect is its final add or
    // remove.
    return (key, trace) -> {
      if (trace.isConflict()) {
        conflicts.add(key);
      }
      OperationType lastOperationType = trace.getLastOperationType();
      if (lastOperationType == OperationType.ADD) {
        addOperation.accept(key);
      }
      if (lastOperationType == OperationType.REMOVE) {
        removeOperation.accept(key);
      }
    };
  }

  /**
   * Folds one group's effects, in list order, into a single effect built on the last one. Set [x,
   * y], add [z], set [w] gives set [w] with conflicts [x, y, z]; add [a], remove [a], add [b]
   * gives add [b], remove [a] and conflicts [a].
   */
  private StoredEffect optimizeMultiValued(@NotNull List<StoredEffect> list) {
    if (list.isEmpty()) {
      return null;
    }
    Map<K, OperationTrace> traceMap = new LinkedHashMap<>();
    Set<Object> conflicts = new LinkedHashSet<>();
    // currently optimized set, can be empty (field is being cleared), null means no set was encountered yet
    Set<K> lastSet = null;
    // true if some set in the list is empty (field clear)
    boolean emptyValueFound = false;
    for (StoredEffect effect : list) {
      Map<String, Object> parameters = effect.getParameters();
      // An effect without add and remove entries counts as a set, including one whose set is
      // empty, which clears the field.
      if (parameters.get(OperationType.ADD.getParameterName()) == null && parameters.get(OperationType.REMOVE.getParameterName()) == null) {
        Set<K> newSet = new LinkedHashSet<>(parseKeys(parameters, OperationType.SET.getParameterName()));
        if (newSet.isEmpty()) {
          emptyValueFound = true;
        }
        // Adds and removes before the first set are superseded by it and dropped; only keys that
        // flipped between add and remove are kept as conflicts.
        if (lastSet == null) {
          // assign new set, cancel all adds/removes, recording their conflicts
          traceMap.forEach(resolveConflict(conflicts, x -> {}, x -> {}));
        } else {
          // cancel out all adds/removes against the current set, save conflicts between them
          traceMap.forEach(resolveConflict(conflicts, lastSet::add, lastSet::remove));
          // values of the overwritten set are conflicts
          conflicts.addAll(lastSet);
        }
        lastSet = newSet;
        // Traces are cleared so later adds and removes apply only to the new set.
        traceMap.clear();
      } else {
        // Within one effect adds are traced before removes, so a key in both lists is a conflict
        // whose last operation is remove.
        for (OperationType operationType : new OperationType[]{OperationType.ADD, OperationType.REMOVE}) {
          List<K> keys = parseKeys(parameters, operationType.getParameterName());
          keys.forEach(key -> traceMap.computeIfAbsent(key, x -> new OperationTrace()).add(operationType));
        }
      }
    }

    // if there was no actual set, resolve conflicts between adds and removes and remove them from resulting collections
    List<K> adds = null;
    List<K> removes = null;
    List<K> sets = null;
    if (lastSet == null) {
      adds = new ArrayList<>();
      removes = new ArrayList<>();
      traceMap.forEach(resolveConflict(conflicts, adds::add, removes::add));
      // An empty side becomes null only when the other side has entries, as in createUndo; if both
      // are empty both stay as empty lists.
      if (adds.isEmpty() && !removes.isEmpty()) {
        adds = null;
      }
      if (removes.isEmpty() && !adds.isEmpty()) {
        removes = null;
      }
    } else {
      traceMap.forEach(resolveConflict(conflicts, lastSet::add, lastSet::remove));
      // A clear that a non-empty set later overwrote is itself a conflict, recorded as
      // EMPTY_VALUE.
      if (emptyValueFound && !lastSet.isEmpty()) {
        conflicts.add(ConflictsParameter.EMPTY_VALUE);
      }
      // Set [x] followed by set [x, y] first records x as overwritten, but x is in the final set,
      // so no conflict remains.
      conflicts.removeAll(lastSet);
      // An empty final set is stored as null.
      sets = lastSet.isEmpty() ? null : new ArrayList<>(lastSet);
    }

    // The last effect supplies every other parameter, and all four operation parameters are
    // overwritten.
    return new StoredEffect.Builder(list.get(list.size() - 1))
      .setParameter(OperationType.ADD.getParameterName(), adds)
      .setParameter(OperationType.REMOVE.getParameterName(), removes)
      .setParameter(OperationType.SET.getParameterName(), sets)
      .setParameter("conflicts", conflicts.isEmpty() ? null : new ArrayList<Object>(conflicts))
      .build();
  }

  @Override
  @NotNull
  public List<StoredEffect> optimize(@NotNull List<StoredEffect> effects) {
    // Grouping by the issue parameter, plus the field parameter for custom fields, merges only
    // changes to the same field of the same issue; requireNonNull fails fast if a custom-field
    // descriptor has no field parameter.
    List<EffectProviderParameter<?>> parameters = new ArrayList<>();
    parameters.add(myIssueParameter);
    if(myFieldTypeDescriptor.isCustomField()) {
      parameters.add(Objects.requireNonNull(myFieldTypeDescriptor.getFieldParameter()));
    }
    return myProviderHelper.optimizeGrouped(effects, parameters, this::optimizeMultiValued);
  }

  @Override
  @NotNull
  public String getDescriptionHTML(@NotNull StoredEffect effect, @NotNull I18nText descriptionText) {
    List<Object> conflicts = myConflictsParameter.resolve(effect).getValue();
    if (conflicts == null || conflicts.isEmpty()) {
      // Without conflicts the description is plain encoded text.
      return myProviderHelper.htmlEncode(descriptionText);
    }

    List<K> conflictKeys = parseConflictKeys(conflicts);
    String descriptionKey = descriptionText.getI18nKey();
    // Counts operation arguments from the end, taking the last two arguments as field name and
    // issue, plus the conflict text for a +conflict key, which the short form drops. Arguments add
    // text, field, issue, conflict give 4 − 2 − 1 = 1.
    int unchangedParametersIndex = descriptionText.getArguments().length - 2;
    if (descriptionKey.endsWith("+conflict")) {
      descriptionKey = descriptionKey.replace("+conflict", "+conflict-short");
      unchangedParametersIndex--;
    }

    Object[] args;
    if ("s.ext.effect.multi.clear.+conflict-short".equals(descriptionKey)) {
      // if we cleared the array and there were conflicts, it means clear is a new set conflict
      descriptionKey = "s.ext.effect.multi.set.+conflict-short";
      // The clear description has no operation argument, so slot 0 gets the select and slots 1 and
      // 2 take the original arguments 0 and 1.
      int clearArgs = 3;
      args = new Object[clearArgs];
      for (int arg = 0; arg < clearArgs; arg++) {
        if (arg == 0) {
          // pass conflicts as an old parameter and an empty list as a new parameter, essentially translating clear operation
          // into a set operation with no existing parameters and existing conflicts
          args[arg] = getSelectHTML(Collections.emptyList(), conflictKeys, mySetParameter);
        } else {
          args[arg] = myProviderHelper.htmlEncode(descriptionText.getArguments()[arg - 1]);
        }
      }
    } else {
      args = new Object[unchangedParametersIndex + 2];
      List<MultiValueParameter> usedParameters = getDescriptionParametersByKey(descriptionKey);
      // Operation arguments come first in the remove, add, set order used by describe, so the i-th
      // argument pairs with the i-th parameter.
      assert usedParameters.size() == unchangedParametersIndex;
      for (int arg = 0; arg < args.length; arg++) {
        if (arg < unchangedParametersIndex) {
          MultiValueParameter parameter = usedParameters.get(arg);
          List<K> keys = parseKeys(effect.getParameters(), parameter.getKey());
          // The operation's stored keys become selected options, and conflicting keys not among
          // them are offered unselected.
          args[arg] = getSelectHTML(keys, conflictKeys, parameter);
        } else {
          args[arg] = myProviderHelper.htmlEncode(descriptionText.getArguments()[arg]);
        }
      }
    }
    return myProviderHelper.getAsHTMLWithConflicts(descriptionKey, args, "s-multivalue-conflict");
  }

  @NotNull
  private List<K> parseConflictKeys(@NotNull List<Object> conflicts) {
    // EMPTY_VALUE is removed before parsing since it is no key; an empty remainder skips parseKeys
    // and yields an empty list.
    List<Object> filteredConflicts = conflicts
      .stream()
      .filter(c -> !ConflictsParameter.EMPTY_VALUE.equals(c))
      .collect(Collectors.toList());
    if (filteredConflicts.isEmpty()) {
      return Collections.emptyList();
    }
    return parseKeys(ImmutableMap.of("conflicts", filteredConflicts), "conflicts");
  }

  private String getSelectHTML(List<K> keys, List<K> conflicts, MultiValueParameter parameter) {
    Set<K> keySet = new HashSet<>(keys);
    List<K> notSelectedConflicts = conflicts.stream().filter(k -> !keySet.contains(k)).collect(Collectors.toList());
    // The data-effect-parameter attribute names the operation parameter the select shows; option
    // labels come from describeConflictValue.
    String header = String.format("multiple class=\"s-aui-select2\" data-effect-parameter=\"%s\"", parameter.getKey());
    return myConflictsParameter.createSelectHTML(keys, notSelectedConflicts, header, this::describeConflictValue);
  }

  /**
   * Overridable label for select options; by default the same text as keyToString.
   */
  protected String describeConflictValue(@NotNull K key) {
    return keyToString(key);
  }

  private List<MultiValueParameter> getDescriptionParametersByKey(String descriptionKey) {
    // Covers every short key getDescriptionHTML can produce; any other key throws.
    switch (descriptionKey) {
      case "s.ext.effect.multi.replace.+conflict-short":
        return Arrays.asList(myRemoveParameter, myAddParameter);
      case "s.ext.effect.multi.add.+conflict-short":
        return Collections.singletonList(myAddParameter);
      case "s.ext.effect.multi.remove.+conflict-short":
        return Collections.singletonList(myRemoveParameter);
      case "s.ext.effect.multi.set.+conflict-short":
        return Collections.singletonList(mySetParameter);
      default:
        throw new IllegalArgumentException("should not happen");
    }
  }
}
