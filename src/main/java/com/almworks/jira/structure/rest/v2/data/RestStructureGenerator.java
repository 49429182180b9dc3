/*
 * Describes an available structure generator module for REST. fromDescriptor loads the generator
 * from its descriptor, classifies it as one of five kinds, and copies its key, label, group,
 * configurability flag and presets. Each preset's parameters are serialized to a JSON string. A
 * dark feature can add a disableActions parameter to every preset. Instances are ordered by label.
 */
package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.generator.ConfigurableGenerator;
import com.almworks.jira.structure.api.generator.GeneratorPreset;
import com.almworks.jira.structure.api.generator.NotConfigurable;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.GeneratorDescriptor;
import com.almworks.jira.structure.util.Util;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.ObjectMapper;

@XmlRootElement
public class RestStructureGenerator implements Comparable<RestStructureGenerator> {
  /**
   * Values for the type field, one for each generator interface tested in fromDescriptor.
   */
  public static final String GENERATOR_TYPE_INSERTER = "inserter";
  public static final String GENERATOR_TYPE_GROUPER = "grouper";
  public static final String GENERATOR_TYPE_EXTENDER = "extender";
  public static final String GENERATOR_TYPE_SORTER = "sorter";
  public static final String GENERATOR_TYPE_FILTER = "filter";

  @XmlElement public String module;
  @XmlElement public String label;
  @XmlElement public String type;
  @XmlElement public List<RestPreset> presets;
  @XmlElement public boolean notConfigurable;
  @XmlElement public Integer group;

  /**
   * Returns null when the module cannot be obtained or the generator reports itself unavailable,
   * so callers get null for such descriptors and must skip it.
   */
  public static RestStructureGenerator fromDescriptor(GeneratorDescriptor descriptor) {
    StructureGenerator generator = Util.getModuleSafe(StructureGenerator.class, descriptor);
    if (generator == null || !generator.isAvailable())
      return null;
    String type;
    // The instanceof tests run in this order and the first match wins. For example, a generator
    // that is both a Grouper and a Sorter is typed "grouper". A generator matching none of the
    // five interfaces throws IllegalArgumentException.
    if (generator instanceof StructureGenerator.Inserter)
      type = GENERATOR_TYPE_INSERTER;
    else if (generator instanceof StructureGenerator.Grouper)
      type = GENERATOR_TYPE_GROUPER;
    else if (generator instanceof StructureGenerator.Extender)
      type = GENERATOR_TYPE_EXTENDER;
    else if (generator instanceof StructureGenerator.Sorter)
      type = GENERATOR_TYPE_SORTER;
    else if (generator instanceof StructureGenerator.Filter)
      type = GENERATOR_TYPE_FILTER;
    else
      throw new IllegalArgumentException("unknown generator class " + generator.getClass());
    RestStructureGenerator rsg = new RestStructureGenerator();
    rsg.module = descriptor.getCompleteKey();
    rsg.label = StructureUtil.nn(descriptor.getLabel());
    rsg.type = type;
    // The annotation is looked up on the generator's runtime class, not on the descriptor.
    rsg.notConfigurable = generator.getClass().isAnnotationPresent(NotConfigurable.class);
    rsg.group = descriptor.getGroup();
    // Presets are read only from configurable generators. A null preset list leaves presets null
    // rather than empty.
    if (generator instanceof ConfigurableGenerator) {
      List<GeneratorPreset> presets = ((ConfigurableGenerator) generator).getPresets();
      if (presets != null) {
        // The dark feature is read once per call, so every preset of one generator gets the same
        // treatment.
        boolean areUpdatesDisabled = DarkFeatures.getBoolean("structure.generator.defaults.disableUpdates");
        rsg.presets = new ArrayList<>(presets.size());
        for (GeneratorPreset preset : presets) {
          preset = areUpdatesDisabled ? withDisabledUpdates(preset) : preset;
          rsg.presets.add(RestPreset.fromGeneratorPreset(preset));
        }
      }
    }
    return rsg;
  }

  /**
   * Returns a new preset holding the original label, description and parameters plus
   * disableActions set to true. ImmutableMap.Builder.build throws on a duplicate key or a null
   * value, so the original parameters must not already contain disableActions or any null.
   */
  private static GeneratorPreset withDisabledUpdates(GeneratorPreset preset) {
    Map<String, Object> params = ImmutableMap.<String, Object>builder().putAll(preset.getParameters())
      .put("disableActions", true).build();
    return new GeneratorPreset(preset.getLabel(), preset.getDescription(), params);
  }

  /**
   * Orders by label using String.compareTo, which is case-sensitive, e.g. "Zeta" sorts before
   * "alpha".
   */
  @Override
  public int compareTo(RestStructureGenerator o) {
    return label.compareTo(o.label);
  }

  /**
   * REST view of one preset. Its params field holds the preset's parameter map as a JSON string,
   * written with one mapper shared by all instances.
   */
  private static class RestPreset implements Comparable<RestPreset> {

    private static final ObjectMapper MAPPER = StructureUtil.defaultMapper();

    @XmlElement public String label;
    @XmlElement public String params;
    @XmlElement public String description;

    public static RestPreset fromGeneratorPreset(GeneratorPreset preset) {
      RestPreset result = new RestPreset();
      result.label = StructureUtil.nn(preset.getLabel());
      result.description = preset.getDescription();
      result.params = StructureUtil.toJson(preset.getParameters(), MAPPER);
      return result;
    }

    /**
     * Uses the same case-sensitive label ordering as the outer class.
     */
    @Override
    public int compareTo(RestPreset o) {
      return label.compareTo(o.label);
    }
  }
}
