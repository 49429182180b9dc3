/*
 * Constants that map structures, synchronizer instances, views, view menu items, item identities,
 * folders, sprints, Tempo accounts and version names to an id, name, description or flag, each by
 * overriding la. Every mapping accepts null: the id, name and description mappings then return
 * null, and the Boolean view flags return false. They hold no state, so one shared instance of
 * each serves all callers.
 */
package com.almworks.jira.structure.util;

import com.almworks.jira.structure.agile.Sprint;
import com.almworks.jira.structure.api.folder.Folder;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.view.StructureView;
import com.almworks.jira.structure.api.view.StructureViewMenuItem;
import com.almworks.jira.structure.extension.item.VersionName;
import com.almworks.structure.commons.tempo.TempoAccount;

public class StructureFunc {
  public static final La<Structure, Long> UNARCHIVED_STRUCTURE_ID = new La<Structure, Long>() {
    @Override
    public Long la(Structure argument) {
      // Archived structures give null just as a null argument does, so callers cannot tell the two
      // cases apart; STRUCTURE_ID returns the id whatever the archive state.
      return argument == null || argument.isArchived() ? null : argument.getId();
    }
  };

  public static final La<Structure, Long> STRUCTURE_ID = new La<Structure, Long>() {
    @Override
    public Long la(Structure argument) {
      return argument == null ? null : argument.getId();
    }
  };

  public static final La<Structure, String> STRUCTURE_NAME = new La<Structure, String>() {
    @Override
    public String la(Structure argument) {
      return argument == null ? null : argument.getName();
    }
  };
	
	public static final La<Structure, String> STRUCTURE_DESCRIPTION = new La<Structure, String>() {
		@Override
		public String la(Structure argument) {
			return argument == null ? null : argument.getDescription();
		}
	};

  public static final La<SyncInstance, Long> SYNCHRONIZER_INSTANCE_ID = new La<SyncInstance, Long>() {
    @Override
    public Long la(SyncInstance arg) {
      return arg == null ? null : arg.getId();
    }
  };

	public static final La<StructureView, Boolean> VIEW_PUBLIC = new La<StructureView, Boolean>() {
		@Override
		public Boolean la(StructureView argument) {
			// Returns a primitive false for null rather than null, so results can be unboxed
			// directly; the same holds for VIEW_SHARED and VIEW_PRIVATE.
			return argument != null && argument.isPublic();
		}
	};

	public static final La<StructureView, Boolean> VIEW_SHARED = new La<StructureView, Boolean>() {
		@Override
		public Boolean la(StructureView argument) {
			return argument != null && argument.isShared();
		}
	};

	public static final La<StructureView, Boolean> VIEW_PRIVATE = new La<StructureView, Boolean>() {
		@Override
		public Boolean la(StructureView argument) {
			// Private means not shared; a null view is neither shared nor private, since both
			// flags give false for it.
			return argument != null && !argument.isShared();
		}
	};



	/**
	 * Built from VIEW_SHARED and VIEW_PUBLIC through La's and and not, so it must stay below both:
	 * static fields initialise in textual order, and an earlier position would see them still null
	 * and fail while the class loads.
	 */
	public static final La<StructureView, Boolean> VIEW_NON_PUBLIC = StructureFunc.VIEW_SHARED.and(StructureFunc.VIEW_PUBLIC.not());

	public static final La<StructureView, Long> VIEW_ID = new La<StructureView, Long>() {
		@Override
		public Long la(StructureView argument) {
			return argument == null ? null : argument.getId();
		}
	};

	public static final La<StructureView, String> VIEW_NAME = new La<StructureView, String>() {
		@Override
		public String la(StructureView arg) {
			return arg == null ? null : arg.getName();
		}
	};

	public static final La<StructureView, String> VIEW_DESCRIPTION = new La<StructureView, String>() {
		@Override
		public String la(StructureView arg) {
			return arg == null ? null : arg.getDescription();
		}
	};

	public static final La<StructureViewMenuItem, StructureView> VIEW_MENU_ITEM_VIEW = new La<StructureViewMenuItem, StructureView>() {
		@Override
		public StructureView la(StructureViewMenuItem argument) {
			return argument == null ? null : argument.getView();
		}
	};

	public static final La<ItemIdentity, Long> ITEM_LONG_ID = new La<ItemIdentity, Long>(Long.class) {
		@Override
		public Long la(ItemIdentity arg) {
			// Only long-based identities give a value; a string-based identity or null yields
			// null, and ITEM_STRING_ID below is the mirror case.
			return arg != null && arg.isLongId() ? arg.getLongId() : null;
		}
	};

	public static final La<ItemIdentity, String> ITEM_STRING_ID = new La<ItemIdentity, String>(String.class) {
		@Override
		public String la(ItemIdentity arg) {
			return arg != null && arg.isStringId() ? arg.getStringId() : null;
		}
	};

	public static final La<Folder, String> FOLDER_NAME = new La<Folder, String>(String.class) {
		@Override
		public String la(Folder arg) {
			return arg == null ? null : arg.getName();
		}
	};

	public static final La<Sprint, String> SPRINT_NAME = new La<Sprint, String>(String.class) {
		@Override
		public String la(Sprint arg) {
			return arg == null ? null : arg.getName();
		}
	};

	public static final La<TempoAccount, String> TEMPO_ACCOUNT_NAME = new La<TempoAccount, String>(String.class) {
		@Override
		public String la(TempoAccount arg) {
			return arg == null ? null : arg.getName();
		}
	};

	public static final La<VersionName, String> VERSION_NAME = new La<VersionName, String>(String.class) {
		@Override
		public String la(VersionName arg) {
			return arg == null ? null : arg.getName();
		}
	};

	public static final La<Sprint, Long> SPRINT_ID = new La<Sprint, Long>(Long.class) {
		@Override
		public Long la(Sprint arg) {
			// The (long) cast makes the value box to Long, the declared result type.
			return arg == null ? null : (long) arg.getSprintId();
		}
	};
}
