/*
 * Base for actions where the user picks a synchronizer type for the selected structure.
 * getSyncDescriptors() lists the enabled synchronizer modules, keeps those the subclass accepts
 * through isModuleSuitableForAction, and sorts them. initDescriptor() resolves the posted synctype
 * against that list, and createParams() and getDescriptorForm() then use the chosen descriptor.
 * This means setSynctype and initDescriptor must come before either of them.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.api.sync.StructureSynchronizer;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.extension.StructureSynchronizerModuleDescriptor;
import com.almworks.jira.structure.structure.recent.StructureRecentsManager;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.plugin.util.ModuleDescriptorComparator;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.velocity.htmlsafe.HtmlSafe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ActionContext;
import webwork.action.ResultException;

public abstract class SyncSelectedStructureActionSupport extends ManageSelectedStructureActionSupport {
  private static final Logger logger = LoggerFactory.getLogger(SyncSelectedStructureActionSupport.class);

  /**
   * Result name returned when the parameters in the submitted form cannot be built, so the form is
   * shown again.
   */
  protected static final String FORM = "form";

  protected final StructureSyncManager mySyncManager;
  protected final PluginAccessor myPluginAccessor;

  protected String mySynctype;
  protected StructureSynchronizerModuleDescriptor mySelectedDescriptor;
  /**
   * When true, the module's default parameters are added to the form model in getDescriptorForm.
   */
  protected boolean myUseDefaultParameters;

  public SyncSelectedStructureActionSupport(StructurePluginHelper pluginHelper, ProjectRoleManager projectRoleManager,
    ProjectManager projectManager, StructureManager structureManager, StructureSyncManager syncManager,
    StructureRecentsManager recentsManager, PluginAccessor pluginAccessor)
  {
    super(pluginHelper, projectRoleManager, projectManager, structureManager, recentsManager);
    mySyncManager = syncManager;
    myPluginAccessor = pluginAccessor;
  }

  protected void initDescriptor() throws ResultException {
    // Looks the type up only in the filtered list, so a disabled or unsuitable type is rejected
    // the same way as an unknown key.
    mySelectedDescriptor = JiraFunc.MODULE_COMPLETE_KEY.find(getSyncDescriptors(), mySynctype);
    if (mySelectedDescriptor == null) {
      addError("synctype", getText("s.manage.sync.new.badtype"));
      // Returns the "success" view with the error attached, so the type selection page is shown
      // again.
      throw new ResultException("success");
    }
  }

  public List<StructureSynchronizerModuleDescriptor> getSyncDescriptors() {
    List<StructureSynchronizerModuleDescriptor> r =
      new ArrayList<StructureSynchronizerModuleDescriptor>(myPluginAccessor.getEnabledModuleDescriptorsByClass(StructureSynchronizerModuleDescriptor.class));
    for (Iterator<StructureSynchronizerModuleDescriptor> ii = r.iterator(); ii.hasNext();) {
      StructureSynchronizerModuleDescriptor d = ii.next();
      StructureSynchronizer m = Util.getModuleSafe(StructureSynchronizer.class, d);
      // Descriptors whose module cannot be obtained are dropped along with those the subclass
      // rejects.
      if (m == null || !isModuleSuitableForAction(m))
        ii.remove();
    }
    Collections.sort(r, ModuleDescriptorComparator.COMPARATOR);
    return r;
  }

  protected abstract boolean isModuleSuitableForAction(StructureSynchronizer m);

  public String getSynctype() {
    return mySynctype;
  }

  public void setSynctype(String synctype) {
    mySynctype = synctype;
  }

  public StructureSynchronizerModuleDescriptor getSelectedDescriptor() {
    return mySelectedDescriptor;
  }

  public StructureSynchronizer getSelectedModule() {
    return Util.getModuleSafe(StructureSynchronizer.class, mySelectedDescriptor);
  }

  protected Object createParams() throws ResultException {
    StructureSynchronizer module = getSelectedModule();
    Object params = null;
    try {
      // The raw request parameters are read as name to value array pairs and passed to the module
      // with this action.
      @SuppressWarnings({"unchecked"})
      Map<String, Object[]> paramz = ActionContext.getParameters();
      params = module.buildParametersFromForm(paramz, this);
    } catch (Exception e) {
      // Any exception from the module is logged and treated as if no parameters were built.
      logger.warn(this + " cannot create parameter for synchronizer with " + module, e);
    }
    // The generic message is added only when nothing more specific was recorded, such as field
    // errors from the module.
    if (params == null && !hasAnyErrors())
      addErrorMessage(getText("s.manage.addsync.error.noparam"));
    // A null result always leads here with an error, so a returned value is never null.
    if (hasAnyErrors())
      throw new ResultException(FORM);
    return params;
  }

  @HtmlSafe
  public String getDescriptorForm() {
    if (mySelectedDescriptor == null)
      return "";
    Map<String, Object> params = new HashMap<String, Object>();
    // The map holds itself under "params", so the form template can reach the whole model by that
    // name.
    params.put("params", params);
    params.put("descriptor", mySelectedDescriptor);
    StructureSynchronizer module = Util.getModuleSafe(StructureSynchronizer.class, mySelectedDescriptor);
    // A descriptor whose module cannot be obtained shows this error text instead of a form.
    if (module == null)
      return getText("s.manage.addsync.descriptor-problem");
    params.put("module", module);
    params.put("i18n", mySelectedDescriptor.getI18nBean());
    params.put("action", this);
    Util.reputFormActionContextParametersInto(params);
    if (myUseDefaultParameters)
      module.addDefaultFormParameters(params);
    return mySelectedDescriptor.getParametersFormHtml(params);
  }
}
